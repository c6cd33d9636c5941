/*
 * Holds income and expense totals summed over books, and, as a nested type, one account's row in
 * the fund statistics list. That row implements the report slice interface, so it can be shown
 * like any other slice, with its money taken as the net of its two sides.
 */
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

    /**
     * One account's row in a fund statistics list: its income and expense; its money is the net.
     */
    public static class FundSummaryItem implements FormItemData {
        private final String name;
        private final String icon;
        private final int color;
        public final double income;
        public final double expense;

        public FundSummaryItem(String name, String icon, int color, double income, double expense) {
            this.name = name;
            this.icon = icon;
            this.color = color;
            this.income = income;
            this.expense = expense;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public double getMoney() {
            // The net, which can be negative: income 100 and expense 130 give -30.
            return income - expense;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public float getPercent() {
            // Fund rows carry no share of a total, so this and the bar length always read 0.
            return 0;
        }

        @Override
        public float getBarPercent() {
            return 0;
        }
    }
}
