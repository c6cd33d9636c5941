package com.lormevio.accounting.event;

/** Posted when another account book has been chosen. */
public class BookSwitchEvent {
    public String bookId;
    public int changeType;

    /**
     * bookId is stored as given; nothing here checks it for null.
     */
    public BookSwitchEvent(String bookId, int changeType) {
        this.bookId = bookId;
        this.changeType = changeType;
    }
}
