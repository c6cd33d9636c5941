/*
 * Shows a horizontally scrolling row of image ads under a theme title. bind passes the whole list
 * to the nested ItemAdapter. The adapter inflates one image item per entry and loads each image
 * with Picasso, tagged with the adapter itself. Once an image has loaded, its view is widened to
 * match the image's aspect ratio. The ad position is stored only in the adapter, and item clicks
 * are tracked and opened under it. Loads still pending are cancelled through the same adapter tag
 * when the view leaves the window.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import com.belnorex.yyad.addata.HScrollData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdHScrollView extends LinearLayout implements AdView2<HScrollData> {

    /**
     * Created once in init and never replaced, so it also serves as the stable Picasso tag that
     * onDetachedFromWindow cancels.
     */
    private ItemAdapter adapter;
    private AdThemeTitle themeTitle;

    public AdHScrollView(Context context) {
        super(context);
        init(context);
    }

    public AdHScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdHScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_h_scroll_view, this, true);
        themeTitle = (AdThemeTitle) findViewById(R.id.ad_theme_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ad_h_scroll_list);
        // Converted to pixels once and captured by the decoration below. Each item gets 5dp on
        // both sides, so neighbouring images sit 10dp apart and the outer ones sit 5dp from the
        // list edges.
        final int padding = AppUtils.dpToPx(context, 5f);
        // reverseLayout is false, so position 0 is laid out at the start edge.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.right = padding;
            }
        });
        adapter = new ItemAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(List<HScrollData> itemList, String adPos) {
        setAdPos(adPos);
        // A null or empty list empties the adapter first, so no stale items remain if a later bind
        // shows the row again. It then collapses the whole row, title included.
        if (itemList == null || itemList.size() == 0) {
            adapter.setItems(null);
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Only the first entry drives the title; the list as a whole supplies the items.
        themeTitle.bind(itemList.get(0), adPos);
        adapter.setItems(itemList);
    }

    @Override
    public void setAdPos(String adPos) {
        // The outer view keeps no copy. Item click listeners read the adapter's field when
        // clicked, so a later call also changes the position for holders that already exist.
        adapter.setAdPos(adPos);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels every image request started by onBindViewHolder, since each one is tagged with
        // this adapter instance.
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

        private String adPos;

        private Context context;

        /**
         * Owned list that setItems clears and refills. Later changes to the caller's list do not
         * reach the adapter until the next setItems.
         */
        private List<HScrollData> items = new ArrayList<>(5);

        ItemAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<HScrollData> newItems) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            // A full refresh, because the old and new lists are never compared.
            notifyDataSetChanged();
        }

        void setAdPos(String adPos) {
            this.adPos = adPos;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_h_scroll_item, parent, false);
            final ItemHolder holder = new ItemHolder(view);
            // Set once per created holder. The position is looked up at click time because a
            // recycled holder may be showing a different item.
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                // getAdapterPosition gives NO_POSITION (-1) while the holder is being removed or
                // an adapter change has not been laid out yet.
                if (position < 0) {
                    return;
                }
                // Guards against a click that arrives after setItems shrank the list but before
                // this holder was rebound.
                if (position >= items.size()) {
                    return;
                }
                HScrollData item = items.get(position);
                EventTracker.trackEvent(context, adPos, "水平滚动广告", "url", item.getUrl());
                AdActions.openAd(context, item);
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            HScrollData item = items.get(position);
            // No request is started for an entry without an image URL.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                Picasso.with(context)
                        .load(AppUtils.prependApiHost(item.getImageUrl()))
                        .tag(this)
                        .into(holder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Runs after Picasso has set the drawable, so fitImageWidth can
                                // read its intrinsic size.
                                fitImageWidth(holder.imageView);
                            }

                            // A failed load leaves the view's width and drawable as they were.
                            @Override
                            public void onError() {

                            }
                        });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // Widens the view so the loaded image keeps its aspect ratio at the view's height.
        private void fitImageWidth(ImageView imageView) {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                return;
            }
            // A height of 0 means the view has not been laid out yet, for example on its first
            // bind. In that case the same calculation is posted to run after layout.
            if (imageView.getHeight() > 0) {
                // Width = intrinsic width / intrinsic height * view height, truncated to an int.
                // For example, a 300x150 image in a 100px tall view gives 2.0 * 100 = 200px.
                int width = (int) (drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() * imageView.getHeight());
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Skips the relayout when the width already matches. Results of zero or less, such
                // as from a drawable that reports -1 for its intrinsic size, are not applied.
                if (params.width != width && width > 0) {
                    params.width = width;
                    imageView.setLayoutParams(params);
                }
            } else {
                imageView.post(() -> {
                    // The drawable is read again because the view may have been rebound or cleared
                    // before the posted task runs.
                    Drawable currentDrawable = imageView.getDrawable();
                    if (currentDrawable == null) {
                        return;
                    }
                    int width = (int) (currentDrawable.getIntrinsicWidth() / (float) currentDrawable.getIntrinsicHeight() * imageView.getHeight());
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    if (params.width != width && width > 0) {
                        params.width = width;
                        imageView.setLayoutParams(params);
                    }
                });
            }
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ItemHolder(View itemView) {
            super(itemView);
            // The item layout's root must itself be an ImageView, or this cast throws.
            imageView = (ImageView) itemView;
        }
    }
}
