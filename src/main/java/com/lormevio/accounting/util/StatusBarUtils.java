package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.thirdparty.device.DeviceCompat;

/**
 * The status bar: whether the screens draw under a translucent one, and its icon colour.
 */
public class StatusBarUtils {

    /**
     * Whether screens use a translucent status bar: the user's choice ("SP_FORCE_USE_TRANS_STATUS1"
     * holding "true" or "false") when made, else where the icons can be darkened (Android 6+).
     */
    public static boolean isAutoTintStatusBar(Context context) {
        // Read once and kept until invalidate. Two threads may both read the preference, but they
        // get the same result.
        Boolean cached = autoTint;
        if (cached == null) {
            cached = readAutoTint(context);
            autoTint = cached;
        }
        return cached;
    }

    /** Forgets the remembered choice, after the user changed it. */
    public static void invalidate() {
        autoTint = null;
    }

    private static volatile Boolean autoTint;

    private static boolean readAutoTint(Context context) {
        // Below Android 4.4, or on devices DeviceCompat reports as blocked, it is false whatever
        // the user chose.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || DeviceCompat.getInstance().isTransStatusBlocked()) {
            return false;
        }
        String forced = UserPrefs.getString(context, "SP_FORCE_USE_TRANS_STATUS1", null);
        if (forced != null) {
            // Any stored text other than "true" counts as false.
            return "true".equals(forced);
        }
        // Dark icons need Android 6, so the default is on only from there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Dark status bar icons (for light backgrounds) or light ones. */
    public static void setDarkStatusIcon(Window window, boolean dark) {
        // Below Android 6 the icon colour can't change, and this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // Only the light-status-bar bit changes; the other UI flags stay.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /** A translucent status bar with dark or light icons. */
    public static void setStatusBarStyle(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The flag is only ever added here, never cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setDarkStatusIcon(window, dark);
    }

    /** Puts the activity's window under a translucent status bar, keeping light icons. */
    public static void apply(Context context) {
        // A context that is not an activity changes nothing.
        if (context instanceof Activity) {
            setStatusBarStyle(((Activity) context).getWindow(), false);
        }
    }

    public static int getStatusBarHeight(Context context) {
        return AppUtils.getStatusBarHeight(context);
    }
}
