package com.lormevio.accounting.data;

/** Answer of a follow toggle: whether the topic is followed now. */
public class StatusResult {
    private boolean status;

    /**
     * True means followed after the toggle, not before it.
     */
    public boolean isStatus() {
        return status;
    }
}
