package com.lormevio.accounting.event;

/**
 * Something was done to the books (added, changed, switched ...); action tells what.
 */
public class BookActionEvent {

    public final int action;
    public final boolean isShare;

    public BookActionEvent(int action, boolean isShare) {
        this.action = action;
        this.isShare = isShare;
    }
}
