/*
 * Shows a settled loan or debt. It loads the loan by the id in the intent, writes the lender's or
 * borrower's name, then chains into loading that loan's charge records and lists each one's amount
 * and date. Both queries form a single flatMap chain, so the records load only after the loan has
 * arrived. A failure in either query ends the screen with an error toast.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.List;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * A settled loan or debt: who it was with, and all its records.
 */
public class LoanOwedEndDetailActivity extends BaseActivity {

    /**
     * Same key strings as EndLoanOwedActivity, so an intent built for one screen's extras reads
     * the same way here.
     */
    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * type 0 gives the lent-out title in onCreate; any other value gives the debt title.
     */
    public static Intent getStartIntent(Context context, String loanId, int type) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_end_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0 ? "借出款详情" : "欠款详情");
        final ListView list = (ListView) findViewById(R.id.charge_list);
        final DataManager dm = DataManager.getInstance();
        // The flatMap body runs before the thread change applied further down, so the name is set
        // through runOnUiThread rather than directly.
        addDisposable(dm.getLoanOwedService().getLoanOwedById(this, getIntent().getStringExtra(EXTRA_LOAN_OWED_ID))
                .flatMap(new Function<Optional<LoanOwed>, SingleSource<List<UserCharge>>>() {
                    @Override
                    public SingleSource<List<UserCharge>> apply(Optional<LoanOwed> loan) {
                        final LoanOwed loanOwed = loan.get();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.loan_person)).setText(loanOwed.getLenderOrBorrower());
                            }
                        });
                        // Charges are queried with the loan's own user id, not the current user's,
                        // and the loan is passed along to pick out its records.
                        return dm.getLoanOwedService().getChangeUcList(asContext(), loanOwed.getUserId(), loanOwed);
                    }
                })
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        // Each row uses the two-line platform layout: text1 shows the formatted
                        // amount and text2 shows the date as yyyy-MM-dd. A list of three charges
                        // gives three rows of this kind.
                        list.setAdapter(new ArrayAdapter<UserCharge>(asContext(), android.R.layout.simple_list_item_2, android.R.id.text1, charges) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // super.getView inflates or reuses the row and fills text1 with
                                // the item's toString, which the next lines then overwrite.
                                View view = super.getView(position, convertView, parent);
                                UserCharge charge = getItem(position);
                                ((TextView) view.findViewById(android.R.id.text1)).setText(AppUtils.formatMoney(charge.getMoney()));
                                ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.format(charge.getDate(), "yyyy-MM-dd"));
                                return view;
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors from either query end up here, because both run in one chain.
                        logger.d("load ended loan failed->", throwable);
                        showToast("数据异常");
                        finish();
                    }
                }));
    }
}
