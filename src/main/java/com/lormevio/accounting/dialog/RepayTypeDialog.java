/*
 * Dialog that offers two repayment types. Tapping one reports TYPE_AVERAGE_MONEY or
 * TYPE_AVERAGE_INTEREST to the listener set with setOnRepayTypeListener and then closes the
 * dialog.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 计息种类对话盒：本金、利息
 */

public class RepayTypeDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Values passed to onRepayTypeSelected, chosen by which of the two option views was tapped.
	 */
	public static final int TYPE_AVERAGE_MONEY = 1;
	public static final int TYPE_AVERAGE_INTEREST = 2;
	private OnRepayTypeListener listener;

	public interface OnRepayTypeListener
	{
		void onRepayTypeSelected(int type);
	}

	/**
	 * Optional: with no listener, a choice only closes the dialog. It can be set after
	 * construction because onClick reads the field at tap time.
	 */
	public void setOnRepayTypeListener(OnRepayTypeListener listener)
	{
		this.listener = listener;
	}

	public RepayTypeDialog(@NonNull Context context)
	{
		super(context, R.style.dialog2);
		setContentView(R.layout.dialog_repay_type);

		findViewById(R.id.dialog_average_money).setOnClickListener(this);
		findViewById(R.id.dialog_average_interest).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dialog_average_money:
				if (listener != null)
				{
					listener.onRepayTypeSelected(TYPE_AVERAGE_MONEY);
				}
				dismiss();
				break;
			case R.id.dialog_average_interest:
				if (listener != null)
				{
					listener.onRepayTypeSelected(TYPE_AVERAGE_INTEREST);
				}
				dismiss();
				break;
		}
	}
}
