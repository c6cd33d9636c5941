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
 * Action sheet: a title-less dialog along the bottom edge, full width, closed by a tap outside.
 * Callers give the content layout and wire its buttons.
 */
public class ActionDialog extends AppCompatDialog {

    public ActionDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // There is no cancel button, so a tap outside the sheet or the back key is the only way to
        // close it.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // The window attributes are set after super.show(), so they apply to the window that is
        // now showing.
        super.show();
        Window window = getWindow();
        if (window != null) {
            // A transparent window lets the content layout's own background form the sheet's
            // edges.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
    }
}
