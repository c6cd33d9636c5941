package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.HouseLoan;

/**
 * What the assets tab shows under a credit, house-loan or cash-loan account: the days to its next
 * bill and repayment, and the money of the current cycle.
 */
public class AccountStat {

    /**
     * Each constructor sets at most one of these; the cash loan comes only through its setter.
     */
    private CreditExtra creditExtra;
    private HouseLoan houseLoan;
    private AntCashNow antCashNow;
    private int month;
    private int repayDays;
    private int billDays;
    private boolean inRepayCycle;
    private double debt;
    private double balance;

    public AccountStat() {
    }

    public AccountStat(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public AccountStat(HouseLoan houseLoan) {
        this.houseLoan = houseLoan;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public HouseLoan getHouseLoan() {
        return houseLoan;
    }

    public AntCashNow getAntCashNow() {
        return antCashNow;
    }

    public void setAntCashNow(AntCashNow antCashNow) {
        this.antCashNow = antCashNow;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Returns what setRepayDays stored.
     */
    public int getDaysToRepayDay() {
        return repayDays;
    }

    public void setRepayDays(int repayDays) {
        this.repayDays = repayDays;
    }

    /**
     * Returns what setBillDays stored.
     */
    public int getDaysToBillDay() {
        return billDays;
    }

    public void setBillDays(int billDays) {
        this.billDays = billDays;
    }

    public boolean isInRepayCycle() {
        return inRepayCycle;
    }

    public void setInRepayCycle(boolean inRepayCycle) {
        this.inRepayCycle = inRepayCycle;
    }

    public double getDebt() {
        return debt;
    }

    public void setDebt(double debt) {
        this.debt = debt;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * For a house loan the balance set is that of its account, what is still owed: the loan's
     * amount less that is what has been repaid.
     */
    public double getRepaidMoney() {
        // Needs a stat built from a HouseLoan; otherwise houseLoan is null and this throws
        // NullPointerException. E.g. 600000 commercial plus 400000 provident, balance 700000,
        // gives 300000 repaid.
        return houseLoan.getCommercialmoney() + houseLoan.getProvidentmoney() - balance;
    }
}
