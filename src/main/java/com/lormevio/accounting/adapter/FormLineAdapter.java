/*
 * Binds FormItemData rows to a label of name and share, a money amount and a colored bar.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormItemData;
import com.lormevio.accounting.ui.FormColorPercentColumn;
import com.lormevio.accounting.util.AppUtils;

import java.util.Locale;

/**
 * 表格 折线图数据适配器
 */

public class FormLineAdapter extends ListBaseAdapter<FormItemData> {


    public FormLineAdapter(Context aContext) {
        super(aContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_line, parent, false);
        }

        TextView nameAndPercent = (TextView) ViewUtils.get(convertView, R.id.name_and_percent); //名称及百分比
        TextView totalMoney = (TextView) ViewUtils.get(convertView, R.id.total_money);           //总金额
        FormColorPercentColumn columnPercent = (FormColorPercentColumn) ViewUtils.get(convertView, R.id.color_percent);

        FormItemData aItemData = getItems().get(position);
        // The label share has one decimal: 0.256 shows as 25.6%. The bar's length comes from
        // getBarPercent, a value separate from this label.
        nameAndPercent.setText(String.format(Locale.getDefault(), "%s  %.1f%%", aItemData.getName(), aItemData.getPercent() * 100f)); //名称+百分比
        totalMoney.setText(AppUtils.formatMoneyGrouped(aItemData.getMoney())); //金额
        columnPercent.setColor(aItemData.getColor());    //颜色
        columnPercent.setPercent(aItemData.getBarPercent());  //百分比
        return convertView;
    }
}
