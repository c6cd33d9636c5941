/*
 * Checks that a context or view may still start an image load: wrappers are peeled to the
 * underlying activity, which must be neither finishing nor destroyed.
 */
package com.belnorex.yyad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Glide must not start a request for a destroyed or finishing activity. */
public class GlideCompat {
    public static boolean canDoRequest(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // A non-activity context such as the application context passes; null, or a wrapper whose
        // base is null, fails.
        return context != null;
    }

    public static boolean canDoRequest(View view) {
        return view != null && canDoRequest(view.getContext());
    }
}
