/*
 * Reads a title, a book id and a fund account id from the start intent. It loads that account for
 * the current user, then loads the account's charges limited to that book and shows them in a
 * two-line list. The two queries are chained with flatMap, so the charge query starts only after
 * the account lookup emits. The finished list is wrapped in an ArrayAdapter that overrides row
 * binding. A failed load is only logged.
 */
package com.lormevio.accounting.jz.shareBook;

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

import java.util.List;

/**
 * The records of one shared book that were paid from or into one account, newest first.
 */
public class ShareBookMatchChargeListActivity extends BaseActivity {
    private static final String PARAM_NAME = "PARAM_NAME";
    private static final String PARAM_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String PARAM_FUND_ID = "PARAM_FUND_ID";

    /**
     * Each argument goes into its own extra: onCreate uses the name as the title and passes the
     * two ids to the queries.
     */
    public static Intent getStartIntent(Context context, String name, String booksId, String fundId) {
        Intent intent = new Intent(context, ShareBookMatchChargeListActivity.class);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_BOOKS_ID, booksId);
        intent.putExtra(PARAM_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_book_match_charge_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(PARAM_NAME));
        final ListView list = findViewById(R.id.charge_list);
        // The empty view shows while the list has no adapter or an empty one, so it also stays up
        // when loading fails and no adapter is ever set.
        list.setEmptyView(findViewById(R.id.charge_empty));
        final String booksId = getIntent().getStringExtra(PARAM_BOOKS_ID);
        final DataManager dm = DataManager.getInstance();
        // The book id is passed as the last argument of getAccountCharges, so only that book's
        // charges for the loaded account come back.
        addDisposable(dm.getFundAccountService()
                .getFundAccountById(this, JZApp.getCurrentUserId(), getIntent().getStringExtra(PARAM_FUND_ID))
                .flatMap(account -> dm.getBillDataSource().getAccountCharges(getApplicationContext(), account.get(), null, booksId))
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(charges -> {
                    // simple_list_item_2 supplies two text views per row: the first gets the type
                    // name and the signed amount, the second gets the date.
                    list.setAdapter(new ArrayAdapter<ChargeItemData>(this, android.R.layout.simple_list_item_2, android.R.id.text1, charges) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // super.getView creates or recycles the row and writes the item's
                            // toString into text1; both texts are then overwritten below.
                            View view = super.getView(position, convertView, parent);
                            // An in/out type of 0 keeps the stored amount and any other value
                            // negates it. For example, money 25 shows as formatMoney(25) for type
                            // 0 and formatMoney(-25) for type 1.
                            ChargeItemData item = getItem(position);
                            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTypeName() + "  "
                                    + AppUtils.formatMoney(item.getInOutType() == 0 ? item.getMoney() : -item.getMoney()));
                            ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.formatDate(item.getDate()));
                            return view;
                        }
                    });
                }, throwable -> logger.d("load share book charges failed", throwable)));
    }
}
