/*
 * Shows a single list-row ad: an icon and one line of text from the first ListData entry, on a
 * selectable background taken from the skin. bind hides the row when there is nothing to show.
 * Otherwise it loads the icon with Picasso, sets the text and makes the whole row a click target
 * that tracks the event and opens the ad. onMeasure fixes the row at 55dp unless the parent
 * requests an exact height.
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
import com.belnorex.yyad.addata.ListData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdListItemView extends LinearLayout implements AdView2<ListData> {

    private ImageView icon;

    private TextView text;

    private String adPos;

    public AdListItemView(Context context) {
        super(context);
        init(context);
    }

    public AdListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The selector drawable is looked up by name from the skin resource manager, not from the
        // app's own resources.
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_list_item_view, this, true);

        icon = (ImageView) findViewById(R.id.ad_list_icon);
        text = (TextView) findViewById(R.id.ad_list_text);
    }

    @Override
    public void bind(List<ListData> itemList, String adPos) {
        setAdPos(adPos);
        // Visibility is set on every call, so a later non-empty bind shows a row that an earlier
        // empty bind hid.
        if (itemList == null || itemList.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Only the first entry is displayed; any further entries are ignored.
        ListData item = itemList.get(0);
        // No icon request is made when the entry has no icon URL.
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            Picasso.with(getContext())
                    .load(AppUtils.prependApiHost(item.getIconUrl()))
                    .tag(this)
                    .into(icon);
        }
        text.setText(item.getText());
        // Replaces any earlier listener. The lambda captures this call's item and its adPos
        // parameter, not the field, so a later setAdPos alone does not change what a click
        // reports.
        setOnClickListener(v -> {
            EventTracker.trackEvent(getContext(), adPos, "列表项广告", "url", item.getUrl());
            AdActions.openAd(getContext(), item);
        });
    }

    @Override
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height mode other than EXACTLY, such as AT_MOST from wrap_content or UNSPECIFIED,
        // becomes exactly 55dp. An exact height from the parent passes through unchanged.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 55f), MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }
}
