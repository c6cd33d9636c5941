/*
 * Holds figures about one AntCashNow entry. The reference is fixed at construction, while amount,
 * fee, balance, status, period and rate are set and read through plain accessors with no
 * computation here.
 */
package com.lormevio.accounting.data.loan;

import com.lormevio.accounting.db.AntCashNow;

public class CashNowRecord {
    private final AntCashNow cashNow;
    private double amount;
    private double fee;
    private double balance;
    /**
     * Holds either a status or a repay day, written by setStatus or setRepayDate.
     */
    private int status;
    private int period;
    private double rate;

    public CashNowRecord(AntCashNow cashNow) {
        this.cashNow = cashNow;
    }

    public AntCashNow getCashNow() {
        return cashNow;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;

    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    /**
     * The account's repay day is held as the status, which the account detail shows.
     */
    public void setRepayDate(int repayDate) {
        // Shares the field with setStatus, so whichever is called last wins, and getStatus reads
        // the repay day back.
        this.status = repayDate;
    }
}
