/*
 * Static helpers for screens: building a JavaScript decode expression, showing and hiding the soft
 * keyboard, setting and clearing WebView cookies, formatting byte sizes, checking Wi-Fi and screen
 * size, reading brightness, and showing toasts. The rest are pairs of methods that dim and disable
 * a view, then restore it. Each cancel method undoes exactly what its apply method sets, so the
 * two are called on the same views.
 */
package com.example.win.koo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AndroidUtil {

    /**
     * A JavaScript expression that yields the JSON text behind urlEncodedJson, e.g.
     * decodeURIComponent('%7B%22action%22...'). The argument is escaped for a single-quoted
     * JavaScript string.
     */
    public static String getDecodeAndEscapeFunc(String urlEncodedJson) {
        StringBuilder sb = new StringBuilder();
        // Each character is checked alone, so a backslash added by one escape is never escaped
        // again; for example it's becomes decodeURIComponent('it\'s'). A null argument throws at
        // toCharArray.
        for (char c : urlEncodedJson.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // U+2028 and U+2029 end a line inside a JavaScript string literal in older
                // engines, so they are escaped like \n and \r.
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return "decodeURIComponent('" + sb + "')";
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Activity activity, View view) {
        // Focus comes first because the input method only opens for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sets the cookie key=value for url in the WebView cookie store.
     */
    public static void addWebviewUrlCookie(String url, String key, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted for setCookie to store anything.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, key + "=" + value);
        // On Lollipop and later, flush writes the cookie store to disk at once; earlier versions
        // skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, removeAllCookies runs asynchronously (the null callback ignores its
        // result) and flush persists the empty store. Older versions need a CookieSyncManager
        // instance before sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * size in bytes as "512B", "1.5KB", "2.25MB" or "1GB" (up to two decimals).
     */
    public static String getDataSize(long size) {
        // Locale.US fixes the decimal separator to a dot, and "0.##" drops trailing zeros, so 1536
        // bytes is 1.5KB and 2359296 is 2.25MB.
        DecimalFormat format = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else {
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean wifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, which yields false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastInCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * True on large and xlarge screens.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The system screen brightness, 0-255 (0 when the setting cannot be read).
     */
    public static int getScreenBrightness(Activity activity) {
        int value = 0;
        try {
            value = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Greys the icon with color and disables it.
     */
    public static void applyPressEffect4ImageView(int color, ImageView img) {
        img.setColorFilter(color);
        // Disabling the image stops its clicks until cancelPressEffect4ImageView clears the filter
        // and enables it again.
        img.setEnabled(false);
    }

    public static void cancelPressEffect4ImageView(ImageView img) {
        img.clearColorFilter();
        img.setEnabled(true);
    }

    /**
     * As applyPressEffect4ImageView, and disables the layout that takes the clicks.
     */
    public static void applyPressEffect4ImageViewOfChangeTxtSize(int color, ImageView img, View layout) {
        img.setColorFilter(color);
        img.setEnabled(false);
        layout.setEnabled(false);
    }

    public static void cancelPressEffect4ImageViewOfChangeTxtSize(ImageView img, View layout) {
        img.clearColorFilter();
        img.setEnabled(true);
        layout.setEnabled(true);
    }

    /**
     * Puts drawableId as the button's background and disables it.
     */
    public static void applyPressEffect4Button(Activity activity, Button button, int drawableId) {
        // Each button method replaces the whole background, so cancel must be given the normal
        // drawable to put back.
        button.setBackground(activity.getResources().getDrawable(drawableId));
        button.setEnabled(false);
    }

    public static void cancelPressEffect4Button(Activity activity, Button button, int drawableId) {
        button.setBackground(activity.getResources().getDrawable(drawableId));
        button.setEnabled(true);
    }
}
