/*
 * Shows report reasons as centered, padded TextViews built in code, and bindData only sets the
 * reason text. The reasons and the click handling go through the base adapter's setData and its
 * own listener type.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * List of the reasons offered when reporting a post or comment; tapping one reports the reason.
 */
public class ReportReasonAdapter extends BaseRecyclerAdapter<String> {

    public ReportReasonAdapter(Context context) {
        super(context);
    }

    public void setReasons(List<String> reasons) {
        setData(reasons);
    }

    /**
     * Wraps a BaseListAdapter listener in the base adapter's listener type and passes the item and
     * position to it unchanged.
     */
    public void setOnItemClickListener(final BaseListAdapter.OnItemClickListener<String> listener) {
        setOnItemClickListener(new OnItemClickListener<String>() {
            @Override
            public void onItemClick(String item, int position) {
                listener.onItemClick(item, position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        // Converts 14 dp to pixels: at a density of 3.0 this gives 42.
        int pad = (int) (14 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.setTextColor(0xFF333333);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(row);
    }

    @Override
    public void bindData(BaseViewHolder holder, String reason, int position) {
        ((TextView) holder.itemView).setText(reason);
    }
}
