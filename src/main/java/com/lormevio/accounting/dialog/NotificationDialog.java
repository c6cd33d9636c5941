/*
 * Plain dialog in the dialog2 style that only shows the dialog_notificaiton layout and wires no
 * buttons or callbacks.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.R;

/**
 * 弹窗dialog
 */

public class NotificationDialog extends Dialog
{
	public NotificationDialog(@NonNull Context context)
	{
		super(context, R.style.dialog2);
		setContentView(R.layout.dialog_notificaiton);
	}
}
