/*
 * Sizes and places its window each time it is shown: after super.show() the window gets a
 * transparent background, 85% of the display width, a content-wrapping height and a centred
 * position.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Centred dialog with no title bar whose content view draws its own card; it spans most of the
 * screen width.
 */
public class BaseDialog extends AppCompatDialog {

    /**
     * Share of the display width, e.g. a 1080 px wide screen gives a 918 px wide dialog.
     */
    private static final float WIDTH_RATIO = 0.85f;

    public BaseDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void show() {
        // The attributes are set after super.show(), once the window has been created and has its
        // content.
        super.show();
        Window window = getWindow();
        if (window != null) {
            // Transparent, so only the content view's own card shows and not the theme's dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_RATIO);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }
}
