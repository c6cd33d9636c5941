/*
 * Lists book statistics per category in one of three display modes: percent (share and money),
 * money (money only) and detail (income, expense and net). Switching modes refreshes the list only
 * when the mode actually changes. Each bind fills the fields for the current mode; then, if the
 * recycled row was last sized for the other size set, it resizes the icon and text. A tag on the
 * arrow view records which sizes the row currently has, and in detail mode every item must be a
 * BookTotals.FundSummaryItem.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BookTotals;
import com.lormevio.accounting.data.FormItemData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 账本统计详情适配器
 */
public class FundStatisticsAdapter extends ListBaseAdapter<FormItemData> {

    private static final int MODE_PERCENT = 0;
    private static final int MODE_MONEY = 1;
    private static final int MODE_DETAIL = 2;

    /**
     * One decimal: 0.256 × 100 formats as 25.6.
     */
    private NumberFormat percentFormat = new DecimalFormat("0.0");

    private int displayMode = MODE_PERCENT;

    /**
     * Icon sizes in pixels, rounded to the nearest pixel from 25dp and 20dp; at density 1.5 they
     * are 38 and 30.
     */
    private int iconSize;
    private int detailIconSize;

    /**
     * Text sizes in pixels from dimension resources: textSize for the percent and money modes,
     * detailTextSize for detail mode.
     */
    private int textSize;
    private int detailTextSize;

    public FundStatisticsAdapter(Context aContext) {
        super(aContext);
        float density = aContext.getResources().getDisplayMetrics().density;
        iconSize = (int) (density * 25 + 0.5f);
        detailIconSize = (int) (density * 20 + 0.5f);

        textSize = aContext.getResources().getDimensionPixelSize(R.dimen.secondary_title_size);
        detailTextSize = aContext.getResources().getDimensionPixelSize(R.dimen.third_memo_size);
    }

    /**
     * Each mode setter refreshes the list only on a real change.
     */
    public void setMoneyMode() {
        if (displayMode != MODE_MONEY) {
            displayMode = MODE_MONEY;

            notifyDataSetChanged();
        }
    }

    public void setDetailMode() {
        if (displayMode != MODE_DETAIL) {
            displayMode = MODE_DETAIL;
            notifyDataSetChanged();
        }
    }


    public void setPercentMode() {
        if (displayMode != MODE_PERCENT) {
            displayMode = MODE_PERCENT;
            notifyDataSetChanged();
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_fund_statistics_item, parent, false);
        }

        JZImageView typeIcon = (JZImageView) ViewUtils.get(convertView, R.id.type_icon);
        TextView typeName = (TextView) ViewUtils.get(convertView, R.id.type_name);
        TextView field1 = (TextView) ViewUtils.get(convertView, R.id.field1);
        TextView field2 = (TextView) ViewUtils.get(convertView,R.id.field2);
        TextView field3 = (TextView) ViewUtils.get(convertView, R.id.field3);
        LinearLayout field3Container = (LinearLayout) ViewUtils.get(convertView, R.id.field3_container);
        View arrowRight = ViewUtils.get(convertView, R.id.arrow_right);

        FormItemData aItemData = getItems().get(position);

        typeIcon.setImageName(aItemData.getIcon());
        typeIcon.setImageState(new JZImageView.ImageStateBuilder().normalColor(aItemData.getColor()).selectedColor(aItemData.getColor()));
        typeIcon.refreshState();

        typeName.setText(aItemData.getName());

        if (displayMode == MODE_MONEY) {
            // Money mode shows only the right-aligned amount and the arrow.
            field3Container.setGravity(Gravity.RIGHT);
            field1.setVisibility(View.GONE);
            field2.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            field3.setText(AppUtils.formatMoneyGrouped(aItemData.getMoney()));
        } else if (displayMode == MODE_PERCENT) {
            field3Container.setGravity(Gravity.RIGHT);
            field1.setVisibility(View.VISIBLE);
            field2.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            field1.setText(percentFormat.format(aItemData.getPercent() * 100) + "%");
            field3.setText(AppUtils.formatMoneyGrouped(aItemData.getMoney()));
        } else if (displayMode == MODE_DETAIL) {
            field1.setVisibility(View.VISIBLE);
            field2.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.GONE);

            field3Container.setGravity(Gravity.CENTER);

            // This cast requires detail-mode items to be FundSummaryItem; any other FormItemData
            // throws ClassCastException.
            BookTotals.FundSummaryItem aDetailItem = (BookTotals.FundSummaryItem) aItemData;
            field1.setText(AppUtils.formatMoneyGrouped(aDetailItem.income));
            field2.setText(AppUtils.formatMoneyGrouped(aDetailItem.expense));
            // Net is income minus expense, shown with its sign, e.g. 300 − 450 = −150.
            field3.setText(AppUtils.formatMoneySignedGrouped(aDetailItem.income - aDetailItem.expense, true, false));
        }

        // The tag holds MODE_DETAIL or MODE_PERCENT for the size set last applied. MODE_PERCENT
        // covers both the percent and money modes, which share sizes. Sizes are reapplied only
        // when a recycled row carries the other set or has no tag yet.
        if (displayMode == MODE_DETAIL && (arrowRight.getTag() == null || (Integer) arrowRight.getTag() != MODE_DETAIL)) {
            ViewGroup.LayoutParams layoutParams = typeIcon.getLayoutParams();
            layoutParams.width = detailIconSize;
            layoutParams.height = detailIconSize;
            typeIcon.setLayoutParams(layoutParams);

            typeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
            field1.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
            field2.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
            field3.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);

            arrowRight.setTag(MODE_DETAIL);
        } else if (displayMode != MODE_DETAIL && (arrowRight.getTag() == null || (Integer) arrowRight.getTag() != MODE_PERCENT)) {
            ViewGroup.LayoutParams layoutParams = typeIcon.getLayoutParams();
            layoutParams.width = iconSize;
            layoutParams.height = iconSize;
            typeIcon.setLayoutParams(layoutParams);


            typeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            field1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            field2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            field3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            arrowRight.setTag(MODE_PERCENT);
        }
        return convertView;
    }

}
