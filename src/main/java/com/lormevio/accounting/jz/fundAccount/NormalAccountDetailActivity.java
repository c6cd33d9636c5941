/*
 * Shows one fund account's detail screen: totals, a manage button and a list of expandable month
 * groups. The account is loaded by the id in the launch intent. Once the load succeeds, initViews
 * builds the list, adapter and presenter, and refreshAll starts three separate queries that fill
 * them. An app-wide event bus subscription keeps the screen current: each event either refreshes
 * everything, replaces the cached account, opens an amount dialog or closes the screen. The set of
 * expanded months is kept across refreshes, so rebuilding the month list restores the groups the
 * user had open.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.charge.AccountDetailPresenter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.dialog.NumAmountDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountClosedEvent;
import com.lormevio.accounting.event.AmountEditEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NormalAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_ACCOUNT_ID = "PARAM_ACCOUNT_ID";
    DataManager dataManager = DataManager.getInstance();
    private View rootView;
    private FundAccount account;
    private ExpandableListView accountList;
    private FundAccountDetailAdapter adapter;
    /**
     * Created in initViews, so it stays null until the account has loaded; showTotals and the
     * group-expand listener both use it.
     */
    private AccountDetailPresenter accountHeader;

    public static Intent newIntent(Context context, String accountId) {
        Intent intent = new Intent(context, NormalAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * Keys of month groups that are currently expanded. The expand and collapse listeners keep it
     * up to date, and loadMonthStatistics reads it to re-expand those groups. Re-expansion only
     * matches when adapter.getMonthKey(i) equals the value of MonthTotalData.getMonth() for the
     * same month.
     */
    private Set<String> expandedMonths = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_normal_account_detail);

        // The lookup is asynchronous, so views and data are set up in its callback rather than
        // here.
        loadAccount(getIntent());

        // The subscription is registered before the account arrives. Events that come while
        // account is still null are ignored by the check below.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (account != null) {
                    if (event instanceof AccountChangedEvent) {
                        AccountChangedEvent ace = (AccountChangedEvent) event;
                        // A null account in the event means a change not tied to one account, so
                        // the screen always refreshes. For the same fund id, type 2 closes the
                        // screen; any other type replaces the cached account, updates the title
                        // and refreshes. Events for other accounts are ignored.
                        if (ace.account != null) {
                            if (account.getFundId().equals(ace.account.getFundId())) {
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
                    } else if (event instanceof BillChangedEvent) {
                        refreshAll();
                    } else if (event instanceof LoanEvent) {
                        LoanOwed loan = ((LoanEvent) event).loanOwed;
                        // A loan marked ended (isEnd == 1) closes the screen. Any other loan,
                        // including a null one, triggers a refresh.
                        if (loan != null && loan.getIsEnd() == 1) {
                            finish();
                        } else {
                            refreshAll();
                        }
                    } else if (event instanceof ChargeChangeEvent) {
                        refreshAll();
                    } else if (event instanceof DataChangedEvent2) {
                        DataChangedEvent2 dce = (DataChangedEvent2) event;
                        // Refreshes only when the event's changed flag is set.
                        if (dce.changed) {
                            refreshAll();
                        }
                    } else if (event instanceof AccountClosedEvent) {
                        finish();
                    } else if (event instanceof FixedProductEvent) {
                        refreshFixedProduct((FixedProductEvent) event);
                    } else if (event instanceof RefreshEvent) {
                        refreshAll();
                    } else if (event instanceof AmountEditEvent) {
                        showEditAmountDialog((AmountEditEvent) event);
                    }
                }
            }
        }));
    }

    private void refreshFixedProduct(FixedProductEvent event) {
        // Looks up the product named in the event. If the product exists and is ended (isEnd ==
        // 1), the screen closes. If it is absent or still running, the screen refreshes.
        addDisposable(DataManager.getInstance().getFixedFinanceProductService().getProductById(asContext(), event.productId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<FixedFinanceProduct>>() {
                    @Override
                    public void accept(Optional<FixedFinanceProduct> o) throws Exception {
                        FixedFinanceProduct product = null;
                        if (o.isPresent()) {
                            product = o.get();
                        }
                        if (product != null && product.getIsEnd() == 1) {
                            finish();
                        } else {
                            refreshAll();
                        }
                    }
                })
        );
    }

    private void showEditAmountDialog(final AmountEditEvent event) {
        NumAmountDialog numAmountDialog = new NumAmountDialog(this);
        numAmountDialog.setTitleText(String.format("修改%s账单金额", event.name));
        numAmountDialog.setAmount(event.amount);
        numAmountDialog.show();
        numAmountDialog.setOnAmountListener(new NumAmountDialog.OnAmountListener() {
            @Override
            public void onAmountConfirmed(double amount) {
                // The amount saved is the change, not the new total. For example, an old amount of
                // 100 and an entered 80 give a change of -20 before rounding.
                double charge = AppUtils.roundDouble(2, amount - event.amount);
                Calendar calendar = DateUtils.getCalendar();
                // The current time is taken before setTime moves the same Calendar to the event
                // date.
                Date currentTime = calendar.getTime();
                Date eventTime = event.date;
                calendar.setTime(eventTime);
                DateUtils.resetTime(calendar);
                // Chooses when the change is recorded. If now is at or after the event date's
                // reset time, for example an event dated yesterday, the event's own date is used.
                // If that time is still in the future, the current time is kept.
                if (!currentTime.before(calendar.getTime())) {
                    currentTime = eventTime;
                }
                addDisposable(DataManager.getInstance().getChargeRepository().saveFundAccountMoney(
                        asContext(), account,
                        charge,
                        currentTime
                )
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer count) throws Exception {
                                showToast(count > 0 ? "修改成功" : "修改失败");
                                if (count > 0) {
                                    // This activity's own subscriber receives this event. Because
                                    // the fund id matches and the type is 1, it replaces the
                                    // account and calls refreshAll.
                                    JZApp.getEBus().post(new AccountChangedEvent(account, 1));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                showToast("修改失败");
                                logger.d("saveFundAccountMoney failed->", e);
                            }
                        })
                );
            }
        });
    }

    private void loadAccount(Intent intent) {
        String id = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccountById(
                NormalAccountDetailActivity.this.asContext(),
                JZApp.getCurrentUserId(),
                id
        )
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<FundAccount>>() {
                    @Override
                    public void accept(Optional<FundAccount> o) {
                        // An empty Optional leaves account null. The screen then shows a toast and
                        // closes, and so does a failed lookup.
                        account = o.orNull();
                        if (account == null) {
                            showToast("账户不存在");
                            finish();
                        } else {
                            // This must run before refreshAll, because the refresh methods use
                            // rootView, adapter and accountHeader, which initViews creates.
                            initViews();
                            refreshAll();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        logger.d("getFundAccountById failed->", e);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) ViewFinder.findView(rootView, R.id.toolbar));
        setTitle(account.getAccountName());

        accountList = (ExpandableListView) ViewFinder.findView(rootView, R.id.account_list);
        // The adapter asks the list whether the group at each position is expanded.
        adapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.PositionFilter() {
            @Override
            public boolean isExpandable(int position) {
                return accountList.isGroupExpanded(position);
            }
        });
        adapter.setFund(account);

        // The header is inflated against the list for layout parameters but not attached here;
        // addHeaderView attaches it.
        View header = LayoutInflater.from(this).inflate(R.layout.normal_account_detail_list_head, accountList, false);
        accountList.addHeaderView(header);
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // Records the expanded month. If the adapter holds no charges for that month yet,
                // the presenter loads them.
                expandedMonths.add(adapter.getMonthKey(i));
                MonthTotalData data = adapter.getMonthTotal(i);
                List<ChargeItemData> charges = adapter.getChargesForMonth(data.getMonth());
                if (charges == null || charges.size() == 0) {
                    accountHeader.loadMonthCharges(data.getMonth(), null);
                }
            }
        });
        accountList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                expandedMonths.remove(adapter.getMonthKey(i));
            }
        });
        // The header view is added before the adapter is set, which older ListView versions
        // require.
        accountList.setAdapter(adapter);

        accountHeader = new AccountDetailPresenter(this, account, adapter);
        accountHeader.applyAccountBackground(rootView);

        ViewFinder.findView(rootView, R.id.account_edit).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.account_manage).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.btn_account).setOnClickListener(this);
    }

    /**
     * Reloads everything: totals, the visibility of the manage button, and
     * the month list.
     */
    private void refreshAll() {
        loadSummary();
        updateManageVisibility();
        loadMonthStatistics();
    }

    private void loadSummary() {
        // Combines the income and expense totals with the current balance into one result.
        // blockingGet waits for the balance inside map, so all three values reach the subscriber
        // together.
        addDisposable(
                dataManager.getBillDataSource().getFundTotals(
                        this,
                        account.getFundId(),
                        null
                ).map(new Function<double[], double[]>() {
                    @Override
                    public double[] apply(double[] totals) throws Exception {
                        double balance = dataManager.getFundAccountService().getFundBalance(asContext(), JZApp.getCurrentUserId(), account.getFundId()).blockingGet();
                        // Array layout is [totalIn, totalOut, balance], and the subscriber reads
                        // it by index.
                        return new double[]{totals[0], totals[1], balance};
                    }
                })
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<double[]>() {
                            @Override
                            public void accept(double[] value) throws Exception {
                                double totalIn = value[0];
                                double totalOut = value[1];
                                double total = value[2];
                                showTotals(totalIn, totalOut, total);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                showToast("读取数据失败！");
                                logger.d("updateTotalMsg failed!", e);
                            }
                        }));


    }

    private void showTotals(double totalIn, double totalOut, double total) {
        View targetView;
        // When all three values are zero, the empty view is shown and the totals are written into
        // it. Otherwise the list is shown and the totals go into its header. Both layouts must
        // therefore contain the total_money, total_in_money and total_out_money ids.
        if (totalIn == 0 && totalOut == 0 && total == 0) {
            ViewFinder.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.account_list).setVisibility(View.GONE);
            targetView = ViewFinder.findView(rootView, R.id.empty_list);
        } else {
            ViewFinder.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.account_list).setVisibility(View.VISIBLE);
            targetView = accountList;
        }

        // Passes in the latest account first, since an AccountChangedEvent may have replaced it
        // since the presenter was created.
        accountHeader.setFundAccount(account);
        accountHeader.applyAccountBackground(targetView);

        TextView totalMoney = (TextView) ViewFinder.findView(targetView, R.id.total_money);
        TextView totalInMoney = (TextView) ViewFinder.findView(targetView, R.id.total_in_money);
        TextView totalOutMoney = (TextView) ViewFinder.findView(targetView, R.id.total_out_money);

        totalInMoney.setText(AppUtils.formatMoneyGrouped(totalIn));
        totalOutMoney.setText(AppUtils.formatMoneyGrouped(totalOut));
        totalMoney.setText(AppUtils.formatMoneyGrouped(total));
    }

    private void loadMonthStatistics() {
        if (account != null) {
            addDisposable(
                    DataManager.getInstance().getBillDataSource().getMonthTotals(
                            this,
                            account,
                            null
                    )
                            .compose(JZApp.workerSThreadChange())
                            .subscribe(new Consumer<List<MonthTotalData>>() {
                                @Override
                                public void accept(List<MonthTotalData> monthTotalData) throws Exception {
                                    // Rebuilds the month groups from scratch. List index i is
                                    // treated as group index i when restoring expansion.
                                    adapter.clearData();
                                    adapter.replaceMonths(monthTotalData);
                                    if (adapter.getGroupCount() > 0) {
                                        // expandGroup and collapseGroup also fire the listeners
                                        // set in initViews. On the first load the set is empty, so
                                        // group 0 is expanded, its key is recorded and its charges
                                        // are loaded if missing. Later refreshes then take this
                                        // restore branch instead.
                                        if (expandedMonths.size() > 0) {
                                            for (int i = 0; i < monthTotalData.size(); i++) {
                                                if (expandedMonths.contains(monthTotalData.get(i).getMonth())) {
                                                    accountList.expandGroup(i);
                                                } else {
                                                    accountList.collapseGroup(i);
                                                }
                                            }
                                        } else {
                                            accountList.expandGroup(0);
                                        }
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Exception {
                                    showToast("读取数据失败");
                                    logger.d("updateMonthStatistics failed->", e);
                                }
                            })
            );
        }
    }

    private void updateManageVisibility() {
        if (account != null) {
            addDisposable(
                    DataManager.getInstance().getBillDataSource().countCharges(
                            this,
                            JZApp.getCurrentUserId(),
                            account.getFundId()
                    )
                            .compose(JZApp.workerSThreadChange())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    // Batch management is hidden when the account has no charges
                                    // and shown when it has at least one.
                                    ViewFinder.findView(rootView, R.id.account_manage).setVisibility(integer == 0 ? View.GONE : View.VISIBLE);
                                }
                            }));
        }
    }

    @Override
    public void onClick(View v) {
        // Each button opens another screen for this account: edit, batch manage or add a record.
        switch (v.getId()) {
            case R.id.account_edit:
                EventTracker.track(this, "fund_edit", "资金详情-编辑");
                startActivity(AddNormalAccountActivity.newIntent(
                        asContext(),
                        account,
                        null
                ));
                break;
            case R.id.account_manage:
                EventTracker.track(this, "fund_batch_manage", "资金详情-批量操作");
                startActivity(FundBatchManageActivity.createIntent(
                        asContext(),
                        account.getAccountName(),
                        account.getFundId()
                ));
                break;
            case R.id.btn_account:
                startActivity(AddRecordActivity.createWithFund(this, account));
                break;
            default:
                break;
        }
    }
}
