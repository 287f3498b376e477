/*
 * Plays audiobook chapters in a background service that is driven by start commands. Each command
 * intent carries a url, a list position and an MSG code, which onStartCommand routes to play,
 * pause, resume, stop, previous, next or a seek. State goes out as broadcasts: LOAD_ACTION with
 * the buffering percent, MUSIC_CURRENT every second from the handler loop, MUSIC_DURATION from the
 * prepared listener, and UPDATE_ACTION whenever the chapter index changes. The chapter list and
 * the book are read from static fields of AudioBookActivity, so those must be populated while the
 * service runs. onDestroy writes the chapter index, position and last-read time back through
 * BookDBManager.
 */
package com.example.win.koo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.example.win.koo.R;
import com.example.win.koo.bean.AudioChapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.ui.AudioBookActivity;
import com.example.win.koo.util.AndroidUtil;
import com.example.win.koo.util.DateTime;
import com.example.win.koo.util.SDCard;

import java.io.File;
import java.util.Date;

public class PlayerService extends Service {

    public static final String MUSIC_NEXT = "com.reader.action.MUSIC_NEXT";

    public static final String MUSIC_PRE = "com.reader.action.MUSIC_PRE";

    /**
     * Action of the once-a-second position broadcast; its extra "currentTime" holds the player
     * position in milliseconds.
     */
    public static final String MUSIC_CURRENT = "com.reader.action.MUSIC_CURRENT";

    /**
     * Action sent after preparation, with the extra "duration" in milliseconds from getDuration.
     */
    public static final String MUSIC_DURATION = "com.reader.action.MUSIC_DURATION";

    public static final String MUSIC_PLAY = "com.reader.action.MUSIC_PLAY";

    /**
     * Action sent whenever the chapter index changes; its extra "current" is the new index into
     * AudioBookActivity._bookChapters.
     */
    public static final String UPDATE_ACTION = "com.reader.action.UPDATE_ACTION";

    /**
     * Action relayed from the buffering listener; its extra "bufferingProgress" is the percent
     * MediaPlayer reports.
     */
    public static final String LOAD_ACTION = "com.reader.action.LOAD_ACTION";

    /**
     * Command codes read from the "MSG" extra in onStartCommand. 0, the default when the extra is
     * absent, matches none of them and does nothing.
     */
    public static final int PLAY_MSG = 1;

    public static final int PAUSE_MSG = 2;

    public static final int STOP_MSG = 3;

    public static final int CONTINUE_MSG = 4;

    public static final int PRIVIOUS_MSG = 5;

    public static final int NEXT_MSG = 6;

    /**
     * Restarts the current url and seeks to the "progress" extra.
     */
    public static final int PROGRESS_CHANGE = 7;

    /**
     * Only starts the one-second position broadcast loop; playback is not touched.
     */
    public static final int PLAYING_MSG = 8;

    private MediaPlayer mediaPlayer;

    private String url;//音乐播放路径

    /**
     * Last command code received, overwritten by every onStartCommand.
     */
    private int msg;

    private int current = 0; // 当前播放章节的索引

    /**
     * Set in onPrepared and broadcast with MUSIC_DURATION.
     */
    private int duration;

    /**
     * Refreshed each second by the handler, replaced by the "progress" extra on PROGRESS_CHANGE,
     * and saved in onDestroy.
     */
    private int currentTime; //当前播放进度

    private BookDBManager dbManager;

    private NotificationManager manager;

