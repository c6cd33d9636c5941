/*
 * ConfirmDialog with setters that return AlertDialog, so a chained call keeps this type; only the
 * buttons given a setter show, usually just the positive one.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * One-button notice (a {@link ConfirmDialog}).
 */
public class AlertDialog extends ConfirmDialog {

    public AlertDialog(Context context) {
        super(context);
    }

    @Override
    public AlertDialog setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }
}
