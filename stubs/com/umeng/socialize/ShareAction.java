/*
 * Stand-in for the share SDK, which no registry serves: open() hands the link and title to
 * Android's share chooser (ACTION_SEND, text/plain) and calls the listener's onStart. The
 * chooser picks the app, so the display list is kept only as given and onStart gets no platform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA[] displayList;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void open() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, web.getUrl());
        send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        if (callback != null) {
            callback.onStart(null);
        }
        activity.startActivity(Intent.createChooser(send, web.getTitle()));
    }
}
