/*
 * Shows a grid of round colour dots read once from a colour array resource, and tracks one
 * selected position, which is drawn with a dark ring. The selection starts at 0 and is changed by
 * selectPosition or by setSelectedColor matching a colour. getSelectedColor reads the colour at
 * that position. Each change of selection redraws the whole grid.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ArrayRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of colour dots from a colour array; one of them is the selected colour.
 */
public class CardColorAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;
    private int selectedPosition;

    public CardColorAdapter(Context context, @ArrayRes int colorArray) {
        this.context = context;
        TypedArray array = context.getResources().obtainTypedArray(colorArray);
        colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            // An entry with no value reads as the default 0.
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

    public int getSelectedColor() {
        return colors[selectedPosition];
    }

    /** Selects the given colour; a colour not in the grid selects the first. */
    public void setSelectedColor(int color) {
        // Only the low 24 bits (RGB) are compared, so alpha is ignored: 0x80FF0000 matches
        // 0xFFFF0000. The loop does not stop at a match, so with repeated colours the last one
        // wins; with no match the selection stays 0.
        selectedPosition = 0;
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] & 0xFFFFFF) == (color & 0xFFFFFF)) {
                selectedPosition = i;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // 36dp in pixels: at density 2.0 that is 72px, and the ring is 72 / 8 = 9px wide.
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        // A new drawable is made on every bind, so a reused view never keeps the previous
        // position's colour or ring.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(colors[position]);
        if (position == selectedPosition) {
            dot.setStroke(size / 8, 0xFF333333);
        }
        view.setImageDrawable(dot);
        return view;
    }
}
