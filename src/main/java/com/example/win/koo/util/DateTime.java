/*
 * Formats a Date with a new SimpleDateFormat on each call in Locale.US, so digits and month names
 * stay English.
 */
package com.example.win.koo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    /**
     * Formats date with a SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss".
     */
    public static String formatDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
