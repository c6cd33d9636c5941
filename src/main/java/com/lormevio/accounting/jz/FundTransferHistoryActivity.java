/*
 * Shows the current user's fund transfers as a list built from raw charge records. On create it
 * sets up the toolbar and a RecyclerView backed by a FundTransferMergeAdapter and loads once. It
 * loads again whenever the app event bus delivers a ChargeChangedEvent or an AccountChangedEvent2.
 * Each load fetches transfer charges through DataManager and folds consecutive pairs into
 * FundTransferMergeData entries. The result either fills the adapter or swaps in the empty-state
 * view.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import c.d.c_2;
import c.d.p;
import c.n;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundTransferMergeAdapter;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.manager.DataManager;

import java.util.ArrayList;
import java.util.List;

public class FundTransferHistoryActivity extends BaseActivity {

    /**
     * Created in initViews and written by the load callback, so initViews must run before the
     * first loadTransfers call, as onCreate orders them.
     */
    private FundTransferMergeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_history);
        initViews();
        loadTransfers();
        // Every event on the bus reaches this callback; only the two change types cause a reload,
        // and any other event is dropped without effect.
        addSubscription(JZApp.getEBus().toObservable().g(new c_2<Object>() {
            @Override
            public void call(Object chargeChangedEvent) {
                if (chargeChangedEvent instanceof ChargeChangedEvent) {
                    loadTransfers();
                } else if (chargeChangedEvent instanceof AccountChangedEvent2) {
                    loadTransfers();
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("转账记录");
        RecyclerView historyListView = (RecyclerView) findViewById(R.id.fund_transfer_history);
        historyListView.setHasFixedSize(true);
        historyListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FundTransferMergeAdapter(this);
        historyListView.setAdapter(adapter);
    }

    private void loadTransfers() {
        addSubscription(DataManager.getInstance().getFundTransferService().getTransferCharges(this, JZApp.getCurrentUser()).r(new p<List<UserCharge>, List<FundTransferMergeData>>() {
            // These fields belong to the anonymous object built for a single load, so each
            // loadTransfers call starts with a fresh empty list and no pending group.
            FundTransferMergeData currentGroup;
            List<FundTransferMergeData> groups = new ArrayList<>();

            @Override
            public List<FundTransferMergeData> call(List<UserCharge> charges) {
                // Charges come in pairs: an even index starts a transfer, the following odd index completes it
                for (int i = 0; i < charges.size(); i++) {
                    UserCharge charge = charges.get(i);
                    // With an odd count the final charge opens a group that is never added: five
                    // charges give indexes 0 to 4 and only two groups, from 0-1 and 2-3.
                    if (i % 2 == 0) {
                        currentGroup = new FundTransferMergeData();
                        currentGroup.setFirstCharge(charge);
                    } else {
                        currentGroup.setSecondCharge(charge);
                        groups.add(currentGroup);
                    }
                }
                return groups;
            }
        }).a(JZApp.workerThreadChange()).b(new n<List<FundTransferMergeData>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged; the list and empty-state views keep whatever they
                // showed before.
                log.d("loadFundTransferData failed ->", e);
            }

            @Override
            public void onNext(List<FundTransferMergeData> transfers) {
                showTransfers(transfers);
            }

            public void showTransfers(List<FundTransferMergeData> transfers) {
                // A null or empty result hides the list and shows the placeholder without clearing
                // the adapter, so its previous rows stay behind the hidden view.
                if (transfers != null && transfers.size() != 0) {
                    findViewById(R.id.fund_transfer_history).setVisibility(View.VISIBLE);
                    findViewById(R.id.fund_transfer_none).setVisibility(View.GONE);
                    adapter.setData(transfers);
                } else {
                    findViewById(R.id.fund_transfer_history).setVisibility(View.GONE);
                    findViewById(R.id.fund_transfer_none).setVisibility(View.VISIBLE);
                }
            }
        }));
    }
}
