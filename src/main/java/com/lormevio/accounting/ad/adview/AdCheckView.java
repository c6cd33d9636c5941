/*
 * Shows a single check-style ad: text fields taken from the first item, plus a button that records
 * the click and opens the ad. The whole view is hidden for a null or empty list. Its background
 * comes from the current skin. When the parent does not fix its height, the view measures itself
 * at an exact 273dp.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.addata.CheckData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;

import java.util.List;

public class AdCheckView extends LinearLayout implements AdView2<CheckData> {

    private TextView contentText;
    private TextView descText;
    private TextView memoText;
    private TextView buttonText;

    private String adPos;

    public AdCheckView(Context context) {
        super(context);
        initView(context);
    }

    public AdCheckView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdCheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The background is looked up by name from SkinManager when the view is built, so it
        // follows the skin active at construction time.
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_color_bg_white"));
        LayoutInflater.from(context).inflate(R.layout.ad_check_view, this, true);
        contentText = (TextView) findViewById(R.id.ad_check_content);
        descText = (TextView) findViewById(R.id.ad_check_desc);
        memoText = (TextView) findViewById(R.id.ad_check_memo);
        buttonText = (TextView) findViewById(R.id.ad_check_button);
    }


    @Override
    public void bind(List<CheckData> ads, String adPos) {
        setAdPos(adPos);
        if (ads == null || ads.size() == 0) {
            // Hiding leaves the previous texts and click listener set; a later non-empty call
            // shows the view again.
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // Only the first item is shown, and any further items in the list are ignored.
            final CheckData item = ads.get(0);
            contentText.setText(item.getContent());
            descText.setText(item.getDesc());
            memoText.setText(item.getMemo());
            buttonText.setText(item.getButtonText());

            // The listener captures this item, so each call to bind replaces it with one for
            // the newest ad.
            buttonText.setOnClickListener(v -> {
                // adPos here is bind's parameter, captured when the listener is created, not the
                // field set by setAdPos.
                EventTracker.trackEvent(getContext(), adPos, "支票广告", "url", item.getUrl());
                AdActions.openAd(getContext(), item);
            });
        }
    }

    @Override
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST or UNSPECIFIED height is replaced by an exact height, the pixel value
        // AppUtils.dip2px gives for 273dp. This means wrap_content still produces a fixed-height
        // card. Width is passed through unchanged.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(AppUtils.dip2px(getContext(), 273), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
