/*
 * Shows ads as a two-column grid of images under a theme title taken from the first ad. bind
 * updates that title and the adapter's copy of the list, and hides the whole view when there are
 * no ads. A click reports the ad position to EventTracker, then opens the ad through AdActions.
 * Each image loads through Picasso, tagged with the adapter, and once loaded its height is set
 * from the picture's aspect ratio. Detaching from the window cancels all loads under that tag.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.adview.AdThemeTitle;
import com.belnorex.yyad.addata.BlockData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdBlockView extends LinearLayout implements AdView2<BlockData> {

    private AdThemeTitle themeTitle;

    private BlockAdapter adapter;

    public AdBlockView(Context context) {
        super(context);
        initView(context);
    }

    public AdBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // ad_recycle_list is inflated and attached to this LinearLayout, so the title and the list
        // are found below as children of this view.
        LayoutInflater.from(context).inflate(R.layout.ad_recycle_list, this, true);
        themeTitle = (AdThemeTitle) findViewById(R.id.ad_theme_title);

        RecyclerView list = (RecyclerView) findViewById(R.id.ad_list);
        list.setLayoutManager(new GridLayoutManager(context, 2));
        // 10dp is converted to pixels once and reused for every item's offsets.
        final int padding = AppUtils.dip2px(context, 10);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // With two columns, even positions sit in the left column and odd positions in the
                // right. Position 0 gets 10dp on its left only, and position 1 gets 10dp on both
                // sides. The result is 10dp at each outer edge and 10dp between the two cells.
                int pos = list.getChildAdapterPosition(view);
                if (pos % 2 != 0) { // odd pos horizontal margin
                    outRect.left = padding;
                    outRect.right = padding;
                } else {
                    outRect.left = padding;
                }
                outRect.bottom = padding; // every item has bottom margin
            }
        });
        adapter = new BlockAdapter(context);
        list.setAdapter(adapter);
    }

    @Override
    public void bind(List<BlockData> ads, String adPos) {
        setAdPos(adPos);
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            // The non-empty branch sets the view back to VISIBLE, so a later non-empty list
            // shows it again.
            ads = null;
        } else {
            setVisibility(VISIBLE);
            // Only the first ad supplies the title. The other ads contribute only their images to
            // the grid.
            BlockData ad = ads.get(0);
            themeTitle.bind(ad, adPos);
        }
        adapter.setAds(ads);
    }

    @Override
    public void setAdPos(String adPos) {
        adapter.setAdPos(adPos);
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class BlockAdapter extends RecyclerView.Adapter {

        private List<BlockData> ads = new ArrayList<>(4);
        private Context context;
        private String adPos;

        BlockAdapter(Context context) {
            this.context = context;
        }

        void setAdPos(String pos) {
            adPos = pos;
        }

        void setAds(List<BlockData> ads) {
            this.ads.clear();
            // A null list leaves zero cells. notifyDataSetChanged then rebinds every cell from the
            // new contents.
            if (ads != null) {
                this.ads.addAll(ads);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(context)
                    .inflate(R.layout.ad_block_item, parent, false);
            BlockHolder holder = new BlockHolder(item);
            // The listener reads the holder's position when clicked and drops clicks whose
            // position is -1 or past the end of the list.
            item.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= ads.size()) {
                    return;
                }
                BlockData ad = ads.get(pos);
                // This view passes null as the event's category, while the banner, check and grid
                // views each pass a fixed label.
                EventTracker.trackEvent(context, adPos, null, "url", ad.getUrl());
                AdActions.openAd(context, ad);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BlockData ad = ads.get(position);
            // No Picasso request is started for an ad whose image is null or empty.
            if (!TextUtils.isEmpty(ad.getImage())) {
                Picasso.with(context).load(AppUtils.prependApiHost(ad.getImage()))
                        .tag(this)
                        .into(((BlockHolder) holder).image, new Callback() {
                            @Override
                            public void onSuccess() {
                                adjustHeight(((BlockHolder) holder).image);
                            }
                            
                            @Override
                            public void onError() {
                            
                            }
                        });
            }
        }

        /**
         * Height becomes the cell's width times intrinsicHeight / intrinsicWidth. For example, a
         * 400×600 image in a 500-pixel-wide cell becomes 750 pixels tall. If the cell has not been
         * laid out yet (width 0), the calculation is posted to run after layout.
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

    private static class BlockHolder extends RecyclerView.ViewHolder {
        ImageView image;

        BlockHolder(View itemView) {
            super(itemView);
            // The root of ad_block_item is itself the ImageView, so the holder casts itemView
            // directly instead of searching inside it.
            image = (ImageView) itemView;
        }
    }
}
