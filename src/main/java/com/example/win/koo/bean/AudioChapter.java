/*
 * Plain data holder for one audiobook chapter, with getters and setters and no checks.
 * AudioBookActivity gets a list of them from the database, shows chapter_name and uses the
 * download fields to choose between the local file and file_url.
 */
package com.example.win.koo.bean;

/**
 * One row of audio_book_chapter.
 */
public class AudioChapter {

    private int book_id;
    private int chapter_index;
    private long file_size;
    private int chapter_id;
    private String chapter_name;
    private String file_url;
    /**
     * The player uses this path only when download_status equals Book.BOOK_STATUS_COMPLETE and a
     * file exists here; otherwise it streams file_url.
     */
    private String native_path;
    private int download_status;
    /**
     * A long, like file_size, so offsets past 2 GB fit.
     */
    private long down_location;

    public int getBook_id() {
        return book_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public int getChapter_index() {
        return chapter_index;
    }

    public void setChapter_index(int chapter_index) {
        this.chapter_index = chapter_index;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public int getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(int chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getChapter_name() {
        return chapter_name;
    }

    public void setChapter_name(String chapter_name) {
        this.chapter_name = chapter_name;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getNative_path() {
        return native_path;
    }

    public void setNative_path(String native_path) {
        this.native_path = native_path;
    }

    public int getDownload_status() {
        return download_status;
    }

    public void setDownload_status(int download_status) {
        this.download_status = download_status;
    }

    public long getDown_location() {
        return down_location;
    }

    public void setDown_location(long down_location) {
        this.down_location = down_location;
    }
}
