/*
 * Reads and writes int and long values in a private SharedPreferences file named after the
 * package. The file is looked up on every call through MainActivity.getInstance(), so each call
 * needs that activity to exist. Missing keys read as 0, and writes use apply(), which persists
 * asynchronously.
 */
package com.ixmevo.autobrowser;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private static SharedPreferences preferences() {
        MainActivity activity = MainActivity.getInstance();
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
