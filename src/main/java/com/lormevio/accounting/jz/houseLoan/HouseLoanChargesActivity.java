/*
 * Looks up the house loan account by the intent's id, then reads all of its records and shows each
 * in a two-line row: type name and amount on top, date below. The list adapter is set once, when
 * the query returns on the main thread. Until then, and when there are no records, the empty view
 * shows. A failed read is logged and reported with a toast.
 */
package com.lormevio.accounting.jz.houseLoan;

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
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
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
 * The records of a house loan account (repayments, changes of the loan), newest first.
 */
public class HouseLoanChargesActivity extends BaseActivity {

    /**
     * Key for the account id that createIntent stores and onCreate reads.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    public static Intent createIntent(Context context, String fundId) {
        Intent intent = new Intent(context, HouseLoanChargesActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_loan_charges);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("房贷流水");
        // Set before any data arrives, so the empty view covers both the wait and an account with
        // no records.
        final ListView list = (ListView) findViewById(R.id.charge_list);
        list.setEmptyView(findViewById(R.id.charge_empty));
        final DataManager dm = DataManager.getInstance();
        String fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        addDisposable(dm.getFundAccountService().getFundAccountById(this, JZApp.getCurrentUserId(), fundId)
                .flatMap(new Function<Optional<FundAccount>, SingleSource<List<ChargeItemData>>>() {
                    @Override
                    public SingleSource<List<ChargeItemData>> apply(Optional<FundAccount> account) {
                        // The two null bounds ask for every record of the account rather than one
                        // month's.
                        return dm.getBillDataSource().getAccountCharges(asContext(), account.get(), null, null);
                    }
                })
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> charges) {
                        // text1 is passed so super.getView can fill that line by itself; getView
                        // then overwrites both lines with the record's own values.
                        list.setAdapter(new ArrayAdapter<ChargeItemData>(asContext(), android.R.layout.simple_list_item_2, android.R.id.text1, charges) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                ChargeItemData item = getItem(position);
                                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTypeName() + "  " + AppUtils.formatMoney(item.getMoney()));
                                ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.format(item.getDate(), "yyyy-MM-dd"));
                                // Row views may be recycled, but both lines are set again on every
                                // call, so no old values show through.
                                return view;
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure no adapter is set, so the empty view stays on screen beside
                        // the toast.
                        logger.d("load house loan charges failed->", throwable);
                        showToast("读取失败");
                    }
                }));
    }
}
