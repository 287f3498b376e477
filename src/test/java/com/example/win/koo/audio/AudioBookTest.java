/*
 * Drives audiobook playback end to end under Robolectric. audioBook seeds the database, the SD
 * card and ShadowMediaPlayer's known media, and openFromShelf launches the app and taps a shelf
 * row. click and serve pass each button press on to PlayerService. The service is built once per
 * test on the first command and kept in a field, so later commands, player() and destroy all reach
 * the same instance. Time moves only through idle, which advances the main looper clock, so
 * playback position, completion and the activity's progress updates all follow it.
 */
package com.example.win.koo.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.win.koo.Launcher;
import com.example.win.koo.R;
import com.example.win.koo.bean.AudioChapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.service.PlayerService;
import com.example.win.koo.ui.AudioBookActivity;
import com.example.win.koo.ui.MainActivity;
import com.example.win.koo.util.SDCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audiobooks from the shelf through AudioBookActivity and PlayerService. The service runs on the
 * commands the activity starts; its broadcasts reach the activity when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until serve sees the first command, and reset to null after destroy so that a later
     * command builds a fresh service.
     */
    private ServiceController<PlayerService> service;
    private int startId;

    @Test
    public void shelfOpensTheAudiobookAndPlaysItsSavedChapterAndPosition() throws Exception {
        // Chapter index 1 is saved at 5000 ms and only that chapter has a local file, so play must
        // open the local path and seek there; names are 1-based, hence "Seven 2".
        audioBook(7, "Seven", 0, 1, 5000, 60000, 3, 1);

        AudioBookActivity activity = openFromShelf("Seven");
        assertEquals("Seven", text(activity, R.id.txtBookName));
        assertEquals(3, ((ListView) activity.findViewById(R.id.listChapters)).getAdapter().getCount());
        assertEquals("Seven 2", text(activity, R.id.txtChapterName));

        click(activity, R.id.imgBtnPlay);
        MediaPlayer player = player();
        assertEquals(DataSource.toDataSource(path(7, 1)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertNear(5000, player.getCurrentPosition());
        // The 60000 ms media duration shows as 01:00.
        assertEquals("01:00", text(activity, R.id.txtDuration));
    }

    @Test
    public void controlsPauseContinueSkipTapSeekAndShowTheTime() throws Exception {
        // No chapter is local, so playback streams from the URL.
        audioBook(8, "Eight", 0, 0, 0, 60000, 2);
        AudioBookActivity activity = openFromShelf("Eight");
        click(activity, R.id.imgBtnPlay);
        // After 2 s of clock, the time label and the seek bar report the player's position, and
        // the bar's max is the chapter duration.
        idle(2000);
        assertEquals("00:02", text(activity, R.id.txtCurrentTime));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(2000, seekBar.getProgress());
        assertEquals(60000, seekBar.getMax());

        // The play button toggles, pausing and then resuming.
        click(activity, R.id.imgBtnPlay);
        assertFalse(player().isPlaying());
        click(activity, R.id.imgBtnPlay);
        assertTrue(player().isPlaying());

        // Previous on the first chapter and Next on the last only show a toast; the current
        // chapter keeps playing.
        click(activity, R.id.btnPrevious);
        assertEquals(activity.getString(R.string.player_first_chapter), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btnNext);
        assertPlaying(activity, "Eight 2", Uri.parse(url(8, 1)));
        click(activity, R.id.btnNext);
        assertEquals(activity.getString(R.string.player_last_chapter), ShadowToast.getTextOfLatestToast());
        assertPlaying(activity, "Eight 2", Uri.parse(url(8, 1)));
        click(activity, R.id.btnPrevious);
        assertPlaying(activity, "Eight 1", Uri.parse(url(8, 0)));

        // A list tap starts a service command too, so serve is called by hand because click is not
        // used.
        shadowOf((ListView) activity.findViewById(R.id.listChapters)).performItemClick(1);
        serve(activity);
        assertPlaying(activity, "Eight 2", Uri.parse(url(8, 1)));

        // The user drags the seek bar to three quarters of its width.
        touch(seekBar, MotionEvent.ACTION_DOWN, 0.75f);
        touch(seekBar, MotionEvent.ACTION_UP, 0.75f);
        int target = seekBar.getProgress();
        // Three quarters of a 60000 ms bar, less the bar's padding, still lands above 40000.
        assertTrue(target > 40000);
        serve(activity);
        assertPlaying(activity, "Eight 2", Uri.parse(url(8, 1)));
        // The service seeks to the chosen progress, and the bar keeps following the player
        // afterwards.
        assertNear(target, player().getCurrentPosition());
        idle(1000);
        assertNear(target + 1000, seekBar.getProgress());
    }

    @Test
    public void anEndedChapterGoesOnToTheNextAndTheLastBackToTheFirst() throws Exception {
        // Each chapter lasts 1000 ms, and chapters at index 1 and 2 are marked local before the
        // second one's file is removed.
        audioBook(9, "Nine", 0, 0, 0, 1000, 3, 1, 2);
        new File(path(9, 2)).delete(); // marked downloaded, but its file is gone: it streams
        wifi(false);
        AudioBookActivity activity = openFromShelf("Nine");
        click(activity, R.id.imgBtnPlay);
        // Pressing play streams the first chapter even though Wi-Fi is off.
        assertPlaying(activity, "Nine 1", Uri.parse(url(9, 0)));

        idle(1000);
        // When that chapter completes after 1000 ms, the next one plays from its file.
        assertPlaying(activity, "Nine 2", path(9, 1));
        // Without Wi-Fi the next chapter is shown but not streamed.
        idle(1000);
        assertEquals("Nine 3", text(activity, R.id.txtChapterName));
        assertFalse(player().isPlaying());

        wifi(true);
        // Tapping row 1 replays Nine 2 from its file; with Wi-Fi back, its end now streams Nine 3.
        shadowOf((ListView) activity.findViewById(R.id.listChapters)).performItemClick(1);
        serve(activity);
        idle(1000);
        assertPlaying(activity, "Nine 3", Uri.parse(url(9, 2)));
        idle(1000);
        // After the last chapter ends, the book wraps to the first chapter, which is shown but not
        // playing.
        assertEquals("Nine 1", text(activity, R.id.txtChapterName));
        assertFalse(player().isPlaying());
    }

    @Test
    public void stoppingSavesTheChapterAndPositionAndTheShelfResumesThere() throws Exception {
        // Ten starts with last read 1 and Eleven with 2, so Ten can only come first below if
        // stopping rewrote its last_read_time.
        audioBook(10, "Ten", 1, 0, 0, 60000, 3);
        audioBook(11, "Eleven", 2, 0, 0, 60000, 2);
        AudioBookActivity activity = openFromShelf("Ten");
        click(activity, R.id.imgBtnPlay);
        click(activity, R.id.btnNext);
        // Two Next presses move from chapter index 0 to 2, which is "Ten 3".
        click(activity, R.id.btnNext);
        idle(3000);
        // Destroying the service is what stores the chapter and position; the field is cleared so
        // the next play builds a new service.
        service.destroy();
        service = null;

        Book saved = new BookDBManager(context).sortAudioBooks().get(0);
        assertEquals("Ten", saved.getBook_name());
        assertEquals(2, saved.getCurrentChapter());
        assertNear(3000, saved.getCurrentTime());
        assertTrue(saved.getLast_read_time() > 20000101000000L);

        activity.finish();
        activity = openFromShelf("Ten");
        assertEquals("Ten 3", text(activity, R.id.txtChapterName));
        click(activity, R.id.imgBtnPlay);
        // The resumed chapter streams from its URL because none of Ten's chapters is local.
        assertEquals(DataSource.toDataSource(context, Uri.parse(url(10, 2))), shadowOf(player()).getDataSource());
        assertNear(saved.getCurrentTime(), player().getCurrentPosition());
    }

    /**
     * Inserts an audiobook of count chapters named "name n", each of duration ms; the chapters at
     * the local indexes are downloaded (status 2, a file on the SD card).
     */
    private void audioBook(long id, String name, long lastRead, int currentChapter, long currentTime,
                           int duration, int count, int... local) throws Exception {
        BookDBManager dbManager = new BookDBManager(context);
        Book book = new Book();
        book.setBook_id(id);
        book.setBook_name(name);
        book.setChapter_count(count);
        book.setCover_url("");
        book.setLast_read_time(lastRead);
        book.setCurrentChapter(currentChapter);
        book.setCurrentTime(currentTime);
        dbManager.insertAudioBooks(book);
        for (int i = 0; i < count; i++) {
            AudioChapter chapter = new AudioChapter();
            chapter.setBook_id((int) id);
            chapter.setChapter_index(i);
            // Chapter ids are id * 100 + index, for example 702 for book 7, index 2; they stay
            // unique while a book has fewer than 100 chapters.
            chapter.setChapter_id((int) id * 100 + i);
            chapter.setChapter_name(name + " " + (i + 1));
            chapter.setFile_url(url(id, i));
            chapter.setNative_path(path(id, i));
            for (int index : local) {
                // An empty file is enough here, since the shadow player plays from the registered
                // media info.
                if (index == i) {
                    chapter.setDownload_status(2);
                    new File(path(id, i)).getParentFile().mkdirs();
                    new FileOutputStream(path(id, i)).close();
                }
            }
            dbManager.insertAudioBookChapter(chapter);
            // Media info is registered for both the path and the URL data source, so whichever
            // source the service picks has a known duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(id, i)), new ShadowMediaPlayer.MediaInfo(duration, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url(id, i))),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    private static String url(long id, int index) {
        return "http://localhost/audio/" + id + "/" + index + ".mp3";
    }

    private String path(long id, int index) {
        return SDCard.getInstance(context).path() + "/indaa/Audio/" + id + "/" + index + ".mp3";
    }

    /** Switches the shelf to 有声书 and taps the row of the title. */
    private AudioBookActivity openFromShelf(String title) throws Exception {
        MainActivity main = (MainActivity) Launcher.launch();
        BookSelfFragment shelf = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookSelfFragment) {
                shelf = (BookSelfFragment) fragment;
            }
        }
        main.findViewById(R.id.rbAudioBook).performClick();
        // Waits up to 10 s of real time for the shelf to finish refreshing, running the main
        // looper so the results of that refresh are delivered.
        long end = System.nanoTime() + 10_000_000_000L;
        while (shelf.isRefreshBook() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short clock advance lets the list lay out its rows.
        idle(100);
        ListView rows = (ListView) main.findViewById(R.id.lvBook);
        // Only laid-out rows are searched, so the book must be among the visible rows; if none
        // matches, nothing starts and follow returns null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.item_book_title)).getText().toString())) {
                row.findViewById(R.id.list_item_layout).performClick();
            }
        }
        // Following the started intent builds the AudioBookActivity through the same loop the
        // launcher uses.
        return (AudioBookActivity) Launcher.follow(shadowOf(main).getNextStartedActivity());
    }

    private void click(AudioBookActivity activity, int id) {
        activity.findViewById(id).performClick();
        serve(activity);
    }

    /** Hands every command the activity started to the one PlayerService, then lets it broadcast. */
    private void serve(AudioBookActivity activity) {
        Intent intent;
        // The shadow queues started services; draining the queue here delivers the commands in the
        // order the activity sent them.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                // Only create runs here; each command goes straight to onStartCommand below with a
                // fresh, increasing start id.
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            // A command lost with the process is not replayed as a null intent.
            assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, ++startId));
        }
        // Idling afterwards delivers the service's broadcasts to the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        // Reads the service's private mediaPlayer field by reflection, which needs a service to
        // exist.
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    private void assertPlaying(AudioBookActivity activity, String chapter, Object source) {
        assertEquals(chapter, text(activity, R.id.txtChapterName));
        // A Uri means a streamed chapter and is compared with the context-based data source; a
        // String is a local path.
        assertEquals(source instanceof Uri ? DataSource.toDataSource(context, (Uri) source)
                : DataSource.toDataSource((String) source), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    /** The host's clock moves on a frame (some ms) while the looper runs. */
    private static void assertNear(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
    }

    private static void idle(long ms) {
        // Advances the main looper clock and runs every task that falls due in that time,
        // including the shadow player's progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(AudioBookActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        // Builds a touch at the given fraction of the view's width and at half its height.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() * fraction, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On gives a connected Wi-Fi network; off leaves no active network at all.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
