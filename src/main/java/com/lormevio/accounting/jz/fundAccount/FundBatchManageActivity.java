/*
 * Loads the fund account by the intent's id, then all of its records, and lists them in a
 * BatchManageAdapter that tracks selection and reports it through onSelectionChanged. The
 * select-all button toggles every record. Delete copies the selected ids, asks for confirmation
 * with their count, and deletes them for the current user. It then posts a ChargeChangeEvent, asks
 * for a delayed sync and loads the list again. The title is the name passed in the intent.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BatchManageAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Optional;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * All records of one fund account, grouped by month and day, from which several can be chosen and
 * deleted at once.
 */
public class FundBatchManageActivity extends BaseActivity implements View.OnClickListener,
        BatchManageAdapter.SelectionListener {

    /**
     * Key for the title text; it is stored as a CharSequence, not a String.
     */
    private static final String EXTRA_NAME = "PARAM_NAME";
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    /**
     * Holds the records and their selection, and is the only source of the ids to delete.
     */
    private BatchManageAdapter adapter;
    /**
     * Read once from the intent and used by every reload, including the one after a delete.
     */
    private String fundId;

    public static Intent createIntent(Context context, CharSequence name, String fundId) {
        Intent intent = new Intent(context, FundBatchManageActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_batch_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getCharSequenceExtra(EXTRA_NAME));
        fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        RecyclerView list = (RecyclerView) findViewById(R.id.batch_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BatchManageAdapter(this, this);
        list.setAdapter(adapter);
        findViewById(R.id.select_all).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        loadCharges();
    }

    private void loadCharges() {
        final DataManager dm = DataManager.getInstance();
        // The record query is chained after the account lookup, so it only starts once the account
        // has been read.
        addDisposable(dm.getFundAccountService().getFundAccountById(this, JZApp.getCurrentUserId(), fundId)
                .flatMap(new Function<Optional<FundAccount>, SingleSource<List<ChargeItemData>>>() {
                    @Override
                    public SingleSource<List<ChargeItemData>> apply(Optional<FundAccount> account) {
                        // No month: every record of the account.
                        return dm.getBillDataSource().getAccountCharges(asContext(), account.get(), null, null);
                    }
                })
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> charges) {
                        adapter.setData(charges, 1);
                        // Recomputed on every load, so the empty view appears once a delete
                        // removes the last record.
                        findViewById(R.id.batch_empty).setVisibility(charges.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load batch charges failed->", throwable);
                        showToast("读取失败");
                    }
                }));
    }

    @Override
    public void onSelectionChanged(boolean allSelected) {
        ((TextView) findViewById(R.id.select_all)).setText(allSelected ? "取消全选" : "全选");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all:
                adapter.toggleSelectAll();
                break;
            case R.id.btn_delete:
                // Copied into a new set so the dialog and the delete use the ids as they were at
                // the tap, even if the selection changes while the dialog is open.
                final Set<String> ids = new HashSet<>(adapter.getSelectedIds());
                // With nothing selected only a toast shows, and no dialog opens.
                if (ids.isEmpty()) {
                    showToast("请选择要删除的记录");
                    return;
                }
                new ConfirmDialog(this).setMessage("确定删除选中的" + ids.size() + "条记录？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before the delete starts, so the result toast
                                // isn't hidden behind it.
                                dialog.dismiss();
                                deleteCharges(ids);
                            }
                        }).show();
                break;
        }
    }

    private void deleteCharges(Set<String> ids) {
        addDisposable(DataManager.getInstance().getChargeRepository().deleteChargeRecords(this, JZApp.getCurrentUserId(), ids)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // Any positive count counts as success, even if fewer records were removed
                        // than selected; 0 shows the failure toast.
                        if (count > 0) {
                            showToast("删除成功");
                            // The event lets other screens that listen for charge changes refresh
                            // their totals and lists.
                            JZApp.getEBus().post(new ChargeChangeEvent());
                            JZApp.doDelaySync();
                            // Reloading gives the adapter fresh data, so the deleted rows go away
                            // and the selection starts over.
                            loadCharges();
                        } else {
                            showToast("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("deleteChargeRecords failed->", throwable);
                        showToast("删除失败");
                    }
                }));
    }
}
