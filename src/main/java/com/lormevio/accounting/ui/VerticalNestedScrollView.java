/*
 * Scrolls vertically like NestedScrollView and asks its ancestors to stop intercepting once a drag
 * leans vertical; every event still reaches the superclass.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 垂直滚动使用
 */

public class VerticalNestedScrollView extends NestedScrollView {
    private float downX = 0;
    private float downY = 0;

    public VerticalNestedScrollView(Context context) {
        super(context);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float xDiff = ev.getX() - downX;
                float yDiff = ev.getY() - downY;
                // Measured from the down point: dx 30, dy 15 gives 30 < 45 and makes the request,
                // while dx 60, dy 15 does not. The request travels up the parent chain.
                if (Math.abs(xDiff) < Math.abs(yDiff) * 3) {
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
