/*
 * Shows a section title bar for an ad item, with an optional "more" label and arrow that make the
 * bar clickable. bind hides the bar when the item turns the theme off. Otherwise the "more" text
 * decides between a clickable bar with label and arrow and a plain title. A plain bar with an
 * empty title is hidden as well. The bar is 55dp tall unless the parent requests an exact height.
 */
package com.lormevio.accounting.ad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.model.AdThemeItem;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;

public class AdThemeTitle extends LinearLayout {

    private TextView titleText;

    private TextView moreText;

    private View arrowView;

    private String adPos;

    public AdThemeTitle(Context context) {
        super(context);
        init(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdThemeTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height mode other than EXACTLY becomes exactly 55dp, while an exact height from the
        // parent passes through unchanged.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 55f), MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(getContext()).inflate(R.layout.ad_theme_title, this, true);
        titleText = (TextView) findViewById(R.id.content_title);
        moreText = (TextView) findViewById(R.id.content_more);
        arrowView = findViewById(R.id.content_arrow);
        super.onFinishInflate();
    }

    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    public void bind(AdThemeItem item, String adPos) {
        setAdPos(adPos);
        // Checked first, before any text, child visibility or listener is changed.
        if (!item.isShowTheme()) {
            setVisibility(View.GONE);
            return;
        }
        String title = item.getThemeTitle();
        String more = item.getThemeMore();
        titleText.setText(title);
        // A non-empty "more" value shows the label and arrow and makes the whole bar open the ad.
        // The listener captures this call's item and adPos.
        if (!TextUtils.isEmpty(more)) {
            moreText.setVisibility(VISIBLE);
            arrowView.setVisibility(VISIBLE);
            setOnClickListener(v -> {
                EventTracker.trackEvent(getContext(), adPos, "广告主题", "url", item.getUrl());
                AdActions.openAd(getContext(), item);
            });
            setVisibility(VISIBLE);
        } else {
            moreText.setVisibility(GONE);
            arrowView.setVisibility(GONE);
            // Removes a listener left by an earlier bind that had a "more" value, so a plain title
            // does not open an old ad.
            setOnClickListener(null);
            // For example, an empty "more" and an empty title hide the bar, while an empty "more"
            // with a title shows the title and arrow-less bar with no listener.
            if (TextUtils.isEmpty(title)) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
        }
    }
}
