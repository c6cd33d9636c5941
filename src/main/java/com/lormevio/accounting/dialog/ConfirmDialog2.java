/*
 * Makes ConfirmDialog start with a bold title and gives its setters the ConfirmDialog2 return
 * type, so chained calls keep this type. Each override passes its arguments to the ConfirmDialog
 * method of the same name and then returns this. The extra title and message names go through
 * setTitle and setMessage, so a change to those two also covers the aliases.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;

/**
 * {@link ConfirmDialog} led by a bold title; the title and message names callers use are joined
 * here.
 */
public class ConfirmDialog2 extends ConfirmDialog {

    public ConfirmDialog2(Context context) {
        super(context);
        // titleView is inherited and is used right after super(context), so the ConfirmDialog
        // constructor must already have created it.
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * The covariant return lets a call such as new ConfirmDialog2(c).setTitle(t).setMessage(m)
     * stay typed as ConfirmDialog2.
     */
    @Override
    public ConfirmDialog2 setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public ConfirmDialog2 setTitleText(String title) {
        return setTitle(title);
    }

    public ConfirmDialog2 withTitle(String title) {
        return setTitle(title);
    }

    @Override
    public ConfirmDialog2 setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /**
     * Forwards to this class's setMessage(CharSequence) rather than to super, so it returns this
     * as a ConfirmDialog2.
     */
    @Override
    public ConfirmDialog2 setMessageText(String message) {
        return setMessage(message);
    }

    public ConfirmDialog2 withMessage(CharSequence message) {
        return setMessage(message);
    }

    @Override
    public ConfirmDialog2 setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public ConfirmDialog2 setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }
}
