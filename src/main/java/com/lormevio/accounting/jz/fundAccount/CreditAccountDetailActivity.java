/*
 * Shows one credit-type fund account: a header with balance, remaining quota, repayment and bill
 * days, and an expandable list of monthly totals whose charges load when a month is opened.
 * Loading starts from the account id in the launching intent. Once the account is found, initViews
 * builds the list, adapter and presenter, and refreshAll reloads the credit settings, picks the
 * adapter's credit or normal mode, then reloads the summary, the batch-manage button and the month
 * statistics. An app-wide event bus triggers later refreshes, or closes the screen when the
 * account, a loan or a fixed product ends. The account, its fundId, creditExtra and the set of
 * expanded month keys are shared by all these steps; the expanded keys survive refreshes so the
 * list keeps its open months.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.charge.AccountDetailPresenter;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountClosedEvent;
import com.lormevio.accounting.event.AmountEditEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.NumAmountDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.CardServiceTipPopup;
import com.skin.core.SkinManager;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.addata.AdData;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CreditAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which newIntent stores the account id and loadAccount reads it back.
     */
    public static final String PARAM_ACCOUNT_ID_KEY = "PARAM_ACCOUNT_ID";

    /**
     * Builds the launch intent. The id given here is the only input loadAccount uses to find the
     * account, and an id that matches no account makes the screen show a toast and close.
     */
    public static Intent newIntent(Context context, String accountId) {
        Intent intent = new Intent(context, CreditAccountDetailActivity.class);
        intent.putExtra(PARAM_ACCOUNT_ID_KEY, accountId);
        return intent;
    }

    private ExpandableListView listView;
    private FundAccount account;
    private FundAccountDetailAdapter adapter;
    private View rootView;
    private String fundId;
    /**
     * Created in initViews with the account and adapter; it paints the account background and
     * loads a month's charges when a group is expanded with none cached.
     */
    private AccountDetailPresenter statHelper;
    /**
     * Built on first use by showInstallmentDialog and reused afterwards; null until then.
     */
    private BaseBottomDialog installmentDialog;
    /**
     * Credit settings for this account, replaced on every refreshAll. Null means no bill or
     * repayment day is set, which blocks the period and repay buttons and shows placeholder text
     * in the header.
     */
    private CreditExtra creditExtra;
    /**
     * Month keys of the groups the user has open, kept across refreshes so onMonthTotals can
     * reopen the same months after the adapter's data is replaced.
     */
    private Set<String> expandedGroups = new HashSet<>();

    /**
     * Fetched once when the activity object is created; used by loadSummary and
     * loadMonthStatistics.
     */
    DataManager repository = DataManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_account_detail);
        // View setup and all loading wait for this asynchronous lookup, so account stays null
        // until it succeeds.
        loadAccount(getIntent());
        // One subscriber dispatches every bus event by type. Most events just reload through
        // refreshAll, while the end of the account, a loan or a fixed product closes the screen.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Events are ignored until loadAccount has set the account, because every handler
                // below reads account, fundId or the list set up in initViews.
                if (account != null) {
                    // Only events for this account's fundId are acted on. An event without an
                    // account counts as a general change and triggers a refresh.
                    if (o instanceof AccountChangedEvent) {
                        AccountChangedEvent ace = (AccountChangedEvent) o;
                        if (ace.account != null) {
                            if (fundId.equals(ace.account.getFundId())) {
                                // Type 2 closes the screen. Any other type makes the event's
                                // account object the current one, so later reads of the name and
                                // parent use it.
                                if (ace.type == 2) {
                                    finish();
                                } else {
                                    account = ace.account;
                                    setTitle(account.getAccountName());
                                    refreshAll();
                                }
                            }
                        } else {
                            refreshAll();
                        }
                    } else if (o instanceof BillChangedEvent) {
                        refreshAll();
                    } else if (o instanceof LoanEvent) {
                        LoanOwed loanOwed = ((LoanEvent) o).loanOwed;
                        // A loan marked ended (isEnd 1) closes the screen; any other loan event,
                        // including one with no loan, refreshes.
                        if (loanOwed != null && loanOwed.getIsEnd() == 1) {
                            finish();
                        } else {
                            refreshAll();
                        }
                    } else if (o instanceof ChargeChangeEvent) {
                        refreshAll();
                    } else if (o instanceof DataChangedEvent2) {
                        if (((DataChangedEvent2) o).changed) {
                            refreshAll();
                        }
                    } else if (o instanceof AccountClosedEvent) {
                        finish();
                    } else if (o instanceof FixedProductEvent) {
                        // Whether the product has ended needs a database lookup, so this case is
                        // handled asynchronously.
                        checkFixedProduct((FixedProductEvent) o);
                    } else if (o instanceof RefreshEvent) {
                        refreshAll();
                    } else if (o instanceof AmountEditEvent) {
                        // Asks this screen to edit a bill amount. The dialog saves only the
                        // difference from the old amount.
                        showEditBillAmountDialog((AmountEditEvent) o);
                    }
                }
            }
        }));
    }

    /**
     * 检查理财产品状态
     *
     * @param event 理财产品事件
     */
    private void checkFixedProduct(FixedProductEvent event) {
        // Loads the product by the event's id. An absent product, or one not ended, refreshes the
        // screen; a product with isEnd 1 closes it.
        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .getProductById(asContext(), event.productId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onFixedProduct((Optional<FixedFinanceProduct>) o);
                    }

                    public void onFixedProduct(Optional<FixedFinanceProduct> opt) throws Exception {
                        FixedFinanceProduct product = null;
                        if (opt.isPresent()) {
                            product = opt.get();
                        }
                        if (product != null && product.getIsEnd() == 1) {
                            finish();
                        } else {
                            refreshAll();
                        }
                    }
                }));
    }

    private void showEditBillAmountDialog(final AmountEditEvent event) {
        NumAmountDialog dialog = new NumAmountDialog(this);
        dialog.setTitleText(String.format("修改%s账单金额", event.name));
        dialog.setAmount(event.amount);
        dialog.show();
        dialog.setOnAmountListener(new NumAmountDialog.OnAmountListener() {
            @Override
            public void onAmountConfirmed(double amount) {
                // Only the change is saved. An old amount of 100 and a confirmed 150.5 give a
                // delta of 50.5; a lower amount gives a negative delta, rounded to 2 decimals.
                double delta = AppUtils.roundDouble(2, amount - event.amount);
                // now is captured before the calendar is moved to midnight of the event's day. A
                // bill dated today or earlier keeps its own date; one dated after today is saved
                // with the current time.
                Calendar today = DateUtils.getCalendar();
                Date now = today.getTime();
                Date eventDate = event.date;
                today.setTime(eventDate);
                DateUtils.resetTime(today);
                Date date = !now.before(today.getTime()) ? eventDate : now;
                // Adjusts the account's money by delta at the chosen date; a status above 0 counts
                // as success and anything else shows the failure toast.
                addDisposable(DataManager.getInstance().getChargeRepository()
                        .saveFundAccountMoney(asContext(), account, delta, date)
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                            @Override
                            public void accept(Integer status) throws Exception {
                                onUpdated(status);
                            }

                            public void onUpdated(Integer status) throws Exception {
                                showToast(status > 0 ? "修改成功" : "修改失败");
                                if (status > 0) {
                                    // Type 1 is not 2, so this screen's own bus handler takes the
                                    // else branch and calls refreshAll, updating the header and
                                    // months without a direct call here.
                                    JZApp.getEBus().post(new AccountChangedEvent(account, 1));
                                }
                            }
                        }, new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                onError(throwable);
                            }

                            public void onError(Throwable t) throws Exception {
                                showToast("修改失败");
                                logger.d("saveFundAccountMoney failed->", t);
                            }
                        }));
            }
        });
    }

    private void loadAccount(Intent intent) {
        final String accountId = intent.getStringExtra(PARAM_ACCOUNT_ID_KEY);
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccountById(asContext(), JZApp.getCurrentUserId(), accountId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onFundAccount((Optional<FundAccount>) o);
                    }

                    public void onFundAccount(Optional<FundAccount> opt) {
                        // An empty result closes the screen. On success fundId is set first,
                        // because initViews and refreshAll both read it.
                        account = opt.orNull();
                        if (account == null) {
                            showToast("账户不存在");
                            finish();
                        } else {
                            fundId = account.getFundId();
                            // initViews must run before refreshAll, which writes into the adapter,
                            // list and presenter that initViews creates.
                            initViews();
                            refreshAll();
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    // A failed lookup closes the screen as well, since nothing on it can work
                    // without the account.
                    public void onError(Throwable t) {
                        logger.d("getFundAccountById failed->", t);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(account.getAccountName());
        listView = ViewFinder.find(rootView, R.id.account_list);
        // The adapter asks the list whether a group is expanded through this filter, so expansion
        // state lives in the ExpandableListView, not in the adapter.
        adapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.PositionFilter() {
            @Override
            public boolean isExpandable(int groupPosition) {
                return listView.isGroupExpanded(groupPosition);
            }
        });
        adapter.setFund(account);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Records the month key, then loads that month's charges only if the adapter has
                // none cached, so reopening a loaded month runs no query.
                expandedGroups.add(adapter.getMonthKey(groupPosition));
                MonthTotalData mtd = adapter.getMonthTotal(groupPosition);
                List<ChargeItemData> list = adapter.getChargesForMonth(mtd.getMonth());
                if (list == null || list.size() == 0) {
                    // statHelper is assigned further down in initViews, but this listener only
                    // runs when a group expands, after initViews has finished.
                    statHelper.loadMonthCharges(mtd.getMonth(), creditExtra);
                }
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Removing the key makes the next refresh collapse this month.
                expandedGroups.remove(adapter.getMonthKey(groupPosition));
            }
        });
        // The header holds the totals, tab strip, ads and empty placeholder, which is why later
        // lookups search listView rather than rootView; it is added before setAdapter.
        View head = LayoutInflater.from(this).inflate(R.layout.credit_account_detail_list_head, listView, false);
        listView.addHeaderView(head);
        listView.setAdapter(adapter);
        statHelper = new AccountDetailPresenter(this, account, adapter);
        statHelper.applyAccountBackground(listView);

        ViewFinder.find(rootView, R.id.account_edit).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_manage).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_period).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_repay).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_account).setOnClickListener(this);

        String fundName = account.getAccountName();
        // Both ad views get the account name as their keyword and card-name parameters.
        AdView adCardService = (AdView) ViewFinder.find(listView, R.id.ad_card_service);
        adCardService.appendExtraParam("mapKeyword", fundName);
        adCardService.appendExtraParam("creditName", fundName);
        AdView adCardDetail = (AdView) ViewFinder.find(listView, R.id.ad_card_detail);
        adCardDetail.appendExtraParam("mapKeyword", fundName);
        adCardDetail.appendExtraParam("creditName", fundName);
        // Until the ad callback arrives, the tab strip keeps the visibility set in the layout.
        showRemarksAds();
    }

    /**
     * 加载信用卡服务广告
     */
    private void showRemarksAds() {
        final AdView ad = ViewFinder.find(listView, R.id.ad_card_service);
        final String pos = ad.getAdPos();
        AdManager.getAdByPosition(pos, new AdManager.IAdDataCallback() {
            @Override
            public void onGetAd(List<AdData> ads) {
                // No ads means a single view: the strip and service ad are hidden, so switchTab
                // treats the screen as single-tab and always shows the list.
                if (ads == null) {
                    ViewFinder.find(listView, R.id.credit_card_service_tab).setVisibility(View.GONE);
                    ad.setVisibility(View.GONE);
                    return;
                }
                // The strip is made visible and its tabs wired before switchTab(0), because
                // switchTab decides multi-tab mode from the strip's visibility.
                ad.updateData(ads, pos);
                ViewFinder.find(listView, R.id.credit_card_service_tab).setVisibility(View.VISIBLE);
                ViewFinder.find(listView, R.id.credit_card_tab_list).setOnClickListener(CreditAccountDetailActivity.this);
                ViewFinder.find(listView, R.id.credit_card_tab_service).setOnClickListener(CreditAccountDetailActivity.this);
                switchTab(0);
                showServiceTip();
            }
        });
    }

    /**
     * 显示TipPopupWindow
     */
    private void showServiceTip() {
        // Runs 1000 ms later. The tip appears only while the SP_CARD_SERVICE_HINT preference is
        // false, and dismissing it sets the flag so it is not shown again.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!UserPrefs.getBoolean(asContext(), "SP_CARD_SERVICE_HINT", false)) {
                    final View service = ViewFinder.find(rootView, R.id.credit_card_tab_service);
                    // Anchored to the service tab, raised by 5 dp and centred.
                    new CardServiceTipPopup(asContext(), "信用卡百宝箱", 0)
                            .showAtView(service, 0, -AppUtils.dpToPx(asContext(), 5.0F), Gravity.CENTER)
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    UserPrefs.putBoolean(asContext(), "SP_CARD_SERVICE_HINT", true);
                                }
                            });
                }
            }
        }, 1000);
    }

    /**
     * Tab切换
     *
     * @param idx tab
     */
    private void switchTab(int idx) {
        // Multi-tab mode exists only after showRemarksAds has made the strip visible; otherwise
        // any idx behaves like the list tab.
        boolean isMultiTab = ViewFinder.find(listView, R.id.credit_card_service_tab).getVisibility() == View.VISIBLE;
        if (isMultiTab) {
            View indicator = ViewFinder.find(listView, R.id.credit_card_tab_indicator);
            // Index 1 slides the indicator right by its own width, under the second tab; index 0
            // returns it to 0.
            int x = idx == 1 ? indicator.getWidth() : 0;
            indicator.animate().translationX(x).start();
            int primary = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");
            int accent = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third");
            TextView tableTab = ViewFinder.find(listView, R.id.credit_card_tab_list);
            TextView serviceTab = ViewFinder.find(listView, R.id.credit_card_tab_service);
            // The selected tab gets skin_color_text_third and the other one
            // skin_color_text_primary.
            tableTab.setTextColor((idx == 0) ? accent : primary);
            serviceTab.setTextColor((idx == 1) ? accent : primary);
        }
        // List tab: month groups are shown, the service ad is hidden, and the empty placeholder
        // appears only when the adapter has no months.
        if (idx == 0 || !isMultiTab) {
            adapter.setGroupsHidden(false);
            ViewFinder.find(listView, R.id.ad_card_service).setVisibility(View.GONE);
            if (adapter.getMonthCount() == 0) {
                ViewFinder.find(listView, R.id.empty_list).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.find(listView, R.id.empty_list).setVisibility(View.GONE);
            }
        } else {
            // Service tab: the adapter hides the month groups and only the service ad is shown, so
            // the empty placeholder is always hidden.
            adapter.setGroupsHidden(true);
            ViewFinder.find(listView, R.id.ad_card_service).setVisibility(View.VISIBLE);
            ViewFinder.find(listView, R.id.empty_list).setVisibility(View.GONE);
        }
    }

    /**
     * 刷新
     */
    private void refreshAll() {
        addDisposable(DataManager.getInstance().getCreditExtraService()
                .getCreditByFundId(this, fundId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onCreditExtra((Optional<CreditExtra>) o);
                    }

                    public void onCreditExtra(Optional<CreditExtra> opt) throws Exception {
                        // An absent record sets creditExtra to null, which later puts the adapter
                        // in normal mode.
                        creditExtra = opt.orNull();
                        if (creditExtra != null) {
                            // The parent fund id sets creditExtra's type: "3" gives 0, "16" gives
                            // 1, "23" gives 2, and any other parent keeps the stored type. It is
                            // set before the adapter and the loaders read the object.
                            String parentFundId = account.getParent().getFundId();
                            if ("3".equals(parentFundId)) {
                                creditExtra.setType(0);
                            } else if ("16".equals(parentFundId)) {
                                creditExtra.setType(1);
                            } else if ("23".equals(parentFundId)) {
                                creditExtra.setType(2);
                            }
                        }
                        adapter.setCreditExtra(creditExtra);
                        // Credit mode needs settings with a nonzero useBillDate; no settings, or
                        // useBillDate 0, means normal mode.
                        if (creditExtra == null || creditExtra.getUseBillDate() == 0) {
                            adapter.switchToNormal();
                        } else {
                            adapter.switchToCredit();
                        }
                        // The loaders run only after creditExtra and the adapter mode are set,
                        // since the summary and month statistics depend on both.
                        refreshAllData();
                    }
                }));
    }

    /**
     * 填充fundItems
     *
     * @param v 根节点
     */
    private void fillFundItems(View v) {
        TextView s0 = ViewFinder.find(v, R.id.fund_item_1_val);
        TextView s1 = ViewFinder.find(v, R.id.fund_item_2_val);
        TextView s2 = ViewFinder.find(v, R.id.fund_item_3_val);
        // With settings, parent "23" gets a repayment day computed from the bill day, other
        // parents show the stored due day, and the bill day is shown as a day of the month.
        if (creditExtra != null) {
            if (account.getParent().getFundId().equals("23")) {
                s1.setText(getRepaymentDayText());
            } else {
                s1.setText(String.format(Locale.getDefault(), "每月%d日", creditExtra.getPaymentDueDate()));
            }
            s2.setText(String.format(Locale.getDefault(), "每月%d日", creditExtra.getBillDate()));
        } else {
            // fund_item_1_val shows 0.00 here, but updateTotals writes the remaining quota into
            // the same view right after this method returns.
            s0.setText("0.00");
            s1.setText("未设置");
            s2.setText("未设置");
        }
    }

    /**
     * 还款日为账单日后第9天
     */
    private String getRepaymentDayText() {
        // A bill day below 20 plus 9 is at most 28, which every month has, so no calendar is
        // needed: bill day 15 gives 本月24日.
        int day = creditExtra.getBillDate();
        String res;
        if (day < 20) {
            res = String.format("本月%s日", day + 9);
        } else {
            // From day 20 on, the result depends on the month's length. The calendar is set to the
            // bill day of the current month and moved 9 days ahead: bill day 25 in a 30-day month
            // lands on day 4 of the next month (次月4日), while bill day 20 in a 31-day month stays
            // at 本月29日.
            Calendar today = DateUtils.getCalendar();
            int month = today.get(Calendar.MONTH);
            today.set(Calendar.DATE, day);
            today.add(Calendar.DATE, 9);
            int dueDay = today.get(Calendar.DATE);
            if (month == today.get(Calendar.MONTH)) {
                res = String.format("本月%s日", dueDay);
            } else {
                res = String.format("次月%s日", dueDay);
            }
        }
        return res;
    }

    /**
     * 更新数据
     */
    private void refreshAllData() {
        // Three separate subscriptions; each updates its own views when its result arrives, and
        // nothing orders them against each other.
        loadSummary();
        updateManageVisibility();
        loadMonthStatistics();
    }

    /**
     * 更新账户总额
     */
    private void loadSummary() {
        // getFundTotals supplies the first two amounts. The map step waits on the account balance
        // with blockingGet and appends it as the third, so the subscriber receives all three at
        // once.
        addDisposable(repository.getBillDataSource()
                .getFundTotals(this, fundId, null)
                .map(new Function<double[], double[]>() {
                    @Override
                    public double[] apply(double[] doubles) throws Exception {
                        return onTotals(doubles);
                    }

                    public double[] onTotals(double[] amounts) throws Exception {
                        Double total = repository.getFundAccountService()
                                .getFundBalance(asContext(), JZApp.getCurrentUserId(), fundId)
                                .blockingGet();
                        // Index 2, the account balance, drives the balance label and the remaining
                        // quota.
                        return new double[]{amounts[0], amounts[1], total};
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<double[]>() {
                    @Override
                    public void accept(double[] doubles) throws Exception {
                        onAmounts(doubles);
                    }

                    public void onAmounts(double[] amounts) throws Exception {
                        updateTotals(amounts[0], amounts[1], amounts[2]);
                    }
                }));
    }

    /**
     * 更新详情数据
     */
    private void updateTotals(double cost, double balance, double actualBalance) {
        ExpandableListView v = listView;
        fillFundItems(v);
        // The presenter gets the current account again because a bus event may have replaced the
        // account object.
        statHelper.setFundAccount(account);
        statHelper.applyAccountBackground(v);

        TextView desc = ViewFinder.find(v, R.id.total_desc);
        TextView total = ViewFinder.find(v, R.id.total_money);
        // A negative balance is labelled as debt; zero and above count as balance.
        desc.setText(actualBalance >= 0 ? "账户余额" : "账户欠款");
        total.setText(AppUtils.formatMoneyGrouped(actualBalance));

        TextView count1 = ViewFinder.find(v, R.id.fund_item_1_val);
        double remain = 0.f;
        if (creditExtra != null) {
            // Remaining quota is the quota plus the balance only when the balance is not positive.
            // Quota 10000 with balance -2500 gives 7500, with 300 gives 10000, and with -12000
            // gives -2000, which the next line clamps to 0. Without settings it stays 0.
            remain = creditExtra.getQuota() + (actualBalance > 0 ? 0 : actualBalance);
        }
        if (remain < 0) remain = 0;
        count1.setText(AppUtils.formatMoneyGrouped(remain));
    }

    /**
     * 更新月统计列表
     */
    private void loadMonthStatistics() {
        final BillDataSource ds = repository.getBillDataSource();
        final CreditChargeManager cs = repository.getCreditChargeManager();
        final String userId = JZApp.getCurrentUserId();
        final Context context = asContext();
        // Bill-cycle months (useBillDate 1) are built month by month and collected back into one
        // list with toList, so both branches deliver a List of MonthTotalData; otherwise plain
        // totals come from getMonthTotals.
        addDisposable((creditExtra != null && creditExtra.getUseBillDate() == 1
                ? ds.getCreditMonthStatistics(context, creditExtra, null)
                        .toObservable()
                        .flatMap(new Function<List<MonthTotalData>, Observable<MonthTotalData>>() {
                            @Override
                            public Observable<MonthTotalData> apply(List<MonthTotalData> monthTotalData) throws Exception {
                                return toMonthObservable(monthTotalData);
                            }

                            public Observable<MonthTotalData> toMonthObservable(List<MonthTotalData> monthTotals) throws Exception {
                                return Observable.fromIterable(monthTotals);
                            }
                        })
                        .map(new Function<MonthTotalData, MonthTotalData>() {
                            @Override
                            public MonthTotalData apply(MonthTotalData monthTotalData) throws Exception {
                                return computeMonth(monthTotalData);
                            }

                            public MonthTotalData computeMonth(MonthTotalData mtd) throws Exception {
                                // The month key is parsed as yyyy-MM, and that month's repayments
                                // are summed; a null or empty list gives 0.
                                Date date = DateUtils.parseDate(mtd.getMonth(), "yyyy-MM");
                                List<CreditRepayment> list = cs.getRepayments(context, userId, fundId, date).blockingGet();
                                double repayment = 0.f;
                                if (list != null && !list.isEmpty()) {
                                    for (CreditRepayment repay : list) {
                                        repayment += repay.getRepaymentMoney();
                                    }
                                }
                                mtd.setRepayment(repayment);
                                //计算账单逻辑
                                double[] amounts = ds.getBillAmounts(context, userId, account, creditExtra, DateUtils.parseDate(mtd.getMonth())).blockingGet();
                                mtd.setIncome(amounts[0]);
                                mtd.setExpense(amounts[1]);
                                return mtd;
                            }
                        })
                        .toList()
                : ds.getMonthTotals(context, account, null))
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> monthTotalDatas) throws Exception {
                        onMonthTotals(monthTotalDatas);
                    }

                    public void onMonthTotals(final List<MonthTotalData> months) throws Exception {
                        // replaceMonths swaps in the new groups. switchTab(0) then resets to the
                        // list tab and updates the empty placeholder for the new month count.
                        adapter.replaceMonths(months);
                        switchTab(0);
                        int count = adapter.getGroupCount();
                        if (count > 0) {
                            // Remembered keys restore the previous expansion by month string. Each
                            // expansion fires the expand listener again, which re-adds the key and
                            // loads charges that are not cached.
                            if (expandedGroups.size() > 0) {
                                for (int i = 0; i < months.size(); i++) {
                                    if (expandedGroups.contains(months.get(i).getMonth())) {
                                        listView.expandGroup(i);
                                    } else {
                                        listView.collapseGroup(i);
                                    }
                                }
                            } else {
                                // With no remembered keys the first group opens, and the second
                                // one too when credit settings exist and there are at least two
                                // groups. These expansions fill expandedGroups, so later refreshes
                                // take the restore path.
                                listView.expandGroup(0);
                                if (creditExtra != null && count > 1) {
                                    listView.expandGroup(1);
                                }
                            }
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable t) throws Exception {
                        // A failure keeps the screen open with its previous list and only shows a
                        // toast.
                        logger.d("updateMonthStatistics failed->", t);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * 更新批量管理显示隐藏
     */
    private void updateManageVisibility() {
        // Can run before the account is known, so it returns without querying.
        if (account == null) {
            return;
        }
        addDisposable(DataManager.getInstance().getBillDataSource()
                .countCharges(this, JZApp.getCurrentUserId(), account.getFundId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onCount((Integer) o);
                    }

                    public void onCount(Integer count) throws Exception {
                        // The batch-manage button is hidden when the account has no charges and
                        // shown otherwise.
                        ViewFinder.find(rootView, R.id.account_manage).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Handles both the screen's buttons and the installment dialog's buttons, which all share
        // this listener.
        switch (v.getId()) {
            case R.id.account_edit:
                EventTracker.track(this, "credit_edit", "信用卡编辑");
                Intent intent = AddCreditAccountActivity.createIntent(asContext(), account, null);
                startActivity(intent);
                break;
            case R.id.account_manage:
                EventTracker.track(this, "fund_batch_manage", "资金详情-批量操作");
                startActivity(FundBatchManageActivity.createIntent(asContext(), account.getAccountName(), account.getFundId()));
                break;
            case R.id.btn_period:
                // Period and repay both need credit settings; without them a toast asks the user
                // to set the bill and repayment days first.
                if (creditExtra != null) {
                    EventTracker.track(this, "credit_stages_repayment", "信用卡-分期还款");
                    showInstallmentDialog();
                } else {
                    showToast("请先设置账单还款日");
                }
                break;
            case R.id.btn_repay:
                if (creditExtra != null) {
                    EventTracker.track(this, "credit_quick_repayment", "信用卡-立即还款");
                    startActivity(CreditBillListActivity.buildIntent(asContext(), creditExtra, account));
                } else {
                    showToast("请先设置账单还款日");
                }
                break;
            case R.id.btn_account:
                startActivity(AddRecordActivity.createWithFund(asContext(), account));
                break;
            case R.id.cancel:
                dismissInstallmentDialog();
                break;
            case R.id.bill_installment:
                // Each installment option opens its list with the current settings and account,
                // then closes the dialog.
                startActivity(InstallmentListActivity.createIntent(asContext(), creditExtra, account));
                dismissInstallmentDialog();
                break;
            case R.id.charge_installment:
                startActivity(ChargeInstallmentListActivity.buildIntent(asContext(), creditExtra, account));
                dismissInstallmentDialog();
                EventTracker.track(activity, "account_detail_Instalment", "点账户详情的“交易分期”");
                break;
            case R.id.credit_card_tab_list:
                switchTab(0);
                break;
            case R.id.credit_card_tab_service:
                switchTab(1);
                break;
            default:
                break;
        }
    }

    private void showInstallmentDialog() {
        // The dialog is built once and reused, and the isShowing check keeps show from being
        // called on a dialog that is already open.
        if (installmentDialog == null) {
            BaseBottomDialog dialog = new BaseBottomDialog(this);
            dialog.setContentView(R.layout.view_sel_installment_type_dialog);
            dialog.findViewById(R.id.bill_installment).setOnClickListener(this);
            dialog.findViewById(R.id.charge_installment).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            installmentDialog = dialog;
        }
        if (!installmentDialog.isShowing()) {
            installmentDialog.show();
        }
    }

    private void dismissInstallmentDialog() {
        // Does nothing if the dialog was never built or is already closed.
        if (installmentDialog != null && installmentDialog.isShowing()) {
            installmentDialog.dismiss();
        }
    }
}
