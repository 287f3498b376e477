/*
 * Shows the shelf as a list of books read from the database, for whichever category the radio
 * group selects. The first view setup builds the adapter, hooks the category switch and registers
 * a "ReadGoBack" listener on the shared Kvo. Each time the view is shown, and after a category
 * switch, a return from the reader or a deletion, refreshBook starts a RefreshBookTask that reads
 * in the background and hands the list to the adapter on the UI thread. Download tasks and their
 * progress views live in two maps that other code reaches through getters; onStop stops every task
 * unless setNeedStopDownload(false) was called since the last resume.
 */
package com.example.win.koo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.win.koo.BaseApplication;
import com.example.win.koo.R;
import com.example.win.koo.adapter.BookListAdapter;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Book;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.Kvo;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.download.DownloadTask;
import com.example.win.koo.weight.DonutProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 *   书架
 *
 * Lists the books (电子书) or the audiobooks (有声书) from the database, most recently read first.
 */
@ContentView(R.layout.fragment_bookself)
public class BookSelfFragment extends BaseFragment {

    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.rgCategory)
    private RadioGroup rgCategory;
    @ViewInject(R.id.lvBook)
    private ListView lvBook;

    /**
     * Read by each new RefreshBookTask and checked again when it finishes.
     */
    public int bookCategoryFlag = Config.E_BOOK;
    public boolean isStopService;

    /**
     * Both maps are returned by reference, so entries other code puts in are the ones onStop later
     * stops.
     */
    private Map<Long, DonutProgress> mapListShowView = new HashMap<>();
    private Map<Long, DownloadTask> mapDownloadTask = new HashMap<>();
    private BookListAdapter adapter;
    private BookDBManager dbManager;
    private Context context;
    // Refresh tasks still running; isRefreshBook() is true while any is.
    private int refreshCount;
    private boolean needStopDownload = true;

    /**
     * Kept in a field so the same object registered in initViewOnce can be passed to unregister in
     * onDestroy.
     */
    private Kvo.Listener readGoBackListener = new Kvo.Listener() {
        @Override
        public void onEvent(Object... args) {
            refreshBook();
        }
    };

    @Override
    protected void initViewOnce(View view) {
        context = getActivity().getApplicationContext();
        dbManager = new BookDBManager(context);
        txtTitle.setText("书架");
        adapter = new BookListAdapter(getActivity(), this, new ArrayList<Book>());
        lvBook.setAdapter(adapter);
        rgCategory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEBook) {
                    bookCategoryFlag = Config.E_BOOK;
                } else {
                    bookCategoryFlag = Config.AUDIO_BOOK;
                }
                refreshBook();
            }
        });
        BaseApplication.getInstance().getKvo().register("ReadGoBack", readGoBackListener);
    }

    @Override
    protected void initViewAlways(View view) {
        refreshBook();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume, so one setNeedStopDownload(false) only spares the downloads at
        // the next onStop.
        needStopDownload = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the shelf stops the downloads, except when the reader was opened from it.
        if (needStopDownload) {
            for (DownloadTask task : mapDownloadTask.values()) {
                task.stopDownload();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().getKvo().unregister("ReadGoBack", readGoBackListener);
    }

    /**
     * Reloads the list of the current category from the database.
     */
    public void refreshBook() {
        // THREAD_POOL_EXECUTOR lets several refreshes run at once instead of queueing behind one
        // another; lists for a category that is no longer selected are dropped in onPostExecute.
        new RefreshBookTask(bookCategoryFlag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isRefreshBook() {
        return refreshCount > 0;
    }

    public void setNeedStopDownload(boolean needStopDownload) {
        this.needStopDownload = needStopDownload;
    }

    public Map<Long, DonutProgress> getMapListShowView() {
        return mapListShowView;
    }

    public Map<Long, DownloadTask> getMapDownloadTask() {
        return mapDownloadTask;
    }

    /**
     * Deletes the book's downloaded files and sets it back to not downloaded.
     */
    public void delBook(Book book) {
        // The two directories are the SD card path plus /indaa/Cache/<book id>/ and
        // /indaa/Tmp/<book id>/.
        String sdCardPath = SDCard.getInstance(getActivity()).path();
        try {
            FileUtils.deleteDirectory(new File(sdCardPath + "/indaa/Cache/" + book.getBook_id() + "/"));
            FileUtils.deleteDirectory(new File(sdCardPath + "/indaa/Tmp/" + book.getBook_id() + "/"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        book.setDownload_status(Book.BOOK_STATUS_INIT);
        // The saved download position goes back to zero together with the status, and both reach
        // the database before the list reloads.
        book.setDown_location(0);
        dbManager.updateBookDownloadStatus(book);
        refreshBook();
    }

    /**
     * Loads sortBooks() or sortAudioBooks() by the flag it was started with. Its result is shown
     * only while that flag is still the current one. Each task has its own BookDBManager, since
     * one instance is not meant to run two calls at once.
     */
    private class RefreshBookTask extends AsyncTask<Void, Void, ArrayList<Book>> {

        private final int flag;
        private final BookDBManager taskDbManager = new BookDBManager(context);

        RefreshBookTask(int flag) {
            this.flag = flag;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute both run on the UI thread, so the counter needs no
            // lock; two overlapping refreshes give a count of 2 until both finish.
            refreshCount++;
        }

        @Override
        protected ArrayList<Book> doInBackground(Void... params) {
            if (flag == Config.E_BOOK) {
                // Whatever sortBooks() returns is copied into a fresh ArrayList, the task's result
                // type.
                return new ArrayList<>(taskDbManager.sortBooks());
            }
            return new ArrayList<>(taskDbManager.sortAudioBooks());
        }

        @Override
        protected void onPostExecute(ArrayList<Book> books) {
            refreshCount--;
            // If the task was started for E_BOOK and the user picked the audiobook tab before it
            // ended, this list is dropped and the audiobook task's list is shown instead.
            if (flag == bookCategoryFlag) {
                adapter.reloadData(books);
            }
        }
    }
}
