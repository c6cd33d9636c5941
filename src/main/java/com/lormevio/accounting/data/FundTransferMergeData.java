package com.lormevio.accounting.data;

import com.lormevio.accounting.db.UserCharge;

/**
 * One transfer as its records: the one out of the paying account, the one into the receiving
 * account and, when there was a fee, the fee taken from the paying account.
 */
public class FundTransferMergeData {

    /**
     * The no-argument constructor leaves all three null for the setters to fill. feeCharge stays
     * null when the transfer had no fee.
     */
    private UserCharge outCharge;
    private UserCharge inCharge;
    private UserCharge feeCharge;

    public FundTransferMergeData() {
    }

    public FundTransferMergeData(UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge) {
        this.outCharge = outCharge;
        this.inCharge = inCharge;
        this.feeCharge = feeCharge;
    }

    public UserCharge getOutCharge() {
        return outCharge;
    }

    public void setOutCharge(UserCharge outCharge) {
        this.outCharge = outCharge;
    }

    public UserCharge getInCharge() {
        return inCharge;
    }

    public void setInCharge(UserCharge inCharge) {
        this.inCharge = inCharge;
    }
}
