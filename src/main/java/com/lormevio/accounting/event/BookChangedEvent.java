package com.lormevio.accounting.event;

/** Posted when the account book has changed. */
public class BookChangedEvent {
}
