package com.lormevio.accounting.event;

/** Asks for the amount of a bill to be edited. */
public class AmountEditEvent {
    public String name;
    public double amount;
    public java.util.Date date;

    public AmountEditEvent(String name, double amount, java.util.Date date) {
        this.name = name;
        this.amount = amount;
        // The date is stored as given, not copied.
        this.date = date;
    }
}
