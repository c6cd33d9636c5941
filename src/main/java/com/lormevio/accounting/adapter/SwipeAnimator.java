package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * Row animations of the main charge list: the edit and delete buttons of a selected row slide
 * out of the row's type icon (and back into it when the row is deselected), and a button is
 * pulsed when its action is pointed at. Each animation runs its end action when done.
 */
public final class SwipeAnimator {

    /**
     * In milliseconds; used by every slide and pulse.
     */
    private static final long DURATION = 200;

    private SwipeAnimator() {
    }

    /** Stops the row's animations and puts the buttons back in place. */
    public static void reset(AccountMainListAdapter.ViewHolder holder) {
        // Cancelling skips the running animation's end action, so its end runnable does not run
        // and its final visibility is not applied.
        for (View button : new View[]{holder.editButton, holder.deleteButton}) {
            button.animate().cancel();
            button.setTranslationX(0);
            button.setAlpha(1f);
            button.setScaleX(1f);
            button.setScaleY(1f);
        }
    }

    /**
     * Negative when the icon is left of the button. E.g. icon left 20, width 40 gives centre 40;
     * button left 300, width 48 gives centre 324; offset -284.
     */
    private static float offsetToIcon(AccountMainListAdapter.ViewHolder holder, View button) {
        float iconCenter = holder.typeImage.getLeft() + holder.typeImage.getWidth() / 2f;
        float buttonCenter = button.getLeft() + button.getWidth() / 2f;
        return iconCenter - buttonCenter;
    }

    /** The buttons slide out of the type icon and fade in. */
    public static void swipeLeft(AccountMainListAdapter.ViewHolder holder, Runnable end) {
        // Both slides start together with the same duration, so the end runnable is passed once
        // and runs when the delete button finishes.
        slide(holder, holder.editButton, true, null);
        slide(holder, holder.deleteButton, true, end);
    }

    /** The buttons slide back into the type icon, fade out and are hidden. */
    public static void swipeRight(AccountMainListAdapter.ViewHolder holder, Runnable end) {
        slide(holder, holder.editButton, false, null);
        slide(holder, holder.deleteButton, false, end);
    }

    private static void slide(AccountMainListAdapter.ViewHolder holder, final View button, final boolean open, final Runnable end) {
        float toIcon = offsetToIcon(holder, button);
        // INVISIBLE rather than GONE keeps the button laid out, so its left edge is still valid
        // for the next slide.
        final int finalVisibility = open ? View.VISIBLE : View.INVISIBLE;
        // Visible while closing too, so the fade out is seen.
        button.setVisibility(View.VISIBLE);
        button.setTranslationX(open ? toIcon : 0);
        button.setAlpha(open ? 0f : 1f);
        button.animate()
                .translationX(open ? 0 : toIcon)
                .alpha(open ? 1f : 0f)
                .setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A closed button rests hidden, in place and opaque, so the next slide
                        // starts from known values.
                        button.setTranslationX(0);
                        button.setAlpha(1f);
                        button.setVisibility(finalVisibility);
                        if (end != null) {
                            end.run();
                        }
                    }
                })
                .start();
    }

    public static void showEdit(AccountMainListAdapter.ViewHolder holder, Runnable end) {
        pulse(holder.editButton, end);
    }

    public static void showDelete(AccountMainListAdapter.ViewHolder holder, Runnable end) {
        pulse(holder.deleteButton, end);
    }

    private static void pulse(final View button, final Runnable end) {
        // Starts 1.3 times larger and shrinks back to normal size.
        button.setScaleX(1.3f);
        button.setScaleY(1.3f);
        button.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).withEndAction(end).start();
    }
}
