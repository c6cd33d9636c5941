package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

/** Posted when a charge has been added (0), changed (1) or deleted (2); the charge may be null. */
public class BillChangedEvent {
    public final UserCharge charge;
    public final int changeType;
    public final int action;

    public BillChangedEvent(UserCharge charge, int changeType) {
        this.charge = charge;
        this.changeType = changeType;
        // Always the same value as changeType, so listeners reading either name see one value.
        this.action = changeType;
    }
}
