/*
 * Plays an audiobook by sending commands to PlayerService and reflecting its broadcasts. On
 * creation it takes the book from the intent, loads its chapters from the database, lists their
 * names and shows the saved chapter. Chapter taps, seek-bar releases and the buttons become
 * Intents built by sendCommand, carrying a MSG code, the playing index, a url and, for
 * PROGRESS_CHANGE, a start offset. Broadcasts back from the service update the chapter name,
 * duration, position and buffering. _isStarted and _isPlaying let the play button serve as start,
 * pause and continue.
 */
package com.example.win.koo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.AudioChapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.service.PlayerService;
import com.example.win.koo.util.AndroidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player screen of an audiobook. The book comes under ".par"; commands go to PlayerService and its
 * broadcasts come back into the views.
 */
@ContentView(R.layout.activity_audio_book)
public class AudioBookActivity extends BaseActivity {

    /** Read by PlayerService. */
    public static Book _book;
    /**
     * Replaced each time the screen is created; _current indexes into this list.
     */
    public static List<AudioChapter> _bookChapters;

    @ViewInject(R.id.txtBookName)
    private TextView _txtBookName;
    @ViewInject(R.id.listChapters)
    private ListView _listChapters;
    @ViewInject(R.id.txtChapterName)
    private TextView _txtChapterName;
    @ViewInject(R.id.seekBar)
    private SeekBar _seekBar;
    @ViewInject(R.id.txtCurrentTime)
    private TextView _txtCurrentTime;
    @ViewInject(R.id.txtDuration)
    private TextView _txtDuration;
    @ViewInject(R.id.imgBtnPlay)
    private ImageButton _imgBtnPlay;

    private int _current; // index of the playing chapter
    private boolean _isStarted; // a chapter was sent to the service from this screen
    private boolean _isPlaying;
    /**
     * While true, position broadcasts still update the time text but leave the thumb where the
     * user holds it.
     */
    private boolean _isTracking; // the user drags the seek bar

    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlayerService.UPDATE_ACTION.equals(action)) {
                // A missing extra keeps the current index, and showChapter ignores indexes outside
                // the list.
                showChapter(intent.getIntExtra("current", _current));
            } else if (PlayerService.MUSIC_DURATION.equals(action)) {
                int duration = intent.getIntExtra("duration", 0);
                // The duration in milliseconds becomes the bar's max, so bar progress uses the
                // same ms units as the service's currentTime; 125000 shows as "02:05".
                _seekBar.setMax(duration);
                _txtDuration.setText(formatTime(duration));
            } else if (PlayerService.MUSIC_CURRENT.equals(action)) {
                int currentTime = intent.getIntExtra("currentTime", 0);
                if (!_isTracking) {
                    _seekBar.setProgress(currentTime);
                }
                _txtCurrentTime.setText(formatTime(currentTime));
            } else if (PlayerService.LOAD_ACTION.equals(action)) {
                // The percent is of the whole chapter.
                _seekBar.setSecondaryProgress(_seekBar.getMax() * intent.getIntExtra("bufferingProgress", 0) / 100);
            }
        }
    };

    @Override
    protected void preOnCreate() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        _book = getIntent().getParcelableExtra(".par");
        // The book id is a long but the chapter query takes an int, hence the cast.
        _bookChapters = new BookDBManager(this).queryAudioBookChapterByBookId((int) _book.getBook_id());
        _txtBookName.setText(_book.getBook_name());

        List<String> names = new ArrayList<>();
        for (AudioChapter chapter : _bookChapters) {
            names.add(chapter.getChapter_name());
        }
        _listChapters.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        _listChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position, 0);
            }
        });
        // An out-of-range saved chapter, such as any index on an empty list, leaves _current at 0
        // and the chapter name unchanged.
        showChapter(_book.getCurrentChapter());

        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens once on release, not on every progress change, and restarts the
                // current chapter at the dropped position in ms.
                _isTracking = false;
                if (!_bookChapters.isEmpty()) {
                    play(_current, seekBar.getProgress());
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.UPDATE_ACTION);
        filter.addAction(PlayerService.MUSIC_DURATION);
        filter.addAction(PlayerService.MUSIC_CURRENT);
        filter.addAction(PlayerService.LOAD_ACTION);
        registerReceiver(_receiver, filter);
    }

    @OnClick({R.id.txtBack, R.id.btnPrevious, R.id.imgBtnPlay, R.id.btnNext})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtBack:
                backtoActivity();
                break;
            case R.id.btnPrevious:
                // The bounds check comes first because sendCommand fetches the target chapter from
                // the list and would throw on index -1.
                if (_current <= 0) {
                    AndroidUtil.showToast(this, getString(R.string.player_first_chapter));
                } else {
                    sendCommand(PlayerService.PRIVIOUS_MSG, _current - 1, 0);
                    showChapter(_current - 1);
                    setPlaying(true);
                }
                break;
            case R.id.btnNext:
                // On an empty list size() - 1 is -1, so any _current lands here and only the toast
                // shows.
                if (_current >= _bookChapters.size() - 1) {
                    AndroidUtil.showToast(this, getString(R.string.player_last_chapter));
                } else {
                    sendCommand(PlayerService.NEXT_MSG, _current + 1, 0);
                    showChapter(_current + 1);
                    setPlaying(true);
                }
                break;
            case R.id.imgBtnPlay:
                if (_bookChapters.isEmpty()) {
                    break;
                }
                // The first press after opening resumes the saved chapter at the book's saved
                // time; later presses toggle between pause and continue.
                if (!_isStarted) {
                    play(_current, (int) _book.getCurrentTime());
                } else if (_isPlaying) {
                    sendCommand(PlayerService.PAUSE_MSG, _current, 0);
                    setPlaying(false);
                } else {
                    sendCommand(PlayerService.CONTINUE_MSG, _current, 0);
                    setPlaying(true);
                }
                break;
        }
    }

    /**
     * Plays chapter index from progress ms.
     */
    private void play(int index, int progress) {
        // _current is set before sendCommand because sendCommand sends _current, not index, as
        // "listPosition".
        _current = index;
        sendCommand(PlayerService.PROGRESS_CHANGE, index, progress);
        showChapter(index);
        setPlaying(true);
    }

    /**
     * "listPosition" is the playing index; "url" is the chapter at target, its file when downloaded.
     */
    private void sendCommand(int msg, int target, int progress) {
        AudioChapter chapter = _bookChapters.get(target);
        String url = chapter.getFile_url();
        // A chapter marked complete whose file was removed falls back to streaming file_url.
        if (chapter.getDownload_status() == Book.BOOK_STATUS_COMPLETE && new File(chapter.getNative_path()).exists()) {
            url = chapter.getNative_path();
        }
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("MSG", msg);
        intent.putExtra("listPosition", _current);
        intent.putExtra("url", url);
        // Only PROGRESS_CHANGE carries a start offset; the other commands send no "progress"
        // extra.
        if (msg == PlayerService.PROGRESS_CHANGE) {
            intent.putExtra("progress", progress);
        }
        startService(intent);
    }

    private void showChapter(int index) {
        if (index >= 0 && index < _bookChapters.size()) {
            _current = index;
            _txtChapterName.setText(_bookChapters.get(index).getChapter_name());
        }
    }

    private void setPlaying(boolean isPlaying) {
        // Any play or pause marks the session started, which moves the play button from starting
        // to toggling.
        _isStarted = true;
        _isPlaying = isPlaying;
        _imgBtnPlay.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in postOnCreate.
        unregisterReceiver(_receiver);
        super.onDestroy();
    }
}
