/*
 * Shows grid ads in a RecyclerView of up to four columns. bind sorts the data, sets the column
 * count and replaces the adapter's list. Each cell loads its image with the adapter as tag, so
 * detaching cancels this grid's loads, and reattaching rebinds the cells so the images load again.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.yyad.AdItemView;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.R;
import com.belnorex.yyad.addata.GridData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GridView to show grid ad data
 * 宫格数据显示
 */

public class GridView2 extends RecyclerView implements AdItemView<GridData> {

    private GridAdapter adapter;
    private GridLayoutManager layoutManager;

    public GridView2(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        layoutManager = new GridLayoutManager(context, 4);
        setLayoutManager(layoutManager);
        // The grid sits inside a scrolling parent and does not scroll on its own.
        setNestedScrollingEnabled(false);
        adapter = new GridAdapter(this);
        setAdapter(adapter);

    }

    @Override
    public void bind(List<GridData> adData, String adPos, String extra) {
        adapter.setAdPos(adPos);
        if (adData == null || adData.size() == 0) {
            setVisibility(GONE);
            // Clears the cells so a hidden grid keeps no earlier data.
            adapter.setItems(null);
        } else {
            setVisibility(VISIBLE);
            // Sorts the caller's list in place by GridData's natural order.
            Collections.sort(adData);
            // The column count equals the item count, up to four: 3 items give 3 columns in one
            // row, and 6 items give 4 columns over two rows.
            layoutManager.setSpanCount(adData.size() < 4 ? adData.size() : 4);
            adapter.setItems(adData);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds every cell so image loads cancelled on detach start again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // images are loaded with the adapter as tag
        AdManager.getModuleAdapter().cancelLoadImageByTag(adapter);
    }

    private static class GridAdapter extends RecyclerView.Adapter<GridViewHolder> {
        private List<GridData> items = new ArrayList<>(4);
        private String adPos;
        private Context context;
        private View parentView;

        GridAdapter(View parent) {
            this.context = parent.getContext();
            this.parentView = parent;
        }

        @Override
        @NonNull
        public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_grid_item, parent, false);
            final GridViewHolder holder = new GridViewHolder(view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder is reused; -1 and
                    // out-of-range positions are skipped.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        GridData data = items.get(position);
                        // Records the click with the fixed label and link before opening the ad
                        // with its title and image.
                        AdManager.getModuleAdapter().recordEvent(context, adPos, "\u5bab\u683c\u5e7f\u544a", "url", data.getLinkUrl());
                        AdManager.openAdAndShare(context, data, data.getTitle(), data.getImageUrl());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(GridViewHolder holder, int position) {
            GridData data = items.get(position);
            // Stops a load still running for this recycled ImageView; when the URL is empty the
            // cell keeps whatever image it showed before.
            AdManager.getModuleAdapter().cancelLoadImage(holder.image);
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                // Passes 0 as the placeholder resource and the adapter as the tag that
                // onDetachedFromWindow cancels by.
                AdManager.getModuleAdapter().loadImageToView(
                        data.getImageUrl(),
                        holder.image,
                        0, this);
            }
            // Only for the service position, the text is recolored and the skin background is set;
            // other positions keep the look from the layout.
            if (TextUtils.equals(adPos, AdManager.getServiceAdPos())) {
                int textColorPrimary = ContextCompat.getColor(context, R.color.text_primary);
                holder.text.setTextColor(textColorPrimary);
                holder.itemView.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
            holder.text.setText(data.getTitle());
        }

        void setAdPos(String adPos) {
            this.adPos = adPos;
        }

        void setItems(List<GridData> adData) {
           // Unlike the adapter in DljView, this one always clears first, so null or empty input
           // leaves no cells.
           items.clear();
            if (adData != null && adData.size() > 0) {
                items.addAll(adData);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;

        GridViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ad_grid_image);
            text = (TextView) itemView.findViewById(R.id.ad_grid_text);
        }
    }

}
