/*
 * Lists chart points as a vertical timeline: each row has a dot and line segments in one shared
 * color, a period label, the money amount and its share as a percentage. Rows are bound from
 * CurveItemData in list order. The first row drops the segment above its dot, and the last row
 * drops the segment below and its bottom divider, so the line starts and ends on a dot. The period
 * type passed in with the data decides how each label is built.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CurveItemData;
import com.lormevio.accounting.ui.DotDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PeriodUtils;

import java.util.List;
import java.util.Locale;

/**
 * 表格页，折线图数据适配器
 */

public class FormCurveAdapter extends ListBaseAdapter<CurveItemData> {


    private int lineColor;   //纵向线的颜色

    /**
     * 0 means rows are days of a month; for any other value the period name is shown as it is.
     */
    private int periodType;  //期间类型

    public FormCurveAdapter(Context aContext) {
        super(aContext);
    }

    public void setLineColor(int aLineColor) {
        lineColor = aLineColor;
    }

    /**
     * Adds or reloads the items, then stores the period type that getView uses for labels.
     */
    public void setDataWithPeriod(List<CurveItemData> aItems, boolean aIsReload, int aPeriodType) {
        super.addItems(aItems, aIsReload);
        periodType = aPeriodType;
    }

    public int getLineColor() {
        return lineColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // lineColor is applied on every bind, so a color set after rows exist also reaches
        // recycled views.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_curve_item, parent, false);

            ImageView lineDot = (ImageView) ViewUtils.get(convertView, R.id.line_dot); //圆点
            View lineAbove = ViewUtils.get(convertView, R.id.line_above);
            View lineBelow = ViewUtils.get(convertView, R.id.line_below);

            lineDot.setImageDrawable(new DotDrawable(lineColor));
            lineAbove.setBackgroundColor(lineColor);
            lineBelow.setBackgroundColor(lineColor);
        }

        View lineAbove = ViewUtils.get(convertView, R.id.line_above); //上面纵线
        View lineBelow = ViewUtils.get(convertView, R.id.line_below); //下面纵线
        ((ImageView) ViewUtils.get(convertView, R.id.line_dot)).setImageDrawable(new DotDrawable(lineColor));
        lineAbove.setBackgroundColor(lineColor);
        lineBelow.setBackgroundColor(lineColor);
        View lineBottom = ViewUtils.get(convertView, R.id.line_bottom);    //横分割线
        TextView itemName = (TextView) ViewUtils.get(convertView, R.id.item_name);     //条目名称(月、日、年)
        TextView itemMoney = (TextView) ViewUtils.get(convertView, R.id.item_money);   //条目总金额(文本）
        TextView itemPercent = (TextView) ViewUtils.get(convertView, R.id.item_percent); //百分比

        // Segments join dots only between rows: none above the first row and none below the last.
        lineAbove.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        boolean isLast = position == getCount() - 1;
        lineBelow.setVisibility(isLast ? View.GONE : View.VISIBLE);
        lineBottom.setVisibility(isLast ? View.GONE : View.VISIBLE);

        CurveItemData aItemData = getItems().get(position);

        // Only the first returned name is used.
        String[] periodNames = PeriodUtils.getPeriodNames(periodType, aItemData.getPeriodStart(), aItemData.getPeriodEnd());
        if (periodType == 0) {
            // The day name is parsed as a number so leading zeros drop, e.g. "05" shows as 5日; a
            // non-numeric name throws NumberFormatException.
            itemName.setText(Integer.valueOf(periodNames[0]) + "日");  //按月
        } else {
            itemName.setText(periodNames[0]);
        }

        // The percent is stored as a fraction: 0.1234 shows as 12.34%.
        itemPercent.setText(String.format(Locale.getDefault(), "%.2f%%", aItemData.getPercent() * 100f));          //百分比
        itemMoney.setText(AppUtils.formatMoneyGrouped(aItemData.getMoney()));               //总金额
        return convertView;
    }
}
