package com.lormevio.accounting.data;

/** Answer of a praise toggle: whether the comment is praised by the user now, and its praise count. */
public class StatusChangeResult {
    private boolean status;
    private int praiseCount;

    /**
     * True means praised after this toggle, not before it.
     */
    public boolean isStatus() {
        return status;
    }

    public int getPraiseCount() {
        return praiseCount;
    }
}
