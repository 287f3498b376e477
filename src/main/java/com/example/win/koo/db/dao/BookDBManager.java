/*
 * Reads and writes the reader app's local SQLite tables: books, audio books and their chapters,
 * per-book display settings, categories, book chapters and the stored user. Every public method
 * follows one pattern: open the database through the helper into the shared db field, run one
 * statement or query, copy cursor rows into bean objects or run execSQL with bound arguments, then
 * close the cursor and the database before returning. Nothing is held open between calls, so
 * methods can be called in any order, but each call pays for opening and closing the database.
 * Query methods return an empty list or map, null, -1 or false when nothing matches, depending on
 * the method.
 */
package com.example.win.koo.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.win.koo.bean.AudioChapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.bean.BookStatus;
import com.example.win.koo.bean.Category;
import com.example.win.koo.bean.Users;
import com.example.win.koo.db.BookDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-access class for the Books, AudioBooks, audio_book_chapter, book_chapter, book_status,
 * Categorys and Users tables; every public method opens and closes its own connection around a
 * single statement or query, so callers need no setup beyond the constructor.
 */
public class BookDBManager {

    /**
     * Created once in the constructor and reused on every call to hand out a database handle.
     */
    private BookDBHelper dbHelper;
    /**
     * Set at the start of each public method and closed at its end, so it is only meaningful
     * between those two points; it is not reset to null after closing.
     */
    private SQLiteDatabase db;

    /**
     * Only builds the helper; no database is opened until a public method calls getDataBaseConn.
     */
    public BookDBManager(Context context) {
        dbHelper = new BookDBHelper(context);
    }

    /**
     * Must run before any statement in a method, because every method reads the db field this
     * assigns; the writable handle serves both queries and updates.
     */
    public void getDataBaseConn() {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the handle taken by getDataBaseConn; the null check covers a call before any
     * connection was opened, and the field keeps its closed reference afterwards.
     */
    public void releaseConn() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * 通过book id来查询bookstatus
     *
     * @param book_id
     */
    public BookStatus queryBookStatusByBookId(int book_id) {
        // Stays null when no book_status row matches, so callers can tell a book with no saved
        // settings from one that has them.
        BookStatus bookStatus = null;
        getDataBaseConn();
        // The id is concatenated into the quoted literal, so for book_id 42 the query reads where
        // book_id='42'; the empty selection-argument array matches the absence of placeholders.
        String sql = "select * from book_status where book_id='" + book_id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Only the first matching row is read; if several rows share the id, the rest are ignored.
        if (cursor.moveToNext()) {
            bookStatus = new BookStatus();
            // getColumnIndex returns -1 for a missing column, and the cursor getter then throws,
            // so each name here must match the book_status schema exactly.
            bookStatus.setBook_id(cursor.getLong(cursor.getColumnIndex("book_id")));
            bookStatus.setBook_color(cursor.getString(cursor.getColumnIndex("book_color")));
            bookStatus.setBook_mode(cursor.getInt(cursor.getColumnIndex("book_mode")));
            bookStatus.setBook_style(cursor.getInt(cursor.getColumnIndex("book_style")));
            bookStatus.setPad_text_size(cursor.getInt(cursor.getColumnIndex("pad_text_size")));
            bookStatus.setPhone_text_size(cursor.getInt(cursor.getColumnIndex("phone_text_size")));
            bookStatus.setBook_crop_type(cursor.getInt(cursor.getColumnIndex("book_crop_type")));
            bookStatus.setBook_crop_all(cursor.getString(cursor.getColumnIndex("book_crop_all")));
            bookStatus.setBook_crop_double(cursor.getString(cursor.getColumnIndex("book_crop_double")));
            bookStatus.setBook_crop_single(cursor.getString(cursor.getColumnIndex("book_crop_single")));
        }
        // The cursor is closed before releaseConn so it is not left reading from a closed
        // database.
        cursor.close();
        releaseConn();
        return bookStatus;
    }

    /**
     * 通过book id来查询最后的阅读位置
     *
     * @param book_id
     */
    public int queryLastReadNumberByBookId(long book_id) {
        // -1 is returned when the book has no Books row, letting callers tell a missing book from
        // a stored page number such as 0.
        int lastReadNumber = -1;
        getDataBaseConn();
        String sql = "select last_page_number from Books where book_id='" + book_id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Reads only the first matching row; the last_page_number value is taken as an int.
        if (cursor.moveToNext()) {
            lastReadNumber = cursor.getInt(cursor.getColumnIndex("last_page_number"));
        }
        cursor.close();
        releaseConn();
        return lastReadNumber;
    }

    /**
     * 通过book id来查询最后的阅读时间
     *
     * @param book_id
     */
    public long queryLastReadTimeByBookId(long book_id) {
        // Like the page-number query, -1 marks a book with no Books row, so a stored timestamp of
        // 0 is still distinguishable from a missing book.
        long lastReadTime = -1;
        getDataBaseConn();
        String sql = "select last_read_time from Books where book_id='" + book_id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor.moveToNext()) {
            lastReadTime = cursor.getLong(cursor.getColumnIndex("last_read_time"));
        }
        cursor.close();
        releaseConn();
        return lastReadTime;
    }

