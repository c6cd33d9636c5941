package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AccountBook;

/**
 * Something was done to the books (added, changed, switched ...); action tells what.
 */
public class BookActionEvent {

    public final int action;
    public final boolean isShare;
    /** The book acted on, when the poster names one. */
    public final AccountBook book;
    /** Whether the account page shows the shared-book member hint after a switch. */
    public final boolean showMemberHint;
    /** Whether the main screen's book drawer stays open. */
    public final boolean keepDrawerOpen;

    /**
     * For events that name no book: book is null and the member hint is off.
     */
    public BookActionEvent(int action, boolean isShare) {
        this(null, action, isShare, false);
    }

    public BookActionEvent(AccountBook book, int action, boolean isShare, boolean showMemberHint) {
        this.book = book;
        this.action = action;
        this.isShare = isShare;
        this.showMemberHint = showMemberHint;
        // Every constructor leaves this false.
        this.keepDrawerOpen = false;
    }
}
