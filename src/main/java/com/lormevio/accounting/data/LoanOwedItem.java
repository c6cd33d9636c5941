package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;

/**
 * A row of the loan list: the loan, how many images it carries, and the interest and bad debts
 * (or debt waived) recorded on it.
 */
public class LoanOwedItem {

    /**
     * Built by LoanOwedService.toItem. Interest sums the loan's records with bill ids 5 and 6, and
     * bad debts those with 30 and 31. Deleted records are left out of both.
     */
    private final LoanOwed loanOwed;
    private final int imageCount;
    private final double interest;
    private final double badDebts;

    public LoanOwedItem(LoanOwed loanOwed, int imageCount, double interest, double badDebts) {
        this.loanOwed = loanOwed;
        this.imageCount = imageCount;
        this.interest = interest;
        this.badDebts = badDebts;
    }

    public LoanOwed getLoanOwed() {
        return loanOwed;
    }

    public int getImageCount() {
        return imageCount;
    }

    public double getInterest() {
        return interest;
    }

    public double getBadDebts() {
        return badDebts;
    }
}
