package com.lormevio.accounting.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics. No analytics service is used here: events are written to the log.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onUserInit(Context context) {
        Log.d(TAG, "user init");
    }

    public static void trackExit(Context context) {
        Log.d(TAG, "exit");
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, String key, String value) {
        Log.d(TAG, eventId + " " + label + " " + key + "=" + value);
    }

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
