package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.net.data.ActivityItem;

/**
 * Paged list of the app's activities (all of them, or those the user joined), one title per row;
 * a tap opens the activity's page.
 */
public class ActivityListAdapter extends BaseRecyclerAdapter<ActivityItem> {

    /** @param loadType which list is shown (all or joined); the rows look the same */
    public ActivityListAdapter(Context context, int loadType) {
        super(context);
    }

    /**
     * Hands the paging state to the base adapter, which decides from it whether more pages remain.
     */
    public void setPageInfo(PageData<?> page) {
        setPageData(page);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        // 15dp in pixels; at a density of 2 this is 30 px.
        int pad = (int) (15 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.setTextColor(0xFF333333);
        // The row is built in code with no XML parent, so these params make it span the list's
        // width.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(row);
    }

    /**
     * Rows are always the bare TextViews from onCreateViewHolder, so the holder's view casts
     * directly.
     */
    @Override
    public void bindData(BaseViewHolder holder, ActivityItem item, int position) {
        ((TextView) holder.itemView).setText(item.getTitle());
    }
}
