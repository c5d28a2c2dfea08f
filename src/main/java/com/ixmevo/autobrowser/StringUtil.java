/*
 * Two string helpers: a check for null or empty, and formatting of epoch milliseconds as
 * "yyyy-MM-dd HH:mm:ss" in the default locale and time zone.
 */
package com.ixmevo.autobrowser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getDateStr2Second(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }
}
