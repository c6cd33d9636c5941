package com.lormevio.accounting.event;

/** Posted when a transfer has been added, changed or deleted. */
public class TransferChangedEvent {
    public int action;

    /**
     * action tells whether the transfer was added, changed or deleted.
     */
    public TransferChangedEvent(int action) {
        this.action = action;
    }
}
