/*
 * Builds a vertical list of tappable ad rows under a theme title taken from the first item, with
 * subclasses choosing which image and text each item shows. bind rebuilds all rows on every call,
 * and image loads are tagged with this view so they can be cancelled when it leaves the window.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdItemView;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.addata.AdItem;

import java.util.Collections;
import java.util.List;

/**
 * Shared form of the simple ad views: the first item's theme title over one row per item, each
 * row an image (when the item has one) beside its text; tapping a row records the event and
 * opens the item.
 */
abstract class ItemRowsView<T extends AdItem> extends LinearLayout implements AdItemView<T> {
    private final AdThemeTitle themeTitle;
    private final LinearLayout rows;
    private final String eventName;
    /**
     * Read by the row click listeners at tap time, so they report the position from the latest
     * bind.
     */
    String adPos;

    ItemRowsView(Context context, String eventName) {
        super(context);
        this.eventName = eventName;
        setOrientation(VERTICAL);
        themeTitle = new AdThemeTitle(context);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(themeTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    abstract String imageOf(T item);

    abstract CharSequence textOf(T item);

    /** Height of a row's image in dp. */
    int imageHeightDp() {
        // Subclasses may override this for larger or smaller images.
        return 48;
    }

    void open(T item) {
        // Passes the row's text and image along with the item.
        AdManager.openAdAndShare(getContext(), item, String.valueOf(textOf(item)), imageOf(item));
    }

    @Override
    public void bind(List<T> items, String adPos, String extra) {
        this.adPos = adPos;
        // Old rows are cleared before the empty check, so binding an empty list also removes what
        // was shown.
        rows.removeAllViews();
        if (items == null || items.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Sorts the caller's list in place, so the theme title comes from the item that sorts
        // first.
        Collections.sort(items);
        themeTitle.bind(items.get(0), adPos);
        Context context = getContext();
        // 15 dp of padding on the sides and half of it above and below each row.
        int padding = AdUtils.dip2px(context, 15);
        for (final T item : items) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            String image = imageOf(item);
            if (!TextUtils.isEmpty(image)) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int height = AdUtils.dip2px(context, imageHeightDp());
                // Square: width and height both take the dp height.
                row.addView(imageView, new LayoutParams(height, height));
                // Tagged with this view so onDetachedFromWindow can cancel the load.
                AdManager.getModuleAdapter().loadImageToView(AdUtils.fillImgUrl(image), imageView, 0, this);
            }
            TextView text = new TextView(context);
            text.setText(textOf(item));
            text.setPadding(padding, 0, 0, 0);
            // Width 0 with weight 1 lets the text take whatever width the image leaves.
            row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tap under this view's event name with the item url before
                    // opening it.
                    AdManager.getModuleAdapter().recordEvent(getContext(), ItemRowsView.this.adPos, eventName, "url", item.getUrl());
                    open(item);
                }
            });
            rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels image loads still pending for this view's rows.
        AdManager.getModuleAdapter().cancelLoadImageByTag(this);
    }
}
