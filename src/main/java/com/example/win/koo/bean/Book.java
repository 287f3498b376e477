/*
 * Holds one book's metadata, reading progress and download state as plain fields with getters and
 * setters. File names for the book and its cover are derived from book_id, and the book file names
 * also use the current user id from Users. The class travels between Android components as a
 * Parcelable: writeToParcel and CREATOR must write and read the same fields in the same order and
 * types, or later fields come back shifted or corrupted. canDownload, canPause, isWatch, ownType
 * and validityEndDate are not written, so a parcel round trip returns them at their initial
 * values.
 */
package com.example.win.koo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Book implements Parcelable {

    /**
     * Numbered states 0 to 5; status and download_status both start at 0, which equals
     * BOOK_STATUS_INIT.
     */
    public final static int BOOK_STATUS_INIT = 0;
    public final static int BOOK_STATUS_DOWNING = 1;
    public final static int BOOK_STATUS_COMPLETE = 2;
    public final static int BOOK_STATUS_DELETE = 3;
    public final static int BOOK_STATUS_PAUSE = 4;
    public final static int BOOK_STATUS_ERROR = 5;

    /**
     * Type codes; book_type starts at 0, the same value as BOOK_TYPE_PDF.
     */
    public final static int BOOK_TYPE_PDF = 0;
    public final static int BOOK_TYPE_EPUB = 4137;
    /**
     * The four fields below have no initializers, so they start at null, 0 and 0L.
     */
    private String announcer;
    private int chapter_count;
    private int currentChapter;
    private long currentTime;

    private int id = 0;
    private long book_id = 0;
    private String book_name = null;
    private int book_type = 0;
    private String publisher = null;
    private String author = null;
    private int page_count = 0;
    private String extend_name = null;
    private long file_size = 0;
    private int consume_type = 0;
    private long expire_datetime = 0;
    private long category_id = 0;
    private String category_name = null;
    private int read_status = 0;
    private long create_datetime = 0;
    private int last_page_number = 0;
    private long last_read_time = 0;
    private long update_datetime = 0;
    private String cover_url = null;
    private String url = null;
    private String remark_1 = null;
    private String remark_2 = null;
    private int download_status = 0;
    private long down_location = 0;
    /**
     * Both start true and are not parcelled, so a book read from a parcel has true here whatever
     * the sender had.
     */
    private boolean canDownload = true;
    private boolean canPause = true;
    private int status = 0;
    /**
     * These three are not parcelled either: after a round trip isWatch and ownType are 0 and
     * validityEndDate is null.
     */
    private int isWatch;
    private int ownType;
    private String validityEndDate;

    public final static String PAR_KEY = ".par";
    /**
     * Suffix and BOOKFM_Suffix end the user-specific file names, PIC_Suffix the cover name.
     */
    public final static String Suffix = ".tbfm";
    public final static String BOOKFM_Suffix = ".bfm";
    public final static String PIC_Suffix = ".png";
    /**
     * Used by CREATOR, which then fills the parcelled fields through setters.
     */
    public Book() {
        super();
    }


    public int getOwnType() {
        return ownType;
    }

    public void setOwnType(int ownType) {
        this.ownType = ownType;
    }

    public String getValidityEndDate() {
        return validityEndDate;
    }

    public void setValidityEndDate(String validityEndDate) {
        this.validityEndDate = validityEndDate;
    }

    public int getIsWatch() {
        return isWatch;
    }

    public void setIsWatch(int isWatch) {
        this.isWatch = isWatch;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public long getBook_id() {
        return book_id;
    }

    public void setBook_id(long book_id) {
        this.book_id = book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public int getBook_type() {
        return book_type;
    }

    public void setBook_type(int book_type) {
        this.book_type = book_type;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public String getExtend_name() {
        return extend_name;
    }

    public void setExtend_name(String extend_name) {
        this.extend_name = extend_name;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public int getConsume_type() {
        return consume_type;
    }

    public void setConsume_type(int consume_type) {
        this.consume_type = consume_type;
    }

    public long getExpire_datetime() {
        return expire_datetime;
    }

    public void setExpire_datetime(long expire_datetime) {
        this.expire_datetime = expire_datetime;
    }

    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public int getRead_status() {
        return read_status;
    }

    public void setRead_status(int read_status) {
        this.read_status = read_status;
    }

    public long getCreate_datetime() {
        return create_datetime;
    }

    public void setCreate_datetime(long create_datetime) {
        this.create_datetime = create_datetime;
    }

    public int getLast_page_number() {
        return last_page_number;
    }

    public void setLast_page_number(int last_page_number) {
        this.last_page_number = last_page_number;
    }

    public long getLast_read_time() {
        return last_read_time;
    }

    public void setLast_read_time(long last_read_time) {
        this.last_read_time = last_read_time;
    }

    public long getUpdate_datetime() {
        return update_datetime;
    }

    public void setUpdate_datetime(long update_datetime) {
        this.update_datetime = update_datetime;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark_1() {
        return remark_1;
    }

    public void setRemark_1(String remark_1) {
        this.remark_1 = remark_1;
    }

    public String getRemark_2() {
        return remark_2;
    }

    public void setRemark_2(String remark_2) {
        this.remark_2 = remark_2;
    }

    public long getDown_location() {
        return down_location;

    }

    public void setDown_location(long downLocation) {
        down_location = downLocation;
    }

    /**
     * Static form for callers holding only an id; for a user id 7 and book 42 it gives
     * "7.42.tbfm", the same as the instance getFileName.
     */
    public static String getFileName(long book_id) {
        return Users.getInstance().getUser_id() + "." + book_id + Suffix;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Cover names omit the user id, so id 42 gives "42.png" for every user.
     */
    public static String getCoverName(long book_id) {
        return book_id + PIC_Suffix;
    }

    /**
     * Reads the user id at call time, so the name follows whichever user is current when called.
     */
    public String getFileName() {
        return Users.getInstance().getUser_id() + "." + book_id + Suffix;
    }

    /**
     * Same pattern with the other suffix: user 7 and book 42 give "7.42.bfm".
     */
    public String getBookFmFileName() {
        return Users.getInstance().getUser_id() + "." + book_id + BOOKFM_Suffix;
    }

    public boolean isCanDownload() {
        return canDownload;
    }

    public void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
    }

    public boolean isCanPause() {
        return canPause;
    }

    public void setCanPause(boolean canPause) {
        this.canPause = canPause;
    }

    public String getAnnouncer() {
        return announcer;
    }

    public void setAnnouncer(String announcer) {
        this.announcer = announcer;
    }

    public int getChapter_count() {
        return chapter_count;
    }

    public void setChapter_count(int chapter_count) {
        this.chapter_count = chapter_count;
    }

    public int getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(int currentChapter) {
        this.currentChapter = currentChapter;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with createFromParcel: int id first, then long book_id, and
        // so on to currentTime.
        dest.writeInt(id);
        dest.writeLong(book_id);
        dest.writeString(book_name);
        dest.writeInt(book_type);
        dest.writeString(publisher);
        dest.writeString(author);
        dest.writeInt(page_count);
        dest.writeString(extend_name);
        dest.writeLong(file_size);
        dest.writeInt(consume_type);
        dest.writeLong(expire_datetime);
        dest.writeLong(category_id);
        dest.writeString(category_name);
        dest.writeInt(read_status);
        dest.writeLong(create_datetime);
        dest.writeInt(last_page_number);
        dest.writeLong(last_read_time);
        dest.writeLong(update_datetime);
        dest.writeString(cover_url);
        dest.writeString(url);
        dest.writeString(remark_1);
        dest.writeString(remark_2);
        dest.writeInt(download_status);
        dest.writeLong(down_location);
        dest.writeInt(status);
        // The last four fields are appended after status; a new field must be added at the same
        // spot in both methods.
        dest.writeString(announcer);
        dest.writeInt(chapter_count);
        dest.writeInt(currentChapter);
        dest.writeLong(currentTime);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild a Book from a parcel.
     */
    public final static Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            // Starting from the no-arg constructor leaves every field not read below at its
            // initial value.
            Book book = new Book();
            // Each read mirrors one write in writeToParcel, with the same type at the same
            // position.
            book.setId(in.readInt());
            book.setBook_id(in.readLong());
            book.setBook_name(in.readString());
            book.setBook_type(in.readInt());
            book.setPublisher(in.readString());
            book.setAuthor(in.readString());
            book.setPage_count(in.readInt());
            book.setExtend_name(in.readString());
            book.setFile_size(in.readLong());
            book.setConsume_type(in.readInt());
            book.setExpire_datetime(in.readLong());
            book.setCategory_id(in.readLong());
            book.setCategory_name(in.readString());
            book.setRead_status(in.readInt());
            book.setCreate_datetime(in.readLong());
            book.setLast_page_number(in.readInt());
            book.setLast_read_time(in.readLong());
            book.setUpdate_datetime(in.readLong());
            book.setCover_url(in.readString());
            book.setUrl(in.readString());
            book.setRemark_1(in.readString());
            book.setRemark_2(in.readString());
            book.setDownload_status(in.readInt());
            book.setDown_location(in.readLong());
            book.setStatus(in.readInt());
            book.setAnnouncer(in.readString());
            book.setChapter_count(in.readInt());
            book.setCurrentChapter(in.readInt());
            book.setCurrentTime(in.readLong());
            return book;
        }
        // Returns an array of nulls of the requested length, as the Parcelable contract expects.
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
