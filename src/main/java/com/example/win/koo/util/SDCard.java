/*
 * Gives one shared object that checks and watches external storage and saves bitmaps to it.
 * getInstance creates it lazily and replaces its context on every call. isAvailable re-reads the
 * storage state. startWatchingExternalStorage registers a receiver that refreshes the same two
 * flags on mount and removal broadcasts, until stopWatchingExternalStorage unregisters it through
 * the stored context.
 */
package com.example.win.koo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCard {

    private static SDCard instance;
    private Context activity;
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWritable = false;
    private BroadcastReceiver mExternalStorageReceiver;

    private SDCard() {
    }

    /**
     * The context is replaced on every call, so a receiver must be unregistered before another
     * caller swaps the context.
     */
    public static SDCard getInstance(Context activity) {
        if (instance != null) {
            instance.activity = activity;
            return instance;
        } else {
            synchronized (SDCard.class) {
                if (instance == null) {
                    instance = new SDCard();
                }
            }
            instance.activity = activity;
            return instance;
        }
    }

    public String path() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean isAvailable() {
        updateExternalStorageState();
        // Read-only media counts as unavailable, because both flags must be true.
        return (mExternalStorageAvailable && mExternalStorageWritable);
    }

    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWritable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWritable = false;
        }
    }

    public void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        activity.registerReceiver(mExternalStorageReceiver, filter);
        // Reading the state at once sets the flags before the first broadcast arrives.
        updateExternalStorageState();
    }

    public void stopWatchingExternalStorage() {
        activity.unregisterReceiver(mExternalStorageReceiver);
    }

    /**
     * Writes the bitmap as a PNG to filePath. If the file can't be opened it returns silently, and
     * flush or close failures are only printed.
     */
    public void saveBitmap2Sdcard(String filePath, Bitmap mBitmap) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream (new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fOut == null) {
            return;
        }
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
