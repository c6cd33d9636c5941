/*
 * Shows one loan fund account as a summary header above a paged list of its loans with their
 * payments. onCreate reads the account id from the intent and starts two independent loads:
 * loadSummary fills the header, stores antCashNow and computes totalPages, and loadPage(0,
 * PAGE_SIZE) binds the first page. Later pages come from the list's load-more callback. Event-bus
 * events re-run the summary and reloadLoadedLoans, or close the screen. Because the two loads
 * race, the first page may be bound while totalPages still holds its Integer.MAX_VALUE start
 * value. The action buttons do nothing until loadSummary has set antCashNow.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AntLoanListAdapter;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.loan.CashNowRecord;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.NameHolder;
import com.lormevio.accounting.event.StringIntHolder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StatusBarUtils;

import java.util.List;
import java.util.Locale;

public class AntLoanAccountDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_ACCOUNT_ID = "PARAM_ACCOUNT_ID";
    /**
     * PAGE_SIZE is both the row limit for each request and the divisor used by the page arithmetic
     * in loadSummary, loadPage and reloadLoadedLoans, so changing it changes all three together.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * The id must be non-empty, otherwise onCreate finishes the activity before loading anything.
     */
    public static Intent newIntent(Context context, String accountId) {
        Intent intent = new Intent(context, AntLoanAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    private View rootView;
    private AntCashNow antCashNow;
    private AntLoanListAdapter adapter;

    /**
     * totalPages starts unbounded and is replaced by loadSummary; until then the adapter receives
     * Integer.MAX_VALUE as the page count.
     */
    public int totalPages = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_loan_account_detail);
        // Views and the adapter are built before the id check, so the load callbacks always find
        // an adapter to fill.
        initViews();

        Intent intent = getIntent();
        final String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        // A missing or empty id closes the screen before any load or bus subscription starts.
        if (TextUtils.isEmpty(accountId)) {
            finish();
            return;
        }

        loadSummary();
        // 读取第一页
        loadPage(0, PAGE_SIZE);

        // The subscription is registered through addDisposable. DataChangedEvent2, StringIntHolder
        // and NameHolder each refresh both the header and every loaded row, whatever they carry.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object e) throws Exception {

                if (e instanceof DataChangedEvent2) {
                    loadSummary();
                    reloadLoadedLoans();
                } else if (e instanceof StringIntHolder || e instanceof NameHolder) {
                    loadSummary();
                    reloadLoadedLoans();
                } else if (e instanceof AccountChangedEvent) {
                    AccountChangedEvent accountChangedEvent = (AccountChangedEvent) e;
                    // Account events with no fund account, or for a different fund id, are
                    // ignored.
                    if (accountChangedEvent.fundAccount == null
                            || !accountId.equals(accountChangedEvent.fundAccount.getFundId())) {
                        return;
                    }

                    // Action 1 refreshes and action 2 closes the screen; any other action value
                    // does nothing.
                    if (accountChangedEvent.action == 1) {
                        loadSummary();
                        reloadLoadedLoans();
                    } else if (accountChangedEvent.action == 2) {
                        finish();
                    }
                }

            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
        }

        PagingRecyclerView list = findViewById(R.id.ant_loan_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AntLoanListAdapter(this);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<LoanPayment>() {
            @Override
            public void onItemClick(LoanPayment data, int position) {
                // A tapped row opens the detail screen for that row's loan id.
                startActivity(AntLoanDetailActivity.newIntent(asContext(), data.getLoan().getLoanId()));
            }
        });
        list.setAdapter(adapter);
        list.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // Pages from the listener count from 1, so page 2 maps to offset 20 with limit 20.
                loadPage((page - 1) * PAGE_SIZE, PAGE_SIZE);
            }
        });

        findViewById(R.id.borrow_money).setOnClickListener(this);
        findViewById(R.id.repay_money).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
    }

    /**
     * The record's period is shown as the loan count and its rate as the total borrowed. Amount,
     * fee and balance fill the owed, quota and this-month views, and status is printed as a day of
     * the month.
     */
    private void bindSummary(CashNowRecord cashNow) {
        String owedCount = String.valueOf(cashNow.getPeriod());
        String owedMoney = AppUtils.formatMoneyGrouped(cashNow.getRate());
        TextView owedCountMoneyView = ViewFinder.findView(rootView, R.id.owed_count_money);
        owedCountMoneyView.setText(
                AppUtils.highlightArgs(asContext(), "发生借款%s次，借款额总计%s", owedCount, owedMoney));

        TextView totalOwedMoneyView = ViewFinder.findView(rootView, R.id.total_owed_money);
        TextView leftQuotaView = ViewFinder.findView(rootView, R.id.left_quota);
        TextView curMonthRepayMoneyView = ViewFinder.findView(rootView, R.id.cur_month_repay_money);
        TextView repayDayView = ViewFinder.findView(rootView, R.id.repay_day);

        totalOwedMoneyView.setText(AppUtils.formatMoneyGrouped(cashNow.getAmount()));
        leftQuotaView.setText(AppUtils.formatMoneyGrouped(cashNow.getFee()));
        curMonthRepayMoneyView.setText(AppUtils.formatMoneyGrouped(cashNow.getBalance()));
        repayDayView.setText(String.format(Locale.getDefault(), "每月%d日", cashNow.getStatus()));
    }

    private void loadSummary() {
        // The account id is read again from the intent on every call, so this can run from event
        // callbacks without a captured copy.
        String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        addDisposable(DataManager.getInstance().getAntCashNowService().getAntCashNowDetail(this, accountId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<CashNowRecord>() {
                    @Override
                    public void accept(CashNowRecord cashNow) throws Exception {
                        antCashNow = cashNow.getCashNow();
                        // A record with no cash-now entity or no fund account closes the screen,
                        // and antCashNow is left null.
                        if (antCashNow == null || antCashNow.getFundAccount() == null) {
                            showToast("未找到该资金账户");
                            finish();
                        } else {
                            // The page count is the ceiling of period / PAGE_SIZE: a period of 45
                            // gives 2 + 1 = 3 pages, and 40 gives exactly 2.
                            totalPages = cashNow.getPeriod() / PAGE_SIZE + (cashNow.getPeriod() % PAGE_SIZE == 0 ? 0 : 1);
                            bindSummary(cashNow);
                            setTitle(antCashNow.getFundAccount().getAccountName());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any load failure closes the screen after a toast and a log entry.
                        showToast("账户异常");
                        logger.d("getAntCashNowSummaryData failed!", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Re-fetches every row already shown in one request from offset 0, which replaces the list
     * rather than appending to it.
     */
    private void reloadLoadedLoans() {
        int itemsCount = adapter.getItems().size();
        if (itemsCount > 0) {
            // The loaded count is rounded up to a whole page: 27 rows leave a remainder of 7, so
            // 13 are added, giving a limit of 40.
            int yushu = itemsCount % PAGE_SIZE;
            if (yushu != 0) {
                itemsCount += PAGE_SIZE - yushu;
            }
        }
        // With nothing loaded yet the count stays 0, so at least one full page of 20 is requested.
        loadPage(0, Math.max(itemsCount, PAGE_SIZE));
    }

    private void loadPage(final int offset, final int limit) {
        final String accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().listLoansWithPayments(this, JZApp.getCurrentUserId(), accountId, offset, limit)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<LoanPayment>>() {
                    @Override
                    public void accept(List<LoanPayment> loanBillDetails) throws Exception {
                        // Offset 0 replaces the adapter's rows; any other offset appends them.
                        boolean append = offset != 0;

                        // The page number is derived from how far the rows reach. Offset 20 with
                        // 20 rows gives 40 / 20 + 1 = 3; offset 20 with 5 rows gives 25 / 20 + 1 =
                        // 2.
                        int currentPage = (offset + loanBillDetails.size()) / PAGE_SIZE + 1;

                        adapter.setPageData(new PageData(currentPage, PAGE_SIZE, totalPages));
                        adapter.appendItems(loanBillDetails, append);

                        // The empty view is shown only when a replacing load returns nothing. An
                        // empty appended page leaves the list visible.
                        if (!append && loanBillDetails.isEmpty()) {
                            ViewFinder.findView(rootView, R.id.loan_count_container).setVisibility(View.GONE);
                            ViewFinder.findView(rootView, R.id.ant_loan_list_empty).setVisibility(View.VISIBLE);
                            ViewFinder.findView(rootView, R.id.ant_loan_list).setVisibility(View.GONE);
                        } else {
                            ViewFinder.findView(rootView, R.id.loan_count_container).setVisibility(View.VISIBLE);
                            ViewFinder.findView(rootView, R.id.ant_loan_list_empty).setVisibility(View.GONE);
                            ViewFinder.findView(rootView, R.id.ant_loan_list).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed page load closes the whole screen, not just the paging.
                        showToast("读取失败");
                        logger.d("getAntLoanData failed->", throwable);
                        finish();
                    }
                })
        );
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until loadSummary has set antCashNow; the fund account can then be
        // used because that load checked it was non-null.
        if (antCashNow != null) {
            switch (v.getId()) {
                case R.id.borrow_money:
                    startActivity(AddAntLoanActivity.createFundIntent(this, antCashNow.getFundAccount().getFundId()));
                    break;
                case R.id.repay_money:
                    startActivity(AntLoanOpenListActivity.newIntent(this, antCashNow.getFundAccount().getFundId()));
                    break;
                case R.id.edit:
                    // Editing passes both the fund account and the cash-now record to the account
                    // editor.
                    startActivity(AddAntLoanAccountActivity.newIntent(this, antCashNow.getFundAccount(), antCashNow));
                    break;
            }
        }
    }
}
