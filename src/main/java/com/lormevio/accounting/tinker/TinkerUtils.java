/*
 * Helpers for the Tinker setup: a background check based on ForegroundTracker's count, a process
 * restart, and a stack-trace test for Xposed frames.
 */
package com.lormevio.accounting.tinker;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * tinker utils
 */

public class TinkerUtils {
    /**
     * 是否在后台
     */
    static boolean isInBackground() {
        // A count of zero or below counts as background.
        return ForegroundTracker.getForegroundCount() <= 0;
    }

    /**
     * 重启进程
     */
    static void restartProcess(Context context) {
        TinkerLog.i("TinkerUtils", "app is background now, restartProcess");
        // The broadcast is sent before the process kills itself, so it goes out while the process
        // is still alive.
        context.sendBroadcast(new Intent("com.lormevio.accounting.savemoney.Default"));
        Process.killProcess(Process.myPid());
    }

    /**
     * xposed 导致的crash
     */
    public static boolean isCausedByXposed(Throwable ex) {
        boolean isCausedByXposed = false;
        // Only this throwable's own frames are scanned; its causes are not examined.
        StackTraceElement stackTrace[] = ex.getStackTrace();
        for (StackTraceElement trace : stackTrace) {
            final String clazzName = trace.getClassName();
            // This is a substring match, so any class name containing the bridge name counts, and
            // scanning stops at the first hit.
            if (clazzName != null && clazzName.contains("de.robv.android.xposed.XposedBridge")) {
                isCausedByXposed = true;
                break;
            }
        }

        return isCausedByXposed;
    }
}
