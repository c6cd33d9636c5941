/*
 * Image view that the user can drag around the screen. ACTION_DOWN records the touch point, and
 * each ACTION_MOVE beyond a small threshold shifts the view by the finger's offset through
 * layout(), clamped to the screen width and to the height left after the status bar and the main
 * tab bar. onMeasure captures the view size and those limits, so dragging depends on a measure
 * pass having run first. isDragged reports whether the current gesture has moved the view.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class VoiceImageView extends AppCompatImageView {

    private Context context;

    private float touchStartX;

    private float touchStartY;

    private int viewWidth;

    private int viewHeight;

    private int maxRight;

    private int maxBottom;

    /**
     * Reset on each ACTION_DOWN, set on the first move past the threshold, and left true until the
     * next down.
     */
    private boolean dragged = false;
    /**
     * 是否处于拖动中
     */

    public boolean isDragged() {
        return dragged;
    }

    public VoiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        maxRight = AppUtils.getScreenWidth();
        // The bottom limit is the screen height minus the status bar and the main_tab_height
        // dimension.
        maxBottom = AppUtils.getScreenHeight() - AppUtils.getStatusBarHeight(context);
        int navigationHeight = (int) context.getResources().getDimension(R.dimen.main_tab_height);
        maxBottom -= navigationHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class handling runs first, so normal press and click processing still happens;
        // its return value is ignored.
        super.onTouchEvent(event);
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    dragged = false;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    setPressed(false);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Coordinates are relative to the view, which follows the finger, so the start
                    // point is never updated: with a start x of 40 and an event x of 55, dx is 15,
                    // and after the move the finger is at 40 again.
                    float touchX = event.getX();
                    float touchY = event.getY();
                    float dx = touchX - touchStartX;
                    float dy = touchY - touchStartY;
                    // The thresholds differ: more than 10 px horizontally or more than 5 px
                    // vertically starts a drag.
                    boolean canMoveX = Math.abs(dx) > 10;
                    boolean canMoveY = Math.abs(dy) > 5;
                    if (canMoveX || canMoveY) {
                        dragged = true;
                        int oldLeft = getLeft();
                        int oldTop = getTop();
                        int newLeft = (int) (oldLeft + dx);
                        int newTop = (int) (oldTop + dy);
                        int newRight = newLeft + viewWidth;
                        int newBottom = newTop + viewHeight;
                        // Clamping keeps the size: with a width of 100, maxRight 1080 and newLeft
                        // 1000, the right edge becomes 1080 and the left edge 980.
                        if (newLeft < 0) {
                            newLeft = 0;
                            newRight = newLeft + viewWidth;
                        } else if (newRight > maxRight) {
                            newRight = maxRight;
                            newLeft = newRight - viewWidth;
                        }
                        if (newTop < 0) {
                            newTop = 0;
                            newBottom = newTop + viewHeight;
                        } else if (newBottom > maxBottom) {
                            newBottom = maxBottom;
                            newTop = newBottom - viewHeight;
                        }
                        layout(newLeft, newTop, newRight, newBottom);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    setPressed(false);
                    break;
                }
                default:
                    break;
            }
            // Consuming every event while enabled keeps the whole gesture coming to this view; a
            // disabled view returns false.
            return true;
        } else {
            return false;
        }

    }
}
