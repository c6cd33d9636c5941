package com.lormevio.accounting.ui;

import android.text.Editable;
import android.widget.EditText;

/**
 * Keeps a money field to a plain decimal: a leading "." becomes "0.", extra leading zeros are
 * dropped and at most two digits stay after the point.
 */
public class DecimalInputWatcher extends SimpleTextWatcher {

    private static final int DECIMALS = 2;
    private final EditText editText;

    public DecimalInputWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String fixed = fix(text);
        // replace fires afterTextChanged again. The second pass finds nothing to fix, which stops
        // the loop.
        if (!fixed.equals(text)) {
            s.replace(0, s.length(), fixed);
            editText.setSelection(s.length());
        }
    }

    static String fix(String text) {
        if (text.startsWith(".")) {
            text = "0" + text;
        }
        // "007" becomes "7" and "00.5" becomes "0.5". A lone "0" is kept.
        while (text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.') {
            text = text.substring(1);
        }
        int point = text.indexOf('.');
        // Cuts without rounding: "3.149" becomes "3.14".
        if (point >= 0 && text.length() - point - 1 > DECIMALS) {
            text = text.substring(0, point + 1 + DECIMALS);
        }
        return text;
    }
}
