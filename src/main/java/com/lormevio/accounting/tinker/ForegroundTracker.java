/*
 * The started-activity count and the restart flag are static, so every registered instance and
 * every caller share them. onRestartPending arms the flag. The next stop that brings the count to
 * zero or below then triggers the restart.
 */
package com.lormevio.accounting.tinker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities. When a patch is waiting for a restart, the process is
 * restarted as soon as the last activity leaves the screen.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static int foregroundCount;
    private static boolean restartPending;

    public static int getForegroundCount() {
        return foregroundCount;
    }

    public static void onRestartPending() {
        restartPending = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        foregroundCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        foregroundCount--;
        // A stop caused by a configuration change such as rotation is skipped, since the activity
        // comes straight back. Clearing the flag before restarting makes the restart fire only
        // once.
        if (foregroundCount <= 0 && restartPending && !activity.isChangingConfigurations()) {
            restartPending = false;
            TinkerUtils.restartProcess(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
