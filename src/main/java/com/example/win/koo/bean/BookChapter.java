/*
 * Describes one node of a book's chapter tree: title, book id, nesting level, page number and
 * source path, plus href, a parent link and child chapters. parent, subchapter and href have no
 * setters here, so they can only be set directly from this package or a subclass.
 */
package com.example.win.koo.bean;

public class BookChapter {
    protected String chapter_tile;
    protected int book_id;
    protected int level;
    protected int page_no;
    protected String src_path;
    protected String href;
    protected BookChapter parent;
    /**
     * Starts as an empty array rather than null, so leaf chapters can be iterated without a null
     * check.
     */
    protected BookChapter[] subchapter = new BookChapter[0];

    public BookChapter[] getSubchapter() {
        return subchapter;
    }

    public String getChapter_tile() {
        return chapter_tile;
    }

    public void setChapter_tile(String chapter_tile) {
        this.chapter_tile = chapter_tile;
    }

    public int getBook_id() {
        return book_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public String getSrc_path() {
        return src_path;
    }

    public void setSrc_path(String src_path) {
        this.src_path = src_path;
    }
}
