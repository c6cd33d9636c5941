/*
 * Pairs a yyyy-MM-dd date string either with one amount or with a from/to amount pair, depending
 * on which constructor is used; the fields the chosen constructor skips stay 0.0.
 */
package com.lormevio.accounting.data.expense;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatedAmount implements ExpenseMarker {

    public String date;

    public double amount;

    public double fromAmount;

    public double toAmount;

    public DatedAmount(String date, double amount) {
        this.date = date;
        this.amount = amount;
    }

    public DatedAmount(String date, double fromAmount, double toAmount) {
        this.date = date;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
    }

    /**
     * A new formatter is built on each call; a date that does not match yyyy-MM-dd prints the
     * ParseException and returns null, so callers must check for null.
     */
    public Date parseDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
}
