/*
 * Counts the app's started activities through the lifecycle callbacks to tell whether the app is
 * showing, and records the elapsed-realtime clock when the count falls to zero. register must run
 * once before any activity starts, because it resets the count and only later starts are seen. A
 * caller that wants to know how long the app was away reads getBackgroundTime before the returning
 * activity's onActivityStarted, since that start clears the mark.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Follows whether the app is showing: it is in the foreground while any of its activities is
 * started. Registered once by the Application.
 */
public class FeatureGate {
    /**
     * Activities between start and stop. When one activity opens another, the next one starts
     * before the last one stops, so the count stays above zero during the switch.
     */
    private static int startedActivities;
    /** When the app last went to the background, 0 while it is showing or never left. */
    private static long backgroundSince;

    /** Called once as the app starts, when none of its activities is started yet. */
    public static void register(Application application) {
        startedActivities = 0;
        backgroundSince = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 clears the mark; later starts while the app is showing
                // leave it at 0.
                if (startedActivities++ == 0) {
                    backgroundSince = 0;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The > 0 test keeps the count from going below zero on a stop that has no counted
                // start; the mark is set only on the step from 1 to 0.
                if (startedActivities > 0 && --startedActivities == 0) {
                    // elapsedRealtime keeps counting in deep sleep and is not moved by clock
                    // changes, so the gap measures real time away.
                    backgroundSince = SystemClock.elapsedRealtime();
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
        });
    }

    /** Whether the app is in the foreground. */
    public static boolean isInForeground() {
        return startedActivities > 0;
    }

    /**
     * Milliseconds since the app went to the background; read while it comes back (before its
     * activity has started), it is how long it was away. 0 while it is showing.
     */
    public static int getBackgroundTime() {
        if (backgroundSince == 0) {
            return 0;
        }
        // Clamped to Integer.MAX_VALUE, about 24.8 days in milliseconds, before the narrowing
        // cast, so a long absence doesn't wrap to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, SystemClock.elapsedRealtime() - backgroundSince);
    }
}
