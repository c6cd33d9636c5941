package com.lormevio.accounting.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One day of a record list: its date (yyyy-MM-dd), the day's total (income counts positive,
 * expense negative) and the number of records.
 */
public class DayTotalData {
    /**
     * The date is expected as yyyy-MM-dd; getDateText falls back to it unchanged when it does not
     * parse.
     */
    private final String date;
    private double total;
    private int count;

    public DayTotalData(String date, double total, int count) {
        this.date = date;
        this.total = total;
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    /**
     * The date as the list header shows it, e.g. "12月14日 星期一".
     */
    public String getDateText() {
        try {
            // Parsing uses Locale.US so the pattern reads the same whatever the device locale is.
            // Both formatters are built per call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("MM月dd日 EEEE", Locale.CHINA)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * getMoney/setMoney and getRecordCount are other names for total and count and share their
     * fields.
     */
    public double getMoney() {
        return total;
    }

    public void setMoney(double money) {
        this.total = money;
    }

    public int getCount() {
        return count;
    }

    public int getRecordCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
