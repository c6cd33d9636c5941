package com.belnorex.tracker.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** Facts about the screen. */
public class DisplayInfo {
    /** The screen size in pixels as "width*height". */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example "1080*1920".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
