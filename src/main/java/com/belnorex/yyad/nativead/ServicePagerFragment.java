/*
 * Shows the ads for one service page id, either as a pager of sub pages when ServiceAdDataHelper
 * has titles for it or as a single AdView. Both views are made in onCreateView and showContent
 * hides the one not used; setParentPageId or updatePagerTitle refresh the content when they come
 * after the view exists. showPage shows cached ads at once or asks the helper to load them, and a
 * local broadcast receiver binds them when the load finishes, only if that page is still the one
 * displayed.
 */
package com.belnorex.yyad.nativead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.ServiceAdDataHelper;
import com.belnorex.yyad.addata.AdData;
import com.belnorex.yyad.adview.AdPagerView;

import java.util.List;

/**
 * One service tab. A tab with sub pages shows them in an AdPagerView (tabs over pages of ads); a
 * tab without shows its own ads in one AdView. A page's ads are loaded when it is first shown and
 * put in place when the load broadcast for its page id arrives.
 */
public class ServicePagerFragment extends BaseFragment {
    private String parentPageId;
    private int showType;
    /**
     * Null means the tab has no sub pages; showContent fills it from the helper when it was not
     * set.
     */
    private List<String> pagerTitles;
    private AdPagerView adPagerView;
    private AdView adView;
    private BroadcastReceiver receiver;
    private final ServiceAdDataHelper dataHelper = ServiceAdDataHelper.getInstance();

    /** The tab's page; when the view already exists (the pager made it first) it is filled now. */
    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
        // A null adView means the view does not exist; showContent then runs later from
        // onCreateView.
        if (adView != null) {
            showContent();
        }
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getShowType() {
        return showType;
    }

    public void updatePagerTitle(List<String> titles) {
        pagerTitles = titles;
        if (adView != null) {
            showContent();
        }
    }

    /** The inner pager of sub pages, or null for a tab without sub pages. */
    public ViewPager getPagerView() {
        // Also null when the tab has no sub-page titles, even though the pager view exists.
        return adPagerView == null || pagerTitles == null ? null : adPagerView.getViewPager();
    }

    /** The view that scrolls the ads now shown. */
    public View getScrollableView() {
        ViewPager pager = getPagerView();
        if (pager != null && pager.getAdapter() != null) {
            return ((AdPagerView.AdPagerAdapter) pager.getAdapter()).getAdView(pager.getCurrentItem());
        }
        return adView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        adPagerView = new AdPagerView(context);
        adPagerView.setAdPos(AdManager.getServiceAdPos());
        adView = new AdView(context);
        adView.setAdGravity(Gravity.START);
        root.addView(adPagerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the pager, so it is drawn above it; showContent leaves only one of the two
        // visible.
        root.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        adPagerView.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adPagerView.moveIndicator(position);
                // Selecting a page binds its cached ads or starts their load.
                showPage(position);
            }
        });
        // Does nothing yet when no page id was set before the view was made.
        showContent();
        // Paired with the unregister in onDestroyView.
        registerReceiver(context);
        return root;
    }

    /** Sub pages in the pager, or the tab's own ads in one list. */
    private void showContent() {
        if (parentPageId == null) {
            return;
        }
        if (pagerTitles == null) {
            // Titles set by updatePagerTitle win over the helper's.
            pagerTitles = dataHelper.mSubPageTitle.get(parentPageId);
        }
        if (pagerTitles != null) {
            adView.setVisibility(View.GONE);
            adPagerView.setVisibility(View.VISIBLE);
            adPagerView.bindTitles(pagerTitles);
            // Index 0 is the first sub page; the -1 below stands for the tab itself.
            showPage(0);
        } else {
            adPagerView.setVisibility(View.GONE);
            showPage(-1);
        }
    }

    /** The page id of a sub page, or the tab itself for index -1. */
    private String pageIdOf(int index) {
        if (index < 0) {
            return parentPageId;
        }
        SparseArray<String> subs = dataHelper.mSubPageId.get(parentPageId);
        // SparseArray values come in ascending key order: with keys 3 and 1, index 0 is the page
        // under key 1. An index past the end gives null.
        return subs == null || index >= subs.size() ? null : subs.valueAt(index);
    }

    private void showPage(int index) {
        String pageId = pageIdOf(index);
        // adPagerView is null after onDestroyView, which stops work on a destroyed view.
        if (pageId == null || adPagerView == null) {
            return;
        }
        List<AdData> ads = dataHelper.getAdData(pageId);
        // Null means not loaded yet, and the receiver binds the ads once the load broadcast
        // arrives; an empty list counts as loaded.
        if (ads == null) {
            dataHelper.loadServiceAdData(pageId);
        } else {
            bindAds(pageId, ads);
        }
    }

    private void bindAds(String pageId, List<AdData> ads) {
        if (pagerTitles != null) {
            // Ads for a page other than the current one are not bound here; showPage picks them up
            // from the helper when that page is selected.
            if (TextUtils.equals(pageIdOf(adPagerView.getViewPager().getCurrentItem()), pageId)) {
                adPagerView.updateAds(pageId, ads);
            }
        } else if (TextUtils.equals(parentPageId, pageId) && ads != null && !ads.isEmpty()) {
            // The single view only takes ads for the tab's own page, and only a non-empty list.
            adView.updateData(ads, AdManager.getServiceAdPos());
        }
    }

    private void registerReceiver(Context context) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pageId = intent.getStringExtra(ServiceAdDataHelper.PARAM_PAGE_ID);
                if (!TextUtils.isEmpty(pageId)) {
                    // The ads are read from the helper, not from the intent, which carries only
                    // the page id.
                    bindAds(pageId, dataHelper.getAdData(pageId));
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(ServiceAdDataHelper.ACTION_LOAD_SERVICE_AD_EVENT));
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are cleared, so no later broadcast reaches bindAds.
        if (receiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        receiver = null;
        // Cleared so the fragment drops the old views; setParentPageId or updatePagerTitle calls
        // after this only store their values.
        adPagerView = null;
        adView = null;
        super.onDestroyView();
    }
}
