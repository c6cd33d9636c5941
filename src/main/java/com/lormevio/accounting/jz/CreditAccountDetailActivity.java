/*
 * Shows one credit-type fund account as a header with balance, available credit, repayment day and
 * bill day, above an expandable list of per-month totals, plus ad cards. loadAccount reads the
 * account named in the launching intent, then runs initViews once and refreshCreditExtra.
 * refreshCreditExtra loads the credit settings, switches the adapter between bill and month mode,
 * and then runs refreshStatistics for the header totals and the month groups. A handler on the
 * event bus repeats that refresh on relevant events, or closes the screen when the account, a loan
 * or a fixed product ends or is removed. The callbacks share fundAccount, creditExtra, adapter and
 * the expanded-month keys.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;
import a.a.f.h;
import a.a.y;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.view.AccountDetailAdapter;
import com.lormevio.accounting.view.ViewUtils;
import com.lormevio.accounting.ad.AdActions;
import com.lormevio.accounting.ad.model.AdItem;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.manager.BillStatisticsManager;
import com.lormevio.accounting.manager.ChargeRepository;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.AccountUpdatedEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.AccountSummaryBinder;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Result;
import com.f.a.d_2;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CreditAccountDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key for the fund id; newIntent writes it and loadAccount reads it.
     */
    public static final String EXTRA_ACCOUNT_ID = "PARAM_ACCOUNT_ID";

    /**
     * Null until loadAccount's result arrives; later replaced by the account carried in a matching
     * AccountChangeEvent.
     */
    private FundAccount fundAccount;
    /**
     * Credit settings for the account, or null when none exist. Null switches the list to plain
     * month totals, shows placeholder header values, and blocks the installment and repay buttons.
     */
    private CreditExtra creditExtra;

    private AccountDetailAdapter adapter;
    /**
     * Created in initViews; rebinds the header in showTotals and lazily loads one month's charges
     * when a group opens.
     */
    private AccountSummaryBinder accountListBinder;
    private ExpandableListView accountList;
    private View rootView;

    /**
     * Taken from the loaded account rather than the intent; used for event matching and every
     * statistics query.
     */
    private String fundId;
    /**
     * Filled from adapter.getGroupKey but compared with MonthTotalData.getMonth() when restoring,
     * so both must yield the same string for expansion to survive a refresh.
     */
    private Set<String> expandedMonthKeys = new HashSet<>();  //已展开的月份keys
    DataManager dataManager = DataManager.getInstance();

    public static Intent newIntent(Context context, String fundId) {
        Intent intent = new Intent(context, CreditAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_account_detail);
        loadAccount(getIntent());
        // Returns early until the account has loaded, because the refresh at the end reads adapter
        // and fundId, which are set only after loadAccount succeeds.
        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object event) {
                if (fundAccount == null) {
                    return;
                }
                // An AccountChangeEvent with no account falls through to a refresh. One for this
                // account closes the screen when its type is 2 and otherwise replaces fundAccount
                // and refreshes. One for a different account is ignored.
                if (event instanceof AccountChangeEvent) {
                    AccountChangeEvent changeEvent = (AccountChangeEvent) event;
                    if (changeEvent.account == null) {
                        // 未指定账户时直接刷新
                    } else if (fundId.equals(changeEvent.account.getFundId())) {
                        if (changeEvent.type == 2){
                            finish();
                            return;
                        }else {
                            fundAccount = changeEvent.account;
                        }
                    } else {
                        return;
                    }
                }else if(event instanceof AccountUpdatedEvent){

                }else if(event instanceof LoanOwedEvent){
                    LoanOwed loanOwed = ((LoanOwedEvent) event).loanOwed;
                    // Only a loan with isEnd equal to 1 closes the screen; any other loan event,
                    // including a null loan, refreshes.
                    if (loanOwed != null && loanOwed.getIsEnd() == 1) {
                        finish();
                        return;
                    }
                } else if(event instanceof BookChangedEvent){

                }else if (event instanceof AccountChangedEvent){
                    // Refreshes only when the event's changed flag is true.
                    if(!((AccountChangedEvent)event).changed) return;
                }else if(event instanceof AccountDeletedEvent){
                    finish();
                    return;
                }else if(event instanceof FixedProductEvent){
                    // Returns here so the refresh happens once, inside handleProductEvent's
                    // callback after the product lookup, not twice.
                    handleProductEvent((FixedProductEvent)event);
                    return;
                } else if (event instanceof ProjectChangedEvent){

                } else {
                    // Event types not listed above are ignored.
                    return;
                }
                // Reached by every branch that did not return: reloads credit settings and,
                // through them, all statistics.
                refreshCreditExtra();
            }
        }));
    }

    /**
     * Looks up the product named by the event and refreshes unless it exists and is ended, in
     * which case the screen closes.
     */
    private void handleProductEvent(final FixedProductEvent event){
        DataManager.getInstance().getFixedFinanceProductService().getProductById(getContext(), event.productId)
                .a(JZApp.workerSThreadChange()).e(new g() {
            @Override
            public void accept(Object o) throws Exception {
                onResult(((Result<FixedFinanceProduct>)o));
            }

            public void onResult(Result<FixedFinanceProduct> result) throws Exception {
                // An absent product counts as not ended, so it leads to a refresh rather than
                // finish.
                FixedFinanceProduct product = result.isPresent() ? result.get() : null;
                if (product == null || product.getIsEnd() != 1) {
                    refreshCreditExtra();
                }else {
                    finish();
                }
            }
        });
    }

    private void loadAccount(Intent intent) {
        // This local shadows the field; the field is assigned only from the loaded account.
        String fundId = intent.getStringExtra(EXTRA_ACCOUNT_ID);

        DataManager dataManager = DataManager.getInstance();

        addDisposable(dataManager.getFundAccountService().getFundAccountById(getContext(), JZApp.getCurrentUserId(), fundId)
                .a(JZApp.workerSThreadChange())
                .a(new g<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) {
                        // An empty result shows a toast and closes the screen before any view is
                        // built.
                        fundAccount = result.orNull();
                        if (fundAccount == null) {
                            showToast("账户不存在");
                            finish();
                            return;
                        }
                        CreditAccountDetailActivity.this.fundId = fundAccount.getFundId();

                        // initViews must come before refreshCreditExtra, because the refresh
                        // callbacks use adapter, accountList and accountListBinder.
                        initViews();
                        refreshCreditExtra();
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed read logs, shows a toast and closes the screen.
                        logger.d("getFundAccountById failed->", throwable);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewUtils.findView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(fundAccount.getAccountName());

        accountList = (ExpandableListView) ViewUtils.findView(rootView, R.id.account_list);
        // The adapter asks the list itself whether a group is open, so it always sees the list's
        // real state.
        adapter = new AccountDetailAdapter(this, new AccountDetailAdapter.ExpandStateChecker() {
            @Override
            public boolean isExpanded(int index) {
                return accountList.isGroupExpanded(index);
            }
        });
        adapter.setFundAccount(fundAccount);
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int index) {
                // Records the opened month so loadMonthStatistics can reopen it after the data is
                // reloaded.
                expandedMonthKeys.add(adapter.getGroupKey(index));

                MonthTotalData monthTotalData = adapter.getMonthData(index);

                // Charges load lazily: only when the adapter holds none for that month, using the
                // credit settings current at that moment.
                List<ChargeItemData> charges = adapter.getCharges(monthTotalData.getMonth());
                if (charges == null || charges.size() == 0) {
                    accountListBinder.loadMonthCharges(monthTotalData.getMonth(), creditExtra);
                }
            }
        });
        accountList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int index) {
                expandedMonthKeys.remove(adapter.getGroupKey(index));
            }
        });

        // The header is inflated against accountList without attaching it; later lookups of header
        // views such as tabs, ad cards and totals all search from accountList.
        View topView = LayoutInflater.from(this).inflate(R.layout.credit_account_detail_list_head,
                accountList, false);
        // Older Android versions need header views added before setAdapter, so this order matters.
        accountList.addHeaderView(topView);
        accountList.setAdapter(adapter);

        accountListBinder = new AccountSummaryBinder(this, fundAccount, adapter);
        accountListBinder.bindView(accountList);

        ViewUtils.findView(rootView, R.id.account_edit).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_period).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_repay).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_account).setOnClickListener(this);

        // Both ad cards receive the account name under two parameter keys before any ads are
        // loaded.
        String fundName = fundAccount.getAccountName();
        AdView adCard = (AdView) ViewUtils.findView(accountList, R.id.ad_card_service);
        adCard.addParam("mapKeyword", fundName);
        adCard.addParam("creditName", fundName);
        AdView adCard2 = (AdView) ViewUtils.findView(accountList, R.id.ad_card_detail);
        adCard2.addParam("mapKeyword", fundName);
        adCard2.addParam("creditName", fundName);
        loadAdCards();
    }

    /**
     * Loads ads only for the service card's position. No result hides the tab row and the card. A
     * result fills the card, shows the tabs, wires both tab clicks and selects tab 0.
     */
    private void loadAdCards() {
        final AdView adCard = (AdView) ViewUtils.findView(accountList, R.id.ad_card_service);
        final String adPos = adCard.getAdPos();
        addDisposable(AdActions.loadAds(adPos).a(JZApp.workerIOThreadChange())
                .j(new g<Result<List<AdItem>>>() {
                    @Override
                    public void accept(Result<List<AdItem>> result) throws Exception {
                        if (!result.isPresent()) {
                            ViewUtils.findView(accountList, R.id.credit_card_service_tab).setVisibility(View.GONE);
                            adCard.setVisibility(View.GONE);
                            return;
                        }
                        adCard.showAds(result.get(), adPos);
                        ViewUtils.findView(accountList, R.id.credit_card_service_tab).setVisibility(View.VISIBLE);
                        ViewUtils.findView(accountList, R.id.credit_card_tab_list).setOnClickListener(CreditAccountDetailActivity.this);
                        ViewUtils.findView(accountList, R.id.credit_card_tab_service).setOnClickListener(CreditAccountDetailActivity.this);
                        switchCardTab(0);
                    }
                }));
    }

    /**
     * supportService is read from the tab row's visibility, so it can only be true after
     * loadAdCards has shown the row; without it, any index acts as the list tab.
     */
    private void switchCardTab(int index) {
        boolean supportService = ViewUtils.findView(accountList, R.id.credit_card_service_tab).getVisibility() == View.VISIBLE;
        if(supportService){
            View tabIndicator = ViewUtils.findView(accountList, R.id.credit_card_tab_indicator);
            // The indicator slides by its own width for index 1 and back to 0 for index 0.
            tabIndicator.animate().translationX(index == 1 ? tabIndicator.getWidth() : 0).start();

            // The selected tab gets the textThird colour and the other tab textPrimary.
            int textPrimary = d_2.a().e().b("skin_color_text_primary");
            int textThird = d_2.a().e().b("skin_color_text_third");

            TextView cardList = (TextView) ViewUtils.findView(accountList, R.id.credit_card_tab_list);
            TextView cardService = (TextView) ViewUtils.findView(accountList, R.id.credit_card_tab_service);
            cardList.setTextColor(index == 0 ? textThird : textPrimary);
            cardService.setTextColor(index == 1 ? textThird : textPrimary);
        }
        // In list mode the empty view appears only when the adapter has zero months. For example,
        // zero months shows it and three months hides it.
        if(index == 0 || !supportService){
            adapter.setShowService(false);
            ViewUtils.findView(accountList, R.id.ad_card_service).setVisibility(View.GONE);
            if (adapter.getMonthCount() == 0) {
                ViewUtils.findView(accountList, R.id.empty_list).setVisibility(View.VISIBLE);
            }else{
                ViewUtils.findView(accountList, R.id.empty_list).setVisibility(View.GONE);
            }
        }else{
            // In service mode the service card replaces the list content and the empty view stays
            // hidden.
            adapter.setShowService(true);
            ViewUtils.findView(accountList, R.id.ad_card_service).setVisibility(View.VISIBLE);
            ViewUtils.findView(accountList, R.id.empty_list).setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the credit settings. Any nonzero useBillDate puts the adapter in bill mode, though
     * loadMonthStatistics adds per-period sums only when the value is exactly 1.
     */
    private void refreshCreditExtra() {
        addDisposable(DataManager.getInstance().getCreditExtraService().getCreditExtra(this,fundId).a(JZApp.workerSThreadChange())
                .e(new g<Result<CreditExtra>>() {
                    @Override
                    public void accept(Result<CreditExtra> creditExtraResult) throws Exception {
                        creditExtra = creditExtraResult.orNull();
                        adapter.setCreditExtra(creditExtra);
                        if (creditExtra != null && creditExtra.getUseBillDate() != 0) {
                            adapter.useBillMode();
                        } else {
                            adapter.useMonthMode();
                        }

                        // Runs after creditExtra is assigned, because both statistics loaders read
                        // it.
                        refreshStatistics();
                    }
                }));
    }

    /**
     * Fills the header's repayment-day and bill-day items as a day-of-month string, for example
     * day 25 formats into the monthly pattern with 25. Without settings it writes placeholders and
     * zeroes item 1, which showTotals then overwrites.
     */
    private void bindFundItems(View rootView) {
        TextView fundItem1Val = (TextView) ViewUtils.findView(rootView, R.id.fund_item_1_val);
        TextView fundItem2Val = (TextView) ViewUtils.findView(rootView, R.id.fund_item_2_val);
        TextView fundItem3Val = (TextView) ViewUtils.findView(rootView, R.id.fund_item_3_val);

        String billDate, repayDate;
        if (creditExtra != null) {
            repayDate = String.format(Locale.getDefault(), "每月%d日", creditExtra.getPaymentDueDate());
            billDate = String.format(Locale.getDefault(), "每月%d日", creditExtra.getBillDate());
        } else {
            fundItem1Val.setText("0.00");
            repayDate = "未设置";
            billDate = "未设置";
        }

        fundItem2Val.setText(repayDate);
        fundItem3Val.setText(billDate);
    }

    private void refreshStatistics() {
        loadTotals();
        loadMonthStatistics();
    }

    /**
     * Keeps the first two values from getFundTotals and replaces the third with the fund balance,
     * fetched inside the same mapping, before passing all three to showTotals.
     */
    private void loadTotals() {
        BillStatisticsManager billStatisticsManager = dataManager.getBillStatisticsManager();
        addDisposable(billStatisticsManager.getFundTotals(this, fundId, null)
                .h(new h<double[], double[]>() {
                    @Override
                    public double[] apply(double[] totals) throws Exception {
                        // 第三项为账户当前余额
                        double remaining = dataManager.getBillStatisticsManager().getFundBalance(getContext(),
                                JZApp.getCurrentUserId(), fundId).d();

                        return new double[]{totals[0], totals[1], remaining};
                    }
                })
                .a(JZApp.workerSThreadChange())
                .e(new g<double[]>() {
                    @Override
                    public void accept(double[] totals) throws Exception {
                        showTotals(totals[0], totals[1], totals[2]);
                    }
                }));
    }

    /**
     * Rebinds the header with the current fundAccount, which an AccountChangeEvent may have
     * replaced. A balance of zero or more gets the balance label; a negative one gets the debt
     * label.
     */
    private void showTotals(double totalIncome, double totalPay, double totalRemain) {
        ExpandableListView visListLayout = (ExpandableListView) accountList;
        bindFundItems(visListLayout);
        accountListBinder.setFundAccount(fundAccount);
        accountListBinder.bindView(visListLayout);
        TextView totalDesc = (TextView) ViewUtils.findView(visListLayout, R.id.total_desc);
        TextView remain = (TextView) ViewUtils.findView(visListLayout, R.id.total_money);
        totalDesc.setText(totalRemain >= 0 ? "当前余额" : "当前欠款");
        remain.setText(AppUtils.formatMoney(totalRemain));

        TextView fundItem1Val = (TextView) ViewUtils.findView(visListLayout, R.id.fund_item_1_val);
        double availableVal = 0;
        if (creditExtra != null) {
            // Available credit is quota plus any negative balance, clamped at zero below. For
            // example, quota 10000 and balance -2500 gives 7500; balance 300 gives 10000; balance
            // -12000 gives -2000, shown as 0. Without settings it shows 0.
            availableVal = creditExtra.getQuota() + (totalRemain > 0 ? 0 : totalRemain);
        }
        fundItem1Val.setText(AppUtils.formatMoney(availableVal >= 0 ? availableVal : 0));
    }

    /**
     * Chooses one of three sources for the month list: bill-period data enriched per month when
     * useBillDate is 1, plain credit month totals for other settings, or plain account month
     * totals when there are no settings.
     */
    private void loadMonthStatistics() {
        final BillStatisticsManager billStatisticsManager = dataManager.getBillStatisticsManager();
        final ChargeRepository chargeRepository = dataManager.getChargeRepository();
        // Named bookId but holds the current user id; it is passed as the book argument to the
        // repayment and period-sum queries.
        final String bookId = JZApp.getCurrentUserId();
        final Context context = getContext();
        y<List<MonthTotalData>> observable;
        if (creditExtra != null) {
            if (creditExtra.getUseBillDate() == 1) {
                observable = billStatisticsManager.getCreditMonthTotals(context,creditExtra, null, isParentFundDefault())
                        .l()
                        .i(new h<List<MonthTotalData>, y<MonthTotalData>>() {
                            @Override
                            public y<MonthTotalData> apply(List<MonthTotalData> monthTotalDatas) throws Exception {
                                return y.e(monthTotalDatas);
                            }
                        })
                        .o(new h<MonthTotalData, MonthTotalData>() {
                            @Override
                            public MonthTotalData apply(MonthTotalData totalData) throws Exception {
                                // The month key is parsed with the pattern yyyy-MM to find that
                                // month's repayment record.
                                Date monthDate = AppUtils.parseDate(totalData.getMonth(), "yyyy-MM");
                                Result<CreditRepayment> creditRepaymentResult = chargeRepository
                                        .getCreditRepayment(context, bookId, fundId, monthDate).d();

                                // The repayment is set only when one is found, so months without
                                // one keep whatever the totals query supplied.
                                if (creditRepaymentResult.orNull() != null) {
                                    totalData.setRepayment(creditRepaymentResult.orNull());
                                }

                                double[] totals = billStatisticsManager.getBillPeriodSums(context, bookId,
                                        fundAccount, creditExtra, AppUtils.toMonthDate(totalData.getMonth()))
                                        .d();

                                // Income and expense from the bill period, indexes 0 and 1,
                                // overwrite the values from getCreditMonthTotals.
                                totalData.setIncome(totals[0]);
                                totalData.setExpense(totals[1]);
                                return totalData;
                            }
                        }).N();
            } else {
                observable = billStatisticsManager.getCreditMonthTotals(context,creditExtra, null, isParentFundDefault());
            }
        } else {
            observable = billStatisticsManager.getMonthTotals(context,fundAccount, null);
        }

        addDisposable(observable.a(JZApp.workerSThreadChange()).a(new g<List<MonthTotalData>>() {
                            @Override
                            public void accept(List<MonthTotalData> monthTotals) throws Exception {
                                // After new totals arrive, switchCardTab(0) resets to the list tab
                                // and recomputes the empty view from the new month count.
                                adapter.setMonthTotals(monthTotals);
                                switchCardTab(0);
                                int groupCount = adapter.getGroupCount();
                                if (groupCount > 0) {
                                    if (expandedMonthKeys.size() > 0) {
                                        // Restores expansion by position, assuming group i in the
                                        // adapter is month i of monthTotals; months not in the key
                                        // set are collapsed.
                                        for (int i = 0; i < monthTotals.size(); ++i) {
                                            if (expandedMonthKeys.contains(monthTotals.get(i).getMonth())) {
                                                accountList.expandGroup(i);
                                            } else {
                                                accountList.collapseGroup(i);
                                            }
                                        }
                                    } else {
                                        // On the first load, with no keys yet, group 0 opens, and
                                        // group 1 too when settings exist and there are at least
                                        // two groups. These expandGroup calls fire the expand
                                        // listener, which records the keys and loads charges.
                                        accountList.expandGroup(0);
                                        if (creditExtra != null && groupCount > 1) {
                                            //有信用卡设置时同时展开第二组
                                            accountList.expandGroup(1);
                                        }
                                    }
                                }
                            }
                        }
                , new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Unlike a failed account load, a failed month load leaves the screen open
                        // after the toast.
                        logger.d("updateMonthStatistics failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }


    @Override
    public void onClick(View v) {
        // Each branch that returns skips startActivity; only the edit, record, installment and
        // repay branches build an intent to launch.
        Intent intent;
        switch (v.getId()) {
            case R.id.account_edit:
                EventTracker.onEvent(this, "credit_edit","信用卡编辑");
                intent = AddCreditAccountActivity.createIntent(getContext(), fundAccount, null);
                break;
            case R.id.btn_account:
                intent = AddRecordActivity.newIntent(this, fundAccount);
                break;
            case R.id.btn_period:
                // Installment and repay need credit settings; without them a toast asks the user
                // to set the bill and repayment days first.
                if (creditExtra != null){
                    EventTracker.onEvent(this, "credit_stages_repayment","信用卡-分期还款");
                    intent = InstallmentActivity.newIntent(getApplication(), fundAccount, null);
                }else {
                    showToast("请先设置账单还款日");
                    return;
                }
                break;
            case R.id.btn_repay:
                if (creditExtra != null){
                    EventTracker.onEvent(this,"credit_quick_repayment", "信用卡-立即还款");
                    intent = CreditBillListActivity.newIntent(this, creditExtra, fundAccount);
                } else {
                    showToast("请先设置账单还款日");
                    return;
                }
                break;
            case R.id.credit_card_tab_list:
                switchCardTab(0);
                return;
            case R.id.credit_card_tab_service:
                switchCardTab(1);
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * True when the parent account's fund id is the string "3"; passed to getCreditMonthTotals.
     */
    private boolean isParentFundDefault(){
        return fundAccount.getParent().getFundId().equals("3");
    }
}
