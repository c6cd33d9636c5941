/*
 * Backs a two-page ViewPager for one loan kind. Pages 0 and 1 each own a LoanOwedListAdapter and a
 * lazily inflated page view, kept in a PageHolder whose index is both the pager position and its
 * pageType. Callers push rows with updatePage, totals with updateTotals, and ads with setAdData
 * (into page 0's list) or setAdDataAndRefresh (into page 0's empty view). Each change that can
 * empty or refill a page goes through updateEmptyView. Scrolling near the bottom calls
 * OnLoadMoreListener and sets loading until the next updatePage clears it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoanOwedItem;
import com.lormevio.accounting.util.AppUtils;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.addata.AdData;

import java.util.ArrayList;
import java.util.List;

public class LoanOwedPagerAdapter extends PagerAdapter {

    /**
     * Per-page state. loading blocks repeated load-more requests while one is in flight, and
     * hasMore comes from the last updatePage call.
     */
    private static final class PageHolder {

        final LoanOwedListAdapter adapter;
        View view;
        int pageType;
        boolean loading;
        boolean hasMore;

        PageHolder(LoanOwedListAdapter adapter, int pageType) {
            this.adapter = adapter;
            this.pageType = pageType;
        }
    }

    /**
     * Receives the loan kind, the page index and the page's current row count, which includes the
     * ad row when ads are shown.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int loanType, int pageType, int currentPageSize);
    }

    private Context context;
    private List<PageHolder> pages = new ArrayList<>(3);
    private OnLoadMoreListener loadMoreListener;
    private int loanType;
    /**
     * Ads shown only in page 0's empty view. The list adapter's own ad row is fed separately
     * through setAdData.
     */
    private List<AdData> adList;
    private String adPlaceId;

    public LoanOwedPagerAdapter(Context context, int type, OnLoadMoreListener loadMoreListener) {
        this.context = context;
        this.loanType = type;
        this.loadMoreListener = loadMoreListener;
        pages.add(new PageHolder(new LoanOwedListAdapter(this.context, type), 0));
        pages.add(new PageHolder(new LoanOwedListAdapter(this.context, type), 1));
    }

    /**
     * getItemCount is 0 whenever a page has no loans, even with ads, so this is true only when
     * loans exist.
     */
    public boolean hasItems(int pageType) {
        return pages.get(pageType).adapter.getItemCount() > 0;
    }

    public boolean containsLoan(int pageType, String loanId) {
        return pages.get(pageType).adapter.containsLoan(loanId);
    }

    /**
     * The empty view is refreshed only after an actual removal, since that is the only case that
     * can empty the page.
     */
    public boolean removeLoan(int pageType, String loanId) {
        PageHolder holder = pages.get(pageType);
        boolean remove = holder.adapter.removeLoan(loanId);
        if (remove) {
            updateEmptyView(holder);
        }
        return remove;
    }

    public void setAdData(List<AdData> data, String placeId) {
        pages.get(0).adapter.updateAdData(data, placeId);
    }

    /**
     * Stores ads for page 0's empty state and redraws it. This has no effect on the view until
     * page 0 has been instantiated.
     */
    public void setAdDataAndRefresh(List<AdData> adData, String placeId) {
        this.adList = adData;
        this.adPlaceId = placeId;
        updateEmptyView(pages.get(0));
    }

    public int getPageItemCount(int type) {
        return pages.get(type).adapter.getItemCount();
    }

    /**
     * Clears loading so scrolling can request the next page again, and takes hasMore from the
     * loader.
     */
    public void updatePage(List<LoanOwedItem> loans, int position, boolean isLoadMore, boolean hasMore) {
        PageHolder holder = pages.get(position);
        holder.loading = false;
        holder.hasMore = hasMore;
        holder.adapter.updateItems(loans, isLoadMore);
        updateEmptyView(holder);
    }

    /**
     * totals must hold at least six values, indexed by page: money at i, interest at i+2 and bad
     * debts at i+4. Pages whose view has not been inflated yet are skipped.
     */
    public void updateTotals(List<Double> totals) {
        if (totals != null) {
            for (int i = 0; i < pages.size(); i++) {
                View view = pages.get(i).view;
                int pageType = pages.get(i).pageType;
                if (view != null) {
                    double money = totals.get(i);//金额
                    double recv = totals.get(i + 2);//利息
                    double baddebts = totals.get(i + 4);//坏账
                    TextView tvTotalMoney = (TextView) view.findViewById(R.id.total_money);
                    TextView tvInterest = (TextView) view.findViewById(R.id.total_interest);
                    TextView tvBaddebts = (TextView) view.findViewById(R.id.total_baddebts);
                    if (loanType == 0) {//借出款
                        StringBuilder builder = new StringBuilder();
                        // Page 0 shows a signed outstanding total. Page 1 shows money plus
                        // interest minus bad debts, for example totals [100, 300, 5, 10, 0, 20]
                        // give 300 + 10 − 20 = 290 on page 1.
                        builder.append(pageType == 0 ? "累计剩余借出款：" : "累计收款：");
                        if (pageType == 0) {
                            final double moneyVal = loanType == 0 ? money : -money;
                            builder.append(AppUtils.formatMoneySignedGrouped(moneyVal, true, false));
                        } else {
                            double total = money + recv - baddebts;
                            builder.append(AppUtils.formatMoneyGrouped(total));
                        }
                        StringBuilder interest = new StringBuilder();
                        interest.append(loanType == 0 ? "利息收入：" : "利息支出：");
                        StringBuilder badDebtsText = new StringBuilder();
                        badDebtsText.append(loanType == 0 ? "坏账损失：" : "欠款减免：");
                        // Same sign rules as the list rows: lent interest stays positive and bad
                        // debts are negated. The zero checks below run after negation, so a zero
                        // figure hides its line.
                        recv = loanType == 0 ? recv : -recv;
                        baddebts = loanType == 1 ? baddebts : -baddebts;
                        interest.append(AppUtils.formatMoneySignedGrouped(recv, true, false));
                        badDebtsText.append(AppUtils.formatMoneySignedGrouped(baddebts, true, false));
                        tvTotalMoney.setText(builder.toString());
                        tvInterest.setText(interest.toString());
                        tvBaddebts.setText(badDebtsText.toString());
                        tvInterest.setVisibility(recv == 0 ? View.GONE : View.VISIBLE);
                        tvBaddebts.setVisibility(baddebts == 0 ? View.GONE : View.VISIBLE);
                        FrameLayout flLayout = (FrameLayout) view.findViewById(R.id.money_layout);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flLayout.getLayoutParams();
                        // The money header grows to 50dp only when both the interest and bad-debt
                        // lines show; otherwise it is 35dp.
                        if (tvInterest.getVisibility() == View.VISIBLE && tvBaddebts.getVisibility() == View.VISIBLE) {//两者均可见
                            params.height = AppUtils.dpToPx(context, 50);
                        } else {
                            params.height = AppUtils.dpToPx(context, 35);
                        }
                        flLayout.setLayoutParams(params);//layout改布局参数
                    } else {//欠款
                        // Computes the same figures as the lent branch; only the total labels
                        // differ.
                        StringBuilder builder = new StringBuilder();
                        builder.append(pageType == 0 ? "累计欠款：" : "累计还款：");
                        if (pageType == 0) {
                            double total = loanType == 0 ? money : -money;
                            builder.append(AppUtils.formatMoneySignedGrouped(total, true, false));
                        } else {
                            double total = money + recv - baddebts;
                            builder.append(AppUtils.formatMoneyGrouped(total));
                        }
                        StringBuilder interest = new StringBuilder();
                        interest.append(loanType == 0 ? "利息收入：" : "利息支出：");
                        StringBuilder badDebtsText = new StringBuilder();
                        badDebtsText.append(loanType == 0 ? "坏账损失：" : "欠款减免：");
                        recv = loanType == 0 ? recv : -recv;
                        baddebts = loanType == 1 ? baddebts : -baddebts;
                        interest.append(AppUtils.formatMoneySignedGrouped(recv, true, false));
                        badDebtsText.append(AppUtils.formatMoneySignedGrouped(baddebts, true, false));
                        tvTotalMoney.setText(builder.toString());
                        tvInterest.setText(interest.toString());
                        tvBaddebts.setText(badDebtsText.toString());
                        tvInterest.setVisibility(recv == 0 ? View.GONE : View.VISIBLE);
                        tvBaddebts.setVisibility(baddebts == 0 ? View.GONE : View.VISIBLE);
                        FrameLayout flLayout = (FrameLayout) view.findViewById(R.id.money_layout);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flLayout.getLayoutParams();
                        if (tvInterest.getVisibility() == View.VISIBLE && tvBaddebts.getVisibility() == View.VISIBLE) {//两者均可见
                            params.height = AppUtils.dpToPx(context, 50);
                        } else {
                            params.height = AppUtils.dpToPx(context, 35);
                        }
                        flLayout.setLayoutParams(params);//layout改布局参数
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // 每经过这个方法就只做一件事情, 那就是得到占位, 创建一个view, 让这个view显示obj的内容
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PageHolder holder = pages.get(position);
        View view;
        // Each page view is inflated once and cached in its holder. Later calls re-add that same
        // view, keeping its list and scroll listener.
        if (holder.view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_loan_owed_list_data, container, false);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.data_list);
            recyclerView.setAdapter(holder.adapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Runs only when no load is pending and more data exists. If no listener is
                    // set, loading stays false and the check repeats on the next scroll.
                    if (!holder.loading && holder.hasMore) {
                        int visibleItemCount = layoutManager.getChildCount(); //可见的item个数
                        int totalItemCount = layoutManager.getItemCount();//所有的item个数
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();//第一个可见的item位置的索引
                        // This adds the visible count to the first index, for example first 10
                        // plus 8 visible gives 18. With 20 rows, 18 ≥ 17, so loading starts.
                        int lastVisibleItemPosition = visibleItemCount + firstVisibleItemPosition;//获取最后一个可见的item位置的索引
                        if (lastVisibleItemPosition >= totalItemCount - 3) {//接近列表底部时加载更多
                            if (loadMoreListener != null) {
                                // Set before the callback so further scroll events cannot request
                                // the same page again until updatePage clears the flag.
                                holder.loading = true;
                                loadMoreListener.onLoadMore(loanType, position, holder.adapter.getItemCount());
                            }
                        }
                    }
                }

            });
            holder.view = view;
            container.addView(holder.view);
        } else {
            container.addView(holder.view);
        }
        // Refreshed on every attach because data may have changed while the page view was
        // detached.
        updateEmptyView(holder);
        return holder.view;
    }

    /**
     * Does nothing until the page view exists. An empty page hides the money header and shows the
     * empty layout. The embedded ad gets data only on page 0 when ads exist, and then the text
     * hint is hidden.
     */
    private void updateEmptyView(PageHolder holder) {
        View container = holder.view;
        if (container != null) {
            View emptyLayout = container.findViewById(R.id.empty_list);
            if (holder.adapter.getItemCount() == 0) {// 无数据
                emptyLayout.setVisibility(View.VISIBLE);
                container.findViewById(R.id.money_layout).setVisibility(View.GONE);
                AdView adView = (AdView) emptyLayout.findViewById(R.id.ad_loan_owed_empty);
                View emptyHint = emptyLayout.findViewById(R.id.empty_hint);
                if (holder.pageType == 0) {
                    if (adList != null && adList.size() > 0) {
                        adView.updateData(adList, adPlaceId);
                        emptyHint.setVisibility(View.GONE);
                    } else {
                        adView.updateData(null, adPlaceId);
                        emptyHint.setVisibility(View.VISIBLE);
                    }
                } else {
                    adView.updateData(null, adPlaceId);
                    emptyHint.setVisibility(View.VISIBLE);
                }
            } else if (holder.adapter.getItemCount() > 0 && emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.GONE);
                container.findViewById(R.id.money_layout).setVisibility(View.VISIBLE);
            }
        }
    }


    // 销毁 item 的时候调用
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the holder keeps it for the next instantiateItem.
        container.removeView((View) object);
    }
}
