/*
 * Tip dialog in the dialog2 style whose message depends on which kind of item is being sent to the
 * recycle bin. Its only button closes it.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * 提示进入回收站的弹窗
 */

public class RecycleBinTipDialog extends Dialog
{
	public static final int TYPE_FUND_ACCOUNT = 0;//资金账户
	public static final int TYPE_BOOKS_TYPE = 1;
	public static final int TYPE_WISH = 2;//心愿

	public RecycleBinTipDialog(@NonNull Context context, int type)
	{
		super(context, R.style.dialog2);
		setContentView(R.layout.view_tip_to_recycle_bin);
		((TextView) findViewById(R.id.tip_title)).setText(getTipText(type));
		findViewById(R.id.tip_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	/**
	 * Maps a TYPE_ constant to its string resource. Any other value, such as 3, falls back to
	 * tip_to_recycle_bin_other, so an unknown type still shows a message.
	 */
	private String getTipText(int type)
	{
		String msg;
		switch (type)
		{
			case TYPE_FUND_ACCOUNT:
				msg = getContext().getString(R.string.tip_to_recycle_bin_fundAccount);
				break;
			case TYPE_BOOKS_TYPE:
				msg = getContext().getString(R.string.tip_to_recycle_bin_booksType);
				break;
			case TYPE_WISH:
				msg = getContext().getString(R.string.tip_to_recycle_bin_wish);
				break;
			default:
				msg = getContext().getString(R.string.tip_to_recycle_bin_other);
				break;
		}
		return msg;
	}
}
