/*
 * Wraps the support pull-to-refresh layout so its refresh listener and scroll-up callback use this
 * package's own interfaces; each setter adapts the given object into the support type, and null
 * clears the support slot.
 */
package com.belnorex.yyad.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/** Pull-to-refresh container, with callbacks that receive this layout type. */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(@NonNull RefreshLayout parent, @Nullable View child);
    }

    public RefreshLayout(@NonNull Context context) {
        super(context);
    }

    public RefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(@Nullable final OnRefreshListener listener) {
        // Null passes through as null, so the listener is cleared rather than wrapped in an
        // adapter that would call a null target.
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setOnChildScrollUpCallback(@Nullable final OnChildScrollUpCallback callback) {
        super.setOnChildScrollUpCallback(callback == null ? null : new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // Passes this layout rather than the support parent, so the callback sees the
                // RefreshLayout type; returning true stops a downward pull from starting a
                // refresh.
                return callback.canChildScrollUp(RefreshLayout.this, child);
            }
        });
    }
}
