/*
 * Static helpers around a single private SharedPreferences file named by PREFS_NAME, opened from
 * the first Context passed in. Every getter and setter calls init first, so no separate setup step
 * is needed. All puts reuse one shared Editor and commit synchronously, blocking the calling
 * thread until the value is written.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class UserPrefs {

    /**
     * Double-checked setup locks on AppUtils.class; once prefs is set, the Context passed to later
     * calls is ignored.
     */
    static void init(Context context) {
        if (prefs == null) {
            synchronized (AppUtils.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    editor = prefs.edit();

                }
            }
        }
    }

    public static String getString(Context context, String key) {
        init(context);
        // A missing key reads as an empty string rather than null.
        return prefs.getString(key, "");
    }

    public static String getString(Context context, String key, String def) {
        init(context);
        return prefs.getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        init(context);
        editor.putString(key, value);
        // commit writes to disk before returning; its success flag is discarded.
        editor.commit();
    }

    public static int getInt(Context context, String key, int def) {
        init(context);
        return prefs.getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        init(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static float getFloat(Context context, String key, float def) {
        init(context);
        return prefs.getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        init(context);
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * The int default is widened to long, so a default above the int range cannot be passed.
     */
    public static long getLong(Context context, String key, int def) {
        init(context);
        return prefs.getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        init(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static Set<String> getStringSet(Context context, String key) {
        init(context);
        // A missing key returns null, unlike getString, which falls back to an empty string.
        return prefs.getStringSet(key, null);
    }

    public static void putStringSet(Context context, String key, Set<String> set) {
        init(context);
        editor.putStringSet(key, set);
        editor.commit();
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        init(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static Boolean getBoolean(Context context, String key) {
        init(context);
        // A missing key reads as true in this overload.
        return prefs.getBoolean(key, true);
    }

    public static Boolean getBoolean(Context context, String key, boolean defValue) {
        init(context);
        return prefs.getBoolean(key, defValue);
    }

    public final static String PREFS_NAME = "UserInfo";
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
}
