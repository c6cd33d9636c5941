package com.lormevio.accounting.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window settings for screens with text input.
 */
public class KeyboardHelper {

    /** Makes the window shrink above the soft keyboard instead of being covered by it. */
    public static void adjustWindowForKeyboard(Activity activity) {
        // Replaces the whole soft-input mode, so the window's state part is reset to unspecified.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
