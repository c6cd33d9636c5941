package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Shows the sum being typed ("12+3.5-2") on the app's number keyboard; like {@link NumInputView}
 * it never opens the system keyboard.
 */
public class NumEquationView extends AppCompatEditText {

    public NumEquationView(Context context) {
        this(context, null);
    }

    public NumEquationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public NumEquationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The field still takes focus and shows a cursor, but focus does not bring up the system
        // keyboard.
        setShowSoftInputOnFocus(false);
    }
}
