package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * Posted when a fund account has been added (0), changed (1) or removed (2); without an account
 * when the accounts' money changed as a whole (a loan settled).
 */
public class AccountChangeEvent {
    public final FundAccount account;
    public final FundAccount fundAccount;
    public final int type;
    public final int changeType;

    /**
     * No account and type 1, the form used when money changed across all accounts.
     */
    public AccountChangeEvent() {
        this(null, 1);
    }

    public AccountChangeEvent(FundAccount account, int type) {
        this.account = account;
        // Each field pair holds the same value.
        this.fundAccount = account;
        this.type = type;
        this.changeType = type;
    }
}
