/*
 * Pairs an AntCashNowLoan, fixed at construction, with principal and interest amounts that callers
 * set and read back; nothing is computed from them here.
 */
package com.lormevio.accounting.data.loan;

import com.lormevio.accounting.db.AntCashNowLoan;

public class LoanPayment {

    private final AntCashNowLoan loan;
    private double principal;
    private double interest;

    public LoanPayment(AntCashNowLoan loan) {
        this.loan = loan;
    }

    public AntCashNowLoan getLoan() {
        return loan;
    }

    public double getPrincipal() {
        return principal;
    }

    public void setPrincipal(double principal) {
        this.principal = principal;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }
}
