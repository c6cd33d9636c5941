/*
 * Shows one fixed-income product. The product comes from a Parcelable extra or from a lookup by
 * id, and the screen then builds the header, date rows, interest figures and a paged charge list
 * from it. initViews and bindDates fill views from the product field directly. loadInterest and
 * loadCharges run service queries through JZApp.workerSThreadChange and bind the views when
 * results arrive. The charges field is written inside loadInterest's zip and read by bindRate and
 * bindInterest, while chargeOffset counts the rows in the adapter so each load-more asks for the
 * next page. When a FixedProductEvent names this product, reloadProduct repeats the whole sequence
 * from offset 0, or finishes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedFinanceChargeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.LoadMoreRecyclerView;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail screen for one fixed-income product. It shows principal, generated and expected interest
 * and a paged list of the product's charges, and it rebuilds itself whenever a FixedProductEvent
 * for its product arrives.
 */
public class FixedFINProductDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key for a whole FixedFinanceProduct. loadProductFrom reads it first and uses the id
     * key only when this extra is absent.
     */
    public static final String finProductExtra = "PARAM_FIN_PRODUCT";

    /**
     * Intent key for a product id, which is looked up through the product service when no
     * Parcelable product was passed.
     */
    public static final String finProductIdExtra = "PARAM_FIN_PRODUCT_ID";

    /**
     * Carries the product itself, so the screen can bind without a database lookup.
     */
    public static Intent newIntent(Context context, FixedFinanceProduct product) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(finProductExtra, product);
        return intent;
    }

    /**
     * Carries only the id, so loadProductFrom has to fetch the product before anything can be
     * shown.
     */
    public static Intent newIntentById(Context context, String productId) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(finProductIdExtra, productId);
        return intent;
    }

    /**
     * Every bind method dereferences this, and reloadProduct swaps in a freshly queried copy.
     */
    private FixedFinanceProduct product;

    private View rootView;

    /**
     * Created once in initViews and kept across reloads. reloadProduct clears its items instead of
     * building a new adapter.
     */
    private FixedFinanceChargeAdapter chargeAdapter;

    /**
     * Set inside loadInterest's zip. bindRate and bindInterest read it, so they can only run after
     * that query has emitted.
     */
    private List<UserCharge> charges;
    /**
     * Number of charges already appended to the adapter, used as the offset of the next page
     * request. It is reset to 0 on reload.
     */
    private int chargeOffset = 0;
    public static final int pageSize = 30;

    /**
     * Whether the charge list is visible. Tapping layout_charge_count flips it.
     */
    private boolean chargeListExpanded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_detail);


        // Each call below dereferences product, so it has to be resolved first.
        loadProductFrom(getIntent());
        // Without a product (no id, or one no longer stored) the screen is already finishing.
        if (product == null) {
            return;
        }

        initViews();
        bindDates();

        loadInterest();

        // chargeOffset is still 0 here, so this requests the first page.
        loadCharges(chargeOffset);

        // A FixedProductEvent for this screen's product triggers a full reload by its productId, so
        // edits made on other screens show up here.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Events for other products are ignored. The early return above guarantees product
                // is non-null when this comparison runs.
                if (o instanceof FixedProductEvent && product.getProductId().equals(((FixedProductEvent) o).productId)) {
                    String productId = ((FixedProductEvent) o).productId;
                    reloadProduct(productId);
                }
            }
        }));
    }

    private void loadProductFrom(Intent intent) {
        // A Parcelable product takes precedence. The id lookup runs only when it is missing.
        product = intent.getParcelableExtra(finProductExtra);
        if (product == null) {
            String productId = intent.getStringExtra(finProductIdExtra);
            if (TextUtils.isEmpty(productId)) {
                showToast("数据异常");
                finish();
            }
            // An empty Optional sets product to null, shows a toast and finishes. onCreate checks
            // product as soon as this method returns.
            addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                    .getProductById(this, productId)
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleProductResult((Optional<FixedFinanceProduct>) o);
                        }

                        public void handleProductResult(Optional<FixedFinanceProduct> o) throws Exception {
                            product = o.isPresent() ? o.get() : null;
                            if (product == null) {
                                showToast("数据异常");
                                finish();
                            }
                        }
                    }));
        }
    }

    /**
     * Queries the product again by id and rebuilds every part of the screen from the result.
     */
    private void reloadProduct(String productId) {
        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .getProductById(this, productId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleProductResult((Optional<FixedFinanceProduct>) o);
                    }

                    public void handleProductResult(Optional<FixedFinanceProduct> o) throws Exception {
                        FixedFinanceProduct product = o.isPresent() ? o.get() : null;
                        // A product that is missing, or whose isEnd is 1, closes this screen
                        // instead of rebinding.
                        if (product != null && product.getIsEnd() != 1) {
                            FixedFINProductDetailActivity.this.product = product;

                            // Resetting the offset and clearing the adapter must come before
                            // loadCharges. Otherwise the first page would be appended after the
                            // old rows and its offset would skip rows.
                            chargeOffset = 0;
                            chargeAdapter.clearItems();
                            // initViews keeps the existing adapter and registers the click and
                            // load-more listeners again.
                            initViews();
                            bindDates();
                            loadInterest();

                            loadCharges(chargeOffset);
                        } else {
                            FixedFINProductDetailActivity.this.finish();
                        }
                    }
                }));
    }

    /**
     * Runs in onCreate and again on every reload, so each step here sets state outright rather
     * than assuming fresh views.
     */
    private void initViews() {

        rootView = findViewById(R.id.container_view);

        setSupportActionBar((Toolbar) ViewFinder.findView(rootView, R.id.toolbar));

        setTitle(product.getName());

        View toolbar_title = ViewFinder.findView(rootView, R.id.view_title);
        // When SkinManager.getInstance().isSkinApplied() is false, the header gets a gradient built from the fund account's
        // start and end colors, drawn on a software layer. Otherwise it gets a flat skin color
        // with rounded corners.
        if (!SkinManager.getInstance().isSkinApplied()) {
            toolbar_title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount tfa = product.getThisFund();
            // Both colors are strings from the fund account, and Color.parseColor throws
            // IllegalArgumentException on a malformed one.
            int color_start = Color.parseColor(tfa.getStartColor());
            int color_end = Color.parseColor(tfa.getEndColor());
            toolbar_title.setBackgroundDrawable(new GradientBackgroundDrawable(this, color_start, color_end, false));
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(AppUtils.getColorRes(this, R.color.skin_color_bg_loan_detail));
            // The radius is in pixels, not dp.
            drawable.setCornerRadius(30);
            toolbar_title.setBackgroundDrawable(drawable);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null outline provider removes the app bar's elevation shadow on API 21 and later.
            ViewFinder.findView(rootView, R.id.app_bar).setOutlineProvider(null);
        }


        LoadMoreRecyclerView charge_list = (LoadMoreRecyclerView) ViewFinder.findView(rootView, R.id.charge_list);
        // The adapter keeps the product it was built with, because later reloads reuse it.
        if (chargeAdapter == null) {
            chargeAdapter = new FixedFinanceChargeAdapter(FixedFINProductDetailActivity.this, product);
        }
        charge_list.setAdapter(chargeAdapter);
        // Each load-more request asks for the page starting at the current chargeOffset, which
        // loadCharges advances.
        charge_list.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCharges(chargeOffset);
            }
        });

        Calendar today = DateUtils.getTodayCalendar();
        Date end_date = endDate(product);
        // Products without a term are excluded because endDate then equals the start date, which
        // would mark them due on their first day. Example: a start of 1 March with a 3-month term
        // gives maturity on 1 June. On 1 June the status is due today, and from 2 June it is
        // expired.
        if (!today.getTime().before(end_date) && hasTerm()) {
            TextView status_text = (TextView) ViewFinder.findView(rootView, R.id.ffp_status);
            status_text.setVisibility(View.VISIBLE);
            // Exact equality works because both dates are time-cleared. It yields "due today". Any
            // later day yields "expired".
            status_text.setText(today.getTime().equals(end_date) ? "今日到期" : "已过期");
            // A matured product hides the change-account entry and its divider, leaving edit and
            // close.
            ViewFinder.findView(rootView, R.id.change_account).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.line).setVisibility(View.GONE);
        } else {
            ViewFinder.findView(rootView, R.id.ffp_status).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.change_account).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.line).setVisibility(View.VISIBLE);
        }

        ViewFinder.findView(rootView, R.id.edit).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.change_account).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.close_account).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.layout_charge_count).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.helper).setOnClickListener(this);

        // The helper entry and its text apply only to products with a term.
        ViewFinder.findView(rootView, R.id.helper).setVisibility(hasTerm() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the start date, the maturity-or-reminder row and the memo from product.
     */
    private void bindDates() {
        TextView start_date = (TextView) ViewFinder.findView(rootView, R.id.start_date);
        TextView start_date_text = (TextView) ViewFinder.findView(rootView, R.id.start_date_text);

        start_date.setText(DateUtils.formatDate(product.getStartDate()));
        // The start-date label differs between term and open-ended products.
        start_date_text.setText(hasTerm() ? "起息日期" : "初始起息日期");

        Remind remind = product.getRemind();
        // A remind with operation type 2 is removed from the product and treated as absent below.
        if (remind != null && remind.getOperationType() == 2) {
            remind = null;
            product.setRemind(null);
        }

        TextView date_text_text = (TextView) ViewFinder.findView(rootView, R.id.text_date);
        TextView remind_date = (TextView) ViewFinder.findView(rootView, R.id.remind_date);
        // With no remind, or one whose state is 0, the row shows maturity. Maturity is the start
        // date plus the term: timeType 0 adds days, 1 adds months and anything else adds years.
        // Example: a start of 31 January with term 1 and timeType 1 is clamped by Calendar to the
        // last day of February.
        if (remind == null || remind.getState() == 0) {
            Calendar end_calendar = DateUtils.getTodayCalendar();
            end_calendar.setTime(product.getStartDate());
            int term = product.getTime();
            int timeType = product.getTimeType();
            if (timeType == 0) {
                end_calendar.add(Calendar.DAY_OF_YEAR, term);
            } else if (timeType == 1) {
                end_calendar.add(Calendar.MONTH, term);
            } else {
                end_calendar.add(Calendar.YEAR, term);
            }
            date_text_text.setText("到期日期");
            remind_date.setText(DateUtils.formatDate(end_calendar.getTime()));
            // A zero term has no maturity, so the whole row is hidden.
            findViewById(R.id.layout_remind_date).setVisibility(term == 0 ? View.GONE : View.VISIBLE);
        } else {
            // An active remind replaces maturity with its own start date and label.
            date_text_text.setText("提醒日期");
            remind_date.setText(DateUtils.formatDate(remind.getStartDate()));
        }

        // TextUtils.isEmpty treats null as empty, so a null memo also hides the row.
        boolean has_memo = !TextUtils.isEmpty(product.getMemo());
        findViewById(R.id.layout_memo).setVisibility(has_memo ? View.VISIBLE : View.GONE);
        ((TextView) ViewFinder.findView(rootView, R.id.memo)).setText(product.getMemo());

    }

    /**
     * getTotalInterest supplies the interest generated so far, and getInterestCharges supplies the
     * charges that change principal. zipWith pairs the first item from each before anything is
     * bound.
     */
    private void loadInterest() {
        FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();
        addDisposable(calculator.getTotalInterest(this, product)
                .zipWith(calculator.getInterestCharges(this, product), new BiFunction<Double, List<UserCharge>, Double>() {
                    @Override
                    public Double apply(@NonNull Double aDouble, @NonNull List<UserCharge> userCharges) throws Exception {
                        // Storing the list here, before the Double goes downstream, guarantees the
                        // charges field is current when bindRate and bindInterest run.
                        charges = userCharges;
                        return aDouble;
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleInterest((Double) o);
                    }

                    public void handleInterest(Double generated_interest) throws Exception {
                        // bindRate goes first. Both methods read the charges field set in the zip.
                        bindRate();
                        bindInterest(generated_interest);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        // If either query fails, nothing is bound. The header keeps whatever it
                        // showed before, and the user gets a toast.
                        showToast("读取失败");
                        logger.d("getFfpChangedCharges failed->", throwable);
                    }
                }));
    }

    /**
     * Computes three figures: the header total, generated interest, and expected interest.
     * Expected interest follows one of four paths: no term, term without charges, interestType 1,
     * or date-segmented principal.
     */
    private void bindInterest(double generated_interest) {
        double charge_money = 0.0, total_interest = 0.0;
        double rate = product.getRate();
        int rate_type = product.getRateType();
        if (hasTerm()) {
            // Without charges, expected interest is the full-term interest on the initial amount.
            if (charges == null || charges.size() == 0) {
                total_interest = calcBaseInterest(product.getMoney());
            } else {
                // interestType 1 applies the current net principal to the days left, then adds
                // what has already been generated.
                if (product.getInterestType() == 1) {
                    for (UserCharge charge : charges) {
                        // A bill id of "15" adds to principal, and any other bill id subtracts.
                        // Example: charges of 2000 with "15" and 500 with another id give a net of
                        // 1500.
                        charge_money = charge.getBillId().equals("15") ?
                                charge_money + charge.getMoney() : charge_money - charge.getMoney();
                    }
                    double principal = charge_money + product.getMoney();
                    Calendar today = Calendar.getInstance();
                    DateUtils.clearTime(today);
                    int days = daysToEnd(today.getTime());
                    // rate_type 2 divides by 365 and 1 by 30, while any other value is applied per
                    // day. Example: a principal of 10000, rate 0.04, type 2 and 73 days left give
                    // 10000*0.04*73/365 = 80.
                    total_interest = rate_type == 2 ?
                            principal * rate * days / 365 :
                            (rate_type == 1 ? principal * rate * days / 30 :
                                    principal * rate * days);
                    // Adding generated interest makes the figure cover the whole term. Continuing
                    // the example, 80 + 20 generated gives 100.
                    total_interest += generated_interest;
                } else {
                    //按日期分段，每段按当时本金计算利息
                    Map<Date, List<UserCharge>> groups = new LinkedHashMap<>();
                    for (int i = 0; i <= charges.size() - 1; i++) {
                        UserCharge charge = charges.get(i);
                        Date date = charge.getDate();
                        List<UserCharge> chargeList;
                        if (groups.get(date) == null) {
                            chargeList = new ArrayList<>();
                            groups.put(date, chargeList);
                        } else {
                            chargeList = groups.get(date);
                        }
                        if (chargeList != null) {
                            chargeList.add(charge);
                        }
                    }
                    // The first segment begins at the product's start date.
                    Calendar startDate = Calendar.getInstance();
                    DateUtils.clearTime(startDate);
                    startDate.setTime(product.getStartDate());
                    Calendar now = Calendar.getInstance();
                    DateUtils.clearTime(now);
                    now.setTime(startDate.getTime());
                    int term = product.getTime();
                    int timeType = product.getTimeType();
                    if (timeType == 0) {
                        now.add(Calendar.DAY_OF_YEAR, term);
                    } else if (timeType == 1) {
                        now.add(Calendar.MONTH, term);
                    } else {
                        now.add(Calendar.YEAR, term);
                    }
                    // now becomes the last day of the term, one day before maturity.
                    now.add(Calendar.DAY_OF_YEAR, -1);
                    double money = product.getMoney();
                    // The term's day count. Example: a start of 1 January with a 10-day term makes
                    // now 10 January, so daysBetween gives 9 and totalDays is 10.
                    int totalDays = DateUtils.daysBetween(startDate.getTime(), now.getTime()) + 1;
                    for (Map.Entry<Date, List<UserCharge>> entry : groups.entrySet()) {
                        Date date = entry.getKey();
                        List<UserCharge> chargeList = entry.getValue();
                        // The loop body runs at most once per date because startDate jumps to that
                        // date. A date at or before the current segment start adds nothing, and so
                        // does a segment once the start passes the term's last day.
                        while (startDate.getTime().before(date) && !startDate.after(now)) {
                            int days = DateUtils.daysBetween(startDate.getTime(), date);
                            // Each segment earns days/totalDays of the full-term interest on the
                            // principal held during it. Example: full-term interest of 100 on
                            // 10000 over 10 days, with a charge on 6 January, gives 5*100/10 = 50
                            // for the first segment.
                            total_interest += (days * calcBaseInterest(money) / totalDays);
                            startDate.setTime(date);
                        }
                        // A date's charges change principal only after the segment ending on that
                        // date has accrued. Continuing the example, a "15" charge of 5000 raises
                        // the principal to 15000.
                        for (UserCharge charge : chargeList) {
                            money = charge.getBillId().equals("15") ? money + charge.getMoney() :
                                    money - charge.getMoney();
                        }
                    }
                    // Net change in principal over all charges, which feeds the header total
                    // below.
                    charge_money = money - product.getMoney();
                    // The remaining days, from the last charge date to maturity, accrue on the
                    // final principal. Days already past maturity give 0 and add nothing.
                    int days = daysToEnd(startDate.getTime());
                    // Continuing the example: from 6 January to maturity on 11 January is 5 days,
                    // so 5*150/10 = 75 is added, for a total of 125.
                    if (days > 0)
                        total_interest += (days * calcBaseInterest(money) / totalDays);
                }
            }
        } else {
            // Uses the same "15" adds, others subtract rule as above to get the net of all
            // charges.
            for (UserCharge charge : charges) {
                charge_money = charge.getBillId().equals("15") ?
                        charge_money + charge.getMoney() : charge_money - charge.getMoney();
            }
            total_interest = charge_money + product.getMoney(); //无期限时不计算利息，只显示本金
        }

        TextView generated_counter = (TextView) ViewFinder.findView(rootView, R.id.generated_interest);
        TextView expected_counter = (TextView) ViewFinder.findView(rootView, R.id.total_interest);
        TextView expected_text = (TextView) ViewFinder.findView(rootView, R.id.total_interest_desc);
        TextView money = (TextView) ViewFinder.findView(rootView, R.id.head_money);
        // Header total: initial money plus net charges plus generated interest. Example: 10000 +
        // 1500 + 80 = 11580.
        money.setText(AppUtils.formatMoney(charge_money + product.getMoney() + generated_interest));
        generated_counter.setText(AppUtils.formatMoney(generated_interest));
        expected_counter.setText(AppUtils.formatMoney(total_interest));
        // For open-ended products, the expected figure holds principal, and the label matches
        // that.
        expected_text.setText(hasTerm() ? "预期利息" : "投资本金");
    }

    /**
     * Sums the charges with bill id "20". A positive sum opens the rate section, puts that sum in
     * the poundage field and moves the rate to its own field. Otherwise the rate section is hidden
     * and the poundage fields show the rate instead.
     */
    private void bindRate() {
        double rate_money = 0.0;
        for (UserCharge charge : charges) {
            rate_money = charge.getBillId().equals("20") ?
                    rate_money + charge.getMoney() : rate_money;
        }
        if (rate_money > 0.0) {
            ViewFinder.findView(rootView, R.id.layout_rate).setVisibility(View.VISIBLE);
            TextView poundage = (TextView) ViewFinder.findView(rootView, R.id.poundage_rate);
            TextView poundage_desc = (TextView) ViewFinder.findView(rootView, R.id.poundage_rate_desc);
            poundage.setText(AppUtils.formatMoney(rate_money));
            poundage_desc.setText("赎回手续费");
            TextView rate = (TextView) ViewFinder.findView(rootView, R.id.rate);
            // The rate is stored as a fraction, so 0.045 becomes 4.5 before formatMoney, and then
            // "%" is appended.
            rate.setText(AppUtils.formatMoney(product.getRate() * 100).concat("%"));
            TextView rate_type = (TextView) ViewFinder.findView(rootView, R.id.rate_type);
            // Rate types 0, 1 and anything else pick the three labels. The else branch below uses
            // the same mapping.
            rate_type.setText(product.getRateType() == 0 ?
                    "日利率" : (product.getRateType() == 1 ?
                    "月利率" : "年化收益率"));
        } else {
            ViewFinder.findView(rootView, R.id.layout_rate).setVisibility(View.GONE);
            TextView poundage = (TextView) ViewFinder.findView(rootView, R.id.poundage_rate);
            TextView poundage_desc = (TextView) ViewFinder.findView(rootView, R.id.poundage_rate_desc);
            poundage.setText(AppUtils.formatMoney(product.getRate() * 100).concat("%"));
            poundage_desc.setText(product.getRateType() == 0 ?
                    "日利率" : (product.getRateType() == 1 ?
                    "月利率" : "年化收益率"));
        }
    }

    /**
     * Full-term interest on base_money. It converts the rate's period into the term's unit:
     * rateType 2 is yearly, 1 monthly and other values daily, and timeType 2 is years, 1 months
     * and other values days. A year counts as 12 months or 365 days, and a month as 30 days.
     * Example: rate 0.05, rateType 2, base 10000 and a 6-month term give 0.05*10000*6/12 = 250.
     * Example: rate 0.0001, rateType 0, base 10000 and a 2-year term give 0.0001*10000*2*365 =
     * 730.
     */
    private double calcBaseInterest(double base_money) {
        double rate = product.getRate();
        int rateType = product.getRateType();
        int term = product.getTime();
        int timeType = product.getTimeType();
        return rateType == 2 ?
                (timeType == 2 ? rate * base_money * term :
                        (timeType == 1 ? rate * base_money * term / 12 :
                                rate * base_money * term / 365)) :
                (rateType == 1 ?
                        (timeType == 2 ? rate * base_money * term * 12 :
                                (timeType == 1 ? rate * base_money * term :
                                        rate * base_money * term / 30)) :
                        (timeType == 2 ? rate * base_money * term * 365 :
                                (timeType == 1 ? rate * base_money * term * 30 :
                                        rate * base_money * term)));
    }

    /**
     * Days from the given date to maturity, with maturity time-cleared. The result is 0 once
     * maturity has come (daysBetween counts days without a sign).
     */
    private int daysToEnd(Date today) {
        // Uses the same unit mapping as endDate, checked from timeType 2 downward, so any value
        // other than 1 or 2 counts days.
        int term = product.getTime();
        int timeType = product.getTimeType();
        Calendar end_calendar = Calendar.getInstance();
        end_calendar.setTime(product.getStartDate());
        DateUtils.clearTime(end_calendar);
        if (timeType == 2) {
            end_calendar.add(Calendar.YEAR, term);
        } else if (timeType == 1) {
            end_calendar.add(Calendar.MONTH, term);
        } else {
            end_calendar.add(Calendar.DAY_OF_YEAR, term);
        }
        // Example: a start of 1 January with a 10-day term gives an end of 11 January. From 6
        // January the result is 5, and from 11 January or later it is 0.
        return today.before(end_calendar.getTime()) ? DateUtils.daysBetween(today, end_calendar.getTime()) : 0;
    }

    /**
     * Requests up to pageSize charges starting at offset. The result pairs the product's total
     * charge count with the page itself.
     */
    private void loadCharges(int offset) {
        addDisposable(DataManager.getInstance().getFixedFinanceProductService().getChargePage(this, product, offset, pageSize)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleCharges((Pair<Integer, List<UserCharge>>) o);
                    }

                    public void handleCharges(Pair<Integer, List<UserCharge>> data) throws Exception {
                        TextView count = (TextView) ViewFinder.findView(rootView, R.id.charge_count);
                        // The count is the total the service reports, not the number loaded so
                        // far.
                        count.setText(String.format("流水记录:%s条", data.first));

                        List<UserCharge> charges = data.second;
                        chargeAdapter.appendItems(charges);
                        // Advancing by the page's actual size keeps the next load-more aligned. An
                        // empty page leaves the offset where it was.
                        chargeOffset += charges.size();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        logger.d("loadCharges failed->", throwable);
                        // The offset does not move on failure, so a later load-more asks for the
                        // same page again.
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Offers actions that change the product's principal, using a layout that depends on whether
     * the product has a term.
     */
    private void showChangeDialog() {
        final Dialog dialog = new BaseBottomDialog(this);
        dialog.setContentView(R.layout.view_fin_product_change_dialog);
        LinearLayout additional_layout = (LinearLayout) dialog.findViewById(R.id.additional_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) additional_layout.getLayoutParams();
        // With a term, the addition row grows to 70dp to fit its hint and the extra add-more entry
        // shows. Without one, it is 44dp and both are hidden.
        if (hasTerm()) {
            layoutParams.height = AppUtils.dpToPx(this, 70.0F);
            additional_layout.setLayoutParams(layoutParams);

            dialog.findViewById(R.id.additional_hint).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.add_more_layout).setVisibility(View.VISIBLE);
        } else {
            layoutParams.height = AppUtils.dpToPx(this, 44.0F);
            additional_layout.setLayoutParams(layoutParams);

            dialog.findViewById(R.id.additional_hint).setVisibility(View.GONE);
            dialog.findViewById(R.id.add_more_layout).setVisibility(View.GONE);
        }

        // Each action logs an EventTracker event, opens its screen with the current product and
        // dismisses the dialog.
        dialog.findViewById(R.id.additional_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(FixedFINProductDetailActivity.this.asContext(), "fixed_fin_product_addition", "固定收益理财追加购买");
                startActivity(FixedFINProductAdditionActivity.createIntent(FixedFINProductDetailActivity.this.asContext(), product, null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(FixedFINProductDetailActivity.this.asContext(), "fixed_fin_product_redeem", "固定收益理财部分赎回");
                startActivity(FixedFINProductRedeemActivity.createIntent(FixedFINProductDetailActivity.this.asContext(), product, null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.add_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(FixedFINProductDetailActivity.this.asContext(), "fixedfinance_additionalpurchase", "点“固收理财-追投此理财”");
                // The trailing true separates this launch from the edit path in onClick, which
                // uses the three-argument newIntent.
                startActivity(AddFixedFINProductActivity.newIntent(asContext(), null, product, true));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Handles the five views registered in initViews. The helper case reaches default, which
        // only breaks.
        switch (v.getId()) {
            case R.id.change_account:
                showChangeDialog();
                break;
            case R.id.close_account:
                // Opens the end screen for the current product.
                startActivity(FixedFINProductEndActivity.createIntent(this, product, null));
                break;
            case R.id.edit:
                startActivity(AddFixedFINProductActivity.newIntent(this, null, product));
                break;
            case R.id.layout_charge_count:
                RecyclerView charge_list = (RecyclerView) ViewFinder.findView(rootView, R.id.charge_list);
                LinearLayout app_bar_child = (LinearLayout) ViewFinder.findView(rootView, R.id.app_bar_child);
                // Collapsing hides the list and clears the app bar child's scroll flags, so the
                // header stays put with nothing beneath it. Expanding restores SCROLL_FLAG_SCROLL
                // so the header scrolls away with the list again.
                if (chargeListExpanded) {
                    charge_list.setVisibility(View.GONE);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) app_bar_child.getLayoutParams();
                    params.setScrollFlags(0);
                    app_bar_child.setLayoutParams(params);
                    chargeListExpanded = false;
                } else {
                    charge_list.setVisibility(View.VISIBLE);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) app_bar_child.getLayoutParams();
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    app_bar_child.setLayoutParams(params);
                    chargeListExpanded = true;
                }
                break;
            case R.id.helper:
                toggleHelper();
            default:
                break;
        }
    }

    /**
     * Shows or hides the helper text on each tap. Its entry is visible only for products with a
     * term.
     */
    private void toggleHelper() {
        TextView helperText = (TextView) ViewFinder.findView(rootView, R.id.helper_text);
        if (helperText.getVisibility() == View.GONE) {
            helperText.setVisibility(View.VISIBLE);
        } else {
            helperText.setVisibility(View.GONE);
        }
    }

    /**
     * Maturity date, time-cleared, from the start date and term, using the same time units as
     * bindDates.
     */
    private Date endDate(FixedFinanceProduct product) {
        // A term of 0 leaves this at the start date itself. initViews avoids treating that as
        // maturity by checking hasTerm.
        Calendar now = DateUtils.getTodayCalendar();
        now.setTime(product.getStartDate());
        DateUtils.clearTime(now);
        int term = product.getTime();
        int timeType = product.getTimeType();
        // Example: a start of 10 May with term 2 and timeType 1 gives 10 July, while timeType 0
        // would give 12 May.
        if (timeType == 0) {
            now.add(Calendar.DAY_OF_YEAR, term);
        } else if (timeType == 1) {
            now.add(Calendar.MONTH, term);
        } else {
            now.add(Calendar.YEAR, term);
        }
        return now.getTime();
    }


    /**
     * A zero term marks an open-ended product. This switches interest calculation, labels, the
     * helper, the status row and the dialog layout.
     */
    private boolean hasTerm() {
        return product.getTime() != 0;
    }
}
