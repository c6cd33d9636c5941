package com.belnorex.tracker.util;

import android.content.Context;

/** Prefix of the tracker's preference files, so they never clash with the host app's own. */
public class PrefsPrefixProvider {
    private final String packageName;

    public PrefsPrefixProvider(Context context) {
        packageName = context.getPackageName();
    }

    public String getPrefix() {
        // For example, package com.example.app gives "belnorex_tracker_com.example.app_".
        return "belnorex_tracker_" + packageName + "_";
    }
}
