package com.lormevio.accounting.dialog;

import android.content.Context;

/**
 * Tells how gold beans are earned; one button closes it.
 */
public class EarnBeanDialog extends ConfirmDialog2 {

    public EarnBeanDialog(Context context) {
        super(context);
        setTitle("如何赚金豆");
        setMessage("每天记账、给记账树浇水都可以获得金豆");
        // A null listener makes the button only close the dialog.
        setPositiveButton("知道了", null);
    }
}
