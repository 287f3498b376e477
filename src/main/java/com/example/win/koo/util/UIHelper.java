/*
 * Gives the screen size in pixels and converts dp to pixels from the display metrics. dip2px
 * rounds to nearest: 9dp at density 1.5 is 13.5, plus 0.5, giving 14.
 */
package com.example.win.koo.util;

import android.content.Context;

public class UIHelper {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
