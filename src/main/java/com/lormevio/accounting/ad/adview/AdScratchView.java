/*
 * Shows a scratch-card ad for the first ScratchData entry: a ScratchView mask over either a remote
 * image or a plain card with a title, an amount and a button. bind picks the image style when the
 * entry has an image URL, and the plain style otherwise. Both styles set the mask's hidden text
 * and check whether this ad was already scratched. A finished scratch is stored in
 * SharedPreferences under the ad position and ad id, so later binds mark the mask finished instead
 * of scratchable. Image loads are tagged with this view and cancelled on detach.
 */
package com.lormevio.accounting.ad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.belnorex.yyad.addata.ScratchData;
import com.lormevio.accounting.ad.view.ScratchView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ToastUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdScratchView extends FrameLayout implements AdView2<ScratchData> {

    private ScratchView scratchView;

    private ImageView styleImage;

    private View contentView;

    private TextView titleView;

    private TextView moneyView;

    private TextView buttonView;

    /**
     * The entry bound last. The click listeners and restoreScratchState read it, so it is assigned
     * before either style method runs.
     */
    private ScratchData item;

    private String adPos;

    public AdScratchView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(getContext()).inflate(R.layout.ad_scratch_view, this, true);
        styleImage = (ImageView) findViewById(R.id.scratch_style_image);
        contentView = findViewById(R.id.scratch_style_content);
        titleView = (TextView) findViewById(R.id.content_title);
        moneyView = (TextView) findViewById(R.id.content_money);
        buttonView = (TextView) findViewById(R.id.content_button);
        scratchView = (ScratchView) findViewById(R.id.scratch_mask);

        // Shared by the image and the button at first. showContent later replaces it on the image,
        // and showPlainContent replaces it on the button.
        View.OnClickListener clickListener = v -> {
            // Does nothing before the first bind or when the entry has no URL.
            if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                AppUtils.openWebPage(getContext(), item.getTitle(), AppUtils.prependWebHost(item.getUrl()));
            }
        };
        styleImage.setOnClickListener(clickListener);
        buttonView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(List<ScratchData> itemList, String adPos) {
        setAdPos(adPos);
        // Hides on empty input and shows the view again when a later bind has items.
        if (itemList == null || itemList.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Only the first entry is used.
        item = itemList.get(0);
        if (!TextUtils.isEmpty(item.getImageUrl())) {
            showContent();
        } else {
            showPlainContent();
        }
    }

    @Override
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(this);
        super.onDetachedFromWindow();
    }

    // A finished scratch is remembered per ad position and ad id.
    private void restoreScratchState() {
        // The preference file name and key format must stay the same, or scratches finished
        // earlier are forgotten. For example, position "home" with id 12 gives key "home_12", and
        // a null position gives a key that starts with "null_".
        SharedPreferences sp = getContext().getSharedPreferences("jzad", Context.MODE_PRIVATE);
        String key = adPos + "_" + item.getId();
        // Already finished: the mask is marked done and no listener is installed, so the flag is
        // not written again.
        if (sp.getBoolean(key, false)) {
            scratchView.setHasFinishScratch(true);
        } else {
            // Not finished yet: scratching is enabled and the listener stores true once the
            // ScratchView reports completion. apply() writes to disk asynchronously.
            scratchView.setCanScratch(true);
            scratchView.setScratchOkListener(() -> sp.edit().putBoolean(key, true).apply());
        }
    }

    private void showContent() {
        styleImage.setVisibility(VISIBLE);
        // The plain card is hidden and its background removed, so only the image shows beneath the
        // mask.
        contentView.setVisibility(GONE);
        contentView.setBackgroundResource(0);
        scratchView.setContentText(item.getScratchText());
        restoreScratchState();
        if (!TextUtils.isEmpty(item.getImageUrl())) {
            // Tagged with this view so onDetachedFromWindow cancels it. fit() scales the image to
            // the image view's measured size.
            Picasso.with(getContext())
                    .load(Uri.parse(AppUtils.prependApiHost(item.getImageUrl())))
                    .tag(this)
                    .fit()
                    .into(styleImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Enables scratching once the image has been placed in the view.
                            scratchView.setCanScratch(true);
                        }

                        @Override
                        public void onError() {
                            // A failed load shows a short toast through the application context
                            // and leaves the mask as restoreScratchState set it.
                            ToastUtil.makeText(getContext().getApplicationContext(), "加载失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        // Replaces the listener from init on the image with one that also tracks the event under
        // the ad position.
        styleImage.setOnClickListener(v -> {
            EventTracker.trackEvent(getContext(), adPos, "刮刮乐广告", "url", item.getUrl());
            AdActions.openAd(getContext(), item);
        });
    }

    private void showPlainContent() {
        styleImage.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        scratchView.setContentText(item.getScratchText());

        // The card background is set here and cleared in showContent, because the same views are
        // reused when a later bind switches style.
        contentView.setBackgroundResource(R.drawable.bg_scratch_background);
        restoreScratchState();

        // The card texts come from the entry's content fields. The scratch text is separate and
        // goes only to the mask.
        titleView.setText(item.getContentTitle());
        moneyView.setText(item.getContentMoney());
        buttonView.setText(item.getButtonText());

        buttonView.setOnClickListener(v -> {
            EventTracker.trackEvent(getContext(), adPos, "刮刮乐广告", "url", item.getUrl());
            AdActions.openAd(getContext(), item);
        });
    }
}