    /**
     * Returning null makes the service start-only, so clients reach it through start intents and
     * receive state through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the whole life of the service; play() reuses it through reset() for
        // every chapter.
        mediaPlayer = new MediaPlayer();
        dbManager = new BookDBManager(this);
        manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Forwards each buffering update for a streamed source as a LOAD_ACTION broadcast.
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Intent intent = new Intent();
                intent.setAction(LOAD_ACTION);
                intent.putExtra("bufferingProgress", percent);
                sendBroadcast(intent);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The index is advanced before the branches, so every broadcast below reports the
                // chapter after the one that finished.
                current++;
                // With 5 chapters, finishing index 3 makes current 4, which passes 4 <= 4;
                // finishing index 4 makes current 5, which fails and takes the wrap-around branch.
                if (current <= AudioBookActivity._bookChapters.size() - 1) {

                    AudioChapter chapter = AudioBookActivity._bookChapters.get(current);
                    // A completed download with an existing file plays the local copy. Otherwise the
                    // chapter streams only on Wi-Fi; without Wi-Fi the new index is reported but
                    // nothing plays.
                    if (chapter.getDownload_status() == Book.BOOK_STATUS_COMPLETE && new File(chapter.getNative_path()).exists()) {
                        Intent sendIntent = new Intent(UPDATE_ACTION);
                        sendIntent.putExtra("current", current);
                        sendBroadcast(sendIntent);
                        // url is replaced too, so a later PROGRESS_CHANGE without a new url would
                        // seek within this chapter.
                        url = chapter.getNative_path();
                        play(0);
                    } else if (AndroidUtil.wifiAvailable(PlayerService.this)) {
                        Intent sendIntent = new Intent(UPDATE_ACTION);
                        sendIntent.putExtra("current", current);
                        sendBroadcast(sendIntent);
                        url = chapter.getFile_url();
                        play(0);
                    } else {
                        // Rewinds the finished player instead of loading the next chapter, so the
                        // UI shows the new index while the old audio sits at its start.
                        mediaPlayer.seekTo(0);
                        Intent sendIntent = new Intent(UPDATE_ACTION);
                        sendIntent.putExtra("current", current);
                        sendBroadcast(sendIntent);
                    }

                } else {
                    // After the last chapter the index wraps to 0 and the player is rewound but
                    // not started, so the UI selects the first chapter without playing it.
                    mediaPlayer.seekTo(0);
                    current = 0;
                    Intent sendIntent = new Intent(UPDATE_ACTION);
                    sendIntent.putExtra("current", current);
                    sendBroadcast(sendIntent);
                }
            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every command overwrites url and current: a missing "url" leaves url null and a missing
        // "listPosition" sets current to -1.
        url = intent.getStringExtra("url");//章节路径
        current = intent.getIntExtra("listPosition", -1);//当前播放章节在列表中的位置
        msg = intent.getIntExtra("MSG", 0);//播放信息

        if (msg == PlayerService.PLAY_MSG) {
            play(0);
        } else if (msg == PlayerService.PAUSE_MSG) {
            pause();
        } else if (msg == PlayerService.STOP_MSG) {
            stop();
        } else if (msg == PlayerService.CONTINUE_MSG) {
            resume();
        } else if (msg == PlayerService.PRIVIOUS_MSG) {
            previous();
        } else if (msg == PlayerService.NEXT_MSG) {
            next();
        } else if (msg == PROGRESS_CHANGE) {
            // A missing "progress" gives -1; PreparedListener seeks only for values above 0, so -1
            // and 0 both play from the start.
            currentTime = intent.getIntExtra("progress", -1);
            play(currentTime);
        } else if (msg == PlayerService.PLAYING_MSG) {
            // Starts a position broadcast loop without changing playback.
            handler.sendEmptyMessage(1);
        }

        // Not sticky: after the process is killed the system must not restart the service with a
        // null intent, which the lines above cannot read.
        return START_NOT_STICKY;
    }

    /**
     * Holds the seek target for one play() call in its own currentTime, which shadows the service
     * field of the same name. On preparation it starts playback, seeks only when the target is
     * above 0, then stores the duration and broadcasts it.
     */
    private final class PreparedListener implements MediaPlayer.OnPreparedListener {

        private int currentTime;

        public PreparedListener(int currentTime) {
            this.currentTime = currentTime;
        }

        public void onPrepared(MediaPlayer mp) {

            mediaPlayer.start();
            if (currentTime > 0) {
                mediaPlayer.seekTo(currentTime);
            }
            Intent intent = new Intent();
            intent.setAction(MUSIC_DURATION);
            duration = mediaPlayer.getDuration();
            intent.putExtra("duration", duration);
            sendBroadcast(intent);

        }

    }

    /**
     * Set only by pause() and cleared only by resume(), so resume() does nothing unless a real
     * pause came first.
     */
    private boolean isPause;

