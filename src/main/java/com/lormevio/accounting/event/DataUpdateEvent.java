package com.lormevio.accounting.event;

/** The result of pulling the user's data again: 1 success, -5555 sync first, else failure. */
public class DataUpdateEvent {
    public int result;
    public String message;
    public String userId;

    /**
     * result 1 is success and -5555 asks for a sync first; userId names whose data it is.
     */
    public DataUpdateEvent(int result, String message, String userId) {
        this.result = result;
        this.message = message;
        this.userId = userId;
    }
}
