/*
 * Lets the user pick the bill types a budget covers. The activity loads type 1 bill types for the
 * current user's active account book into a BillTypeAdapter, then pre-selects the ids passed in
 * the launch intent. Selection lives in two places that are kept in step: the adapter and the
 * allSelected flag with its icon. These change on each load, on the select-all control and on
 * BooleanHolder events from the app event bus. On confirm, an empty selection is refused, and a
 * changed selection in modify mode needs a dialog. The result goes back through setResult when ids
 * were passed in; otherwise AddBudgetActivity is started.
 */
package com.lormevio.accounting.jz.budget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.BooleanHolder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

public class SelectBillTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; the method parameter has the same name, so the
     * constant is qualified with the class name there.
     */
    public static final int requestCode = 1;
    /**
     * Sentinel selection meaning every type. It is handed to the adapter as-is and compared in
     * applySelection.
     */
    public static final String allValue = "all";
    /**
     * One extra key serves both the incoming pre-selected ids and the returned selection.
     */
    public static final String paramBillTypeList = "PARAM_BILL_TYPE_LIST";
    public static final String paramIsModify = "PARAM_IS_MODIFY";
    private BillTypeAdapter adapter;
    /**
     * Mirrors the select-all icon; onClick toggles the icon based on this flag, so the two must
     * change together.
     */
    private boolean allSelected;
    private ImageView selectAllIcon;

    /**
     * Ids the screen was launched with. When empty, confirming starts AddBudgetActivity instead of
     * returning a result. It is also compared with the new selection to skip the modify warning,
     * and reloaded when that warning is cancelled.
     */
    private String billTypeList;

    public static Intent newIntent(Context context, String billTypeIds, boolean isModify) {
        Intent intent = new Intent(context, SelectBillTypeActivity.class);
        intent.putExtra(paramBillTypeList,billTypeIds);
        intent.putExtra(paramIsModify,isModify);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_type);
        initViews();
        // Read after initViews, because the load callbacks touch the adapter and selectAllIcon.
        billTypeList = getIntent().getStringExtra(paramBillTypeList);
        loadBillTypes(1,billTypeList);

        // Keeps the select-all icon in sync with posted selection events
        addDisposable(JZApp.getEBus().toObservable(BooleanHolder.class).subscribe(new Consumer<BooleanHolder>() {
            @Override
            public void accept(BooleanHolder booleanHolder) throws Exception {
                handleEvent(booleanHolder);
            }

            // A true flag shows the selected icon and sets allSelected; false clears both.
            public void handleEvent(BooleanHolder booleanHolder){
                if (booleanHolder.flag){
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    allSelected = true;
                }else {
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    allSelected = false;
                }
            }
        }));


    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bill_type_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BillTypeAdapter(this);
        recyclerView.setAdapter(adapter);
        // Both click targets are routed to onClick, which switches on the view id.
        findViewById(R.id.fl_select_all).setOnClickListener(this);
        findViewById(R.id.select_bill_ok).setOnClickListener(this);
        selectAllIcon = ((ImageView) findViewById(R.id.select_all));
    }

    /**
     * Queries the current user's active book on a worker thread. Each call replaces the adapter's
     * list and re-applies billTypeIds.
     */
    private void loadBillTypes(int type, final String billTypeIds) {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DataManager
                .getInstance()
                .getUserBillTypeService()
                .queryBillTypes(this, user.getUserId(), booksId, type)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        onBillTypesLoaded(userBillTypes);
                    }

                    public void onBillTypesLoaded(List<UserBillType> userBillTypes) {
                        // The list is set before the selection so the ids are matched against the
                        // freshly loaded types.
                        adapter.setBillTypes(userBillTypes);
                        applySelection(billTypeIds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    // A failed query only logs and shows a toast; no selection is applied.
                    public void onLoadError(Throwable throwable) {
                        logger.d("loanUserBill failed ->", throwable);
                        showToast("读取类型失败！");
                    }
                })
        );
    }

    /**
     * For example, "all" shows the selected icon and sets allSelected true, while any other value,
     * null included, clears both. Either way the adapter receives the raw value.
     */
    private void applySelection(String billTypeIds) {
        if (allValue.equals(billTypeIds)) {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
            allSelected = true;
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
            allSelected = false;
        }
        adapter.setSelectedBillIds(billTypeIds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code is handled; it appends the bill type
        // carried under RESULT_USER_BILL to the list.
        if (requestCode == SelectBillTypeActivity.requestCode && resultCode == RESULT_OK) {
            UserBillType userBillType = data.getParcelableExtra("RESULT_USER_BILL");
            adapter.addBillType(userBillType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_select_all:
                // Deselecting hands the adapter null, and selecting hands it the "all" sentinel.
                if (allSelected) {
                    allSelected = false;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    adapter.setSelectedBillIds(null);
                } else {
                    allSelected = true;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    adapter.setSelectedBillIds(allValue);
                }
                break;
            case R.id.select_bill_ok:
                final String selection = adapter.getSelectedBillIds();
                if (TextUtils.isEmpty(selection)) {
                    showToast("请至少选择一个类别哦");
                } else {
                    // Defaults to false, so a launch without the extra never shows the warning
                    // dialog.
                    boolean isModify = getIntent().getBooleanExtra(paramIsModify,false);
                    // An unchanged selection, or a non-modify launch, skips the warning.
                    if (selection.equals(billTypeList) || !isModify){
                        finishWithResult(selection);
                    }else {
                        confirmModify(selection);
                    }
                }
                break;
        }
    }

    /**
     * Warns that changing types resets the budget's history. Confirming finishes with the new
     * selection; cancelling keeps the screen open.
     */
    private void confirmModify(final String selection) {
        new ConfirmDialog(this)
                .setMessage("更改类别后，该预算的历史预算数据将清除重置哦 ")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finishWithResult(selection);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reloading with the original ids discards the user's edits and restores
                        // the launch selection.
                        loadBillTypes(1,billTypeList);
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Both branches end with finish. When no ids were passed in, the selection s goes to a new
     * AddBudgetActivity; otherwise it returns to the caller under paramBillTypeList with
     * RESULT_OK.
     */
    private void finishWithResult(String s) {
        if (TextUtils.isEmpty(billTypeList)) {
            startActivity(AddBudgetActivity.getStartIntent(SelectBillTypeActivity.this, s));
        } else {
            Intent intent = new Intent();
            intent.putExtra(paramBillTypeList, s);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
