package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows a verification code; its text colour follows the skin.
 */
public class CodeView extends AppCompatTextView {

    public CodeView(Context context) {
        super(context);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes a packed ARGB colour, not a resource id.
     */
    public void setCodeTextColor(int color) {
        setTextColor(color);
    }
}
