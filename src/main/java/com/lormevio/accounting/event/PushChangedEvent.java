package com.lormevio.accounting.event;

/** Posted when push messages have been read; count is how many. */
public class PushChangedEvent {
    public int count;

    /**
     * count is how many push messages were read, as given.
     */
    public PushChangedEvent(int count) {
        this.count = count;
    }
}
