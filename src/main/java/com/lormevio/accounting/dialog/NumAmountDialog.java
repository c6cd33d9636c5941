/*
 * Bottom sheet for entering a money amount on a simplified numeric keyboard bound to a
 * NumInputView. The keyboard's confirm key reads the typed text, parses it with
 * AppUtils.parseMoney, passes the result to the OnAmountListener and closes the sheet. setAmount
 * prefills the field with a formatted value.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.SimplifiedNumKeyboard;
import com.lormevio.accounting.util.AppUtils;

public class NumAmountDialog extends BaseBottomDialog
{
	public interface OnAmountListener
	{
		void onAmountConfirmed(double amount);
	}

	private OnAmountListener listener;

	public NumAmountDialog(Context context)
	{
		super(context);
		setContentView(R.layout.view_simplified_keyboard_dialog);

		final NumInputView inputView = (NumInputView) findViewById(R.id.money);
		SimplifiedNumKeyboard simplifiedNumKeyboard = (SimplifiedNumKeyboard) findViewById(R.id.num_keyboard);
		inputView.setBackgroundDrawable(AppUtils.createBackground(context, R.color.skin_color_add_record_option_bg, 4));
		inputView.setTextColor(AppUtils.getColor(context, R.color.skin_color_text_primary));
		inputView.setHintTextColor(AppUtils.getColor(context, R.color.skin_color_text_second));
		simplifiedNumKeyboard.setInputView(inputView);
		simplifiedNumKeyboard.setKeyboardListener(new SimplifiedNumKeyboard.KeyboardListener()
		{
			@Override
			public void onConfirm()
			{
				String amount = inputView.getText().toString();
				// An empty field or a lone minus sign is not a number, so confirm only closes the
				// sheet without calling the listener.
				if (TextUtils.isEmpty(amount))
				{
					dismiss();
				}
				else if(amount.equals("-"))
				{
					dismiss();
				}
				else
				{
					// listener is used here without a null check, so setOnAmountListener must be
					// called before the user can confirm a real amount.
					listener.onAmountConfirmed(AppUtils.parseMoney(amount));
					dismiss();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		setCanceledOnTouchOutside(true);
	}


	public void setTitleText(String title)
	{
		((TextView)findViewById(R.id.title)).setText(title);
	}

	public void setAmount(double amount)
	{
		NumInputView inputView = (NumInputView) findViewById(R.id.money);
		inputView.setText(AppUtils.formatMoney(amount));
		// Moves the cursor after the formatted text so that further keys append to it.
		inputView.setSelection(inputView.length());
	}

	public void setOnAmountListener(OnAmountListener listener)
	{
		this.listener = listener;
	}
}
