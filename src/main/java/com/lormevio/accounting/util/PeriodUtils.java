package com.lormevio.accounting.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of a report period: 0 a day of the month ("05"), 1 a week ("MM.dd~MM.dd"), 2 a month
 * ("yyyy年MM月"), 3 a year ("yyyy年"). The second name is the period's first day.
 */
public class PeriodUtils {

    public static String[] getPeriodNames(int periodType, Date start, Date end) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final String name;
        switch (periodType) {
            case 0:
                name = new SimpleDateFormat("dd", Locale.getDefault()).format(start);
                break;
            case 1:
                SimpleDateFormat md = new SimpleDateFormat("MM.dd", Locale.getDefault());
                // Only the week name uses end, e.g. "03.04~03.10".
                name = md.format(start) + "~" + md.format(end);
                break;
            case 2:
                name = new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(start);
                break;
            // Type 3 and any other number are named as a year.
            default:
                name = new SimpleDateFormat("yyyy年", Locale.getDefault()).format(start);
        }
        // The second name is always start as yyyy-MM-dd, whatever the type.
        return new String[]{name, day.format(start)};
    }
}
