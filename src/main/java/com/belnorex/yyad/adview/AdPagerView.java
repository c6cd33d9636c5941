/*
 * Pairs a TabLayout of titles with a ViewPager whose pages are AdView instances, plus an indicator
 * view that slides under the tabs. setAdPos should be called before bindTitles and updateAds,
 * because the tab colors and the page data styling read the stored adPos. bindTitles builds a new
 * adapter that creates one AdView per title, links the tabs to the pager and sizes the indicator.
 * updateAds then fills only the page currently shown, or puts a retry view there when no ads
 * arrive. moveIndicator is called from outside to slide the indicator and select a tab.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.R;
import com.belnorex.yyad.ServiceAdDataHelper;
import com.belnorex.yyad.addata.AdData;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装TabLayout和ViewPager
 */

public class AdPagerView extends LinearLayout {
    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AdPagerAdapter pagerAdapter;
    private String adPos;
    private View indicatorIcon;
    /**
     * Width of one indicator step in pixels; updateIndicator sets it and moveIndicator uses it as
     * the slide distance per position.
     */
    private int indicatorWidth;

    public AdPagerView(Context context) {
        super(context);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void updateIndicator() {
        // Splits the full screen width evenly among the tabs, for example 1080 px over 4 tabs
        // gives 270 px; bindTitles only calls this after setupWithViewPager has made at least one
        // tab, so the divisor is non-zero. The indicator's layout params must be RelativeLayout
        // params, matching its parent in ad_pager_view.
        indicatorWidth = getResources().getDisplayMetrics().widthPixels / tabLayout.getTabCount();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicatorIcon.getLayoutParams();
        layoutParams.width = indicatorWidth;
        indicatorIcon.setLayoutParams(layoutParams);
        // Slides the indicator back to the first tab over 200 ms, matching a freshly built adapter
        // that starts at page 0.
        indicatorIcon.animate().translationX(0).setDuration(200).start();
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_pager_view, this, true);

        tabLayout = (TabLayout) findViewById(R.id.ad_page_title);
        viewPager = (ViewPager) findViewById(R.id.ad_pager);
        // Keeps up to three pages on each side of the current one attached, so those AdViews are
        // not removed through destroyItem.
        viewPager.setOffscreenPageLimit(3);
        indicatorIcon = findViewById(R.id.indicator_icon);
    }

    private void setPagerAdapter(List<String> titles) {
        pagerAdapter = new AdPagerAdapter(context, titles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setTitleStyle(List<String> titles) {
        // More than four titles make the tabs scroll horizontally; four or fewer share the width.
        if (titles.size() > 4) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        int textSelColor;
        int textNorColor;
        // The service ad position uses fixed resource colors on white; every other position takes
        // skin colors from the module adapter.
        if (TextUtils.equals(adPos, AdManager.getServiceAdPos())) {
            textSelColor = ContextCompat.getColor(context, R.color.text_second);
            textNorColor = ContextCompat.getColor(context, R.color.text_third);
            tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            textSelColor = AdManager.getModuleAdapter().getSkinColor(context, "skin_color_text_second");
            textNorColor = AdManager.getModuleAdapter().getSkinColor(context, "skin_color_text_third");
            tabLayout.setBackgroundColor(AdManager.getModuleAdapter().getSkinColor(context, "skin_color_bg_white"));
        }
        tabLayout.setTabTextColors(textNorColor, textSelColor);
    }

    public void moveIndicator(int position) {
        // Moves by indicatorWidth per position, so position 2 with 270 px steps ends at 540 px,
        // then selects the matching tab; an out-of-range position still moves the indicator but
        // selects nothing.
        indicatorIcon.animate()
                .translationX(indicatorWidth * position)
                .setDuration(200)
                .start();

        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        // Removes every listener already on the pager, so only l receives page events afterwards.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(l);
    }

    public void updateAds(String adPos, List<AdData> adAll) {
        // Does nothing until bindTitles has created an adapter; only the page currently shown is
        // updated.
        if (pagerAdapter != null) {
            pagerAdapter.updatePage(viewPager.getCurrentItem(), adPos, adAll);
        }
    }

    public void bindTitles(List<String> titles) {
        if (titles != null && !titles.isEmpty()) {
            setVisibility(View.VISIBLE);
            setPagerAdapter(titles);
            setTitleStyle(titles);
            updateIndicator();
            // With a single title the tab strip, indicator and divider line are hidden, leaving
            // just the page.
            tabLayout.setVisibility(titles.size() == 1 ? View.GONE : View.VISIBLE);
            indicatorIcon.setVisibility(titles.size() == 1 ? View.GONE : View.VISIBLE);
            findViewById(R.id.indicator_line).setVisibility(titles.size() == 1 ? View.GONE : View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    public class AdPagerAdapter extends PagerAdapter {
        private List<String> titles = new ArrayList<>();
        /**
         * Pages are built once per title and kept here for the adapter's lifetime, keyed by
         * position.
         */
        private SparseArray<AdView> adViews = new SparseArray<>();
        private Context context;

        AdPagerAdapter(Context context, List<String> titles) {
            this.context = context;
            // The titles are copied into the adapter's own list, so later changes to the caller's
            // list don't alter the page count.
            this.titles.clear();
            this.titles.addAll(titles);
            populateViews(context);
        }

        private void populateViews(Context context) {
            for (int i = 0; i < titles.size(); i++) {
                AdView adView = new AdView(context);
                adView.setAdGravity(Gravity.START);
                adViews.put(i, adView);
            }
        }

        public AdView getAdView(int position) {
            return adViews.get(position);
        }

        public void updatePage(int position, final String adPos, List<AdData> adAll) {
            AdView adView = adViews.get(position);
            if (adAll != null && !adAll.isEmpty()) {
                // Ads are styled with the view's stored adPos; the adPos argument is used only by
                // the retry click below.
                adView.updateData(adAll, AdPagerView.this.adPos);
            } else {
                // With no ads, the page content is replaced by an error view whose click asks
                // ServiceAdDataHelper to reload that position's data.
                adView.removeAllViews();
                View view = LayoutInflater.from(context).inflate(R.layout.ad_error_view, adView, false);
                adView.addView(view);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceAdDataHelper.getInstance().loadServiceAdData(adPos);
                    }
                });
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; the AdView stays in adViews and instantiateItem re-adds it
            // with its content intact.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            AdView adView = adViews.get(position);
            container.addView(adView);
            return adView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }
    }
}
