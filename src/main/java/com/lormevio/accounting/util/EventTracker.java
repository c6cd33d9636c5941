/*
 * Logs usage events and app lifecycle moments to the debug log, and, only when
 * BuildFlags.trackingEnabled is on, also forwards them to the tracker. Every event entry point
 * ends in one of the two onEvent overloads, which log and then call report. onUserInit sets the
 * tracker up from the manifest, and trackExit flushes what it holds.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.util.Log;

import com.belnorex.tracker.core.BelnorexTracker;
import com.lormevio.accounting.BuildFlags;

import java.util.HashMap;

/**
 * Usage statistics: events are written to the log, and go to the maker's tracker
 * (BelnorexTracker) when the build turns tracking on (BuildFlags.trackingEnabled).
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    /**
     * Resume and pause only go to the log and never reach the tracker.
     */
    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onUserInit(Context context) {
        Log.d(TAG, "user init");
        if (BuildFlags.trackingEnabled) {
            BelnorexTracker.getInstance().initFromManifest(context);
        }
    }

    public static void trackExit(Context context) {
        Log.d(TAG, "exit");
        if (BuildFlags.trackingEnabled) {
            // Pushes out events the tracker still holds, so the ones recorded just before exit are
            // not lost.
            BelnorexTracker.getInstance().flush();
        }
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, eventId + " " + label);
        report(eventId, label, null, null);
    }

    public static void onEvent(Context context, String eventId, String label, String key, String value) {
        Log.d(TAG, eventId + " " + label + " " + key + "=" + value);
        report(eventId, label, key, value);
    }

    /**
     * Builds the event's parameters: always "label", plus one extra entry when key is non-null
     * (its value may be null). With key null, only the label is sent.
     */
    private static void report(String eventId, String label, String key, String value) {
        if (BuildFlags.trackingEnabled) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("label", label);
            if (key != null) {
                params.put(key, value);
            }
            BelnorexTracker.getInstance().trackEvent(eventId, params);
        }
    }

    /**
     * These wrappers add nothing and route straight to the matching onEvent overload.
     */
    public static void logEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void track(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void trackEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void trackEvent(Context context, String eventId, String label, String key, String value) {
        onEvent(context, eventId, label, key, value);
    }

    public static void trackLabeledEvent(Context context, String eventId, String label, String key, String value) {
        onEvent(context, eventId, label, key, value);
    }
}
