/*
 * Stand-in for the share SDK, which no registry serves: a thumbnail given as a drawable
 * resource. Android's share chooser takes only the link and title as text, so it is kept, not
 * sent.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final Context context;
    private final int resId;

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }
}
