package com.lormevio.accounting.event;

/** The result of moving an account book: resultCode 1 success, -1 failure with a message. */
public class MergeBookEvent {
    public int resultCode;
    public String message;

    /**
     * resultCode 1 is success; with -1, message says why it failed.
     */
    public MergeBookEvent(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }
}
