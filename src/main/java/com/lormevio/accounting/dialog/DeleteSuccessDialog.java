/*
 * Shows a dark rounded text box reading "删除成功", with no title. Each call to show() schedules
 * autoDismiss on the text view, SHOW_MILLIS later. A tap outside cancels the dialog earlier.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Short "deleted" notice that closes itself after a moment (or on a tap outside); callers act in
 * its dismiss listener.
 */
public class DeleteSuccessDialog extends AppCompatDialog {

    /**
     * Display time in milliseconds, 1.5 seconds, counted from the latest show().
     */
    static final long SHOW_MILLIS = 1500;

    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            // If a tap outside has already closed the dialog, the delayed run does nothing.
            if (isShowing()) {
                dismiss();
            }
        }
    };
    private final TextView textView;

    /** @param type kind of thing deleted; callers pass 0 (a record or account) */
    public DeleteSuccessDialog(Context context, int type) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        float dp = context.getResources().getDisplayMetrics().density;
        textView = new TextView(context);
        textView.setText("删除成功");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        int pad = (int) (24 * dp);
        textView.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * dp);
        textView.setBackgroundDrawable(bg);
        setContentView(textView);
        // A tap outside the box closes it before the timer fires.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // Removing the pending runnable first means a second show() restarts the 1.5 s window
        // instead of queuing two dismissals.
        textView.removeCallbacks(autoDismiss);
        textView.postDelayed(autoDismiss, SHOW_MILLIS);
    }
}
