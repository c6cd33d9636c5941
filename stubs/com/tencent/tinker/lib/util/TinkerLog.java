// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.util;

import android.util.Log;

/** Formatted logging. */
public class TinkerLog {
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
