package com.belnorex.tracker.util;

import android.content.Context;

/** Keys of the tracker's stored values, and the context the tracker runs in. */
public class TrackerPrefs {
    /** Number of events in the current session. */
    public static final String KEY_EVENT_COUNT = "sc";
    /** The current session as "start|last access", epoch millis. */
    public static final String KEY_SESSION = "session";

    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so no activity is held.
        appContext = context.getApplicationContext();
    }
}
