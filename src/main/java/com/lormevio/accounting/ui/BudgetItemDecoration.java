/*
 * Sets the top offset of each budget card from a copy of the list given to setData, comparing each
 * budget's type with the one before it. Position 0 gets the small 8dp gap, a change of type gets
 * the 20dp gap, and an unchanged type gets the 8dp gap.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.data.BudgetOutData;

import java.util.ArrayList;
import java.util.List;

/**
 * Gaps between budget cards: a small one between budgets of the same period, a larger one before
 * the first budget of another period.
 */
public class BudgetItemDecoration extends RecyclerView.ItemDecoration {
    private final int smallGap;
    private final int largeGap;
    private List<BudgetOutData> data = new ArrayList<>();

    public BudgetItemDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        smallGap = (int) (8 * density);
        largeGap = (int) (20 * density);
    }

    public void setData(List<BudgetOutData> data) {
        // Copying the list keeps later changes to the caller's list from changing the gaps until
        // setData is called again.
        this.data = new ArrayList<>(data);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Positions outside the copied data get no gap; this includes -1, which is returned for a
        // view with no adapter position.
        if (position <= 0 || position >= data.size()) {
            outRect.top = position == 0 ? smallGap : 0;
            return;
        }
        boolean newPeriod = data.get(position).budget.getType() != data.get(position - 1).budget.getType();
        outRect.top = newPeriod ? largeGap : smallGap;
    }
}