    /**
     * Builds an ongoing notification with the book name and the name of chapter current, and posts
     * it under id 0 so each call replaces the previous one. The cover view is first given the
     * cached image for url, then its image is replaced by the pause or play icon chosen by
     * isPlaying.
     */
    private void showNotifcation() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PlayerService.this);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_audio);

        remoteViews.setTextViewText(R.id.txtBookName, AudioBookActivity._book.getBook_name());
        remoteViews.setTextViewText(R.id.txtChapterName, AudioBookActivity._bookChapters.get(current).getChapter_name());

        remoteViews.setImageViewBitmap(R.id.imgViewBookCover, new AQuery(PlayerService.this).getCachedImage(url));
        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.imgViewBookCover, R.drawable.ic_pause);

        } else {
            remoteViews.setImageViewResource(R.id.imgViewBookCover, R.drawable.ic_play);

        }
        mBuilder.setContent(remoteViews).setWhen(System.currentTimeMillis()).setTicker(AudioBookActivity._bookChapters.get(current).getChapter_name()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true).setSmallIcon(R.drawable.app_logo);

        Notification notify = mBuilder.build();

        // Assigning flags replaces everything the builder set with FLAG_ONGOING_EVENT alone.
        notify.flags = android.app.Notification.FLAG_ONGOING_EVENT;
        manager.notify(0, notify);
    }

    /**
     * Chooses the icon in showNotifcation: pause while true, play while false.
     */
    private boolean isPlaying = true;

    /**
     * Message 1 reads the position, broadcasts it as MUSIC_CURRENT and reschedules itself 1000 ms
     * later. The chain stops at the first tick after onDestroy sets mediaPlayer to null.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mediaPlayer != null) {
                    currentTime = mediaPlayer.getCurrentPosition();

                    Intent intent = new Intent();
                    intent.setAction(MUSIC_CURRENT);
                    intent.putExtra("currentTime", currentTime);
                    sendBroadcast(intent); //发送当前播放进度广播

                    handler.sendEmptyMessageDelayed(1, 1000);

                }
            }
        }
    };

    // 播放音乐
    private void play(int currentTime) {
        try {
            // reset() returns the player to the idle state from any state, which setDataSource
            // requires.
            mediaPlayer.reset();

            // Paths under the SD card root go to setDataSource(String); anything else, such as a
            // chapter's file URL, is parsed as a Uri.
            if (isNativePath(url)) {
                mediaPlayer.setDataSource(url); // 设置数据源
            } else {
                mediaPlayer.setDataSource(PlayerService.this, Uri.parse(url));
            }

            // prepare() is synchronous and returns only when the source is ready, including a
            // streamed one.
            mediaPlayer.prepare();

            mediaPlayer.setOnPreparedListener(new PreparedListener(currentTime));


            // Starts the position broadcast loop for the new source.
            handler.sendEmptyMessage(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 暂停音乐
    private void pause() {
        // Pauses only a player that is actually playing, so isPause becomes true only after a real
        // pause.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            mediaPlayer.pause();
            isPause = true;

        }
    }

    // 恢复播放
    private void resume() {
        // Resumes only after pause() has run.
        if (isPause) {
            mediaPlayer.start();
            isPause = false;
        }
    }

    // 上一首
    private void previous() {

        // The broadcast carries the index after the decrement. url keeps the value from the
        // command intent.
        current--;

        Intent sendIntent = new Intent(UPDATE_ACTION);
        sendIntent.putExtra("current", current);
        sendBroadcast(sendIntent); // 发送广播，将被Activity组件中的BroadcastReceiver接收到

        play(0);

    }

    // 下一首
    private void next() {

        // The broadcast carries the incremented index, and play(0) uses the url from the command
        // intent.
        current++;
        Intent sendIntent = new Intent(UPDATE_ACTION);
        sendIntent.putExtra("current", current);
        sendBroadcast(sendIntent); // 发送广播，将被Activity组件中的BroadcastReceiver接收到
        play(0);

    }

    // 停止音乐
    private void stop() {
        // After stop() the player must be prepared again before start() can be used; a preparation
        // failure is only printed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare(); // 在调用stop后如果需要再次通过start进行播放,需要之前调用prepare函数
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // release() frees the native player. Setting the field to null also ends the handler's
        // position loop.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The last-read time is the 14-digit yyyyMMddHHmmss string parsed as a long, so a later
        // time is always a larger number.
        AudioBookActivity._book.setLast_read_time(Long.parseLong(DateTime.formatDateTime("yyyyMMddHHmmss", new Date())));
        // The chapter index and the last reported position are saved with the book so playback can
        // be restored from the database.
        AudioBookActivity._book.setCurrentChapter(current);
        AudioBookActivity._book.setCurrentTime(currentTime);
        dbManager.updateAudioBookInfo(AudioBookActivity._book);
    }

    private boolean isNativePath(String path) {
        // A plain prefix test against the SD card path; any path that does not start with it
        // counts as remote.
        if (path.startsWith(SDCard.getInstance(PlayerService.this).path())) {
            return true;
        } else {
            return false;
        }
    }

}
