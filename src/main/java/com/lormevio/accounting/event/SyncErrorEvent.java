package com.lormevio.accounting.event;

/** Posted when a sync failed with a code and description. */
public class SyncErrorEvent {
    public int code;
    public String desc;

    /**
     * code and desc describe the failure and are stored as given.
     */
    public SyncErrorEvent(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
