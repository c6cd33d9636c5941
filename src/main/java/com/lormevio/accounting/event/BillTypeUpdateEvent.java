package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

/**
 * Posted on the app bus when a bill type was created (action 0) or otherwise updated.
 */
public class BillTypeUpdateEvent {
    public final int action;
    public final UserBillType billType;

    /**
     * Action 0 marks a new bill type; any other value is an update.
     */
    public BillTypeUpdateEvent(int action, UserBillType billType) {
        this.action = action;
        this.billType = billType;
    }
}
