/*
 * Carries one BankAccount in a public field that the constructor sets and that any code may
 * reassign.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.data.BankAccount;

public class DataHolder {
    public DataHolder(BankAccount data) {
        this.data = data;
    }
    public BankAccount data;
}
