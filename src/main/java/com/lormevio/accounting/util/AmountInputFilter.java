/*
 * Builds the text the edit would produce by placing the new input between the kept parts of dest.
 * It then accepts the edit by returning null or refuses it by returning "". The text may hold only
 * digits and at most one dot, with no more than 9 digits before the dot and 2 after it.
 */
package com.lormevio.accounting.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an amount be typed with at most two decimals and at most 9 digits before the point.
 */
public class AmountInputFilter implements InputFilter {
    private static final int MAX_DECIMALS = 2;
    private static final int MAX_INTEGER_DIGITS = 9;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // dest "12.3" with "45" typed at the end gives "12.345", which fails the decimals check.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // An empty result, such as deleting everything, is allowed.
        if (result.isEmpty()) {
            return null;
        }
        // ".5", "5." and "." pass; a second dot, a sign or a comma fails.
        if (!result.matches("\\d*(\\.\\d*)?")) {
            return "";
        }
        int dot = result.indexOf('.');
        String integerPart = dot < 0 ? result : result.substring(0, dot);
        if (integerPart.length() > MAX_INTEGER_DIGITS) {
            return "";
        }
        // Counts the characters after the dot: "1.234" has 3, more than 2.
        if (dot >= 0 && result.length() - dot - 1 > MAX_DECIMALS) {
            return "";
        }
        return null;
    }
}
