package com.lormevio.accounting.event;

import com.lormevio.accounting.db.LoanOwed;

/** Posted when a loan or debt has been added (0), changed (1) or deleted (2). */
public class LoanEvent {
    public final int type;
    public final LoanOwed loanOwed;

    /**
     * type 0 adds, 1 changes and 2 deletes the given loan or debt.
     */
    public LoanEvent(int type, LoanOwed loanOwed) {
        this.type = type;
        this.loanOwed = loanOwed;
    }
}
