package com.pelvolio.util;

/**
 * The app's log, under one tag.
 */
public class Log {
    private static final String TAG = "hditv";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
