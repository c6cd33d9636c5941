/*
 * Screen for linking a record's category to a default fund account. The charge comes in the
 * intent, and its category name is shown. The user's accounts are loaded into a list, and tapping
 * one builds a FundBillType for that bill id and saves it through the fund bill service. A new
 * link gets a random UUID and operation type 0, and an existing one keeps its id with type 1.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.RefreshEvent2;
import com.lormevio.accounting.service.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * Sets the account a category is recorded to by default: the record's category is shown and an
 * account is picked from the user's accounts. Saving posts RefreshEvent2 (action 1) with the
 * link's id, so the add-record page takes the account.
 */
public class SetupFundBillTypeActivity extends BaseActivity {

    /**
     * Extras: the charge as a Parcelable and the existing link's id as a String.
     */
    private static final String PARAM_CHARGE = "PARAM_CHARGE";
    private static final String PARAM_FUND_BILL = "PARAM_FUND_BILL";

    /**
     * Same order as the rows of the list adapter, so a tapped position indexes the matching
     * account.
     */
    private final List<FundAccount> accounts = new ArrayList<>();

    /**
     * fundBillType: the link being changed, or null for a new one.
     */
    public static Intent createIntent(Context context, UserCharge charge, FundBillType fundBillType) {
        // Only the link's id is passed, not the link itself; null means a new link.
        Intent intent = new Intent(context, SetupFundBillTypeActivity.class);
        intent.putExtra(PARAM_CHARGE, charge);
        intent.putExtra(PARAM_FUND_BILL, fundBillType == null ? null : fundBillType.getFbId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_fund_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.fund_bill_title));
        final UserCharge charge = getIntent().getParcelableExtra(PARAM_CHARGE);
        final UserBillType billType = charge.getUserBillType();
        ((TextView) findViewById(R.id.fund_bill_category)).setText(billType == null ? "" : billType.getName());
        ListView list = (ListView) findViewById(R.id.fund_bill_accounts);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The account is looked up by the row's position in the parallel list.
                save(charge, billType, accounts.get(position));
            }
        });
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) {
                        // Both the account list and the adapter are rebuilt from the same list,
                        // keeping their indices aligned.
                        accounts.clear();
                        accounts.addAll(list);
                        adapter.clear();
                        for (FundAccount account : list) {
                            adapter.add(account.getAccountName());
                        }
                    }
                }));
    }

    private void save(UserCharge charge, UserBillType billType, FundAccount account) {
        // A null id means the link is new.
        String fbId = getIntent().getStringExtra(PARAM_FUND_BILL);
        final FundBillType link = new FundBillType(fbId == null ? UUID.randomUUID().toString() : fbId);
        link.setUserId(JZApp.getCurrentUserId());
        // A charge with no books id falls back to the current user's account book.
        link.setBooksId(charge.getBooksId() == null
                ? JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId() : charge.getBooksId());
        link.setBillId(charge.getBillId());
        // Without a bill type, the link type is 1.
        link.setType(billType == null ? 1 : billType.getType());
        link.setFundAccount(account);
        link.setOperationType(fbId == null ? 0 : 1);
        // The last argument repeats the new-or-update choice: 0 for a new link, 1 for a changed
        // one.
        addDisposable(DataManager.getInstance().getFundBillService()
                .saveFundBillType(this, link, charge.getBillId(), fbId == null ? 0 : 1)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // The event carries action 1 and the saved link's id, and the screen
                        // closes after posting it.
                        JZApp.getEBus().post(new RefreshEvent2(1, link.getFbId()));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("save fund bill type failed", throwable);
                        // On failure the screen stays open, so another account can be picked.
                        showToast(getString(R.string.fund_bill_failed));
                    }
                }));
    }
}
