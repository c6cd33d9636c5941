/*
 * Builds a dark hint bubble as a PopupWindow whose content is a single TextView that closes the
 * window when tapped. The constructor sets up the text and padding. show measures the text, picks
 * the bubble's left offset from the gravity, gives the text an arrow background aimed at the
 * anchor's centre and drops the window below the anchor. showAtView and showTip only forward to
 * show.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * One-time hint bubble shown under a view, its arrow pointing at the view's centre; any tap
 * closes it. The gravity places the bubble against the view: LEFT aligns the left edges, RIGHT
 * the right edges, anything else centres it.
 */
public class CardServiceTipPopup extends PopupWindow {

    private final Context context;
    private final TextView textView;
    /**
     * Corner radius in pixels (4 dp), fixed at construction and passed to the arrow background on
     * each show.
     */
    private final int radius;

    /** @param style kind of hint; callers pass 0, the plain dark bubble */
    public CardServiceTipPopup(Context context, String text, int style) {
        super(context);
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        radius = (int) (4 * density);
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int pad = (int) (10 * density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background draws nothing itself, so the visible bubble comes from
        // the text view's own background; outside-touchable plus focusable lets a touch outside
        // close the window.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public PopupWindow show(View anchor, int xOff, int yOff, int gravity) {
        // The window is not on screen yet, so the text is measured here to learn the bubble width
        // that the offsets depend on.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = textView.getMeasuredWidth();
        int x;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            x = 0;
        } else if (horizontal == Gravity.RIGHT) {
            x = anchor.getWidth() - width;
        } else {
            x = (anchor.getWidth() - width) / 2;
        }
        // Anchor centre measured from the bubble's left edge. Example: a 200 px anchor and a 120
        // px bubble, centred, give x = 40 and an offset of 60, the bubble's middle; LEFT gives x =
        // 0 and an offset of 100.
        int arrowOffset = anchor.getWidth() / 2 - x;
        float density = context.getResources().getDisplayMetrics().density;
        int arrowHeight = (int) (6 * density);
        int pad = (int) (10 * density);
        textView.setBackgroundDrawable(new ArrowBackgroundDrawable(radius, 0xE6333333, arrowOffset, arrowHeight, 0, 0));
        // Top padding grows by the arrow height so the text clears the arrow.
        textView.setPadding(pad, pad + arrowHeight, pad, pad);
        showAsDropDown(anchor, x + xOff, yOff);
        return this;
    }

    public PopupWindow showAtView(View anchor, int xOff, int yOff, int gravity) {
        return show(anchor, xOff, yOff, gravity);
    }

    public PopupWindow showTip(View anchor, int xOff, int yOff, int gravity) {
        return show(anchor, xOff, yOff, gravity);
    }
}
