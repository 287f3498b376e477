/*
 * Tests the shelf fragment inside MainActivity. Rows are seeded straight into BookDBManager, the
 * shelf is launched, and row taps start downloads served by local BookServer instances from a
 * temporary folder. The tests then check database rows, files under the SD card's indaa Tmp and
 * Cache folders, and row widgets. Waits poll the fragment's refresh flag, its download task map
 * and the list's child count while running the main looper. Long-press popups, the group picker
 * and the trip to the reader are followed through the intents they start.
 */
package com.example.win.koo.shelf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.win.koo.BaseApplication;
import com.example.win.koo.Launcher;
import com.example.win.koo.R;
import com.example.win.koo.TestBooks;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookChapter;
import com.example.win.koo.bean.BookStatus;
import com.example.win.koo.bean.Category;
import com.example.win.koo.bean.Users;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.ui.MainActivity;
import com.example.win.koo.ui.ReadBookActivity;
import com.example.win.koo.ui.SelectGroupActivity;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.weight.DonutProgress;
import com.example.win.koo.weight.ReaderPDFViewCtrl;
import com.ixleria.android.kooreader.view.YueDuActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import bookserver.BookServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BookDBManager db = new BookDBManager(context);
    /**
     * Index 0 serves without Range support and index 1 with it; each is created on first use.
     */
    private final BookServer[] servers = new BookServer[2];
    private MainActivity main;
    private BookSelfFragment shelf;
    private ListView list;
    private byte[] pdf;

    @After
    public void stopServers() {
        // Servers are stopped after every test, failed ones included, so none outlives its test.
        for (BookServer server : servers) {
            if (server != null) {
                server.stop();
            }
        }
    }

    private String serve(String name, boolean range) throws Exception {
        int i = range ? 1 : 0;
        if (servers[i] == null) {
            servers[i] = new BookServer(folder.getRoot(), range);
            servers[i].start(0);
        }
        // Both servers read the same folder, so one file can be fetched with and without Range, as
        // the resume test does with 7.bin.
        return servers[i].url(name);
    }

    /** A container with a 64 KB cover, chapters 1, 1.1, 1.1.1, 2, 2.1 and a two-page PDF. */
    private File container(String name) throws Exception {
        byte[] cover = new byte[65536];
        // The seeded Random gives the cover the same bytes on every run.
        new Random(1).nextBytes(cover);
        // Kept in a field so tests can compare the extracted Cache file with it.
        pdf = TestBooks.pdf("One", "Two");
        // Chapter rows are {page, level, title}; extraction must return them in this order,
        // including One.1.1 at level 2 on page 2.
        return TestBooks.container(new File(folder.getRoot(), name), false, cover, TestBooks.pdfChapters(
                new Object[]{1, 0, "One"}, new Object[]{1, 1, "One.1"}, new Object[]{2, 2, "One.1.1"},
                new Object[]{2, 0, "Two"}, new Object[]{2, 1, "Two.1"}), pdf);
    }

    /**
     * Seeds a row with a download status, a resume offset and a last-read stamp; the shelf lists
     * the largest stamp first.
     */
    private Book insert(long id, String url, int status, long location, long lastRead) {
        Book book = new Book();
        book.setBook_id(id);
        book.setBook_name("Book " + id);
        book.setAuthor("Author " + id);
        book.setCover_url("");
        book.setUrl(url);
        book.setDownload_status(status);
        book.setDown_location(location);
        book.setLast_read_time(lastRead);
        db.insertBooks(book);
        return book;
    }

    private Book stored(long id) {
        for (Book book : db.sortBooks()) {
            if (book.getBook_id() == id) {
                return book;
            }
        }
        return null;
    }

    private File file(String dir, Book book) {
        // Tmp holds the downloaded container under getFileName, and Cache holds the extracted PDF
        // under getBookFmFileName, each inside a folder named by book id.
        String name = dir.equals("Tmp") ? book.getFileName() : book.getBookFmFileName();
        return new File(SDCard.getInstance(context).path() + "/indaa/" + dir + "/" + book.getBook_id() + "/" + name);
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, which the shelf treats as no Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void openShelf(int rows) throws Exception {
        main = (MainActivity) Launcher.launch();
        shelf = (BookSelfFragment) main.getSupportFragmentManager().getFragments().get(0);
        list = (ListView) main.findViewById(R.id.lvBook);
        awaitRows(rows);
    }

    private void awaitRows(final int rows) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount counts laid-out rows only, so every expected row must fit on
                // screen, and the refresh must have ended.
                return !shelf.isRefreshBook() && list.getChildCount() == rows;
            }
        });
    }

    /** Waits until no download runs, then for the shelf's refresh. */
    private void awaitDownloads(int rows) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the task map to empty first means the refresh checked afterwards
                // follows the downloads.
                return shelf.getMapDownloadTask().isEmpty();
            }
        });
        awaitRows(rows);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 2000 tries of a looper run plus a 5 ms sleep, enough for downloads over local
        // sockets.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    private View row(int position) {
        // Positions are laid-out children, which match list positions while the list is not
        // scrolled.
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View popupItem(int position, int id) {
        // A held press shows the menu; its release clicks nothing.
        row(position).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the clock one second passes the long-press delay while the press is still
        // held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(position).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    private static int litDots(View row) {
        LinearLayout dots = (LinearLayout) row.findViewById(R.id.finish_progress_layout);
        int lit = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            // A dot counts as lit when its drawable came from img_finish_circle.
            lit += shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.img_finish_circle ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void listsBooksLastReadFirstAndAudiobooksOnSwitch() throws Exception {
        // Book 1 has status 2, 120 pages, 1536 bytes and page 37. Book 2 has status 4 and a larger
        // stamp, so it is listed first.
        Book read = insert(1, "", 2, 0, 20240101000000L);
        read.setPage_count(120);
        read.setFile_size(1536);
        read.setLast_page_number(37);
        // Pages, status and read position are stored through three separate updates after the
        // insert.
        db.updateBook(read);
        db.updateBookDownloadStatus(read);
        db.updateBookReadInfo(read);
        insert(2, "", 4, 0, 20240102000000L);
        for (long id = 3; id <= 4; id++) {
            Book audio = new Book();
            audio.setBook_id(id);
            audio.setBook_name("Audio " + id);
            audio.setCover_url("");
            audio.setChapter_count(12);
            audio.setLast_read_time(id == 3 ? 2 : 1);
            db.insertAudioBooks(audio);
        }
        openShelf(2);

        assertEquals("Book 2", text(row(0), R.id.item_book_title));
        // With no page read, book 2 shows the not-read hint, a visible download ring and no lit
        // dots.
        assertEquals(context.getString(R.string.not_read_hiht), text(row(0), R.id.item_book_percent));
        assertTrue(row(0).findViewById(R.id.download_progress).isShown());
        assertEquals(0, litDots(row(0)));
        assertEquals("Book 1", text(row(1), R.id.item_book_title));
        assertEquals("Author 1", text(row(1), R.id.item_book_author));
        assertEquals("1.5KB", text(row(1), R.id.item_book_hasload));
        // 37 of 120 pages is 30.8 %, shown as 31 %, and ceil(dots × 0.31) dots must be lit.
        assertEquals("31 %", text(row(1), R.id.item_book_percent));
        int dots = ((LinearLayout) row(1).findViewById(R.id.finish_progress_layout)).getChildCount();
        assertEquals((int) Math.ceil(dots * 0.31), litDots(row(1)));

        // The audiobook tab lists Audio 3 first by its larger stamp, with its chapter count shown.
        main.findViewById(R.id.rbAudioBook).performClick();
        awaitRows(2);
        assertEquals("Audio 3", text(row(0), R.id.item_book_title));
        assertEquals("12章", text(row(0), R.id.txtChapterCount));
        assertTrue(row(0).findViewById(R.id.llytChapter).isShown());
        // Audiobooks have no download ring, even in a row an e-book's paused download used.
        for (int i = 0; i < 2; i++) {
            assertFalse(row(i).findViewById(R.id.download_progress).isShown());
        }
    }

    @Test
    public void tapDownloadsWithProgressAndExtractsPdfAndChapters() throws Exception {
        wifi(true);
        File served = container("5.bin");
        // Status 0 with offset 0 is a fresh book, and its URL points at the Range server.
        Book book = insert(5, serve("5.bin", true), 0, 0, 1);
        openShelf(1);
        assertTrue(row(0).findViewById(R.id.img_down).isShown());

        row(0).performClick();
        awaitDownloads(1);

        Book saved = stored(5);
        assertEquals(Book.BOOK_STATUS_COMPLETE, saved.getDownload_status());
        // The stored size equals the container's length, Tmp holds the container byte for byte,
        // and Cache holds the PDF taken out of it.
        assertEquals(served.length(), saved.getFile_size());
        assertArrayEquals(FileUtils.readFileToByteArray(served), FileUtils.readFileToByteArray(file("Tmp", book)));
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(file("Cache", book)));
        List<String> chapters = new ArrayList<>();
        for (BookChapter chapter : db.getChapter(book)) {
            chapters.add(chapter.getLevel() + " " + chapter.getPage_no() + " " + chapter.getChapter_tile());
        }
        // Chapters come back as level, page and title, in the order they were written into the
        // container.
        assertEquals(Arrays.asList("0 1 One", "1 1 One.1", "2 2 One.1.1", "0 2 Two", "1 2 Two.1"), chapters);
        DonutProgress ring = (DonutProgress) row(0).findViewById(R.id.download_progress);
        // The ring ends at 100 but is hidden, and so is the download icon.
        assertEquals(100, ring.getProgress());
        assertFalse(ring.isShown());
        assertFalse(row(0).findViewById(R.id.img_down).isShown());
    }

    @Test
    public void tapPausesDownloadAndTapAgainResumesWithRange() throws Exception {
        wifi(true);
        File served = container("6.bin");
        Book book = insert(6, serve("6.bin", true), 0, 0, 1);
        openShelf(1);
        // The test polls the adapter's own Book, whose status and offset change while the download
        // runs.
        final Book shown = (Book) list.getAdapter().getItem(0);

        // Holding the main queue's lock stalls the download at its first progress report, so the
        // second tap lands while it runs.
        synchronized (Looper.getMainLooper().getQueue()) {
            row(0).performClick();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return shown.getDownload_status() == Book.BOOK_STATUS_DOWNING && shown.getDown_location() > 0;
                }
            });
            // The second tap is made while the lock is still held, so it hits the running download
            // and pauses it.
            row(0).performClick();
        }
        awaitDownloads(1);
        Book paused = stored(6);
        assertEquals(Book.BOOK_STATUS_PAUSE, paused.getDownload_status());
        long at = paused.getDown_location();
        // The pause must land partway, with an offset between 0 and the file length that equals
        // the Tmp file's length.
        assertTrue(at > 0 && at < served.length());
        assertEquals(at, file("Tmp", book).length());
        DonutProgress ring = (DonutProgress) row(0).findViewById(R.id.download_progress);
        assertTrue(ring.isShown());
        // The ring shows at × 100 / length truncated to an int; for example, 40000 of 80000 bytes
        // gives 50.
        assertEquals((int) (at * 100f / served.length()), ring.getProgress());

        // A Range request leaves the bytes already there as they are.
        byte[] expected = FileUtils.readFileToByteArray(served);
        expected[0] = 'X';
        byte[] partial = FileUtils.readFileToByteArray(file("Tmp", book));
        partial[0] = 'X';
        // Byte 0 is set to X in both the partial file and the expected bytes, so a resume that
        // rewrote the start would fail the comparison.
        FileUtils.writeByteArrayToFile(file("Tmp", book), partial);
        row(0).performClick();
        awaitDownloads(1);
        assertEquals(Book.BOOK_STATUS_COMPLETE, stored(6).getDownload_status());
        assertArrayEquals(expected, FileUtils.readFileToByteArray(file("Tmp", book)));
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(file("Cache", book)));
    }

    /**
     * The taller screen lets three rows be laid out as list children, which awaitRows counts.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h640dp")
    public void resumeStartsOverWithoutRangeOrBytesAndErrorsSetStatus() throws Exception {
        wifi(true);
        byte[] whole = FileUtils.readFileToByteArray(container("7.bin"));
        // Book 7 claims 100 bytes done with status 4, but its server ignores Range, so the Tmp
        // file of an X and 99 zeros must be replaced by the whole container.
        Book noRange = insert(7, serve("7.bin", false), 4, 100, 4);
        FileUtils.writeByteArrayToFile(file("Tmp", noRange), Arrays.copyOf(new byte[]{'X'}, 100));
        // Book 8 claims offset 100 on the Range server but has no Tmp file, so it too must end
        // with the whole container.
        Book noBytes = insert(8, serve("7.bin", true), 4, 100, 3);
        // Book 9 points at a missing file, so its status must become error and nothing is
        // extracted to Cache.
        Book missing = insert(9, serve("none.bin", true), 0, 0, 2);
        openShelf(3);

        // The stamps 4, 3 and 2 order the rows as books 7, 8 and 9, and all three downloads start
        // together.
        for (int i = 0; i < 3; i++) {
            row(i).performClick();
        }
        awaitDownloads(3);
        for (Book book : new Book[]{noRange, noBytes}) {
            assertEquals(Book.BOOK_STATUS_COMPLETE, stored(book.getBook_id()).getDownload_status());
            assertArrayEquals(whole, FileUtils.readFileToByteArray(file("Tmp", book)));
        }
        assertEquals(Book.BOOK_STATUS_ERROR, stored(9).getDownload_status());
        assertFalse(file("Cache", missing).exists());
    }

    @Test
    public void tapWithoutWifiOrWhileRefreshingOnlyToasts() throws Exception {
        insert(11, "", 0, 0, 1);
        openShelf(1);
        // With no active network the tap only raises the no-Wi-Fi toast.
        row(0).performClick();
        assertEquals(context.getString(R.string.no_wifi_hiht), ShadowToast.getTextOfLatestToast());

        wifi(true);
        // Firing ReadGoBack, as the reader does on leaving, starts a shelf refresh; a tap during
        // it raises the wait toast and adds no task.
        BaseApplication.getInstance().getKvo().fire("ReadGoBack", 11L);
        row(0).performClick();
        assertEquals(context.getString(R.string.wait_hiht), ShadowToast.getTextOfLatestToast());
        assertTrue(shelf.getMapDownloadTask().isEmpty());
        awaitRows(1);
        // After the refresh the row keeps its initial status.
        assertEquals(Book.BOOK_STATUS_INIT, stored(11).getDownload_status());
    }

    @Test
    public void secondTapBeforeTheDownloadRunsStartsNoOtherTask() throws Exception {
        wifi(true);
        insert(16, "", 0, 0, 1);
        openShelf(1);
        // Tasks are held back, so the second tap lands before the first download runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(0).performClick();
        Object task = shelf.getMapDownloadTask().get(16L);
        row(0).performClick();
        // The map still holds the first task object, so a tap on a pending download starts no
        // second task.
        assertSame(task, shelf.getMapDownloadTask().get(16L));
    }

    @Test
    public void queriesReleaseTheConnectionWhenARowIsFound() throws Exception {
        insert(17, "", 0, 0, 1);
        BookStatus status = new BookStatus();
        status.setBook_id(17);
        db.insertBookStatus(status);
        db.insertUser(Users.getInstance());
        // Each query must return a row and leave the manager's private db handle closed
        // afterwards.
        for (Callable<?> query : Arrays.<Callable<?>>asList(() -> db.queryBookStatusByBookId(17),
                () -> db.queryLastReadNumberByBookId(17), () -> db.queryLastReadTimeByBookId(17), db::queryUser)) {
            assertNotNull(query.call());
            assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(db, "db")).isOpen());
        }
    }

    @Test
    public void longPressMoveSendsBookAndAudiobookToTappedGroup() throws Exception {
        // Two e-book groups and two audiobook groups; the picker shows only the tapped type's
        // groups, with Poems or Plays at item 1.
        for (Object[] c : new Object[][]{{1L, "Novels", Config.E_BOOK}, {2L, "Poems", Config.E_BOOK},
                {3L, "Talks", Config.AUDIO_BOOK}, {4L, "Plays", Config.AUDIO_BOOK}}) {
            Category category = new Category();
            category.setCategory_id((Long) c[0]);
            category.setCategory_name((String) c[1]);
            category.setType((Integer) c[2]);
            db.insertCategory(category);
        }
        insert(12, "", 0, 0, 1);
        Book audio = new Book();
        audio.setBook_id(13);
        audio.setBook_name("Audio 13");
        audio.setCover_url("");
        db.insertAudioBooks(audio);
        openShelf(1);

        // For book 12, which has no downloaded files, the popup hides the delete item.
        assertEquals(View.GONE, popupItem(0, R.id.txtDel).getVisibility());
        moveTo(popupItem(0, R.id.txtMove), Config.E_BOOK, "Poems");
        assertEquals("Poems", stored(12).getCategory_name());

        main.findViewById(R.id.rbAudioBook).performClick();
        awaitRows(1);
        moveTo(popupItem(0, R.id.txtMove), Config.AUDIO_BOOK, "Plays");
        // The audiobook row stores both the category id 4 and the name Plays.
        assertEquals(4, db.sortAudioBooks().get(0).getCategory_id());
        assertEquals("Plays", db.sortAudioBooks().get(0).getCategory_name());
    }

    private void moveTo(View moveItem, int type, String group) throws Exception {
        moveItem.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The move item starts the group picker with the list type in the "type" extra.
        assertEquals(type, intent.getIntExtra("type", 0));
        SelectGroupActivity select = (SelectGroupActivity) Launcher.follow(intent);
        ListView groups = (ListView) select.findViewById(R.id.lvGroup);
        assertEquals(group, groups.getItemAtPosition(1));
        // Clicking item 1 must set the move result code and finish the picker.
        shadowOf(groups).performItemClick(1);
        assertEquals(Config.RESULT_CODE_FOR_MOVE, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());
    }

    @Test
    public void longPressDeleteRemovesDownloadedFiles() throws Exception {
        // install gives a downloaded book with its Cache file, and a ten-byte Tmp file is added so
        // both folders exist.
        Book book = TestBooks.install(context, 14, TestBooks.pdf("One"), 1);
        FileUtils.writeByteArrayToFile(file("Tmp", book), new byte[10]);
        openShelf(1);

        popupItem(0, R.id.txtDel).performClick();
        awaitRows(1);
        // Delete removes both per-book folders, resets the row to the initial status and brings
        // the download icon back.
        assertFalse(file("Cache", book).getParentFile().exists());
        assertFalse(file("Tmp", book).getParentFile().exists());
        assertEquals(Book.BOOK_STATUS_INIT, stored(14).getDownload_status());
        assertTrue(row(0).findViewById(R.id.img_down).isShown());
    }

    @Test
    public void tapOpensReaderOnLastPageAndBackRefreshesPercent() throws Exception {
        Book book = TestBooks.install(context, 15, TestBooks.pdf("1", "2", "3", "4", "5"), 5);
        book.setLast_page_number(3);
        db.updateBookReadInfo(book);
        openShelf(1);
        // Page 3 of 5 is shown as 60 %.
        assertEquals("60 %", text(row(0), R.id.item_book_percent));

        row(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The tap starts the entry activity, and following it must open the reader on the saved
        // page.
        assertEquals(YueDuActivity.class.getName(), intent.getComponent().getClassName());
        ReadBookActivity reader = (ReadBookActivity) Launcher.follow(intent);
        assertEquals(3, ((ReaderPDFViewCtrl) reader.findViewById(R.id.pdfviewctrl)).getCurrentPage());

        reader.findViewById(R.id.imgbtn_next_page).performClick();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        // Next page makes it page 4 of 5, and after back the shelf's refresh must show 80 %, so
        // the poll waits for that text.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "80 %".equals(text(row(0), R.id.item_book_percent));
            }
        });
    }
}
