/*
 * Reads and writes string, boolean and int settings in one private SharedPreferences file, which
 * is looked up again on each call.
 */
package com.pelvolio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SettingUtil {
    private static final String NAME = "setting";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns def when the key is absent; a key stored with another type makes the getter throw
     * ClassCastException.
     */
    public static String getConfig(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static boolean getConfig(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static int getConfig(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    /**
     * apply() changes the in-memory copy at once and writes to disk in the background, so a read
     * just after sees the new value.
     */
    public static void setConfig(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setConfig(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setConfig(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
