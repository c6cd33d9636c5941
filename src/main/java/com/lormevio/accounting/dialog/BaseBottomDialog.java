/*
 * Base for the bottom-sheet dialogs here, holding the sheet's BottomSheetBehavior after
 * setContentView. On show it posts a task that expands the sheet if it is hidden, and it schedules
 * a one-off relayout 500 ms later, which dismiss cancels. setContentView must run before show for
 * that relayout to be scheduled.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.lormevio.accounting.R;

public class BaseBottomDialog extends BottomSheetDialog {
    /**
     * Null when no design_bottom_sheet view is found after setContentView.
     */
    BottomSheetBehavior behavior;
    View bottomSheetView;
    private Runnable pendingRunnable;

    public BaseBottomDialog(Context context) {
        super(context);
    }

    public BaseBottomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);
        View sheet = findViewById(R.id.design_bottom_sheet);
        behavior = sheet != null ? BottomSheetBehavior.from(sheet) : null;

        // It clears itself only after relayouting a showing sheet, so once it has run, later shows
        // schedule no further relayout.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (bottomSheetView != null && BaseBottomDialog.this.isShowing()) {
                    bottomSheetView.requestLayout();
                    pendingRunnable = null;
                }
            }
        };
    }

    @Nullable
    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    @Override
    public void show() {
        super.show();
        // Found on the first show and cached for later shows and for dismiss.
        if (bottomSheetView == null) {
            bottomSheetView = findViewById(R.id.design_bottom_sheet);
        }
        if (bottomSheetView != null) {
            bottomSheetView.post(new Runnable() {
                @Override
                public void run() {
                    BottomSheetBehavior bs = BottomSheetBehavior.from(bottomSheetView);
                    if (bs.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        bs.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            //显示后延时重新布局一次
            if (pendingRunnable != null) {
                bottomSheetView.postDelayed(pendingRunnable, 500);
            }
        }
    }

    @Override
    public void dismiss() {
        if (pendingRunnable != null && bottomSheetView != null) {
            // Cancels a relayout that has not run yet; the runnable is kept, so the next show
            // schedules it again.
            bottomSheetView.removeCallbacks(pendingRunnable);
        }
        super.dismiss();
    }
}
