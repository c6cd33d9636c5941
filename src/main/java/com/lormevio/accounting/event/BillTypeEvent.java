package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

/**
 * Posted on the app bus when a bill type was changed; action tells what happened to it.
 */
public class BillTypeEvent {
    public final int action;
    public final UserBillType billType;

    /**
     * Both values are kept as given; nothing here checks billType for null.
     */
    public BillTypeEvent(int action, UserBillType billType) {
        this.action = action;
        this.billType = billType;
    }
}
