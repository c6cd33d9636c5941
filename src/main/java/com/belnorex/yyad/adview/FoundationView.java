/*
 * Builds fund ad cards from FoundationData and rebuilds all child views on each bind. Types "1"
 * and "3" become full-width cards, while runs of type "2" are packed two to a horizontal row under
 * one shared title. Each card starts its own JsonRequestTask, which fetches live fund figures and
 * writes them into that card's views when it returns. The tasks are tracked through weak
 * references in requests, and those still reachable are cancelled when the view is detached.
 */
package com.belnorex.yyad.adview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdItemView;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.R;
import com.belnorex.yyad.model.ApiResponse;
import com.belnorex.yyad.model.FundListData;
import com.belnorex.yyad.addata.FoundationData;
import com.belnorex.yyad.utils.JsonRequestTask;
import com.belnorex.yyad.utils.ParallelAsyncTask;
import com.belnorex.yyad.utils.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View for foundation ad data
 * 基金数据显示
 */

public class FoundationView extends LinearLayout implements AdItemView<FoundationData> {

    /**
     * Sorted list from the last non-empty bind; bind loops over it to build the cards.
     */
    private List<FoundationData> ads;
    private String adPos;
    /**
     * Weak references let finished tasks be collected; onDetachedFromWindow cancels the ones still
     * reachable.
     */
    private List<WeakReference<ParallelAsyncTask>> requests = new ArrayList<>();

    public FoundationView(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
    }

    @Override
    public void bind(List<FoundationData> adData, String adPos, String style) {
        this.adPos = adPos;
        // Empty input only hides the view; the old cards stay as children.
        if (adData == null || adData.size() == 0) {
            setVisibility(GONE);
        } else {
            //reset
            setVisibility(VISIBLE);
            // Each non-empty bind starts from no children, so cards are never reused across binds.
            removeAllViews();
            Collections.sort(adData);
            ads = adData;
            // Starts as "1" so the first type "2" item always gets a title and a row with normal
            // top padding.
            String lastItemType = "1";
            LinearLayout pairRow = null;//用于包裹2的布局，使2图左右显示
            boolean type2Added = false;
            Resources res = getResources();
            // Example: if 15 dp comes to 45 px and 10 dp to 30 px on a 1080 px wide screen, this
            // is 1080 - 90 - 30 = 960, so each type "2" card is 480 px wide.
            int paddingWidth = res.getDisplayMetrics().widthPixels - AdUtils.dip2px(getContext(), 15) * 2 - AdUtils.dip2px(getContext(), 10);//内容区域的宽度，两个类型2的视图平分该区域
            // Trace for types 2, 2, 2, 1: the first 2 adds a title and opens a row, and the second
            // 2 fills that row and adds it. The third 2 opens a new row with no title, a -7 dp top
            // margin and no top padding. The 1 first adds that half-filled row, then its own card.
            for (FoundationData data : ads) {//类型为2的数据需左右成对显示，逐个取出时根据前一个数据的状态决定放置位置
                // An unmatched type adds nothing, but it still becomes lastItemType and leaves
                // type2Added unchanged.
                switch (data.getType()) {
                    case "1":
                        // Adds a row holding a single type "2" card before the full-width card, so
                        // the display order follows the data.
                        if (type2Added) addView(pairRow);
                        //type == 1 then add to parent
                        addView(createItemView(1, data, this));
                        type2Added = false;
                        break;
                    case "2":
                        if (type2Added) {//类型为2且之前已经加过一个了，则直接加到布局里面再重设其宽度
                            // Inflated against pairRow so its params are LinearLayout params,
                            // which the cast below needs.
                            View type2View = createItemView(2, data, pairRow);
                            LinearLayout.LayoutParams params = (LayoutParams) type2View.getLayoutParams();
                            params.width = paddingWidth / 2;
                            // Leaves a 5 dp gap between the two cards in a row.
                            params.leftMargin = AdUtils.dip2px(getContext(), 5);
                            type2View.setLayoutParams(params);
                            pairRow.addView(type2View);
                            addView(pairRow);
                            type2Added = false;
                        } else {//否则，把第一个加到包裹的布局里面去
                            type2Added = true;
                            // A run of consecutive type "2" rows shares the one title bound from
                            // the run's first item.
                            if (!"2".equals(lastItemType)) {//前面的数据不是第二种类型才加标题
                                AdThemeTitle themeTitle = new AdThemeTitle(getContext());
                                themeTitle.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                addView(themeTitle);
                                themeTitle.bind(data, this.adPos);
                            }
                            pairRow = new LinearLayout(getContext());
                            LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // A row that continues a run is pulled up 7 dp and drops its top
                            // padding, so the rows sit close together.
                            contentParams.topMargin = "2".equals(lastItemType) ? AdUtils.dip2px(getContext(), -7) : 0;
                            pairRow.setLayoutParams(contentParams);
                            pairRow.setPadding(
                                    AdUtils.dip2px(getContext(), 15),
                                    "2".equals(lastItemType) ? 0 : AdUtils.dip2px(getContext(), 8),
                                    AdUtils.dip2px(getContext(), 15),
                                    AdUtils.dip2px(getContext(), 8));
                            pairRow.setOrientation(HORIZONTAL);
                            View type2View = createItemView(2, data, pairRow);
                            LayoutParams params = (LayoutParams) type2View.getLayoutParams();
                            params.width = paddingWidth / 2;
                            type2View.setLayoutParams(params);
                            pairRow.addView(type2View);
                        }
                        break;
                    case "3":
                        if (type2Added) addView(pairRow);
                        addView(createItemView(3, data, this));
                        type2Added = false;
                        break;
                }
                lastItemType = data.getType();
            }
            // Adds a final row that was left holding only one card.
            if (type2Added) addView(pairRow);
        }
    }

