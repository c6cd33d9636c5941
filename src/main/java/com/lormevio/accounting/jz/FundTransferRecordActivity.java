/*
 * Lists either one-off transfers or repeating transfer cycles, chosen once by the boolean intent
 * extra. onCreate sets up the one adapter that matches the mode and calls load(). After that it
 * reloads whenever a TransferChangedEvent arrives on the app event bus. load() asks the transfer
 * service for the matching data and fills that adapter. It also shows the empty view when the
 * result has no items.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundTransferAdapter;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * The user's transfers, newest month first, or with {@code cycle} the repeating transfers, each of
 * which opens its edit screen.
 */
public class FundTransferRecordActivity extends BaseActivity {

    /**
     * Intent extra that switches the screen to the cycle list.
     */
    private static final String EXTRA_CYCLE = "PARAM_CYCLE";

    /**
     * Only one of transferAdapter and cycleAdapter is created, chosen by this flag. load() must
     * branch on the same flag so that it never touches the null one.
     */
    private boolean cycle;
    private FundTransferAdapter transferAdapter;
    private CycleAdapter cycleAdapter;

    public static Intent newIntent(Context context, boolean cycle) {
        Intent intent = new Intent(context, FundTransferRecordActivity.class);
        intent.putExtra(EXTRA_CYCLE, cycle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_record);
        // Read before the title, adapter and first load are chosen, since all three depend on it.
        cycle = getIntent().getBooleanExtra(EXTRA_CYCLE, false);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(cycle ? "周期转账" : "转账记录");
        RecyclerView list = (RecyclerView) findViewById(R.id.transfer_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        if (cycle) {
            cycleAdapter = new CycleAdapter();
            list.setAdapter(cycleAdapter);
        } else {
            transferAdapter = new FundTransferAdapter(this);
            list.setAdapter(transferAdapter);
        }
        // The first load happens here. After that, only TransferChangedEvent posts trigger a
        // reload, and other bus events are ignored.
        load();
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof TransferChangedEvent) {
                    load();
                }
            }
        }));
    }

    private void load() {
        final String userId = JZApp.getCurrentUserId();
        if (cycle) {
            // Cycle mode: the adapter's list is replaced wholesale with the cycles of the current
            // user.
            addDisposable(DataManager.getInstance().getTransferService().getAllTransferCycles(this, userId)
                    .compose(JZApp.<List<TransferCycle>>workerSThreadChange())
                    .subscribe(new Consumer<List<TransferCycle>>() {
                        @Override
                        public void accept(List<TransferCycle> cycles) {
                            // The list reference is swapped rather than copied, so the adapter
                            // shows exactly the list the service emitted.
                            cycleAdapter.cycles = cycles;
                            cycleAdapter.notifyDataSetChanged();
                            showEmpty(cycles.isEmpty());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // A failure here is only logged, so the list and empty view keep
                            // whatever they showed before.
                            logger.d("getAllTransferCycles failed->", throwable);
                        }
                    }));
            // Returns so that the transfer branch, whose adapter is null in cycle mode, never
            // runs.
            return;
        }
        // Each record from the service is an array of charges, mapped into FundTransferMergeData
        // before it reaches the adapter.
        addDisposable(DataManager.getInstance().getTransferService().getUserTransferRecords(this, userId)
                .map(new Function<List<UserCharge[]>, List<FundTransferMergeData>>() {
                    @Override
                    public List<FundTransferMergeData> apply(List<UserCharge[]> records) {
                        // Each record holds the out charge, the in charge and the optional fee.
                        List<FundTransferMergeData> result = new ArrayList<>();
                        for (UserCharge[] charges : records) {
                            // Slot 2 can be null, and it is passed through as null.
                            result.add(new FundTransferMergeData(charges[0], charges[1], charges[2]));
                        }
                        return result;
                    }
                })
                .compose(JZApp.<List<FundTransferMergeData>>workerSThreadChange())
                .subscribe(new Consumer<List<FundTransferMergeData>>() {
                    @Override
                    public void accept(List<FundTransferMergeData> transfers) {
                        // An empty result still reaches setData and then shows the empty view.
                        transferAdapter.setData(transfers);
                        showEmpty(transfers.isEmpty());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Unlike the cycle branch, a failed transfer load also tells the user with
                        // a toast.
                        logger.d("load transfers failed->", throwable);
                        showToast("读取转账记录失败");
                    }
                }));
    }

    /**
     * Shows the empty placeholder when there are no items and hides it (GONE) otherwise.
     */
    private void showEmpty(boolean empty) {
        findViewById(R.id.transfer_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Two-line rows for transfer cycles: "out account 转到 in account" on top and the formatted
     * amount below. A tap opens the cycle in AddFundTransferActivity.
     */
    private class CycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<TransferCycle> cycles = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the platform two-line list item, whose text1 and text2 ids are filled in
            // onBindViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // create one.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final so the click listener below captures the cycle of this position.
            final TransferCycle transferCycle = cycles.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(
                    transferCycle.getOutAccount().getAccountName() + "转到" + transferCycle.getInAccount().getAccountName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                    AppUtils.formatMoney(transferCycle.getMoney()));
            // The listener is set again on every bind, so a recycled row opens the cycle it
            // currently shows rather than an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(AddFundTransferActivity.newIntent(FundTransferRecordActivity.this, transferCycle.getCycleId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return cycles.size();
        }
    }
}
