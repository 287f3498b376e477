/*
 * Defines the SQLite schema of the local library stored in books.db. SQLiteOpenHelper runs
 * onCreate, which executes the seven CREATE TABLE constants in order, only when it opens a
 * database file that does not yet exist. Every statement uses IF NOT EXISTS, so running them again
 * leaves existing tables and rows untouched. recreateCategorys is static and works on whatever
 * open database it is given. It rebuilds the Categorys table outside the helper's version
 * handling.
 */
package com.example.win.koo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDBHelper extends SQLiteOpenHelper {
    /**
     * Public so the file name is available outside the helper; it is the name handed to
     * SQLiteOpenHelper in the constructor.
     */
    public static final String DB_NAME = "books.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for files stored at a lower version;
     * onCreate does not run again for those files.
     */
    private static final int DB_VERSION = 1;
    /**
     * _id is the local row key; book_id has no UNIQUE constraint, so the same book can occupy
     * several rows. Under SQLite affinity rules VARCHAR columns store as TEXT and LONG columns get
     * NUMERIC affinity.
     */
    private static final String SQL_TABLE_BOOKS=
            "CREATE TABLE IF NOT EXISTS Books(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "book_id LONG," +
                    "book_name VARCHAR,"+
                    "book_type INTEGER," +
                    "publisher VARCHAR," +
                    "author VARCHAR," +
                    "page_count INTEGER," +
                    "extend_name VARCHAR," +
                    "file_size LONG," +
                    "consume_type INTEGER," +
                    "expire_datetime LONG," +
                    "category_id LONG," +
                    "category_name VARCHAR," +
                    "read_status INTEGER," +
                    "create_datetime LONG," +
                    "last_page_number INTEGER," +
                    "last_read_time LONG," +
                    "update_datetime LONG," +
                    "cover_url VARCHAR," +
                    "url VARCHAR," +
                    "download_status INTEGER," +
                    "download_location LONG," +
                    "remark_1 VARCHAR," +
                    "remark_2 VARCHAR)";//书组

    /**
     * Same layout idea as Books for audio entries, with the listening position kept in
     * current_chapter and current_time instead of page fields.
     */
    private static final String SQL_TABLE_AUDIOBOOKS=
            "CREATE TABLE IF NOT EXISTS AudioBooks(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "book_id LONG," +
                    "book_name VARCHAR,"+
                    "announcer VARCHAR," +
                    "author VARCHAR," +
                    "chapter_count INTEGER," +
                    "consume_type INTEGER," +
                    "expire_datetime LONG," +
                    "category_id LONG," +
                    "category_name VARCHAR," +
                    "read_status INTEGER," +
                    "create_datetime LONG," +
                    "last_read_time LONG," +
                    "cover_url VARCHAR," +
                    "remark_1 VARCHAR," +
                    "remark_2 VARCHAR," +
                    "current_chapter INTEGER," +
                    "current_time LONG)";//有声组

    /**
     * Only this table is dropped and rebuilt by recreateCategorys; type tells category groups
     * apart within one table.
     */
    private static final String SQL_TABLE_CATEGORYS=
            "CREATE TABLE IF NOT EXISTS Categorys(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "category_id LONG," +
                    "category_name VARCHAR,"+
                    "type INTEGER)";//分类组

    /**
     * name is UNIQUE ON CONFLICT ABORT: inserting an existing name fails that statement and leaves
     * earlier rows in place. SQLite treats NULLs as distinct, so several rows may have a NULL
     * name.
     */
    private static final String SQL_TABLE_USERS =
            "CREATE TABLE IF NOT EXISTS Users(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "user_id VARCHAR(100)," +
                    "md5_user_id INTEGER," +
                    "name TEXT UNIQUE ON CONFLICT ABORT," +
                    "nickname TEXT," +
                    "key TEXT," +
                    "role TEXT)";

    /**
     * INTEGER PRIMARY KEY without AUTOINCREMENT makes _id an alias of rowid: an insert without _id
     * gets the current maximum plus one, so ids freed by deleting the last rows can be reused.
     */
    private static final String SQL_TABLE_BOOK_CHAPTER =
            "CREATE TABLE IF NOT EXISTS book_chapter(_id INTEGER PRIMARY KEY  NOT NULL ," +
                    "chapter_tile VARCHAR(100),"+
                    "book_id INTEGER," +
                    "level INTEGER," +
                    "page_no INTEGER," +
                    "src_path VARCHAR(300))";

    /**
     * Chapters are linked to a book only by book_id with no foreign key, so deleting a book row
     * leaves its chapter rows behind.
     */
    private static final String SQL_TABLE_AUDIO_BOOK_CHAPTER =
            "CREATE TABLE IF NOT EXISTS audio_book_chapter(_id INTEGER PRIMARY KEY  NOT NULL ," +
                    "book_id INTEGER," +
                    "chapter_index INTEGER,"+
                    "file_size LONG," +
                    "chapter_id INTEGER," +
                    "chapter_name VARCHAR," +
                    "file_url VARCHAR," +
                    "native_path VARCHAR," +
                    "download_status INTEGER," +
                    "down_location LONG)";

    /**
     * Reader display settings per book; book_id is not unique, so a lookup must decide which row
     * wins when several exist.
     */
    private static final String SQL_TABLE_BOOK_STATUS =
            "CREATE TABLE IF NOT EXISTS book_status(_id INTEGER PRIMARY KEY  NOT NULL ," +
                    "book_id INTEGER," +
                    "book_color VARCHAR(20),"+
                    "book_mode INTEGER," +
                    "book_style INTEGER," +
                    "pad_text_size INTEGER," +
                    "phone_text_size INTEGER," +
                    "book_crop_type INTEGER," +
                    "book_crop_all VARCHAR(100)," +
                    "book_crop_single VARCHAR(100)," +
                    "book_crop_double VARCHAR(100))";

    /**
     * Nothing is opened here; the file is created and onCreate runs on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public BookDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, none of
        // the tables are kept and the stored version is not set.
        db.execSQL(SQL_TABLE_BOOKS);
        db.execSQL(SQL_TABLE_AUDIOBOOKS);
        db.execSQL(SQL_TABLE_CATEGORYS);
        db.execSQL(SQL_TABLE_USERS);
        db.execSQL(SQL_TABLE_BOOK_CHAPTER);
        db.execSQL(SQL_TABLE_AUDIO_BOOK_CHAPTER);
        db.execSQL(SQL_TABLE_BOOK_STATUS);

    }

    /**
     * Called when DB_VERSION is higher than the version stored in the file; once it returns the
     * new version is recorded, so work skipped here is never retried.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * DROP TABLE has no IF EXISTS, so it throws SQLiteException when Categorys is missing, and all
     * category rows are lost. The two statements share no transaction here, so a caller needing
     * both-or-neither must wrap the call.
     */
    public static void recreateCategorys(SQLiteDatabase db){
        String sql = "drop table Categorys";
        db.execSQL(sql);
        db.execSQL(SQL_TABLE_CATEGORYS);
    }
}
