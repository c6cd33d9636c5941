/*
 * Shows one fund account's detail screen. It loads the account named by the intent's id, then
 * builds an expandable list of monthly totals under a header of income, expense and balance.
 * Loading is asynchronous, so views are built only after the account arrives, and every bus event
 * is ignored until then. A refresh runs two independent loads, the overall totals and the
 * per-month totals. It also remembers which month groups were open so a reload reopens them.
 * Charges for a month are fetched only when its group is expanded with no items held for it, and
 * events about this account, its loans, fixed products, books or projects either refresh the
 * screen or close it.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;
import a.a.f.h;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.AccountUpdatedEvent;
import com.lormevio.accounting.event.BookChangedEvent;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AccountSummaryBinder;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.view.AccountDetailAdapter;
import com.lormevio.accounting.view.ViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Screen keyed by a fund id. fundAccount stays null until the lookup in loadFundAccount succeeds,
 * and both the event handler and loadMonthStats check for that.
 */
public class NormalAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which newIntent stores the fund id and loadFundAccount reads it back.
     */
    public final static String paramAccountId = "PARAM_ACCOUNT_ID";
    private FundAccount fundAccount;
    private View rootView;
    private AccountDetailAdapter accountAdapter;
    private ExpandableListView accountList;
    /**
     * Group keys of the month groups currently expanded. The expand and collapse listeners keep it
     * in step, and loadMonthStats reads it to reopen the same months after a reload instead of
     * opening only the first group.
     */
    private Set<String> expandedGroups = new HashSet<>();
    private AccountSummaryBinder detailHelper;
    DataManager dataService = DataManager.getInstance();

    public static Intent newIntent(Context ctx, String fundId) {
        Intent data = new Intent(ctx, NormalAccountDetailActivity.class);
        data.putExtra(paramAccountId, fundId);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_account_detail);
        // The account is fetched asynchronously; views and data loads start from its success
        // callback, not here.
        loadFundAccount(getIntent());
        // One subscriber for every bus event; each event type maps to a refresh, closing the
        // screen, or nothing.
        addDisposable(JZApp.getEBus().observeAll()
                .k(new g<Object>() {
                    @Override
                    public void accept(Object event) {
                        // Events that arrive before the account has loaded are dropped, because
                        // refreshAll needs fundAccount and the views built in initViews.
                        if (fundAccount == null)
                            return;
                        if (event instanceof AccountChangeEvent) {
                            FundAccount fAccount = ((AccountChangeEvent) event).fundAccount;
                            // A change event without an account is treated as touching all
                            // accounts, so the screen refreshes unconditionally.
                            if (fAccount == null) {
                                refreshAll();
                                return;
                            }
                            // Changes to other accounts are ignored.
                            if (!fundAccount.getFundId().equals(fAccount.getFundId()))
                                return;
                            // change type 2 means the account was deleted
                            if (((AccountChangeEvent) event).changeType == 2) {
                                finish();
                            } else {
                                // Adopts the event's account object as current so later loads and
                                // the header use its values.
                                fundAccount = fAccount;
                                refreshAll();
                            }
                        } else if (event instanceof AccountUpdatedEvent) {
                            refreshAll();
                        } else if (event instanceof LoanOwedEvent) {
                            LoanOwed loanOwed = ((LoanOwedEvent) event).loanOwed;
                            // A loan that is absent or not ended (isEnd other than 1) refreshes
                            // the screen; an ended loan closes it.
                            if (loanOwed == null || loanOwed.getIsEnd() != 1)
                                refreshAll();
                            else
                                finish();
                        } else if (event instanceof BookChangedEvent) {
                            refreshAll();
                        } else if (event instanceof AccountChangedEvent) {
                            // Refreshes only when the event asks for it.
                            if (((AccountChangedEvent) event).needRefresh)
                                refreshAll();
                            else
                                return;
                        } else if (event instanceof AccountDeletedEvent) {
                            finish();
                        } else if (event instanceof FixedProductEvent) {
                            // A product lookup is needed before choosing between refresh and
                            // close.
                            handleFixedProductEvent((FixedProductEvent) event);
                        } else if (event instanceof ProjectChangedEvent) {
                            refreshAll();
                        }
                    }
                }));
    }

    /**
     * Looks up the product by the event's id. Like the loan case, the screen refreshes unless the
     * product exists with isEnd equal to 1, in which case it closes; an absent result counts as
     * not ended.
     */
    private void handleFixedProductEvent(FixedProductEvent event) {
        DataManager.getInstance().getFixedFinanceProductService()
                .getProductById(getContext(), event.productId)
                .a(JZApp.workerSThreadChange())
                .e(new g<Result<FixedFinanceProduct>>() {
                    @Override
                    public void accept(Result<FixedFinanceProduct> result) throws Exception {
                        FixedFinanceProduct product = result.isPresent() ? result.get() : null;
                        if (product == null || product.getIsEnd() != 1)
                            refreshAll();
                        else
                            finish();
                    }
                });
    }

    /**
     * Reads the fund id extra and fetches that account for the current user. A missing account or
     * a failed lookup shows a toast and closes the screen. Otherwise views are built first and
     * refreshAll runs second, an order required because refreshAll writes into those views.
     */
    private void loadFundAccount(Intent data) {
        final String fundId = data.getStringExtra(paramAccountId);
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccountById(getContext(), JZApp.getCurrentUserId(), fundId)
                .a(JZApp.workerSThreadChange())
                .a(new g<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) {
                        fundAccount = result.orNull();
                        if (fundAccount == null) {
                            showToast("账户不存在");
                            finish();
                        } else {
                            initViews();
                            refreshAll();
                        }

                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        log.d("getFundAccountById failed->", e);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * Wires the toolbar, the expandable list with its header, the summary binder and the two
     * buttons. The header is added before setAdapter, and the adapter asks the list itself whether
     * a group is expanded.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) ViewUtils.findView(rootView, R.id.toolbar));
        setTitle(fundAccount.getAccountName());
        accountList = (ExpandableListView) ViewUtils.findView(rootView, R.id.account_list);
        accountAdapter = new AccountDetailAdapter(this, new AccountDetailAdapter.ExpandStateChecker() {
            @Override
            public boolean isExpanded(int groupPosition) {
                return accountList.isGroupExpanded(groupPosition);
            }
        });
        accountAdapter.setFundAccount(fundAccount);
        View headView = LayoutInflater.from(this)
                .inflate(R.layout.normal_account_detail_list_head, accountList, false);
        accountList.addHeaderView(headView);

        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // The key is recorded before loading so that a later refresh reopens this month.
                expandedGroups.add(accountAdapter.getGroupKey(i));
                MonthTotalData monthData = accountAdapter.getMonthData(i);
                List<ChargeItemData> items = accountAdapter.getChargeItems(monthData.getMonth());
                // Charges are requested only when the adapter holds none for this month, so a
                // month that already has items is not fetched again on re-expand.
                if (items == null || items.size() == 0)
                    detailHelper.loadMonthCharges(monthData.getMonth(), null);
            }
        });
        accountList.setOnGroupCollapseListener(i -> expandedGroups.remove(accountAdapter.getGroupKey(i)));
        accountList.setAdapter(accountAdapter);
        // The binder is given the same adapter the list uses.
        detailHelper = new AccountSummaryBinder(this, fundAccount, accountAdapter);
        detailHelper.bindView(rootView);
        ViewUtils.findView(rootView, R.id.account_edit).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_account).setOnClickListener(this);

    }

    /**
     * The two loads run independently; neither waits for the other.
     */
    private void refreshAll() {
        loadTotals();
        loadMonthStats();
    }

    /**
     * Fetches the fund's income and expense totals, then in the mapping step fetches the current
     * balance and packs all three into one array. For example, in 100, out 30 and balance 70
     * become [100, 30, 70]. A failure shows a toast and leaves the previous numbers on screen.
     */
    private void loadTotals() {
        addDisposable(dataService.getChargeService()
                .getFundInOutTotal(this, fundAccount.getFundId(), (String) null)
                .h(new h<double[], double[]>() {
                    @Override
                    public double[] apply(double[] doubles) throws Exception {
                        double currentTotal = dataService.getChargeService()
                                .getFundBalance(getContext(), JZApp.getCurrentUserId(), fundAccount.getFundId()).d();
                        return new double[]{doubles[0], doubles[1], currentTotal};
                    }
                })
                .a(JZApp.workerSThreadChange())
                .a(new g<double[]>() {
                    @Override
                    public void accept(double[] doubles) throws Exception {
                        showTotals(doubles[0], doubles[1], doubles[2]);
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败！");
                        log.d("updateTotalMsg failed!", throwable);
                    }
                }));
    }

    /**
     * Chooses between the empty layout and the list. When income, expense and balance are all
     * exactly 0, the empty view is shown on a white background; otherwise the list is shown on a
     * transparent one. The summary binder and the three total fields are then bound inside the
     * chosen view, so both views must contain the total ids.
     */
    private void showTotals(double totalIn, double totalOut, double total) {
        View v;
        if (totalIn == 0 && totalOut == 0 && total == 0) {
            ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.account_list).setVisibility(View.GONE);
            int color = AppUtils.getColor(getContext(), R
                    .color.skin_color_bg_white);
            ViewUtils.findView(rootView, R.id.account_list_bg).setBackgroundColor(color);
            v = ViewUtils.findView(rootView, R.id.empty_list);
        } else {
            ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.account_list).setVisibility(View.VISIBLE);
            int color = ContextCompat.getColor(this, R.color.transparent);
            ViewUtils.findView(rootView, R.id.account_list_bg).setBackgroundColor(color);
            v = accountList;
        }
        detailHelper.setFundAccount(fundAccount);
        detailHelper.bindView(v);
        TextView remain = (TextView) ViewUtils.findView(v, R.id.total_money);
        TextView income = (TextView) ViewUtils.findView(v, R.id.total_in_money);
        TextView expense = (TextView) ViewUtils.findView(v, R.id.total_out_money);
        // Two decimals in the device locale, so 12.5 shows as 12.50, and some locales use a comma.
        income.setText(String.format(Locale.getDefault(), "%.2f", totalIn));
        expense.setText(String.format(Locale.getDefault(), "%.2f", totalOut));
        remain.setText(String.format(Locale.getDefault(), "%.2f", total));
    }

    /**
     * Reloads the month groups and restores expansion. If any keys were recorded, each group is
     * expanded when its month is in expandedGroups and collapsed otherwise; with only index 2's
     * month recorded, just group 2 is open. With none recorded, the first group opens, and nothing
     * opens when there are no groups.
     */
    private void loadMonthStats() {
        if (fundAccount == null)
            return;
        addDisposable(DataManager.getInstance().getChargeService()
                .getMonthTotals(this, fundAccount, null)
                .a(JZApp.workerSThreadChange())
                .a(new g<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> monthTotalDataList) throws Exception {
                        accountAdapter.clearData();
                        accountAdapter.setMonthTotals(monthTotalDataList);
                        if (accountAdapter.getGroupCount() > 0) {
                            if (expandedGroups.size() > 0) {
                                for (int i = 0; i < monthTotalDataList.size(); i++) {
                                    MonthTotalData data = monthTotalDataList.get(i);
                                    if (expandedGroups.contains(data.getMonth()))
                                        accountList.expandGroup(i);
                                    else
                                        accountList.collapseGroup(i);
                                }
                            } else
                                accountList.expandGroup(0);
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        log.d("updateMonthStatistics failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_edit:
                EventTracker.onEvent(this, "fund_edit", "资金详情-编辑");
                startActivity(AddNormalAccountActivity.createIntent(getContext

                        (), fundAccount, null));
                break;
            case R.id.btn_account:
                startActivity(AddRecordActivity.createIntent(this, fundAccount));
                break;
        }
    }

}
