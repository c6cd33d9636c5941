package com.lormevio.accounting.data;

/**
 * Income and expense summed over books.
 */
public class BookTotals {
    public final double income;
    public final double expense;

    public BookTotals(double income, double expense) {
        this.income = income;
        this.expense = expense;
    }
}
