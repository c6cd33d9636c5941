package com.lormevio.accounting.event;

import com.lormevio.accounting.data.InstallmentCharge;

import java.util.List;

/** Posted when installment charges have been picked; cycleId is the month they belong to. */
public class InstallmentSelectedEvent {
    public final String cycleId;
    public final List<InstallmentCharge> charges;

    /**
     * The list is kept as passed, not copied, so later changes to it also show here.
     */
    public InstallmentSelectedEvent(String cycleId, List<InstallmentCharge> charges) {
        this.cycleId = cycleId;
        this.charges = charges;
    }
}
