/*
 * Lists the current user's unpaid loans for the fund id passed in the intent. Tapping a row opens
 * AntLoanEarlyPayActivity in new-payment mode for that loan. The list reloads on every
 * DataChangedEvent2, NameHolder or StringIntHolder on the app event bus, which includes the
 * NameHolder posted after a repayment is saved or deleted. An empty result shows the empty hint in
 * place of rows.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AntLoanOpenListAdapter;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.NameHolder;
import com.lormevio.accounting.event.StringIntHolder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

public class AntLoanOpenListActivity extends BaseActivity {
    private AntLoanOpenListAdapter loanAdapter;
    private static final String PARAM_FUND_ID = "PARAM_FUND_ID";

    public static Intent newIntent(Context context, String fundId) {
        Intent intent = new Intent(context, AntLoanOpenListActivity.class);
        intent.putExtra(PARAM_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_loan_open_list);
        final String fundId = getIntent().getStringExtra(PARAM_FUND_ID);
        // Without a fund id the screen finishes before any view or subscription is set up.
        if (TextUtils.isEmpty(fundId)) {
            showToast("参数异常");
            finish();
            return;
        }

        initViews();
        loadLoans(fundId);
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Reloads with the fund id captured from the intent, so the filter stays the same
                // for the screen's lifetime.
                if (o instanceof DataChangedEvent2 || o instanceof NameHolder || o instanceof StringIntHolder) {
                    loadLoans(fundId);
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        loanAdapter = new AntLoanOpenListAdapter(this);
        loanAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<LoanPayment>() {
            @Override
            public void onItemClick(LoanPayment item, int position) {
                String loanId = item.getLoan().getLoanId();
                // Passing false leaves the principal field empty, where true would prefill it with
                // the outstanding amount.
                startActivity(AntLoanEarlyPayActivity.newIntentWithLoan(asContext(), loanId, false));
            }
        });
        list.setAdapter(loanAdapter);
    }

    private void loadLoans(String fundId) {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService()
                .listUnpaidLoans(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<List<LoanPayment>>workerSThreadChange())
                .subscribe(new Consumer<List<LoanPayment>>() {
                    @Override
                    public void accept(List<LoanPayment> loans) throws Exception {
                        loanAdapter.setData(loans, false);
                        // The empty hint is shown exactly when the reloaded list has no loans and
                        // is hidden again when it has any.
                        findViewById(R.id.empty_hint).setVisibility(loans.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }));
    }
}
