package com.lormevio.accounting.event;

/** Asks the screens to reload after a fund bill type changed; fundBillId may be null. */
public class RefreshEvent2 {
    public final int action;
    public final String fundBillId;

    /**
     * fundBillId may be null, and listeners must allow for that.
     */
    public RefreshEvent2(int action, String fundBillId) {
        this.action = action;
        this.fundBillId = fundBillId;
    }
}
