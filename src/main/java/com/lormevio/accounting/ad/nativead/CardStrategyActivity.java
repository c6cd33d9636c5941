/*
 * Shows card-strategy ads in swipeable pages, one page per child of the tab strip in the layout.
 * Each page is a ListView fed by a per-tab adapter that requests ads 20 at a time from the network
 * API and asks for further pages as the user nears the end of the list. The paging state, the
 * saved scroll row and the adapter live in a TabState per tab, so a page that the ViewPager
 * destroys and rebuilds keeps its items and its position. Selecting a page recolors the tab
 * titles, slides the indicator and scrolls the tab strip so the chosen title is centered.
 */
package com.lormevio.accounting.ad.nativead;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.view.BaseListAdapter;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.BaseActivity;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CardStrategyActivity extends BaseActivity {

    /**
     * Number of items asked for in each call to getCardStrategyAds.
     */
    private static final int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_card_strategy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        HorizontalScrollView scrollView = findViewById(R.id.ad_scroll_view);
        ViewPager pager = findViewById(R.id.ad_card_pager);
        ViewGroup tabs = findViewById(R.id.ad_card_tabs);
        // The page count is the number of tab views in the layout, so adding a tab there adds a
        // page; each tab child must be a TextView, as the casts below assume.
        pager.setAdapter(new CardPagerAdapter(this, tabs.getChildCount()));

        final View titleIndicator = findViewById(R.id.ad_title_indicator);
        // Both colors are read from the skin once, when the activity is created, and are reused on
        // every page change.
        final int activeColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third");
        final int normalColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Slides the indicator by whole indicator widths, which lines it up with a tab
                // only when the tabs are as wide as the indicator: with a 120 px indicator, page 2
                // moves it to 240 px.
                titleIndicator.animate().translationX(titleIndicator.getWidth() * position).start();
                int count = tabs.getChildCount();
                for (int i = 0; i < count; i++) {
                    TextView child = (TextView) tabs.getChildAt(i);
                    child.setTextColor(i == position ? activeColor : normalColor);
                    if (i == position) {
                        // Centers the selected tab in the scroll view: a tab at left 300 with
                        // width 100, in a scroll view 400 wide, gives a scroll target of 300 + 50
                        // - 200 = 150.
                        scrollView.smoothScrollTo(child.getLeft() + child.getWidth() / 2 - scrollView.getWidth() / 2, 0);
                    }
                }
            }
        });

        for (int i = 0, count = tabs.getChildCount(); i < count; i++) {
            // Copied to a final local so that each click listener keeps its own index.
            final int tabIndex = i;
            ((TextView) tabs.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the pager, so onPageSelected above does the recoloring and
                    // scrolling for clicks as well as for swipes.
                    pager.setCurrentItem(tabIndex);
                }
            });
        }
    }

    /**
     * Keeps one TabState per page for the life of the activity; only the ListViews are created and
     * discarded as the pager moves.
     */
    private static class CardPagerAdapter extends PagerAdapter {

        private Context context;
        private List<TabState> tabs;

        CardPagerAdapter(Context context, int count) {
            this.context = context;
            this.tabs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                this.tabs.add(new TabState(i));
            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView listView = new ListView(context);
            container.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TabState tab = tabs.get(position);
            // The adapter is made once per tab, and its constructor starts loading page 1, so the
            // first visit to a tab triggers the load and later visits reuse the items already
            // fetched.
            if (tab.adapter == null) {
                tab.adapter = new CardListAdapter(context, tab);
            }
            listView.setAdapter(tab.adapter);
            // Returns to the first visible row saved in destroyItem, or to row 0 on the first
            // visit.
            listView.setSelection(tab.scrollPosition);
            listView.setVerticalScrollBarEnabled(false);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ListView listView = (ListView) object;
            TabState tab = tabs.get(position);
            // Saves the scroll row before the view is discarded, so that instantiateItem can
            // restore it.
            tab.scrollPosition = listView.getFirstVisiblePosition();
            // Cancels the tab's pending image loads in one call, because getView tags each Picasso
            // request with the adapter, the same object stored in tab.adapter.
            Picasso.with(context).cancelTag(tab.adapter);
            container.removeView(listView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * List adapter for one tab; it reads and updates the paging flags of the TabState it shares
     * with the pager adapter.
     */
    private static class CardListAdapter extends BaseListAdapter<NativeAdList.NativeAdItem> {

        private TabState tab;

        CardListAdapter(Context context, TabState tab) {
            super(context);
            this.tab = tab;
            // Constructing the adapter starts a request; because CardPagerAdapter builds it only
            // once per tab, each tab loads its first page once.
            loadPage(1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_ad_card_strategy_item, parent, false);
            }
            TextView title = (TextView) ViewUtils.findView(convertView, R.id.ad_title);
            TextView desc = (TextView) ViewUtils.findView(convertView, R.id.ad_desc);
            ImageView image = (ImageView) ViewUtils.findView(convertView, R.id.ad_image);

            final NativeAdList.NativeAdItem item = getData().get(position);
            title.setText(item.getTitle());
            desc.setText(item.getDesc());
            // The image path is prefixed with the API host, and the image is drawn with 5 dp
            // rounded corners.
            Picasso.with(getContext()).load(AppUtils.prependApiHost(item.getImage()))
                    .tag(this)
                    .transform(new ImageTransforms.CornerTransform(AppUtils.dip2px(getContext(), 5.0F)))
                    .into(image);
            // With 20 items loaded, binding position 17, 18 or 19 asks for the next page; the
            // loading flag blocks repeat requests while one is in flight, and the finished flag
            // stops them after the last page.
            if (position > getCount() - 4 && !tab.finished && !tab.loading) {
                loadPage(tab.nextPage + 1);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdActions.openAd(getContext(), item.getTitle(), item.getUrl(), null);
                }
            });
            return convertView;
        }

        @Nullable
        @Override
        public CharSequence[] getAutofillOptions() {
            // Returns an empty array, so the list offers no autofill options.
            return new CharSequence[0];
        }

        private void loadPage(int page) {
            // The adapter's context must be a BaseActivity, since the request is registered
            // through its addDisposable and failures are reported through its showToast.
            BaseActivity context = (BaseActivity) getContext();
            // Set before subscribing, so that getView does not start a second request for the same
            // page.
            tab.loading = true;
            context.addDisposable(JZApp.getJzNetApi().getCardStrategyAds(tab.tabIndex, pageSize, page)
                    .compose(JZApp.<ApiResponse<NativeAdList>>workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<NativeAdList>>() {
                        @Override
                        public void accept(ApiResponse<NativeAdList> response) throws Exception {
                            if (response.isSuccess()) {
                                NativeAdList data = response.getResult();
                                // The page number and the last-page flag reported by the server
                                // drive the next prefetch check in getView.
                                CardListAdapter.this.tab.nextPage = data.getPage();
                                CardListAdapter.this.tab.finished = data.isLastPage();
                                // The second argument is false for page 1 and true for every later
                                // page.
                                CardListAdapter.this.setData(data.getItems(), data.getPage() != 1);
                            }
                            // Cleared whether or not the response succeeded; an unsuccessful
                            // response changes no data and shows no message, so the next bind near
                            // the end can request the page again.
                            CardListAdapter.this.tab.loading = false;
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On an error the flag is cleared as well, the failure is logged and a
                            // toast reports that the data failed to load.
                            CardListAdapter.this.tab.loading = false;
                            new Logger("CardStrategyActivity").d("load CardStrategy data failed!", throwable);
                            ((BaseActivity) CardListAdapter.this.getContext()).showToast("数据加载失败");
                        }
                    }));
        }
    }

    private static class TabState {
        /**
         * Starts at 1 and is then set to the page number that each response reports; getView asks
         * for this value plus one.
         */
        int nextPage = 1;
        int scrollPosition = 0;
        /**
         * Created lazily in instantiateItem, and also used as the Picasso tag for the tab's image
         * requests.
         */
        BaseListAdapter<NativeAdList.NativeAdItem> adapter;
        boolean finished = false;
        boolean loading = false;
        /**
         * Position of the tab, sent as the first argument of getCardStrategyAds.
         */
        int tabIndex;

        TabState(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }
}
