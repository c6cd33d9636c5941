/*
 * Bottom sheet that lets the user pick a year and a month on two wheels and reports them to an
 * OnMonthSetListener when OK is tapped. The constructor fills both wheels and preselects today's
 * date, and setSelectedDate can move them later. Wheel positions map to values by offset: year =
 * position + startYear, and month = position as a zero-based Calendar month.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthPickerDialog extends BaseBottomDialog implements View.OnClickListener
{
	public interface OnMonthSetListener
	{
		void onDateSelected(int year, int month);
	}

	/**
	 * Base of the year wheel: position p stands for year startYear + p, both when positions are
	 * set and when they are read back in onClick.
	 */
	private final int startYear = 2001;
	private OnMonthSetListener listener;

	private WheelView yearWheel;
	private WheelView monthWheel;

	public MonthPickerDialog(Context context, OnMonthSetListener listener)
	{
		super(context);
		this.listener = listener;

		setContentView(R.layout.view_month_picker);

		if (getBehavior() != null)
		{
			getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
		}

		yearWheel = (WheelView) findViewById(R.id.wheel_year);
		monthWheel = (WheelView) findViewById(R.id.wheel_month);

		ArrayList<String> yearLabels = new ArrayList<String>(50);
		// Labels are the offsets 1 to 50, zero-padded below 10, so i = 5 gives "05" and i = 12
		// gives "12".
		for (int i = 1; i <= 50; i++)
		{
			int year = startYear + i;
			if (i < 10)
			{
				yearLabels.add("0" + (year - startYear));
			} else
			{
				yearLabels.add(String.valueOf(year - startYear));
			}
		}
		yearWheel.setItems(yearLabels);

		ArrayList<String> monthArrayList = new ArrayList<String>(12);
		for (int m = 1; m <= 12; m++)
		{
			monthArrayList.add(String.valueOf(m));
		}
		monthWheel.setItems(monthArrayList);

		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);

		selectCurrentDate();
	}

	public void setTitleText(String title)
	{
		((TextView) findViewById(R.id.title)).setText(title);
	}

	private void selectCurrentDate()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR) - startYear;
		// Calendar.MONTH is zero-based, so March gives 2, which is the wheel position of the label
		// "3".
		int month = calendar.get(Calendar.MONTH);
		yearWheel.setCurrentPos(year, true);
		monthWheel.setCurrentPos(month, true);
	}

	/**
	 * Expects a full year and a zero-based month, the same form that onDateSelected delivers.
	 */
	public void setSelectedDate(int year, int month)
	{
		yearWheel.setCurrentPos(year - startYear, true);
		monthWheel.setCurrentPos(month, true);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.close:
				dismiss();
				break;
			case R.id.ok:
				int year = yearWheel.getCurrentPos() + startYear;
				// Wheel labels are one-based, so subtracting one gives back the zero-based month:
				// label "3" becomes 2, matching Calendar.
				int month = Integer.valueOf(monthWheel.getCurrentText()) - 1;
				if (listener != null)
				{
					listener.onDateSelected(year, month);
				}
				dismiss();
				break;
		}
	}
}
