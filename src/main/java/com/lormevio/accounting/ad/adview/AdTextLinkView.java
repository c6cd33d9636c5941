/*
 * Shows a centred text-link ad from the first LinkData entry, on a transparent selector background
 * taken from the skin. It is 36dp tall unless the parent requests an exact height. bind hides the
 * view when the list is missing or empty, or when the entry's text is empty. Otherwise it sets the
 * text and makes the whole view a click target that tracks the event under the ad position and
 * opens the ad.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.addata.LinkData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;

import java.util.List;

public class AdTextLinkView extends LinearLayout implements AdView2<LinkData> {

    private TextView linkText;

    private String adPos;

    public AdTextLinkView(Context context) {
        super(context);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Uses the transparent variant of the skin selector rather than the filled one used by the
        // list and notice views.
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_transparent_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_text_link, this, true);

        linkText = (TextView) findViewById(R.id.ad_link_text);
    }

    @Override
    public void bind(List<LinkData> itemList, String adPos) {
        setAdPos(adPos);
        // Hides on missing items or empty text, and shows again once a later bind has text.
        if (itemList == null || itemList.size() == 0) {
            setVisibility(GONE);
            return;
        }
        // Only the first entry is considered; any others are ignored.
        LinkData item = itemList.get(0);
        if (TextUtils.isEmpty(item.getText())) {
            setVisibility(GONE);
            return;
        }
        // The text is set before the view is shown, so the new text is already in place when the
        // view becomes visible.
        linkText.setText(item.getText());
        setVisibility(VISIBLE);
        // Replaces any earlier listener. The lambda captures this call's item and its adPos
        // parameter rather than the field.
        setOnClickListener(v -> {
            EventTracker.trackEvent(getContext(), adPos, "文本链接广告", "url", item.getUrl());
            AdActions.openAd(getContext(), item);
        });
    }

    @Override
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-exact height mode becomes exactly 36dp, while an exact height from the parent is
        // kept. For example, under wrap_content the link is always 36dp tall.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 36f), MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }
}
