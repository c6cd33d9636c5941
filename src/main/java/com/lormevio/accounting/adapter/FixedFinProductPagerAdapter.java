/*
 * Backs a two-page pager where mode decides which pages show a product list and which show an
 * empty placeholder. Every list page binds the same FixedFinProductAdapter and registers its two
 * summary text views under tags built from a key and the page index. loadSummary gathers
 * per-product amounts through RxJava, replaces the shared adapter's data and writes the total
 * balance onto one page. It then starts loadInterest, which fills that page's interest summary
 * separately.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class FixedFinProductPagerAdapter extends PagerAdapter {

    /**
     * Tag prefixes combined with a page index by makeTag.
     */
    private static final String TAG_MONEY = "TAG_MONEY";
    private static final String TAG_INTEREST = "TAG_INTEREST";

    private Context context;
    private List<View> pages;
    /**
     * Summary views keyed like "TAG_MONEY_0"; only list pages register entries, so empty pages
     * have none.
     */
    private Map<String, TextView> summaryViews;
    private FixedFinProductAdapter adapter;

    /**
     * mode chooses the page layout built by initPages.
     */
    public FixedFinProductPagerAdapter(Context context, FixedFinProductAdapter adapter,
                                       int mode) {
        this.context = context;
        this.adapter = adapter;
        if (this.pages == null) {
            this.pages = new ArrayList<>(3);
        }
        if (this.summaryViews == null) {
            this.summaryViews = new HashMap<>();
        }

        initPages(mode);
    }

    private void initPages(int mode) {
        if (pages.size() > 0) {
            pages.clear();
        }

        if (summaryViews.size() > 0) {
            summaryViews.clear();
        }


        // Mode 16 puts the list on page 0, mode 17 puts it on page 1, mode 18 leaves both pages
        // empty, and any other mode lists on both.
        if (mode == 16) {
            pages.add(createListPage(0));
            pages.add(createEmptyPage());
        } else if (mode == 17) {
            pages.add(createEmptyPage());
            pages.add(createListPage(1));
        } else if (mode == 18) {
            pages.add(createEmptyPage());
            pages.add(createEmptyPage());
        } else {
            pages.add(createListPage(0));
            pages.add(createListPage(1));
        }
    }

    /**
     * Example: key TAG_INTEREST and page 1 give "TAG_INTEREST_1".
     */
    private String makeTag(String key, int page) {
        return key + "_" + page;
    }

    /**
     * Every list page is handed the same adapter, so both pages show whatever products were last
     * loaded.
     */
    private LinearLayout createListPage(int page) {
        LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_fixed_fin_product_list_data, null);
        ListView list = (ListView) container.findViewById(R.id.list);
        list.setAdapter(adapter);
        TextView summaryMoney = (TextView) container.findViewById(R.id.total_money);
        TextView summaryInterest = (TextView) container.findViewById(R.id.total_interest);
        summaryViews.put(makeTag(TAG_MONEY, page), summaryMoney);
        summaryViews.put(makeTag(TAG_INTEREST, page), summaryInterest);
        return container;
    }

    private View createEmptyPage() {
        return LayoutInflater.from(context).inflate(R.layout.view_fixed_fin_product_list_empty, null);
    }

    /**
     * position must be a page built by createListPage, because the summary view looked up for it
     * is used without a null check.
     */
    public void loadSummary(final List<FixedFinanceProduct> products, final int position) {
        if (products == null || products.size() == 0)
            return;

        Observable.fromIterable(products).flatMap(new Function<FixedFinanceProduct, Observable<ProductSummary>>() {
            @Override
            public Observable<ProductSummary> apply(@NonNull FixedFinanceProduct product) throws Exception {
                // The three amounts are fetched synchronously inside flatMap: index 0 is the
                // balance and 1 and 2 are recharge and withdraw; recharge 1000 and withdraw 200
                // are stored as interest 800.
                double[] moneys = DataManager.getInstance().getFixedFinanceProductService().getProductAmounts(context, product).blockingGet();
                double money = moneys[0];
                double recharge = moneys[1];
                double withdraw = moneys[2];
                return Observable.just(new ProductSummary(product.getProductId(), money, recharge - withdraw));
            }
        }).toList().compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ProductSummary>>() {
            @Override
            public void accept(List<ProductSummary> summaries) throws Exception {
                Map<String, Double> money = new HashMap<>();
                Map<String, Double> interest = new HashMap<>();
                double summaryMoney = 0;
                for (ProductSummary summary : summaries) {
                    money.put(summary.productId, summary.money);
                    interest.put(summary.productId, summary.interest);
                    summaryMoney += summary.money;
                }
                adapter.setData(products, money, interest, false);
                summaryViews.get(makeTag(TAG_MONEY, position)).setText("累计固收理财：" + AppUtils.formatAmount(summaryMoney, true, false));
            }
        });

        // Started right after the summary subscription, so the two summaries are computed
        // independently and may finish in either order.
        loadInterest(products, position);
    }

    private void loadInterest(final List<FixedFinanceProduct> products, final int position) {

        final FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();
        // Page 0 sums each product's total interest minus its charges with bill id "20"; any other
        // page sums each product's remaining balance.
        if (position == 0) {
            Observable.fromIterable(products).flatMap(new Function<FixedFinanceProduct, Observable<Double>>() {
                @Override
                public Observable<Double> apply(FixedFinanceProduct fixedFinanceProduct) throws Exception {
                    double beforeInterest = calculator.getTotalInterest(context, fixedFinanceProduct).blockingGet();
                    List<UserCharge> charges = calculator.getInterestCharges(context, fixedFinanceProduct).blockingGet();
                    // 减去账单类型为"20"的流水金额
                    for (UserCharge charge : charges) {
                        // Example: total interest 50 with "20" charges of 5 and 3 leaves 42;
                        // charges with other bill ids leave the value unchanged.
                        beforeInterest = charge.getBillId().equals("20") ?
                                beforeInterest - charge.getMoney() : beforeInterest;
                    }
                    return Observable.just(beforeInterest);
                }
            }).toList().compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<List<Double>>() {
                @Override
                public void accept(List<Double> interests) throws Exception {
                    double summary = 0;
                    for (Double inter : interests) {
                        summary += inter;
                    }
                    summaryViews.get(makeTag(TAG_INTEREST, position)).setText("累计收益：" + AppUtils.formatAmount(summary, true, false));
                }
            });
        } else {
            Observable.fromIterable(products).flatMap(new Function<FixedFinanceProduct, Observable<Double>>() {
                @Override
                public Observable<Double> apply(FixedFinanceProduct fixedFinanceProduct) throws Exception {
                    return calculator.getRemainingBalance(context, fixedFinanceProduct).toObservable();
                }
            }).toList().compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<List<Double>>() {
                @Override
                public void accept(List<Double> interests) throws Exception {
                    // Summed as a boxed Double, unlike the primitive total on page 0.
                    Double summary = 0d;
                    for (Double inter : interests) {
                        summary += inter;
                    }
                    summaryViews.get(makeTag(TAG_INTEREST, position)).setText("累计收益：" + AppUtils.formatAmount(summary, true, false));
                }
            });
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are built up front; the view itself is the page key, which isViewFromObject checks
        // by identity.
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached, so the same view is added again when the page returns.
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the two pages that every mode adds.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Per-product result of loadSummary: id, balance, and recharge minus withdraw stored as
     * interest.
     */
    static class ProductSummary {
        String productId;
        double money;
        double interest;

        public ProductSummary(String productId, double money, double interest) {
            this.productId = productId;
            this.money = money;
            this.interest = interest;
        }
    }
}
