package com.belnorex.tracker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The kind of network in use. */
public class NetworkHelper {
    private final Context context;

    public NetworkHelper(Context context) {
        // The application context is kept so no activity is held by this helper.
        this.context = context.getApplicationContext();
    }

    /** ConnectivityManager's type of the active network (TYPE_WIFI, TYPE_MOBILE ...), -1 when offline. */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as offline, -1.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }
}
