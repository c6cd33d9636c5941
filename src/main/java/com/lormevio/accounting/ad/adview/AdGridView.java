/*
 * Shows icon-and-title ads in a grid of at most four columns under a theme title taken from the
 * first ad. bind sets the column count from the number of ads, capped at 4, so a short list
 * stretches across the full width; it hides the view when the list is empty. A click reports the
 * ad position to EventTracker and is passed to AdActions.handleAdClick. Icons load through
 * Picasso, tagged with the adapter, and detaching from the window cancels those loads.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.model.GridAdItem;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdGridView extends LinearLayout implements AdView2<GridAdItem> {

    private AdThemeTitle themeTitle;

    private GridAdapter adapter;
    private GridLayoutManager layoutManager;

    public AdGridView(Context context) {
        super(context);
        initView(context);
    }

    public AdGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_recycle_list, this, true);
        themeTitle = (AdThemeTitle) findViewById(R.id.ad_theme_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ad_list);

        // Four columns is only the starting value. bind resets the span count for every non-empty
        // list.
        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(List<GridAdItem> ads, String adPos) {
        setAdPos(adPos);
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            ads = null;
        } else {
            setVisibility(VISIBLE);
            // 3 ads give 3 columns and 4 ads give 4. 7 ads also give 4 columns, spread over two
            // rows.
            layoutManager.setSpanCount(ads.size() < 4 ? ads.size() : 4);
            final GridAdItem ad = ads.get(0);
            themeTitle.bind(ad, adPos);
        }
        adapter.setAds(ads);
    }

    @Override
    public void setAdPos(String adPos) {
        // The adapter stores the position and reports it with each click event.
        adapter.setAdPos4(adPos);
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class GridAdapter extends RecyclerView.Adapter {

        private Context context;
        private List<GridAdItem> ads;
        private String adPos;

        GridAdapter(Context context) {
            this.ads = new ArrayList<>(4);
            this.context = context;
        }

        /**
         * The adapter's list is cleared and refilled from the argument. A null or empty argument
         * leaves zero cells.
         */
        void setAds(List<GridAdItem> ads) {
            this.ads.clear();
            if (ads != null && ads.size() > 0) {
                this.ads.addAll(ads);
            }
            notifyDataSetChanged();
        }

        void setAdPos4(String pos) {
            adPos = pos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_grid_item, parent, false);
            GridHolder holder = new GridHolder(view);
            // The position is read when the click happens, and -1 or out-of-range positions are
            // ignored.
            view.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= ads.size()) {
                    return;
                }
                GridAdItem ad = ads.get(pos);
                EventTracker.trackEvent(context, adPos, "宫格广告", "url", ad.getUrl());
                AdActions.handleAdClick(context, ad);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GridAdItem ad = ads.get(position);
            // Icon URLs go through AppUtils.fixUrl before loading. An empty icon starts no
            // request, but the title is still set.
            if (!TextUtils.isEmpty(ad.getIcon())) {
                Picasso.with(context).load(AppUtils.fixUrl(ad.getIcon()))
                        .tag(this)
                        .into(((GridHolder) holder).image);
            }
            ((GridHolder) holder).text.setText(ad.getTitle());
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }
    }

    private static class GridHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView text;

        /**
         * Both child views are looked up once when the holder is created, so binding needs no
         * findViewById calls.
         */
        GridHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ad_grid_image);
            text = (TextView) itemView.findViewById(R.id.ad_grid_text);
        }
    }
}
