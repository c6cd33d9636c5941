package com.lormevio.accounting.data;

/** The user's wallet as its main page shows it. */
public class AccountStats {
    /**
     * No setter, so this reads 0 unless the value was filled in from outside.
     */
    private double balance;

    public double getBalance() {
        return balance;
    }
}
