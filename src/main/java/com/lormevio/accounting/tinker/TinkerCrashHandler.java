package com.lormevio.accounting.tinker;

import android.os.Process;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Crash handler installed with Tinker: a crash caused by Xposed hooks ends the process quietly;
 * any other goes on to the handler that was there before (or, with none, to the thread's group,
 * which reports it).
 */
public class TinkerCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Tinker.CrashHandler";
    private final Thread.UncaughtExceptionHandler previous;

    public TinkerCrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TinkerLog.e(TAG, "uncaughtException: %s", ex.getMessage());
        if (TinkerUtils.isCausedByXposed(ex)) {
            TinkerLog.e(TAG, "crash caused by xposed, kill process");
            Process.killProcess(Process.myPid());
            return;
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            thread.getThreadGroup().uncaughtException(thread, ex);
        }
    }
}