    /**
     * 通过分类Id获取书籍
     */
    public List<Book> queryBooksByCategoryId(String category_id) {
        // Stays empty rather than null when the category holds no books, so callers can iterate
        // the result directly.
        List<Book> listBooks = new ArrayList<>();
        getDataBaseConn();
        String sql = "select * from Books where category_id = ?";
        // The category id is passed as a bound string argument to the single placeholder, unlike
        // the id lookups above that concatenate values into the SQL.
        Cursor cursor = db.rawQuery(sql, new String[]{category_id});
        // Every matching row becomes one Book, in whatever order SQLite returns them, since the
        // query has no order by clause.
        while (cursor.moveToNext()) {
            Book book = new Book();
            book.setBook_id(cursor.getLong(cursor.getColumnIndex("book_id")));//id
            book.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));//名字
            book.setBook_type(cursor.getInt(cursor.getColumnIndex("book_type")));//类型
            book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));//出版商
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));//作者
            book.setPage_count(cursor.getInt(cursor.getColumnIndex("page_count")));//页数
            book.setExtend_name(cursor.getString(cursor.getColumnIndex("extend_name")));//扩展名称
            book.setFile_size(cursor.getLong(cursor.getColumnIndex("file_size")));//文件尺寸
            book.setConsume_type(cursor.getInt(cursor.getColumnIndex("consume_type")));//阅读类型
            book.setExpire_datetime(cursor.getLong(cursor.getColumnIndex("expire_datetime")));//时间
            book.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id")));//种类id
            book.setCategory_name(cursor.getString(cursor.getColumnIndex("category_name")));//种类名称
            book.setRead_status(cursor.getInt(cursor.getColumnIndex("read_status")));//阅读状态
            book.setCreate_datetime(cursor.getLong(cursor.getColumnIndex("create_datetime")));//创建时间
            book.setLast_page_number(cursor.getInt(cursor.getColumnIndex("last_page_number")));//最后阅读页面
            book.setLast_read_time(cursor.getLong(cursor.getColumnIndex("last_read_time")));//最后阅读时间
            book.setUpdate_datetime(cursor.getLong(cursor.getColumnIndex("update_datetime")));//更新时间
            book.setCover_url(cursor.getString(cursor.getColumnIndex("cover_url")));//封面图片路径
            book.setUrl(cursor.getString(cursor.getColumnIndex("url")));//小说路径
            book.setDownload_status(cursor.getInt(cursor.getColumnIndex("download_status")));//下载状态
            // The Book field is set from the download_location column; the audio chapter table
            // names the equivalent column down_location instead.
            book.setDown_location(cursor.getLong(cursor.getColumnIndex("download_location")));//下载位置
            book.setRemark_1(cursor.getString(cursor.getColumnIndex("remark_1")));//备注
            book.setRemark_2(cursor.getString(cursor.getColumnIndex("remark_2")));//备注
            listBooks.add(book);
        }
        cursor.close();
        releaseConn();
        return listBooks;
    }

    /**
     * 通过书籍名称查询书籍
     *
     * @param book_name
     */
    public List<Book> queryBooksByBookName(String book_name) {
        List<Book> listBooks = new ArrayList<>();
        getDataBaseConn();
        // Matches the name exactly as given, so names differing by spacing or by case are not
        // found; several books with the same name all come back.
        String sql = "select * from Books where book_name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{book_name});
        while (cursor.moveToNext()) {
            Book book = new Book();
            book.setBook_id(cursor.getLong(cursor.getColumnIndex("book_id")));//id
            book.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));//名字
            book.setBook_type(cursor.getInt(cursor.getColumnIndex("book_type")));//类型
            book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));//出版商
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));//作者
            book.setPage_count(cursor.getInt(cursor.getColumnIndex("page_count")));//页数
            book.setExtend_name(cursor.getString(cursor.getColumnIndex("extend_name")));//扩展名称
            book.setFile_size(cursor.getLong(cursor.getColumnIndex("file_size")));//文件尺寸
            book.setConsume_type(cursor.getInt(cursor.getColumnIndex("consume_type")));//阅读类型
            book.setExpire_datetime(cursor.getLong(cursor.getColumnIndex("expire_datetime")));//时间
            book.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id")));//种类id
            book.setCategory_name(cursor.getString(cursor.getColumnIndex("category_name")));//种类名称
            book.setRead_status(cursor.getInt(cursor.getColumnIndex("read_status")));//阅读状态
            book.setCreate_datetime(cursor.getLong(cursor.getColumnIndex("create_datetime")));//创建时间
            book.setLast_page_number(cursor.getInt(cursor.getColumnIndex("last_page_number")));//最后阅读页面
            book.setLast_read_time(cursor.getLong(cursor.getColumnIndex("last_read_time")));//最后阅读时间
            book.setUpdate_datetime(cursor.getLong(cursor.getColumnIndex("update_datetime")));//更新时间
            book.setCover_url(cursor.getString(cursor.getColumnIndex("cover_url")));//封面图片路径
            book.setUrl(cursor.getString(cursor.getColumnIndex("url")));//小说路径
            book.setDownload_status(cursor.getInt(cursor.getColumnIndex("download_status")));//下载状态
            book.setDown_location(cursor.getLong(cursor.getColumnIndex("download_location")));//下载位置
            book.setRemark_1(cursor.getString(cursor.getColumnIndex("remark_1")));//备注
            book.setRemark_2(cursor.getString(cursor.getColumnIndex("remark_2")));//备注
            listBooks.add(book);
        }
        cursor.close();
        releaseConn();
        return listBooks;
    }

    /**
     * 书架排序
     */
    public List<Book> sortBooks() {
        List<Book> listBooks = new ArrayList<>();
        getDataBaseConn();
        // Newest read first: rows with last_read_time 300, 100 and 200 come back as 300, 200, 100;
        // the order among equal times is left to SQLite.
        String sql = "select * from Books order by last_read_time desc";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Each Books row is copied in full into a Book, so the returned list can fill the whole
        // shelf view without further queries.
        while (cursor.moveToNext()) {
            Book book = new Book();
            book.setBook_id(cursor.getLong(cursor.getColumnIndex("book_id")));//id
            book.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));//名字
            book.setBook_type(cursor.getInt(cursor.getColumnIndex("book_type")));//类型
            book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));//出版商
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));//作者
            book.setPage_count(cursor.getInt(cursor.getColumnIndex("page_count")));//页数
            book.setExtend_name(cursor.getString(cursor.getColumnIndex("extend_name")));//扩展名称
            book.setFile_size(cursor.getLong(cursor.getColumnIndex("file_size")));//文件尺寸
            book.setConsume_type(cursor.getInt(cursor.getColumnIndex("consume_type")));//阅读类型
            book.setExpire_datetime(cursor.getLong(cursor.getColumnIndex("expire_datetime")));//时间
            book.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id")));//种类id
            book.setCategory_name(cursor.getString(cursor.getColumnIndex("category_name")));//种类名称
            book.setRead_status(cursor.getInt(cursor.getColumnIndex("read_status")));//阅读状态
            book.setCreate_datetime(cursor.getLong(cursor.getColumnIndex("create_datetime")));//创建时间
            book.setLast_page_number(cursor.getInt(cursor.getColumnIndex("last_page_number")));//最后阅读页面
            book.setLast_read_time(cursor.getLong(cursor.getColumnIndex("last_read_time")));//最后阅读时间
            book.setUpdate_datetime(cursor.getLong(cursor.getColumnIndex("update_datetime")));//更新时间
            book.setCover_url(cursor.getString(cursor.getColumnIndex("cover_url")));//封面图片路径
            book.setUrl(cursor.getString(cursor.getColumnIndex("url")));//小说路径
            book.setDownload_status(cursor.getInt(cursor.getColumnIndex("download_status")));//下载状态
            book.setDown_location(cursor.getLong(cursor.getColumnIndex("download_location")));//下载位置
            book.setRemark_1(cursor.getString(cursor.getColumnIndex("remark_1")));//备注
            book.setRemark_2(cursor.getString(cursor.getColumnIndex("remark_2")));//备注
            listBooks.add(book);
        }
        cursor.close();
        releaseConn();
        return listBooks;
    }

    /**
     * 有声书排序
     */
    public List<Book> sortAudioBooks() {
        List<Book> listBooks = new ArrayList<>();
        getDataBaseConn();
        // Same descending last_read_time order as sortBooks, but over the AudioBooks table.
        String sql = "select * from AudioBooks order by last_read_time desc";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            // AudioBooks rows fill only the fields set below; Book fields with no AudioBooks
            // column, such as page_count, url and download state, are left as the new Book holds
            // them.
            Book book = new Book();
            book.setBook_id(cursor.getLong(cursor.getColumnIndex("book_id")));//id
            book.setBook_name(cursor.getString(cursor.getColumnIndex("book_name")));//名字
            book.setAnnouncer(cursor.getString(cursor.getColumnIndex("announcer")));//有声书播音名称
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author"))); // 有声书作者名称
            book.setChapter_count(cursor.getInt(cursor.getColumnIndex("chapter_count"))); // 有声书章节总数
            book.setConsume_type(cursor.getInt(cursor.getColumnIndex("consume_type"))); // 有声消费类型
            book.setExpire_datetime(cursor.getLong(cursor.getColumnIndex("expire_datetime"))); // 有声书过期时间
            book.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id"))); // 有声书所属书籍分类
            book.setCategory_name(cursor.getString(cursor.getColumnIndex("category_name"))); // 有声书分类名称
            book.setRead_status(cursor.getInt(cursor.getColumnIndex("read_status"))); // 有声书阅读状态
            book.setCreate_datetime(cursor.getLong(cursor.getColumnIndex("create_datetime"))); // 有声书创建时间
            book.setLast_read_time(cursor.getLong(cursor.getColumnIndex("last_read_time"))); // 有声书最后阅读时间
            book.setCover_url(cursor.getString(cursor.getColumnIndex("cover_url"))); // 有声书封面路径
            book.setRemark_1(cursor.getString(cursor.getColumnIndex("remark_1"))); // 通用字段
            book.setRemark_2(cursor.getString(cursor.getColumnIndex("remark_2"))); // 通用字段
            // current_chapter and current_time hold the playback position that updateAudioBookInfo
            // writes back.
            book.setCurrentChapter(cursor.getInt(cursor.getColumnIndex("current_chapter"))); // 当前阅读章节
            book.setCurrentTime(cursor.getLong(cursor.getColumnIndex("current_time"))); // 当前阅读时间

            listBooks.add(book);
        }
        cursor.close();
        releaseConn();
        return listBooks;
    }

    /**
     * 查找audiobookchapter
     *
     * @param bookId
     */
    public ArrayList<AudioChapter> queryAudioBookChapterByBookId(int bookId) {
        // Returns an empty list, never null, when the book has no chapters stored.
        ArrayList<AudioChapter> audioChapters = new ArrayList<>();
        getDataBaseConn();
        // Ordered by chapter_index ascending, so indexes 3, 1, 2 come back as 1, 2, 3 regardless
        // of insertion order.
        String sql = "select * from audio_book_chapter where book_id='" + bookId + "' order by chapter_index";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            AudioChapter audioChapter = new AudioChapter();
            audioChapter.setBook_id(cursor.getInt(cursor.getColumnIndex("book_id")));
            audioChapter.setChapter_index(cursor.getInt(cursor.getColumnIndex("chapter_index")));
            audioChapter.setFile_size(cursor.getLong(cursor.getColumnIndex("file_size")));
            audioChapter.setChapter_id(cursor.getInt(cursor.getColumnIndex("chapter_id")));
            audioChapter.setChapter_name(cursor.getString(cursor.getColumnIndex("chapter_name")));
            audioChapter.setFile_url(cursor.getString(cursor.getColumnIndex("file_url")));
            audioChapter.setNative_path(cursor.getString(cursor.getColumnIndex("native_path")));
            audioChapter.setDownload_status(cursor.getInt(cursor.getColumnIndex("download_status")));
            // Read from down_location here, the audio chapter table's column name, while Books
            // uses download_location.
            audioChapter.setDown_location(cursor.getLong(cursor.getColumnIndex("down_location")));
            audioChapters.add(audioChapter);
        }
        cursor.close();
        releaseConn();
        return audioChapters;
    }

    /**
     * 更新阅读信息更新书籍阅读信息（页码，时间）
     *
     * @param book
     */
    public void updateBookReadInfo(Book book) {
        getDataBaseConn();
        // Only the reading position and time change; all other Books columns keep their values.
        String sql = "update Books set last_page_number = ?,last_read_time = ? where book_id = ?";
        // Arguments bind to the placeholders in order: page number, read time, then the book id of
        // the row to change; a book id with no row leaves the table unchanged.
        db.execSQL(sql, new Object[]{book.getLast_page_number(), book.getLast_read_time(), book.getBook_id()});
        releaseConn();
    }

    /**
     * 更新书籍分类
     *
     * @param category_id
     * @param category_name
     * @param book_id
     */
    public void updateBooksCategory(long category_id, String category_name, long book_id) {
        getDataBaseConn();
        // Changes every Books row with that book id; the category name is stored alongside the id
        // here, so a later rename through updateCategory does not reach it.
        String sql = "update Books set category_id = ?,category_name = ? where book_id = ?";
        db.execSQL(sql, new Object[]{category_id, category_name, book_id});
        releaseConn();
    }

    /**
     * 更新有声书分类
     *
     * @param category_id
     * @param category_name
     * @param book_id
     */
    public void updateAudioBooksCategory(long category_id, String category_name, long book_id) {
        getDataBaseConn();
        // Same as updateBooksCategory but on AudioBooks; the category name is again copied into
        // the book row.
        String sql = "update AudioBooks set category_id = ?,category_name = ? where book_id = ?";
        db.execSQL(sql, new Object[]{category_id, category_name, book_id});
        releaseConn();
    }

    /**
     * 更新本地书籍信息
     *
     * @param book
     */

    public void updateBookInfo(Book book) {
        getDataBaseConn();
        // Extends updateBookReadInfo with the download status and location, writing four columns
        // in one statement.
        String sql = "update Books set last_page_number = ?,last_read_time = ?,download_status = ?,download_location = ? where book_id = ?";
        db.execSQL(sql, new Object[]{book.getLast_page_number(), book.getLast_read_time(), book.getDownload_status(), book.getDown_location(),
                book.getBook_id()});
        releaseConn();
    }

    /**
     * 更新本地有声书信息
     *
     * @param book
     */

    public void updateAudioBookInfo(Book book) {
        getDataBaseConn();
        // Stores the playback position (chapter and time within it) together with last_read_time,
        // which sortAudioBooks orders by.
        String sql = "update AudioBooks set last_read_time = ?,current_chapter = ?,current_time = ? where book_id = ?";
        db.execSQL(sql, new Object[]{book.getLast_read_time(), book.getCurrentChapter(), book.getCurrentTime(), book.getBook_id()});
        releaseConn();
    }

    /**
     * 查询分类（书籍分类/有声书）
     */
    public List<Category> queryCategorys(int type) {
        // Returns an empty list when no category of that type exists.
        List<Category> categorys = new ArrayList<>();
        getDataBaseConn();
        // Only rows whose type equals the argument are returned, so book and audio-book categories
        // are listed separately.
        String sql = "select * from Categorys where type ='" + type + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.setCategory_id(cursor.getLong(cursor.getColumnIndex("category_id")));
            category.setCategory_name(cursor.getString(cursor.getColumnIndex("category_name")));
            category.setType(cursor.getInt(cursor.getColumnIndex("type")));
            categorys.add(category);
        }
        cursor.close();
        releaseConn();
        return categorys;
    }

    /**
     * 保存分类
     */
    public void insertCategory(Category category) {
        getDataBaseConn();
        // Writes one category; insertCategorys does the same for a whole list.
        String sql = "insert into Categorys(category_id,category_name,type) values (?,?,?)";
        db.execSQL(sql, new Object[]{category.getCategory_id(), category.getCategory_name(), category.getType()});
        releaseConn();
    }

    /**
     * 修改分类名称
     */
    public void updateCategory(String category_name, long category_id) {
        getDataBaseConn();
        // The new name is bound to the placeholder while the id is concatenated into the where
        // clause; only the Categorys row changes, not the category_name copies held in Books or
        // AudioBooks.
        String sql = "update Categorys set category_name = ? where category_id ='" + category_id + "'";
        db.execSQL(sql, new Object[]{category_name});
        releaseConn();
    }

    /**
     * 删除分类
     */
    public void deleteCategory(long category_id) {
        getDataBaseConn();
        // Removes only the Categorys row; Books and AudioBooks rows that name this category keep
        // their category_id and category_name.
        String sql = "delete from Categorys where category_id ='" + category_id + "'";
        db.execSQL(sql);
        releaseConn();
    }

    /**
     * 通过category_id查询categoryname
     */
    public String queryCategoryNameById(long category_id) {
        getDataBaseConn();
        // Stays null when no category has this id.
        String category_name = null;
        String sql = "select category_name from Categorys where category_id ='" + category_id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Loops over every match, so if several rows share the id the name from the last row
        // returned wins.
        while (cursor.moveToNext()) {
            category_name = cursor.getString(cursor.getColumnIndex("category_name"));
        }
        cursor.close();
        releaseConn();
        return category_name;
    }

    /**
     * 清空user数据
     */
    public void deleteUser() {
        getDataBaseConn();
        // Clears every row of Users; queryUser then returns null until insertUser adds one.
        String sql = "delete from Users";
        db.execSQL(sql);
        releaseConn();
    }

    /**
     * 清空book数据
     */
    public void deleteBook() {
        getDataBaseConn();
        // Removes every Books row; book_status, book_chapter and the audio tables are left
        // untouched.
        String sql = "delete from Books";
        db.execSQL(sql);
        releaseConn();
    }

    /**
     * 清空book章节
     */
    public void deleteBookChapter() {
        getDataBaseConn();
        // No-argument form clears chapters for all books; the overload taking a Book deletes only
        // that book's chapters.
        String sql = "delete from book_chapter";
        db.execSQL(sql);
        releaseConn();
    }

    /**
     * 查询bookId
     *
     * @return bookId
     */
    public Map<Long, String> queryBookId() {
        // The map is used as a set of ids: each value is an empty string and only the keys carry
        // data, giving constant-time containment checks.
        Map<Long, String> bookIds = new HashMap<>();
        getDataBaseConn();
        String sql = "select book_id from Books";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            // Duplicate ids collapse into one key, so the map size counts distinct book ids.
            bookIds.put(cursor.getLong(cursor.getColumnIndex("book_id")), "");
        }
        cursor.close();
        releaseConn();
        return bookIds;
    }

    /**
     * 查询AudiobookId
     *
     * @return AudiobookId
     */
    public Map<Long, String> queryAudioBookId() {
        // Same id set as queryBookId, but drawn from AudioBooks.
        Map<Long, String> bookIds = new HashMap<>();
        getDataBaseConn();
        String sql = "select book_id from AudioBooks";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            bookIds.put(cursor.getLong(cursor.getColumnIndex("book_id")), "");
        }
        cursor.close();
        releaseConn();
        return bookIds;
    }

    /**
     * 根据bookId来查询有声书章节ID
     *
     * @param id
     * @return AudioBookChapterId
     */
    public Map<Long, String> queryAudioBookChapterId(long id) {
        // Keys are the chapter ids of one audio book; values are empty strings, so only
        // containsKey and keySet are useful.
        Map<Long, String> bookChapterIds = new HashMap<>();
        getDataBaseConn();
        // An id with no chapters yields an empty map rather than null.
        String sql = "select chapter_id from audio_book_chapter where book_id ='" + id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            bookChapterIds.put(cursor.getLong(cursor.getColumnIndex("chapter_id")), "");
        }
        cursor.close();
        releaseConn();
        return bookChapterIds;
    }

    /**
     * 查询书籍是否在数据库中
     *
     * @param book_id
     * @return BOOL
     */
    public boolean bookIsExistsFromBookStatus(int book_id) {
        // Only checks for a row in book_status; updateBookStatus changes nothing for a book with
        // no row, so this result tells whether insertBookStatus is needed instead.
        boolean exists = false;
        getDataBaseConn();
        String sql = "select book_id from book_status where book_id='" + book_id + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor.moveToNext()) {
            exists = true;
        }
        cursor.close();
        releaseConn();
        return exists;
    }

    /**
     * 修改Book
     */
    public void updateBook(Book book) {
        getDataBaseConn();
        // Rewrites the catalogue fields only; file_size, last_page_number, last_read_time,
        // download_status and download_location are not in the set list, so reading progress and
        // download state survive this update.
        String sql = "update Books set book_id = ?,book_name = ?,book_type = ?,publisher = ?,author = ?,page_count = ?,extend_name = ?," +
                "consume_type = ?,expire_datetime = ?,category_id = ?,category_name = ?,read_status = ?," +
                "create_datetime = ?,update_datetime = ?,cover_url = ?,url = ?,remark_1 = ?,remark_2 = ? where book_id = ?";
        // Nineteen arguments for nineteen placeholders; the book id is bound both to the book_id
        // column and to the where clause, so the row keeps its key.
        db.execSQL(sql, new Object[]{book.getBook_id(), book.getBook_name(), book.getBook_type(), book.getPublisher(),
                book.getAuthor(), book.getPage_count(), book.getExtend_name(),
                book.getConsume_type(), book.getExpire_datetime(), book.getCategory_id(), book.getCategory_name(),
                book.getRead_status(), book.getCreate_datetime(),
                book.getUpdate_datetime(), book.getCover_url(), book.getUrl(), book.getRemark_1(), book.getRemark_2(), book.getBook_id()});
        releaseConn();
    }

    /**
     * 修改AudioBook
     */
    public void updateAudioBook(Book book) {
        getDataBaseConn();
        // Leaves create_datetime, last_read_time, current_chapter and current_time as they were,
        // so playback position is kept across metadata updates.
        String sql = "update AudioBooks set book_id = ?,book_name = ?,announcer = ?,author = ?,chapter_count = ?,consume_type = ?," +
                "expire_datetime = ?,category_id = ?,category_name = ?,read_status = ?,cover_url = ?," +
                "remark_1 = ?,remark_2 = ? where book_id = ?";
        // Fourteen arguments in placeholder order, with the book id first for the set clause and
        // last for the where clause.
        db.execSQL(sql, new Object[]{book.getBook_id(), book.getBook_name(), book.getAnnouncer(), book.getAuthor(), book.getChapter_count(), book
                .getConsume_type(),
                book.getExpire_datetime(), book.getCategory_id(), book.getCategory_name(),
                book.getRead_status(), book.getCover_url(),
                book.getRemark_1(), book.getRemark_2(), book.getBook_id()});
        releaseConn();
    }

    /**
     * 修改bookstatus
     */
    public void updateBookStatus(BookStatus bookStatus) {
        getDataBaseConn();
        // The crop columns are listed as all, single, double; the argument array below follows
        // this same order, so the two must change together.
        String sql = "update book_status set book_color = ?,book_mode = ?," +
                "book_style = ?,pad_text_size = ?," +
                "phone_text_size = ?,book_crop_type = ?," +
                "book_crop_all = ?,book_crop_single = ?," +
                "book_crop_double = ? where book_id = ?";
        // Ten arguments for ten placeholders, the book id last for the where clause; a book with
        // no book_status row is left without one.
        db.execSQL(sql, new Object[]{bookStatus.getBook_color(), bookStatus.getBook_mode(),
                bookStatus.getBook_style(), bookStatus.getPad_text_size(),
                bookStatus.getPhone_text_size(), bookStatus.getBook_crop_type(),
                bookStatus.getBook_crop_all(), bookStatus.getBook_crop_single(),
                bookStatus.getBook_crop_double(), bookStatus.getBook_id()});
        releaseConn();
    }

    /**
     * 修改audioBookChapter
     */
    public void updateAudioBookChapter(AudioChapter chapter) {
        getDataBaseConn();
        // Updates the chapter's catalogue fields by chapter_id, leaving native_path,
        // download_status and down_location as they were.
        String sql = "update audio_book_chapter set book_id = ?,chapter_index = ?," +
                "file_size = ?,chapter_id = ?," +
                "chapter_name = ?,file_url = ? where chapter_id = ?";
        // The chapter id is bound twice, as a set value and as the where key, so the row keeps its
        // id.
        db.execSQL(sql, new Object[]{chapter.getBook_id(), chapter.getChapter_index(),
                chapter.getFile_size(), chapter.getChapter_id(),
                chapter.getChapter_name(), chapter.getFile_url(),
                chapter.getChapter_id()});
        releaseConn();
    }

    /**
     * 插入bookstatus
     */
    public void insertBookStatus(BookStatus bookStatus) {
        getDataBaseConn();
        // Adds a new row without checking for an existing one; bookIsExistsFromBookStatus lets a
        // caller choose between this and updateBookStatus.
        String sql = "insert into book_status (book_id,book_color,book_mode,book_style," +
                "pad_text_size,phone_text_size," +
                "book_crop_type,book_crop_all," +
                "book_crop_single,book_crop_double) values (?,?,?,?,?,?,?,?,?,?)";
        // Arguments follow the column list exactly, including single before double for the crop
        // values.
        db.execSQL(sql, new Object[]{bookStatus.getBook_id(), bookStatus.getBook_color(), bookStatus.getBook_mode(),
                bookStatus.getBook_style(), bookStatus.getPad_text_size(),
                bookStatus.getPhone_text_size(), bookStatus.getBook_crop_type(),
                bookStatus.getBook_crop_all(), bookStatus.getBook_crop_single(),
                bookStatus.getBook_crop_double()});
        releaseConn();
    }

    /**
     * 修改Book下载状态
     */
    public void updateBookDownloadStatus(Book book) {
        getDataBaseConn();
        // file_size is written together with the download state, so a completed download can
        // record the size it ended with.
        String sql = "update Books set download_status = ?,file_size = ?,download_location = ? where book_id = ?";
        db.execSQL(sql, new Object[]{book.getDownload_status(), book.getFile_size(), book.getDown_location(), book.getBook_id()});
        releaseConn();
    }

    /**
     * 修改下载audiobookChapter
     */
    public void updateAudioBookChapterDownloadStatus(AudioChapter chapter) {
        getDataBaseConn();
        // Changes only the download fields of the chapter matched by chapter_id.
        String sql = "update audio_book_chapter set download_status = ?,file_size = ?," +
                "down_location = ? where chapter_id = ?";
        db.execSQL(sql, new Object[]{chapter.getDownload_status(),
                chapter.getFile_size(), chapter.getDown_location(),
                chapter.getChapter_id()});
        releaseConn();
    }

    /**
     * 插入books
     */
    public void insertBooks(Book book) {
        getDataBaseConn();
        // Twenty-three columns, each bound to one placeholder; the string join leaves no space
        // before values, which SQLite still parses.
        String sql = "insert into Books(book_id,book_name,book_type,publisher,author,page_count,extend_name,file_size,consume_type,expire_datetime," +
                "category_id,category_name,read_status,create_datetime,last_page_number,last_read_time,update_datetime,cover_url,url," +
                "download_status,download_location,remark_1,remark_2)" +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Argument order must track the column list one for one: shifting a single getter would
        // store each later value in the wrong column.
        db.execSQL(sql, new Object[]{book.getBook_id(), book.getBook_name(), book.getBook_type(), book.getPublisher(), book.getAuthor(),
                book.getPage_count(), book.getExtend_name(), book.getFile_size(), book.getConsume_type(),
                book.getExpire_datetime(), book.getCategory_id(), book.getCategory_name(), book.getRead_status(),
                book.getCreate_datetime(), book.getLast_page_number(), book.getLast_read_time(),
                book.getUpdate_datetime(), book.getCover_url(), book.getUrl(), book.getDownload_status(),
                book.getDown_location(), book.getRemark_1(), book.getRemark_2()});
        releaseConn();
    }

    /**
     * 插入audiobooks
     */

    public void insertAudioBooks(Book book) {
        getDataBaseConn();
        // Seventeen columns and seventeen placeholders, including the playback position columns
        // current_chapter and current_time.
        String sql = "insert into AudioBooks(book_id,book_name,announcer,author,chapter_count,consume_type,expire_datetime," +
                "category_id,category_name,read_status,create_datetime," +
                "last_read_time,cover_url," +
                "remark_1,remark_2,current_chapter,current_time)" +
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // AudioBooks has no page count, url or download columns, so those Book fields are not
        // stored.
        db.execSQL(sql, new Object[]{book.getBook_id(), book.getBook_name(), book.getAnnouncer(), book.getAuthor(), book.getChapter_count(),
                book.getConsume_type(), book.getExpire_datetime(), book.getCategory_id(), book.getCategory_name(),
                book.getRead_status(), book.getCreate_datetime(),
                book.getLast_read_time(),
                book.getCover_url(),
                book.getRemark_1(), book.getRemark_2(), book.getCurrentChapter(), book.getCurrentTime()});
        releaseConn();
    }

    /**
     * 插入多条分类记录
     *
     * @param categorys
     */
    public void insertCategorys(List<Category> categorys) {
        // One connection covers the whole list; each row is its own execSQL with no transaction,
        // so rows inserted before a failing one remain.
        getDataBaseConn();
        // An empty list opens and closes the database without writing anything.
        for (int i = 0; i < categorys.size(); i++) {
            Category category = categorys.get(i);
            String sql = "insert into Categorys(category_id,category_name,type)" +
                    "values(?,?,?)";
            db.execSQL(sql, new Object[]{category.getCategory_id(), category.getCategory_name(), category.getType()});
        }
        releaseConn();
    }

    /**
     * 插入有声书章节记录
     */
    public void insertAudioBookChapter(AudioChapter chapter) {
        getDataBaseConn();
        // Inserts a full chapter row, including native_path and down_location, which
        // updateAudioBookChapter does not change.
        String sql = "insert into audio_book_chapter(book_id,chapter_index," +
                "file_size,chapter_id,chapter_name,file_url," +
                "native_path,download_status,down_location) values(?,?,?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{chapter.getBook_id(), chapter.getChapter_index(),
                chapter.getFile_size(), chapter.getChapter_id(),
                chapter.getChapter_name(), chapter.getFile_url(),
                chapter.getNative_path(), chapter.getDownload_status(),
                chapter.getDown_location()});
        releaseConn();
    }

    /**
     * 清除分类
     */
    public void deleteCategorys(int type) {
        getDataBaseConn();
        // Removes only categories of the given type, leaving the other type's rows in place.
        String sql = "delete from Categorys where type = '" + type + "'";
        db.execSQL(sql);
        releaseConn();
    }

    /**
     * 查询当前用户
     *
     * @return 用户信息，没有用户时返回null
     */
    public Map<String, Object> queryUser() {
        // Stays null when Users is empty, as the method's contract states.
        Map<String, Object> user = null;
        getDataBaseConn();
        String sql = "select * from Users";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        // Only the first Users row is read, so with several rows the others are ignored.
        if (cursor.moveToNext()) {
            // Initial capacity 8 with the default 0.75 load factor gives a threshold of 6, so the
            // six entries below fit without a resize.
            user = new HashMap<>(8);
            // Every value is read as a string, including user_id and role, so callers receive
            // strings for all six keys.
            user.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
            user.put("md5_user_id", cursor.getString(cursor.getColumnIndex("md5_user_id")));
            user.put("name", cursor.getString(cursor.getColumnIndex("name")));
            user.put("nickname", cursor.getString(cursor.getColumnIndex("nickname")));
            user.put("key", cursor.getString(cursor.getColumnIndex("key")));
            user.put("role", cursor.getString(cursor.getColumnIndex("role")));
        }
        cursor.close();
        releaseConn();
        return user;
    }

    /**
     * 保存用户
     *
     * @param users
     */
    public void insertUser(Users users) {
        getDataBaseConn();
        // Adds a row without clearing old ones; deleteUser empties the table, and queryUser reads
        // only the first row.
        String sql = "insert into Users( user_id, md5_user_id, name, nickname, key, role) values (?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{users.getUser_id(), users.getMd5_user_id(), users.getName(), users
                .getNickname(), users.getKey(), users.getRole()});
        releaseConn();
    }

    /**
     * 保存章节
     *
     * @param chapter bookid
     */
    public void insertBookChapter(BookChapter chapter, Book book) {
        getDataBaseConn();
        // The book id comes from the Book argument rather than from the chapter, and src_path is
        // always written as an empty string.
        String sql = "insert into book_chapter (chapter_tile,book_id,level,page_no,src_path) values(?,?,?,?,?)";
        db.execSQL(sql,
                new Object[]{chapter.getChapter_tile(), book.getBook_id(),
                        chapter.getLevel(), chapter.getPage_no(), ""});
        releaseConn();
    }

    /**
     * 删除章节
     *
     * @param book
     */
    public void deleteBookChapter(Book book) {
        getDataBaseConn();
        // Deletes only the chapters whose book_id matches the given book; the empty argument array
        // matches the SQL, which has no placeholders.
        String sql = "delete from book_chapter where book_id='" + book.getBook_id() + "'";
        db.execSQL(sql, new Object[]{});
        releaseConn();
    }

    /**
     * 查询章节
     *
     * @param book
     */
    public List<BookChapter> getChapter(Book book) {
        List<BookChapter> bookChapters = new ArrayList<>();
        getDataBaseConn();
        // Returns an empty list when the book has no chapters; no order by is given, so rows come
        // back in the order SQLite returns them.
        String sql = "select * from book_chapter where book_id='" + book.getBook_id() + "'";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            BookChapter bookChapter = new BookChapter();
            bookChapter.setChapter_tile(cursor.getString(cursor.getColumnIndex("chapter_tile")));
            // book_id is read as an int even though Book ids are handled as long elsewhere in this
            // class.
            bookChapter.setBook_id(cursor.getInt(cursor.getColumnIndex("book_id")));
            bookChapter.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            bookChapter.setPage_no(cursor.getInt(cursor.getColumnIndex("page_no")));
            bookChapter.setSrc_path(cursor.getString(cursor.getColumnIndex("src_path")));
            bookChapters.add(bookChapter);
        }
        cursor.close();
        releaseConn();
        return bookChapters;
    }
}
