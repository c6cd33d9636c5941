package com.lormevio.accounting.event;

/** The result of merging the not-signed-in user's data. */
public class MergeDataEvent {
    public boolean success;

    /**
     * False when merging the not-signed-in user's data failed.
     */
    public MergeDataEvent(boolean success) {
        this.success = success;
    }
}
