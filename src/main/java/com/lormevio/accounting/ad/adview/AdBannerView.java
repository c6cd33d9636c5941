/*
 * Shows a vertical list of banner ads, where each row uses one of two layouts depending on whether
 * the ad has a banner image. bind passes the list to the adapter and hides the whole view when the
 * list is null or empty. The adapter keeps its own copy of the ads and the ad position string. On
 * each click it reports that position to EventTracker, then hands the ad to AdActions.openAd.
 * Image rows load through Picasso and, once loaded, resize their ImageView so its height follows
 * the picture's aspect ratio. Every Picasso request is tagged with the adapter, so detaching from
 * the window cancels all pending loads in one call.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.adview.AdThemeTitle;
import com.belnorex.yyad.addata.BannerData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdBannerView extends RecyclerView implements AdView2<BannerData> {

    private BannerAdapter adapter;

    public AdBannerView(Context context) {
        super(context);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor. The adapter is created once here, so later bind calls only swap
     * its contents and never replace it.
     */
    private void initView(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        adapter = new BannerAdapter(context);
        setAdapter(adapter);
    }

    @Override
    public void bind(List<BannerData> ads, String adPos) {
        // The position is stored before the empty check, so the adapter always holds the latest
        // adPos whether or not there are ads to show.
        setAdPos(adPos);
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            // Passing null makes the adapter clear its rows, so rows from an earlier bind are not
            // kept while the view is gone.
            ads = null;
        } else {
            setVisibility(VISIBLE);
        }
        adapter.setAds(ads);
    }

    @Override
    public void setAdPos(String adPos) {
        adapter.setAdPos(adPos);
    }


    @Override
    protected void onDetachedFromWindow() {
        // BannerAdapter tags each request with itself, so cancelling that tag drops every pending
        // image load for this view before it leaves the window.
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class BannerAdapter extends RecyclerView.Adapter {

        /**
         * The caller's ads are copied into this list with addAll. Later changes to the caller's
         * list do not change the rows shown until setAds is called again.
         */
        private List<BannerData> ads = new ArrayList<>(4);
        private static final int TYPE_CUSTOM = 0;
        private static final int TYPE_IMAGE = 1;

        private Context context;
        private String adPos;

        BannerAdapter(Context context) {
            this.context = context;
        }

        void setAdPos(String pos) {
            adPos = pos;
        }

        void setAds(List<BannerData> ads) {
            // Clearing first and then notifying the whole data set makes each call a full
            // replacement. A null or empty argument leaves zero rows.
            this.ads.clear();
            if (ads != null && ads.size() > 0) {
                this.ads.addAll(ads);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // An ad whose banner image is null or "" becomes TYPE_CUSTOM and uses
            // ad_banner_custom. Any other value becomes TYPE_IMAGE and uses ad_banner_image.
            return TextUtils.isEmpty(ads.get(position).getBannerImage()) ? TYPE_CUSTOM : TYPE_IMAGE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_CUSTOM) {
                View item = LayoutInflater.from(context)
                        .inflate(R.layout.ad_banner_custom, parent, false);
                holder = new BannerCustomHolder(item);
            } else {
                View item = LayoutInflater.from(context)
                        .inflate(R.layout.ad_banner_image, parent, false);
                holder = new BannerImageHolder(item);
            }
            // The listener is set once per holder and reads the holder's position at click time,
            // so it stays correct after the holder is recycled for another row.
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                // getAdapterPosition gives -1 while the holder is being removed or the data has
                // just changed. The range check ignores such clicks instead of indexing past the
                // list.
                if (pos < 0 || pos >= ads.size()) {
                    return;
                }
                BannerData ad = ads.get(pos);
                EventTracker.trackEvent(context, adPos, "Banner广告", "url", ad.getUrl());
                AdActions.openAd(context, ad);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is recomputed with the same rule onCreateViewHolder used, so the
            // holder received here matches the cast for its branch.
            if (getItemViewType(position) == TYPE_CUSTOM) {
                bindCustomHolder((BannerCustomHolder) holder, position);
            } else {
                bindImageHolder((BannerImageHolder) holder, position);
            }
        }

        private void bindCustomHolder(BannerCustomHolder holder, int position) {
            BannerData ad = ads.get(position);
            holder.themeTitle.bind(ad, adPos);
            holder.title.setText(ad.getTitle());
            if (TextUtils.isEmpty(ad.getLabel())) {
                // Cancelling any request still running for this recycled ImageView keeps an older
                // label from arriving after the view is hidden.
                Picasso.with(context).cancelRequest(holder.label);
                holder.label.setVisibility(GONE);
            } else {
                // Clearing the image first stops the previous row's label from showing while the
                // new one downloads.
                holder.label.setImageResource(0);
                holder.label.setVisibility(VISIBLE);
                Picasso.with(context).load(AppUtils.prependApiHost(ad.getLabel())).tag(this).into(holder.label);
            }
            Picasso.with(context).load(AppUtils.prependApiHost(ad.getImage())).tag(this).into(holder.image);
            holder.money.setText(ad.getMoney());
            holder.moneyDesc.setText(ad.getMoneyDesc());
            holder.desc.setText(ad.getDesc());
            holder.memo.setText(ad.getMemo());
            holder.moneyUnit.setText(ad.getMoneyUnit());
        }

        private void bindImageHolder(final BannerImageHolder holder, int position) {
            BannerData ad = ads.get(position);
            holder.themeTitle.bind(ad, adPos);
            // Only the first row hides its divider, so dividers appear between banners. For
            // example, rows 0, 1 and 2 get GONE, VISIBLE and VISIBLE.
            holder.divider.setVisibility(position > 0 ? VISIBLE : GONE);
            // On load failure, onError does nothing, so the image keeps its current layout height.
            if (!TextUtils.isEmpty(ad.getBannerImage())) {
                Picasso.with(context).load(Uri.parse(AppUtils.prependApiHost(ad.getBannerImage())))
                        .tag(this)
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                adjustHeight(holder.image);
                            }
                            
                            @Override
                            public void onError() {
                            
                            }
                        });
            }
        }

        /**
         * Sets the ImageView height to its width times intrinsicHeight / intrinsicWidth. For
         * example, a 750×300 picture in a 1080-pixel-wide view gives 300/750 × 1080 = 432 pixels.
         * Layout params are reassigned only when the new height is positive and differs from the
         * current one, which avoids an extra layout request.
         */
        private void adjustHeight(final ImageView image) {
            Drawable drawable = image.getDrawable();
            if (drawable == null) {
                return;
            }
            if (image.getWidth() > 0) {
                int height = (int) ((float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * image.getWidth());
                ViewGroup.LayoutParams params = image.getLayoutParams();
                if (params.height != height && height > 0) {
                    params.height = height;
                    image.setLayoutParams(params);
                }
            } else {
                // Before the first layout pass the width is still 0. The same calculation is
                // therefore posted to run after layout, and it rereads the drawable because it may
                // have changed by then.
                image.post(() -> {
                    Drawable currentDrawable = image.getDrawable();
                    if (currentDrawable == null) {
                        return;
                    }
                    int height = (int) ((float) currentDrawable.getIntrinsicHeight() / (float) currentDrawable.getIntrinsicWidth() * image.getWidth());
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    if (params.height != height && height > 0) {
                        params.height = height;
                        image.setLayoutParams(params);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }
    }

    private static class BannerCustomHolder extends RecyclerView.ViewHolder {

        final AdThemeTitle themeTitle;
        final TextView title;
        final ImageView label;
        final ImageView image;
        final TextView money;
        final TextView moneyDesc;
        final TextView desc;
        final TextView memo;
        final TextView moneyUnit;

        /**
         * Every child view is looked up once when the holder is created, so binding needs no
         * findViewById calls.
         */
        BannerCustomHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            title = (TextView) itemView.findViewById(R.id.banner_title);
            label = (ImageView) itemView.findViewById(R.id.banner_label);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
            money = (TextView) itemView.findViewById(R.id.banner_money);
            moneyDesc = (TextView) itemView.findViewById(R.id.banner_money_desc);
            desc = (TextView) itemView.findViewById(R.id.banner_desc);
            memo = (TextView) itemView.findViewById(R.id.banner_memo);
            moneyUnit = (TextView) itemView.findViewById(R.id.banner_money_unit);
        }
    }

    private static class BannerImageHolder extends RecyclerView.ViewHolder {

        final View divider;
        final AdThemeTitle themeTitle;
        final ImageView image;

        BannerImageHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.banner_divider);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
        }
    }
}
