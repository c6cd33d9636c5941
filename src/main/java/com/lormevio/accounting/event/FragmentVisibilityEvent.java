package com.lormevio.accounting.event;

/**
 * Posted on the app bus when the account page becomes visible or hidden.
 */
public class FragmentVisibilityEvent {
    public final boolean visible;

    /**
     * True when the account page is shown, false when it is hidden.
     */
    public FragmentVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
