/*
 * Shows a list of loan ad rows in a vertical layout that holds a non-scrolling RecyclerView with a
 * "more" footer below it. bind sorts the data and keeps the full list in ads. It then hands either
 * all of the list or a leading slice to DljAdapter, which copies it into its own list, and a click
 * on the footer swaps in the full list. Rows load their icons with the adapter as the load tag, so
 * detaching the view cancels this list's pending loads, and reattaching rebinds every row so the
 * images load again.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdItemView;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdType;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.addata.DljData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View for dlj data
 * 贷款机数据显示
 */

public class DljView extends LinearLayout implements AdItemView<DljData>{

    /**
     * Owns the rows on screen; bind and the footer click reach the rows only through its setItems.
     */
    private DljAdapter adapter;
    private View moreFooter;
    /**
     * Full sorted list from the last non-empty bind, kept so a footer click can show every item
     * after a shortened bind.
     */
    private List<DljData> ads;

    public DljView(Context context) {
        super(context);
        initView(context);
    }


    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        RecyclerView recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so the list moves with its outer scrolling container instead of
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new DljAdapter(this);
        recyclerView.setAdapter(adapter);
        addView(recyclerView);

        // Inflated against this view but not attached, so it gets LinearLayout params and is then
        // added below the list.
        moreFooter = LayoutInflater.from(context).inflate(R.layout.ad_list_foot_more, this, false);
        addView(moreFooter);
        moreFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no non-empty bind has run yet, ads is null and setItems leaves the rows as
                // they are, though the footer still hides.
                adapter.setItems(ads);
                moreFooter.setVisibility(GONE);
            }
        });
    }

    @Override
    public void bind(List<DljData> adData, String adPos, String style) {
        // Set before the empty check, so skinning and click events use the new position even while
        // the view is hidden.
        adapter.setAdPos(adPos);
        if (adData == null || adData.isEmpty()) {
            // This only hides the view: setItems is not called, so rows from an earlier bind stay
            // in the adapter.
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // Sorts the caller's list in place by DljData's natural order, so both ads and the
            // slice below follow that order.
            Collections.sort(adData);
            ads = adData;
            if (!TextUtils.isEmpty(style)) {
                // A non-empty style must be a decimal integer; any other text makes
                // Integer.valueOf throw NumberFormatException.
                int allShowNum = Integer.valueOf(style);
                if (allShowNum > 0) {
                    // Example: style "3" with 5 items shows items 0 to 2 and shows the footer, and
                    // a click then shows all 5. With style "10" and 5 items, all 5 show at once
                    // and the footer still appears. The slice is a view onto adData, but setItems
                    // copies it.
                    List<DljData> subData = adData.subList(0, Math.min(allShowNum, adData.size()));
                    moreFooter.setVisibility(VISIBLE);
                    adapter.setItems(subData);
                } else {
                    // A limit of zero or less shows every item with no footer.
                    moreFooter.setVisibility(GONE);
                    adapter.setItems(adData);
                }
            } else {
                adapter.setItems(adData);
                moreFooter.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds every row so that icon loads cancelled by the last detach start again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the loads started in onBindViewHolder, which pass the adapter as their tag.
        AdManager.getModuleAdapter().cancelLoadImageByTag(adapter);
    }

    private static class DljAdapter extends RecyclerView.Adapter<DljViewHolder> {
        /**
         * The adapter's own copy of the rows; setItems replaces its contents instead of keeping
         * the caller's list.
         */
        private List<DljData> items = new ArrayList<>();
        private String adPos;
        private View parentView;
        private Context context;

        DljAdapter(View view) {
            parentView = view;
            context = view.getContext();
        }

        @Override
        public DljViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_dlj_view, parent, false);
            final DljViewHolder holder = new DljViewHolder(view);
            holder.content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the holder is reused for other
                    // rows; the bounds check skips clicks while it is NO_POSITION (-1) or out of
                    // range.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        DljData data = items.get(position);
                        // Opens the ad with its number explanation and image as share data, then
                        // records a click event with the fixed label and the ad's link.
                        AdManager.openAdAndShare(context, data, data.getNumExplain(), data.getImageUrl());
                        AdManager.getModuleAdapter().recordEvent(context, adPos, "\u8d37\u6b3e\u5e7f\u544a", "url", data.getLinkUrl());
                    }
                }
            });
            return holder;
        }

        private void applySkin(DljViewHolder holder) {
            // Recolors the text and background only for the service ad position; other positions
            // keep the colors from the layout.
            if (TextUtils.equals(adPos, AdManager.getServiceAdPos())) {
                int textColorPrimary = ContextCompat.getColor(context, R.color.text_primary);
                int textColorSecond = ContextCompat.getColor(context, R.color.text_second);
                int textColorThird = ContextCompat.getColor(context, R.color.text_third);
                holder.name.setTextColor(textColorPrimary);
                holder.num.setTextColor(textColorThird);
                holder.numExplain.setTextColor(textColorSecond);
                holder.opiTop.setTextColor(textColorSecond);
                holder.opiBelow.setTextColor(textColorSecond);
                holder.content.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }

        @Override
        public void onBindViewHolder(DljViewHolder holder, int position) {
            DljData data = items.get(position);
            holder.themeTitle.bind(data, adPos);
            //reset
            AdManager.getModuleAdapter().cancelLoadImage(holder.icon);
            // The cancel just above stops any load still running for this recycled ImageView, so
            // an earlier row's image can't land here. When the URL is empty the view keeps its old
            // content, but it is hidden further down.
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                AdManager.getModuleAdapter().loadImageToView(
                        data.getImageUrl(),
                        holder.icon,
                        R.drawable.ic_image_holder,
                        this);
            }
            holder.name.setText(data.getName());
            holder.num.setText(data.getNum());
            holder.numExplain.setText(data.getNumExplain());
            String opinion = data.getOpinion1();
            if (TextUtils.isEmpty(opinion)) opinion = data.getOpinion2();
            if (!TextUtils.isEmpty(opinion)) {
                // A limit of -1 keeps empty trailing parts: "a;b" gives top "a" and below "b",
                // while "a" and "a;" both give "a" and "". The split always yields at least one
                // part, so opi[0] exists, and the same two parts fill both the top/below pair and
                // the left/right pair.
                String[] opi = opinion.split(";", -1);
                String second = opi.length > 1 ? opi[1] : "";
                holder.opiTop.setText(opi[0]);
                holder.opiBelow.setText(second);
                holder.opiLeft.setText(opi[0]);
                holder.opiRight.setText(second);
            } else {
                holder.opiTop.setText("");
                holder.opiBelow.setText("");
                holder.opiLeft.setText("");
                holder.opiRight.setText("");
            }
            holder.button.setText(data.getButtonText());
            holder.icon.setVisibility(TextUtils.isEmpty(data.getImageUrl()) ? GONE : VISIBLE);
            holder.name.setVisibility(TextUtils.isEmpty(data.getName()) ? GONE : VISIBLE);
            holder.button.setVisibility(TextUtils.isEmpty(data.getButtonText()) ? GONE : VISIBLE);

            AdType type = data.getAdType();
            // DLJ_V hides the top/below pair and DLJ_H hides the left/right pair; any other type
            // shows both.
            holder.opiTopBelowLayout.setVisibility(type == AdType.DLJ_V ? GONE : VISIBLE);
            holder.opiLeftRightLayout.setVisibility(type == AdType.DLJ_H ? GONE : VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
            // Relies on the name visibility set above: a row is 120 dp tall with a name and 90 dp
            // without one.
            if (holder.name.getVisibility() == VISIBLE) {
                params.height = AdUtils.dip2px(context, 120);
            } else {
                params.height = AdUtils.dip2px(context, 90);
            }
            holder.content.setLayoutParams(params);

            LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) holder.adLayout.getLayoutParams();
            // The ad content starts 15 dp in when the icon is hidden and 10 dp in when it is
            // shown.
            if (holder.icon.getVisibility() == GONE) {
                adLayoutParams.leftMargin = AdUtils.dip2px(context, 15);
            } else {
                adLayoutParams.leftMargin = AdUtils.dip2px(context, 10);
            }
            holder.adLayout.setLayoutParams(adLayoutParams);

            applySkin(holder);
        }

        void setAdPos(String adPos) {
            this.adPos = adPos;
        }

        private void setItems(List<DljData> newItems) {
            // Null or empty input is ignored and the current rows stay.
            if (newItems != null && !newItems.isEmpty()) {
                items.clear();
                items.addAll(newItems);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the row's child views by id once per inflated row; the casts need
     * R.layout.ad_dlj_view to use these view classes for these ids.
     */
    static class DljViewHolder extends RecyclerView.ViewHolder {
        AdThemeTitle themeTitle;
        LinearLayout content;
        ImageView icon;
        LinearLayout adLayout, opiTopBelowLayout, opiLeftRightLayout;
        TextView name, num, numExplain, opiTop, opiBelow, opiLeft, opiRight, button;

        public DljViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            adLayout = (LinearLayout) itemView.findViewById(R.id.ad_layout);
            name = (TextView) itemView.findViewById(R.id.name);
            num = (TextView) itemView.findViewById(R.id.num);
            numExplain = (TextView) itemView.findViewById(R.id.num_explain);
            opiTopBelowLayout = (LinearLayout) itemView.findViewById(R.id.opi_top_below_layout);
            opiLeftRightLayout = (LinearLayout) itemView.findViewById(R.id.opi_left_right_layout);
            opiTop = (TextView) itemView.findViewById(R.id.opi_top);
            opiBelow = (TextView) itemView.findViewById(R.id.opi_below);
            opiLeft = (TextView) itemView.findViewById(R.id.opi_left);
            opiRight = (TextView) itemView.findViewById(R.id.opi_right);
            button = (TextView) itemView.findViewById(R.id.btn);
        }
    }

}
