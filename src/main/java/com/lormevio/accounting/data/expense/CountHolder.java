/*
 * Wraps a single public count so it can be used as an expense item.
 */
package com.lormevio.accounting.data.expense;

public class CountHolder implements ExpenseMarker {

    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
