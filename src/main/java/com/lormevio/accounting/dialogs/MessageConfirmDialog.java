/*
 * Re-declares ConfirmDialog2's title, message and button setters so that each one returns this
 * dialog's own type and calls can be chained. Each override only delegates to the superclass and
 * returns this.
 */
package com.lormevio.accounting.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.lormevio.accounting.dialog.ConfirmDialog2;

/**
 * Title-and-message confirmation (a {@link ConfirmDialog2}).
 */
public class MessageConfirmDialog extends ConfirmDialog2 {

    public MessageConfirmDialog(Context context) {
        super(context);
    }

    @Override
    public MessageConfirmDialog setTitle(String title) {
        // Java allows this override only because the superclass method's return type is one
        // MessageConfirmDialog can be assigned to.
        super.setTitle(title);
        return this;
    }

    @Override
    public MessageConfirmDialog setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public MessageConfirmDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public MessageConfirmDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }
}
