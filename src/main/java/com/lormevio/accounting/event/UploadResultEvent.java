/*
 * Carries whether an upload succeeded and a message about it, in two public fields that can be
 * changed.
 */
package com.lormevio.accounting.event;

/** The result of an upload. */
public class UploadResultEvent {
    public boolean success;
    public String message;

    public UploadResultEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
