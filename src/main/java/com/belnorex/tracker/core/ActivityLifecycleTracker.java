/*
 * Forwards activity lifecycle callbacks to an EventReporter. Each resume reports a
 * "resu_"-prefixed marker and enters a page named after the activity, and each pause calls pause.
 * A flush runs once the count of created minus destroyed activities falls to zero.
 */
package com.belnorex.tracker.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Raised on create and lowered on destroy. For example, two created activities give 2, and
     * destroying both brings it to 0, which triggers the flush.
     */
    int activityCount = 0;
    EventReporter reporter;

    public ActivityLifecycleTracker(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityCount ++;
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        reporter.onResume("resu_" + activity.getLocalClassName());
        reporter.enterPage(activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        reporter.pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount --;
        if (activityCount <= 0) {
            reporter.flush();
        }
    }
}
