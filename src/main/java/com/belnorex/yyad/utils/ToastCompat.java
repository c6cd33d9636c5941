package com.belnorex.yyad.utils;

import android.content.Context;
import android.widget.Toast;

/** Toasts made with the application context, so a toast never holds a finished activity. */
public class ToastCompat {
    public static Toast makeText(Context context, String text, int duration) {
        // The context must not be null. The toast keeps only its application context.
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
