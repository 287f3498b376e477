/*
 * Runs on a background thread. It marks the book as downloading, fetches the file with an HTTP
 * range request when earlier bytes exist, writes it through a RandomAccessFile at the resume
 * offset, and publishes whole-percent progress to the shelf row. After a complete download it
 * unpacks the file and replaces the book's chapters. stopDownload sets a volatile flag that the
 * loop checks before each read, so the task ends normally as paused and onPostExecute still runs.
 * onPostExecute drops the task from the fragment's map and refreshes the shelf.
 */
package com.example.win.koo.util.download;

import android.app.Activity;
import android.os.AsyncTask;

import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.bean.BookDataParse;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.weight.DonutProgress;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a book file into Tmp/<id>/, resuming from down_location, then unpacks the PDF or EPUB
 * into Cache/<id>/ (where the reader opens it) and saves its chapters. Every status change goes to
 * the book and to the database.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Void> {

    private Book book;
    private Activity activity;
    private BookSelfFragment fragment;
    private BookDBManager dbManager;
    private volatile boolean isStop;

    public DownloadTask(Book book, Activity activity, BookSelfFragment fragment) {
        this.book = book;
        this.activity = activity;
        this.fragment = fragment;
        dbManager = new BookDBManager(activity);
    }

    /**
     * Ends the download loop; the book is saved as paused at the bytes already written.
     */
    public void stopDownload() {
        isStop = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        saveStatus(Book.BOOK_STATUS_DOWNING);
        String sdCardPath = SDCard.getInstance(activity).path();
        File file = new File(sdCardPath + "/indaa/Tmp/" + book.getBook_id() + "/" + book.getFileName());
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            file.getParentFile().mkdirs();
            long start = book.getDown_location();
            // Without the bytes already written there is nothing to resume.
            if (file.length() < start) {
                start = 0;
            }
            conn = (HttpURLConnection) new URL(book.getUrl()).openConnection();
            if (start > 0) {
                // For example, a down_location of 5000 asks for "bytes=5000-", the rest of the
                // file.
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            // A server that ignores the range answers 200 with the whole file: start over.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                start = 0;
            }
            in = conn.getInputStream();
            // This is -1 when the server sends no length, which leaves the file size unknown and
            // sends no progress updates.
            int length = conn.getContentLength();
            if (book.getFile_size() == 0 && length > 0) {
                // A range answer's length covers only the remaining bytes, so start is added: 5000
                // resumed plus 15000 sent gives 20000.
                book.setFile_size(start + length);
            }
            out = new RandomAccessFile(file, "rw");
            // Cuts the file back to start, so bytes past the resume point, or from an earlier
            // whole-file attempt, are not left behind.
            out.setLength(start);
            out.seek(start);
            long loaded = start;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            int len;
            while (!isStop && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                loaded += len;
                // The offset is updated after every chunk, so the book always holds the resume
                // point for the next run.
                book.setDown_location(loaded);
                if (book.getFile_size() > 0) {
                    // Progress is sent only when the whole percent changes: 10000 of 20000 bytes
                    // publishes 50 once, not once per chunk.
                    int percent = (int) (loaded * 100 / book.getFile_size());
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress(percent);
                    }
                }
            }
            // Closed before unpacking so every written byte is in the file that BookDataParse
            // opens.
            out.close();
            out = null;
            if (isStop) {
                saveStatus(Book.BOOK_STATUS_PAUSE);
                return null;
            }
            // The stop flag is not checked after this point, so unpacking runs to its end.
            book.setCanPause(false);
            File cacheDir = new File(sdCardPath + "/indaa/Cache/" + book.getBook_id() + "/");
            cacheDir.mkdirs();
            String bookFmPath = new File(cacheDir, book.getBookFmFileName()).getAbsolutePath();
            BookDataParse bookDataParse = new BookDataParse(book, file.getAbsolutePath());
            if (book.getBook_type() == Book.BOOK_TYPE_PDF) {
                bookDataParse.genPdfFile(bookFmPath);
            } else if (book.getBook_type() == Book.BOOK_TYPE_EPUB) {
                bookDataParse.genEpubFile(bookFmPath);
            }
            BookChapter[] chapters = bookDataParse.getBookChapter();
            // Old chapters are removed even when parsing finds none, so a redownload never keeps
            // stale or duplicate rows.
            dbManager.deleteBookChapter(book);
            if (chapters != null) {
                saveChapters(chapters);
            }
            saveStatus(Book.BOOK_STATUS_COMPLETE);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in downloading or unpacking ends with the error status.
            saveStatus(Book.BOOK_STATUS_ERROR);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The row's view may have been rebound to another book meanwhile.
        DonutProgress progressView = fragment.getMapListShowView().get(book.getBook_id());
        if (progressView != null && progressView.getBook() != null
                && progressView.getBook().getBook_id() == book.getBook_id()) {
            progressView.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground, also after a pause or an error, and frees
        // the book for a new task.
        fragment.getMapDownloadTask().remove(book.getBook_id());
        book.setCanDownload(true);
        fragment.refreshBook();
    }

    /**
     * Saves the chapters depth first: each chapter, then its subchapters.
     */
    private void saveChapters(BookChapter[] chapters) {
        for (BookChapter chapter : chapters) {
            dbManager.insertBookChapter(chapter, book);
            saveChapters(chapter.getSubchapter());
        }
    }

    private void saveStatus(int status) {
        book.setDownload_status(status);
        dbManager.updateBookDownloadStatus(book);
    }
}