    private View createItemView(int type, final FoundationData data, ViewGroup parent) {
        View view = null;
        final Context context = getContext();
        // The same listener is used for every card type; it opens the ad's link through the module
        // adapter's web intent and does nothing when the link is empty.
        final OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = data.getLinkUrl();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = AdManager.getModuleAdapter().getOpenWebIntent(context, url, null, null, null, false, null);
                    context.startActivity(intent);
                }
            }
        };
        // Any type other than 1 to 3 returns null; bind only passes these three.
        switch (type) {
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.ad_foundation_1, parent, false);
                view.setOnClickListener(onClickListener);
                bindFundData(view, 1, data);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.ad_foundation_2, parent, false);
                view.setOnClickListener(onClickListener);
                bindFundData(view, 2, data);
                break;
            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.ad_foundation_3, parent, false);
                view.setOnClickListener(onClickListener);
                bindFundData(view, 3, data);
                break;
        }

        return view;
    }

    private void bindFundData(final View view, final int type, final FoundationData data) {
        // Type "2" cards get no title here, because bind adds one title above the whole run.
        if (type != 2) {
            AdThemeTitle themeTitle = (AdThemeTitle) view.findViewById(R.id.theme_title);
            themeTitle.bind(data, adPos);
        }
        // The anonymous subclass keeps the generic ApiResponse<FundListData> type so the JSON can
        // be parsed into it.
        Type responseType = new TypeToken<ApiResponse<FundListData>>() {
        }.getType();
        String url = AdManager.getDomain() + "/api/dynamicFund/queryList";
        Map<String, String> params = new HashMap<>(1);
        // Each card sends one request carrying only this item's fund codes.
        params.put("fundCodes", data.getFundCodes());
        JsonRequestTask<ApiResponse<FundListData>> task = new JsonRequestTask<ApiResponse<FundListData>>(responseType, url, params) {

            @Override
            protected void onError(Throwable e) {
                // A failure is only logged, and the card keeps the placeholder text from its
                // layout.
                AdManager.logE("getDynamicFundData failed", e);
            }

            @Override
            protected void onPostExecute(ApiResponse<FundListData> data) {
                if (!data.isSuccess()) {
                    AdManager.logE("getDynamicFundData failed->code=" + data.getCode() + ";desc=" + data.getMessage(), null);
                } else {
                    // Only the first fund returned is shown, even when several codes are sent.
                    List<FundListData.FundItem> items = data.getData().getItems();
                    if (items == null || items.size() == 0) {
                        AdManager.logE("getDynamicFundData no data!", null);
                    } else {
                        FundListData.FundItem fundData = items.get(0);
                        TextView name = (TextView) view.findViewById(R.id.name);
                        TextView rate = (TextView) view.findViewById(R.id.rate);
                        TextView rateYear = (TextView) view.findViewById(R.id.rate_year);
                        TextView circle = null;
                        TextView desc1 = null, desc2 = null;
                        // Type 1 has no extra fields, type 2 has the circle line and type 3 has
                        // two description lines; fields a type lacks stay null and are skipped
                        // below.
                        switch (type) {
                            case 1:
                                break;
                            case 2:
                                circle = (TextView) view.findViewById(R.id.circle);
                                break;
                            case 3:
                                desc1 = (TextView) view.findViewById(R.id.desc1);
                                desc2 = (TextView) view.findViewById(R.id.desc2);
                                break;
                        }

                        name.setText(fundData.getName());
                        // The codes listed here show the week rate with one of two labels; every
                        // other code shows the year rate with its own label.
                        if ("1106".equals(fundData.getCode()) || "1109".equals(fundData.getCode())) {
                            rate.setText(fundData.getWeekRate());
                            rateYear.setText("7日年化收益率");
                        } else if ("1107".equals(fundData.getCode())) {
                            rate.setText(fundData.getWeekRate());
                            rateYear.setText("业绩基准年化");
                        } else {
                            rate.setText(fundData.getYearRate());
                            rateYear.setText("近一年收益率");
                        }
                        if (circle != null) {

                            String prefix = fundData.getPrefix() == null ? "" : fundData.getPrefix();
                            String text = prefix + (fundData.getSuffix() == null ? "" : fundData.getSuffix());
                            SpannableString spanText = new SpannableString(text);
                            int color = ContextCompat.getColor(getContext(), R.color.text_third);
                            // Only the suffix is colored: prefix "A" and suffix "BC" give "ABC",
                            // with positions 1 to 3 in the third text color. A null prefix or
                            // suffix counts as empty.
                            spanText.setSpan(new ForegroundColorSpan(color), prefix.length(), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            circle.setText(spanText);
                        }
                        if (desc1 != null) {
                            desc1.setText(fundData.getDesc1());
                        }
                        if (desc2 != null) {
                            desc2.setText(fundData.getDesc2());
                        }
                    }
                }

            }
        };
        task.execute();
        // Added after execute; the list holds only a weak reference, so it does not keep the task
        // alive.
        requests.add(new WeakReference<ParallelAsyncTask>(task));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before super runs; cancel(true) asks running work to be interrupted, and each
        // reference is cleared before the list is emptied.
        if (requests.size() > 0) {
            for (WeakReference<ParallelAsyncTask> request : requests) {
                ParallelAsyncTask task = request.get();
                if (task != null) {
                    task.cancel(true);
                }
                request.clear();
            }
            requests.clear();
        }
        super.onDetachedFromWindow();
    }

}
