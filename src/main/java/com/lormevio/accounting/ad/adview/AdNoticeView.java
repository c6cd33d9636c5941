/*
 * Shows a one-line notice ad, with an optional icon, from the first NoticeData entry. It is 40dp
 * tall unless the parent requests an exact height. bind hides the view when the list is empty or
 * the first entry's text is empty. Otherwise it loads the icon with Picasso and makes the whole
 * view a click target that tracks the event under the ad position and opens the ad.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.addata.NoticeData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdNoticeView extends LinearLayout implements AdView2<NoticeData> {

    private ImageView icon;

    private TextView text;

    private String adPos;

    public AdNoticeView(Context context) {
        super(context);
        init(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_notice_view, this, true);

        icon = (ImageView) findViewById(R.id.ad_notice_icon);
        text = (TextView) findViewById(R.id.ad_notice_text);
    }

    @Override
    public void bind(List<NoticeData> itemList, String adPos) {
        setAdPos(adPos);
        // Visibility is set on every path, so the view can go from hidden to shown across binds.
        if (itemList == null || itemList.size() == 0) {
            setVisibility(GONE);
            return;
        }
        NoticeData item = itemList.get(0);
        // An empty text hides the notice even when an icon URL is present. The icon is never
        // loaded in that case.
        if (TextUtils.isEmpty(item.getText())) {
            setVisibility(GONE);
            return;
        }
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            // fit() scales the image to the icon view's measured size. The request is tagged with
            // this view.
            Picasso.with(getContext())
                    .load(AppUtils.prependApiHost(item.getIconUrl()))
                    .tag(this)
                    .fit()
                    .into(icon);
        }
        // Made visible only after both checks pass, so an entry with text always results in a
        // visible view.
        setVisibility(VISIBLE);
        text.setText(item.getText());
        // Replaces any earlier listener. The item and the adPos parameter are captured from this
        // call.
        setOnClickListener(v -> {
            EventTracker.trackEvent(getContext(), adPos, "通知广告", "url", item.getUrl());
            AdActions.openAd(getContext(), item);
        });
    }

    @Override
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-exact height mode, such as wrap_content, becomes exactly 40dp; an exact parent
        // height is kept.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 40f), MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }
}
