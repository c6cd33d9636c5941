/*
 * Builds the date patterns that the stored columns use, and does small Calendar work in local
 * time. Every getter returns a new SimpleDateFormat in the default locale, so a caller may keep or
 * change one without affecting others; several getters are aliases that return the same pattern.
 * parseDate tries the day pattern first and falls back to the month pattern. The day helpers
 * change the Calendar they are given in place, so a caller that needs the original must copy it
 * first.
 */
package com.lormevio.accounting.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the stored columns and small calendar helpers. The formats are new objects on
 * each call, since SimpleDateFormat is not thread safe.
 */
public class DateUtils {

    /**
     * yyyy-MM-dd, the format of bill dates.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    /**
     * yyyy-MM-dd, the day of a charge or repayment (the bill date format).
     */
    public static SimpleDateFormat getDayFormat() {
        return getDateFormat();
    }

    /**
     * yyyy-MM, a month.
     */
    public static SimpleDateFormat getMonthFormat() {
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault());
    }

    /**
     * HH:mm, the format of a record's detail time.
     */
    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * The write-date pattern (yyyy-MM-dd HH:mm:ss.SSS): the recycle bin matches rows by their
     * cwritedate text in it.
     */
    public static SimpleDateFormat getDateTimeFormat() {
        return getWriteDateFormat();
    }

    /**
     * yyyy-MM-dd HH:mm:ss.SSS, the format of write dates.
     */
    public static SimpleDateFormat getWriteDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    }

    public static SimpleDateFormat getDetailTimeFormat() {
        return getTimeFormat();
    }

    /** Year and month, as "2019-03". */
    public static SimpleDateFormat getYearMonthFormat() {
        return new SimpleDateFormat("yyyy-MM", Locale.getDefault());
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * A yyyy-MM-dd date, or a yyyy-MM month (its first day, as the month lists key their
     * groups), or null when the text is null or neither.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start of the text and ignores anything after the day, so
            // "2019-03-05 10:00" gives March 5 at midnight; "2019-03" has no day and fails here.
            return getDateFormat().parse(text);
        } catch (ParseException e) {
            // The month pattern gives midnight on the month's first day, so "2019-03" becomes
            // March 1, matching the keys of the month groups; text that matches neither pattern
            // ends as null from the second parse.
            return parseDate(text, "yyyy-MM");
        }
    }

    /**
     * The text read with the pattern, or null when the text is null or doesn't match.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // A pattern that SimpleDateFormat cannot read throws IllegalArgumentException here,
            // and that exception is not caught.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Sets the time of day to midnight.
     */
    public static void resetTime(Calendar calendar) {
        // Only the time fields change; the date and zone stay, and the calendar passed in is the
        // one modified.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Calendar clearTime(Calendar calendar) {
        resetTime(calendar);
        return calendar;
    }

    public static void clearTimeOfDay(Calendar calendar) {
        resetTime(calendar);
    }

    /**
     * The calendar's day at its last millisecond.
     */
    public static void setToDayEnd(Calendar calendar) {
        // 23:59:59.999 in local time, so a range whose end is set here includes every moment of
        // that day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Today at midnight.
     */
    public static Calendar getTodayCalendar() {
        return clearTime(Calendar.getInstance());
    }

    /**
     * Whole calendar days between the two dates, in whichever order they are given.
     */
    public static int daysBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        // Both ends go to local midnight first so that hours within a day don't count: 23:00 on
        // one day and 01:00 on the next are one day apart.
        resetTime(start);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        resetTime(end);
        // Adding each end's own zone and daylight offset makes the local midnights whole multiples
        // of a day: across a spring daylight change two local midnights are 23 hours apart in UTC,
        // and adding offsets of 0 and 1 hour restores 24.
        long utcStart = start.getTimeInMillis() + start.get(Calendar.ZONE_OFFSET) + start.get(Calendar.DST_OFFSET);
        long utcEnd = end.getTimeInMillis() + end.get(Calendar.ZONE_OFFSET) + end.get(Calendar.DST_OFFSET);
        // The division truncates and abs drops the sign, so 1 March to 31 March and 31 March to 1
        // March both give 30.
        return (int) Math.abs((utcEnd - utcStart) / (24L * 60 * 60 * 1000));
    }

    /**
     * Calendar months from the month of the first date to the month of the second.
     */
    public static int monthsBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        // Day and time are ignored: 30 November 2018 to 1 February 2019 gives 1 × 12 + 1 − 10 = 3.
        // The result is negative when the second date's month is earlier than the first's.
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
    }
}
