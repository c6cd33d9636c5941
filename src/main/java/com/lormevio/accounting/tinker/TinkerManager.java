/*
 * Sets up Tinker hot patching once for the app's ApplicationLike and keeps it in a static field
 * for later access. install registers activity lifecycle tracking and a default crash handler
 * before it builds the Tinker instance, so both are in place before patch loading starts; any
 * later call is ignored.
 */
package com.lormevio.accounting.tinker;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;

/**
 * 补丁包管理
 */

public class TinkerManager {
    private static final String TAG = "Tinker.TinkerManager";
    /**
     * Stays null until install runs, and doubles as the guard against a second install.
     */
    private static ApplicationLike applicationLike = null;

    static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    public static void install(ApplicationLike applicationLike) {
        if (TinkerManager.applicationLike != null) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        TinkerManager.applicationLike = applicationLike;
        applicationLike.getApplication().registerActivityLifecycleCallbacks(new ForegroundTracker());
        Thread.setDefaultUncaughtExceptionHandler(new TinkerCrashHandler());
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(true);
        Tinker tinker = new Tinker.Builder(applicationLike.getApplication()).build();
        Tinker.create(tinker);
        // Patch results go to TinkerResultService, and UpgradePatch applies the incoming patches.
        tinker.install(applicationLike.getTinkerResultIntent(), TinkerResultService.class, new UpgradePatch());
    }
}
