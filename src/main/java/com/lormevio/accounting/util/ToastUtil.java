/*
 * Wraps an Android Toast built on the application context, so the message does not hold on to the
 * calling screen. Every factory method ends in makeText(Context, String, int). showForDuration
 * works on any Toast and cancels it from the main thread after a delay.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * A toast made from the application context, so it outlives the screen that shows it.
 */
public class ToastUtil {
    private final Toast toast;

    private ToastUtil(Toast toast) {
        this.toast = toast;
    }

    public static ToastUtil makeText(Context context, String text, int duration) {
        return new ToastUtil(Toast.makeText(context.getApplicationContext(), text, duration));
    }

    /**
     * Resolves the resource text through the given context, then delegates to the String form.
     */
    public static ToastUtil makeText(Context context, @StringRes int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public static ToastUtil make(Context context, String text, int duration) {
        return makeText(context, text, duration);
    }

    public static ToastUtil makeToast(Context context, String text, int duration) {
        return makeText(context, text, duration);
    }

    /** Shows the toast and takes it down after the given milliseconds. */
    public static void showForDuration(final Toast toast, int millis) {
        toast.show();
        // The cancel is posted to the main looper, so it runs on the UI thread even when this
        // method is called elsewhere; with millis 3000 the toast is cancelled about three seconds
        // after show.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, millis);
    }

    public void show() {
        toast.show();
    }
}
