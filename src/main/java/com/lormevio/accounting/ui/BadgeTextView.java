/*
 * A TextView styled as a red pill-shaped badge with centred white text, hidden until a positive
 * count is set. setTargetView puts the target and the badge in a shared FrameLayout tagged with
 * BadgeTextView.class, which takes over the target's index and layout params in its old parent. A
 * later badge for the same target finds that tag and reuses the container. The badge's own layout
 * params are FrameLayout params anchored top-end, and the margin, width and height setters change
 * them in place.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count badge drawn over the top-right corner of a target view. setTargetView wraps the
 * target in a FrameLayout (in the target's place) that also holds the badge.
 */
public class BadgeTextView extends TextView {

    public BadgeTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setIncludeFontPadding(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFEE4F4F);
        // A corner radius much larger than the badge rounds it into a circle or a pill.
        background.setCornerRadius(100f);
        setBackground(background);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        setVisibility(View.GONE);
    }

    /**
     * Shows the count ("99+" above 99); 0 or less hides the badge.
     */
    public void setBadgeCount(int count) {
        // A count of 100 shows "99+", and 5 shows "5". A count of 0 or less still sets the text
        // but hides the badge.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Margins in dp from the target's edges.
     */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // With a density of 2, a 4dp margin becomes 8 pixels, and the cast truncates any fraction.
        lp.setMargins((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
        setLayoutParams(lp);
    }

    @Override
    public void setWidth(int pixels) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = pixels;
        setLayoutParams(lp);
    }

    @Override
    public void setHeight(int pixels) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.height = pixels;
        setLayoutParams(lp);
    }

    public void setTargetView(View target) {
        // Detaching first lets the same badge be moved to another target.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent parent = target.getParent();
        // The class tag marks a container made by an earlier call, so the target is not wrapped a
        // second time.
        if (parent instanceof FrameLayout && ((FrameLayout) parent).getTag() == BadgeTextView.class) {
            ((FrameLayout) parent).addView(this);
            return;
        }
        // A target with no parent is left as it is, and the badge stays detached.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams targetLp = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        container.setTag(BadgeTextView.class);
        // The container takes the target's old index and layout params, so the rest of the
        // parent's layout does not shift.
        group.addView(container, index, targetLp);
        // The target fills the container, so the container's size is the target's own size.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this);
    }
}
