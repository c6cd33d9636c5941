/*
 * Scrolling container that fetches the ad groups for a placement key (adPos) and stacks one typed
 * section view per group in a vertical LinearLayout. Loading starts from onAttachedToWindow when
 * autoLoad is set, or from setAdPos or loadAds, and the result goes to showAds, which callers can
 * also invoke directly with groups they already have. The view stays GONE until groups arrive, can
 * be capped at a maximum height, and aligns short content with a configurable gravity. Key/value
 * params added beforehand are copied onto every ad item when the sections are built.
 */
package com.lormevio.accounting.ad.view;

import a.a.f.g;
import a.a.k_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.model.AdBannerItem;
import com.lormevio.accounting.ad.model.AdGroup;
import com.lormevio.accounting.ad.model.AdListItem;
import com.lormevio.accounting.ad.model.AdNoticeItem;
import com.lormevio.accounting.ad.model.AdScratchItem;
import com.lormevio.accounting.ad.model.AdTextItem;
import com.lormevio.accounting.ad.model.AdThemeItem;
import com.lormevio.accounting.ad.model.BannerAdItem;
import com.lormevio.accounting.ad.model.BlockAdItem;
import com.lormevio.accounting.ad.model.CheckAdItem;
import com.lormevio.accounting.ad.model.GridAdItem;
import com.lormevio.accounting.ad.adview.AdBannerView;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.lormevio.accounting.ad.adview.AdGridView;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdListItemView;
import com.lormevio.accounting.ad.adview.AdNoticeView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.jz.JZApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends NestedScrollView {

    /**
     * Read from XML; when false, attaching does not load, and callers must call loadAds or
     * setAdPos with load set.
     */
    private boolean autoLoad = true;
    private String adPos;
    /**
     * Set once a fetch completes, even when it fails, and by showAds, so that reattaching does not
     * fetch again.
     */
    private boolean loaded = false;
    private LinearLayout container;
    private a.a.c.b_2 disposables = new a.a.c.b_2();
    /**
     * Extra values applied to the ad items in showAds; they take effect only if added before the
     * groups are shown.
     */
    private Map<String, String> params = new HashMap<>(4);
    /**
     * Maximum height in pixels; 0 means no cap.
     */
    private int maxHeight;
    private int gravity;

    public AdView(Context context) {
        this(context, null, 0);
    }

    public AdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index: index 0 goes to adPos, 1 to autoLoad, 2 to the alignment
        // and 3 to maxHeight.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdView, defStyleAttr, 0);
        adPos = a.getString(0);
        autoLoad = a.getBoolean(1, true);
        maxHeight = a.getDimensionPixelSize(3, 0);
        int alignment = a.getInt(2, 1);
        // Alignment 0 maps to START, 2 maps to BOTTOM, and 1 or any other value maps to
        // CENTER_VERTICAL; onMeasure applies it only when the content is shorter than this view.
        switch (alignment) {
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.CENTER_VERTICAL;
                break;
            case 2:
                gravity = Gravity.BOTTOM;
                break;
            default:
                gravity = Gravity.CENTER_VERTICAL;
                break;
        }
        a.recycle();
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Every section view is added to this single child, because a NestedScrollView holds only
        // one direct child.
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Hidden at runtime until ads arrive, while the layout editor still shows it.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    public void setAdPos(String adPos, boolean load) {
        if (!TextUtils.equals(this.adPos, adPos)) {
            this.adPos = adPos;
            // Nothing loads while the view is detached. A detached view with autoLoad set loads when
            // it is next attached and not yet loaded.
            if (load && !TextUtils.isEmpty(adPos) && getWindowToken() != null) {
                loadAds();
            }
        }
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public String getAdPos() {
        return adPos;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped once loaded is set, so detaching and reattaching keeps the shown ads instead of
        // fetching again.
        if (autoLoad && !loaded && !TextUtils.isEmpty(adPos)) {
            loadAds();
        }
    }

    public void loadAds() {
        // With a blank position, or in the layout editor, nothing is fetched and the view stays as
        // it is.
        if (TextUtils.isEmpty(adPos) || isInEditMode())
            return;
        // The handler marks the view loaded, hides it on failure and otherwise passes the groups
        // to showAds; adPos is read when the result arrives, so a position changed in the meantime
        // is the one showAds records.
        disposables.a(AdActions.fetchAds(adPos).a(JZApp.workerIOThreadChange()).j((g<Result>) res -> {
            loaded = true;
            if (!res.isSuccess()) {
                setVisibility(GONE);
            } else {
                showAds((List) res.getData(), adPos);
            }
        }));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void showAds(List<AdGroup> ads, String scenario) {
        // An empty or null list hides the view but leaves any earlier sections in the container.
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
        } else {
            // Recording the scenario and loaded here lets callers supply groups directly without a
            // fetch, and it stops a later attach from loading over them.
            adPos = scenario;
            loaded = true;
            // Old sections are removed before new ones are built, so repeated calls do not stack
            // sections.
            container.removeAllViews();
            setVisibility(VISIBLE);
            // The first lambda accepts only groups that have a type and at least one ad, the
            // second builds a section through createAdView, and the last applies params, binds the
            // ads and adds the section view.
            disposables.a(k_2.e(ads)
                    .c((AdGroup group) -> group.getType() != null && group.getAds() != null && group.getAds().size() > 0)
                    .o(adGroup -> createAdView(adGroup))
                    .a(JZApp.workerFThreadChange())
                    .k((g<AdSection>) section -> {
                        // Params are applied and the ads are sorted only when extra params exist;
                        // otherwise the ads keep the order of the group.
                        if (params != null && params.size() > 0 && section.ads != null && section.ads.size() > 0) {
                            for (Object item : section.ads) {
                                ((AdThemeItem) item).setParams(params);
                            }
                            // Ascending by sort index: items with indexes 3 and 7 compare as 3 - 7
                            // = -4, so the item with 3 comes first.
                            Collections.sort(section.ads, (first, second) ->
                                    ((AdThemeItem) first).getSortIndex() - ((AdThemeItem) second).getSortIndex());
                        }
                        section.view.bindAds(section.ads, scenario);
                        // This local shadows the params field; from here on, params is the layout
                        // params of the section.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        // Every section except the first gets a 10 dp gap above it.
                        if (container.getChildCount() > 0) {
                            params.topMargin = AppUtils.dip2px(getContext(), 10.0F);
                        }
                        container.addView((View) section.view, params);
                    }));
        }
    }

    /**
     * Pairs each group type with a view class and an item class, so each view receives ads of the
     * type it binds; a type not listed here yields null.
     */
    private AdSection createAdView(AdGroup group) {
        AdSection section;
        switch (group.getType()) {
            case H_SCROLL:
                section = new AdSection(new AdHScrollView(getContext()), group.getAdsOf(AdBannerItem.class));
                break;
            case SCRATCH:
                section = new AdSection(new AdScratchView(getContext()), group.getAdsOf(AdScratchItem.class));
                break;
            case NOTICE:
                section = new AdSection(new AdNoticeView(getContext()), group.getAdsOf(AdNoticeItem.class));
                break;
            case BANNER:
                section = new AdSection(new AdBannerView(getContext()), group.getAdsOf(BannerAdItem.class));
                break;
            case CHECK:
                section = new AdSection(new AdCheckView(getContext()), group.getAdsOf(CheckAdItem.class));
                break;
            case LIST:
                section = new AdSection(new AdListItemView(getContext()), group.getAdsOf(AdListItem.class));
                break;
            case BLOCK:
                section = new AdSection(new AdBlockView(getContext()), group.getAdsOf(BlockAdItem.class));
                break;
            case LINK:
                section = new AdSection(new AdTextLinkView(getContext()), group.getAdsOf(AdTextItem.class));
                break;
            case GRID:
                section = new AdSection(new AdGridView(getContext()), group.getAdsOf(GridAdItem.class));
                break;
            default:
                section = null;
                break;
        }
        return section;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Content taller than the cap is clamped and measured again with an exact spec: content of
        // 500 px under a 300 px cap ends at 300 px and scrolls.
        if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
        ((LayoutParams)container.getLayoutParams()).gravity = container.getMeasuredHeight() < getMeasuredHeight() ? gravity : Gravity.START;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Called on the object that holds every request registered by loadAds and showAds, before
        // the superclass detaches.
        disposables.t_();
        super.onDetachedFromWindow();
    }

    private static class AdSection<T extends AdThemeItem> {

        /**
         * The view and the ad list share one type parameter, so bindAds receives the item class
         * that createAdView chose for this view.
         */
        final AdView2<T> view;
        final List<T> ads;

        AdSection(AdView2<T> view, List<T> ads) {
            this.view = view;
            this.ads = ads;
        }
    }
}
