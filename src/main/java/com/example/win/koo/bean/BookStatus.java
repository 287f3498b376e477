/*
 * Holds one book's reading settings as a plain mutable bean: colour, mode, scroll-or-page style,
 * separate text sizes for pad and phone, and crop settings. The getters and setters only store and
 * return values, with no validation and no defaults beyond Java's zero and null.
 */
package com.example.win.koo.bean;

//书籍状态
public class BookStatus {

	private long book_id; // 书籍编号
	private String book_color; //书籍颜色
	private int book_mode;// 书籍模式
	private int book_style; // 阅读模式：滚动或分页
	/**
	 * Pad and phone sizes are separate fields, so setting one leaves the other unchanged.
	 */
	private int pad_text_size; //书籍在pad上的字体大小
	private int phone_text_size; //书籍在手机上的字体大小
	//裁切
	private int book_crop_type; // 裁切模式，0，全本裁切。1单页裁剪 2 双页裁切
	/**
	 * Stored as one string in b,l,r,t order; nothing here parses or checks it.
	 */
	private String book_crop_all; // 全本裁切大小 b,l,r,t
	private String book_crop_single; // 单页裁切
	private String book_crop_double; // 双页裁切

	public long getBook_id() {
		return book_id;
	}

	public void setBook_id(long book_id) {
		this.book_id = book_id;
	}

	public String getBook_color() {
		return book_color;
	}

	public void setBook_color(String book_color) {
		this.book_color = book_color;
	}

	public int getBook_mode() {
		return book_mode;
	}

	public void setBook_mode(int book_mode) {
		this.book_mode = book_mode;
	}

	public int getBook_style() {
		return book_style;
	}

	public void setBook_style(int book_style) {
		this.book_style = book_style;
	}

	public int getPad_text_size() {
		return pad_text_size;
	}

	public void setPad_text_size(int pad_text_size) {
		this.pad_text_size = pad_text_size;
	}

	public int getPhone_text_size() {
		return phone_text_size;
	}

	public void setPhone_text_size(int phone_text_size) {
		this.phone_text_size = phone_text_size;
	}

	public int getBook_crop_type() {
		return book_crop_type;
	}

	public void setBook_crop_type(int book_crop_type) {
		this.book_crop_type = book_crop_type;
	}

	public String getBook_crop_all() {
		return book_crop_all;
	}

	public void setBook_crop_all(String book_crop_all) {
		this.book_crop_all = book_crop_all;
	}

	public String getBook_crop_single() {
		return book_crop_single;
	}

	public void setBook_crop_single(String book_crop_single) {
		this.book_crop_single = book_crop_single;
	}

	public String getBook_crop_double() {
		return book_crop_double;
	}

	public void setBook_crop_double(String book_crop_double) {
		this.book_crop_double = book_crop_double;
	}
}
