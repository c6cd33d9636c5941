package com.lormevio.accounting.swipebacklayout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Gives an activity a swipe-back layout: the window is made see-through (the content keeps its
 * own background), and the content is wrapped once the activity's views exist.
 */
public class SwipeBackHelper {
    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void onActivityCreate() {
        // The transparent window lets what lies behind show through while the content slides away.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The decor background is cleared too, or it would still cover what lies behind.
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        // Call this after onActivityCreate and after the content view is set, since it moves the
        // decor's first child.
        swipeBackLayout.attachToActivity(activity);
    }

    public View findViewById(int id) {
        // This returns null before onActivityCreate has run.
        return swipeBackLayout == null ? null : swipeBackLayout.findViewById(id);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
