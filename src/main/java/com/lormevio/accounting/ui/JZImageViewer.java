package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Full-screen picture view: the whole picture fitted inside the view, centred.
 */
public class JZImageViewer extends AppCompatImageView {

    public JZImageViewer(Context context) {
        this(context, null);
    }

    public JZImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER scales the whole picture to fit inside the view, keeping its aspect, and
        // centres it.
        setScaleType(ScaleType.FIT_CENTER);
    }
}
