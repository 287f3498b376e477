/*
 * Hosts the four home fragments in one container and switches them from the bottom tabs. All four
 * are created once in postOnCreate and kept: switching hides the current one and shows or adds the
 * next, so their state survives tab changes. For the three web tabs, showFragment stops the page
 * of the fragment being left and restarts the page of the one being shown.
 * stopDownloadAndAudioPlay reaches into the shelf fragment's task map and also stops
 * PlayerService.
 */
package com.example.win.koo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.fragment.BookStopFragment;
import com.example.win.koo.fragment.CommentFragment;
import com.example.win.koo.fragment.MyselfFragment;
import com.example.win.koo.service.PlayerService;
import com.example.win.koo.util.download.DownloadTask;

/**
 * Home: a fragment container and four bottom tabs (书架, 书城, 书评, 个人). The shelf shows first.
 * A tab shows its fragment and hides the others; leaving a web tab blanks its page and showing it
 * again reloads it.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    private BookSelfFragment bookSelfFragment;
    private BookStopFragment bookStopFragment;
    private CommentFragment commentFragment;
    private MyselfFragment myselfFragment;
    /**
     * Null until the first showFragment call.
     */
    private Fragment currentFragment;

    @Override
    protected void preOnCreate() {
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        bookSelfFragment = new BookSelfFragment();
        bookStopFragment = new BookStopFragment();
        commentFragment = new CommentFragment();
        myselfFragment = new MyselfFragment();
        showFragment(bookSelfFragment);
    }

    @OnClick({R.id.rbBookSelf, R.id.rbBookStop, R.id.rbComment, R.id.rbMyself})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rbBookSelf:
                showFragment(bookSelfFragment);
                break;
            case R.id.rbBookStop:
                showFragment(bookStopFragment);
                break;
            case R.id.rbComment:
                showFragment(commentFragment);
                break;
            case R.id.rbMyself:
                showFragment(myselfFragment);
                break;
        }
    }

    /**
     * Hides the current fragment and shows the given one, adding it on its first show. Web pages
     * are only stopped or restarted once the fragment's view exists.
     */
    private void showFragment(Fragment fragment) {
        // Tapping the tab that is already showing does nothing, so its page is not restarted.
        if (fragment == currentFragment) {
            return;
        }
        // A fragment with no view yet has no page to stop.
        if (currentFragment != null && currentFragment.getView() != null) {
            if (currentFragment == bookStopFragment) {
                bookStopFragment.stopWebView();
            } else if (currentFragment == commentFragment) {
                commentFragment.stopWebView();
            } else if (currentFragment == myselfFragment) {
                myselfFragment.stopWebView();
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        // Each fragment is added only on its first show; after that it is just shown.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.layout_content, fragment);
        }
        transaction.commit();
        // commit() runs later, so a fragment added just now has no view yet and startWebView is
        // skipped; only fragments shown before are restarted.
        if (fragment.getView() != null) {
            if (fragment == bookStopFragment) {
                bookStopFragment.startWebView();
            } else if (fragment == commentFragment) {
                commentFragment.startWebView();
            } else if (fragment == myselfFragment) {
                myselfFragment.startWebView();
            }
        }
        // Set last, so the checks above still compared against the fragment being left.
        currentFragment = fragment;
    }

    /**
     * Stops every running download of the shelf and the audio player.
     */
    public void stopDownloadAndAudioPlay() {
        // Uses the shelf fragment's map, so only tasks held there are stopped.
        for (DownloadTask task : bookSelfFragment.getMapDownloadTask().values()) {
            task.stopDownload();
        }
        stopService(new Intent(this, PlayerService.class));
    }
}
