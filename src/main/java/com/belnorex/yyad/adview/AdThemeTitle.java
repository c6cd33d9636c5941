/*
 * A horizontal header row for an ad item shows a title, an optional "more" text with an arrow, and
 * a label view, and it is forced to 55 dp high unless its parent fixes the height. bind decides
 * from the item whether the row is visible and clickable, and a click records an event and then
 * opens the item's title ad through AdManager.
 */
package com.belnorex.yyad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.addata.AdItem;

/**
 * 主题标题
 */
public class AdThemeTitle extends LinearLayout {
    private Context context;
    private TextView titleView;
    private TextView moreView;
    private ImageView arrowView;
    private View labelView;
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

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Prefers the skin's drawable for the background and falls back to the bundled drawable of
        // the same name when the skin returns none.
        Drawable background = AdManager.getModuleAdapter()
                .getSkinDrawable(context, "skin_bg_transparent_view_selector");
        setBackgroundDrawable(background == null
                ? ContextCompat.getDrawable(context, R.drawable.skin_bg_transparent_view_selector) : background);
        // Inflated with attachToRoot set to true, so the layout's children are added to this row
        // before findViewById looks them up.
        LayoutInflater.from(getContext()).inflate(R.layout.ad_theme_title, this, true);

        titleView = (TextView) findViewById(R.id.content_title);
        moreView = (TextView) findViewById(R.id.content_more);
        arrowView = (ImageView) findViewById(R.id.content_arrow);
        labelView = findViewById(R.id.label);
    }

    public void bind(final AdItem item, final String adPos) {
        this.adPos = adPos;
        // A title the item marks as hidden stays hidden whatever text the item has.
        if (!item.isShowTitle()) {
            setVisibility(GONE);
        } else {
            String title = item.getTitle();
            String more = item.getMoreText();
            titleView.setText(title);
            // In the service ad position, fixed colors and a different background replace the skin
            // background chosen in init.
            if (TextUtils.equals(adPos, AdManager.getServiceAdPos())) {
                int titleColor = ContextCompat.getColor(context, R.color.text_primary);
                int moreColor = ContextCompat.getColor(context, R.color.text_second);
                int labelColor = ContextCompat.getColor(context, R.color.text_third);
                titleView.setTextColor(titleColor);
                moreView.setTextColor(moreColor);
                labelView.setBackgroundColor(labelColor);
                setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
            // Non-empty more text makes the row clickable and visible, even when the title is
            // empty.
            if (!TextUtils.isEmpty(more)) {
                moreView.setVisibility(VISIBLE);
                arrowView.setVisibility(VISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the click under the given adPos with the item's URL before
                        // opening the ad.
                        AdManager.getModuleAdapter().recordEvent(AdThemeTitle.this.getContext(),
                                adPos, "广告主题", "url", item.getUrl());
                        AdManager.openTitleAd(AdThemeTitle.this.getContext(), item);
                    }
                });
                setVisibility(VISIBLE);
            } else {
                moreView.setVisibility(GONE);
                arrowView.setVisibility(GONE);
                // Clearing the listener stops a reused row from still opening a previous item's
                // ad; the row is then shown only when it has a title.
                setOnClickListener(null);
                if (TextUtils.isEmpty(title)) {
                    setVisibility(GONE);
                } else {
                    setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height mode other than exact, such as from wrap_content, is replaced by exactly 55
        // dp converted to pixels by AdUtils.dip2px; an exact height from the parent is kept as
        // given.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.makeMeasureSpec(AdUtils.dip2px(getContext(), 55), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
