package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid of colour dots from a colour array resource; the selected dot carries a check mark.
 * A colour that is not in the array selects nothing.
 */
public class CardColorAdapter extends BaseAdapter {

    private final Context context;
    private final int[] colors;
    private int selectedPosition = -1;

    public CardColorAdapter(Context context, int colorArrayRes) {
        this.context = context;
        TypedArray array = context.getResources().obtainTypedArray(colorArrayRes);
        colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
    }

    public void selectPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The selected colour, 0 when none is selected. */
    public int getSelectedColor() {
        return selectedPosition >= 0 && selectedPosition < colors.length ? colors[selectedPosition] : 0;
    }

    public void setSelectedColor(int color) {
        int found = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                found = i;
                break;
            }
        }
        selectPosition(found);
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Integer getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView dot = (TextView) convertView;
        if (dot == null) {
            int size = (int) (36 * context.getResources().getDisplayMetrics().density);
            dot = new TextView(context);
            dot.setLayoutParams(new AbsListView.LayoutParams(size, size));
            dot.setGravity(android.view.Gravity.CENTER);
            dot.setTextColor(0xFFFFFFFF);
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colors[position]);
        dot.setBackgroundDrawable(circle);
        dot.setText(position == selectedPosition ? "✓" : "");
        return dot;
    }
}
