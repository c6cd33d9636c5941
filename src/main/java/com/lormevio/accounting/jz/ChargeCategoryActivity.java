/*
 * Lets the user pick a bill category and sends the chosen UserBillType back to the caller.
 * onCreate reads the passed type and the launch source, queries bill types that match the passed
 * record's type, user and books, and shows them in a ChargeCategoryAdapter with the passed type
 * preselected. The screen finishes with RESULT_OK and the selected type under EXTRA_USER_BILL in
 * two cases: when the adapter confirms, or when a RESULT_OK reply for REQUEST_CODE arrives. The
 * edit button switches the adapter between mode 0 and mode 1. updateModeTexts keeps the button and
 * title in step with the mode, and it also runs on back press and on Spacer bus events.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.Spacer;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.EventTracker;

import java.util.List;

public class ChargeCategoryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult handles a result only when it carries this request code and RESULT_OK.
     */
    public static final int REQUEST_CODE = 53;
    public static final String EXTRA_USER_BILL = "USER_BILL";
    public static final String EXTRA_FROM = "PARAM_FROM";

    View containerView;
    private Toolbar toolbar;
    private ChargeCategoryAdapter categoryAdapter;
    private TextView editView;
    // 页面启动来源
    private String from;
    private UserBillType userBillType;

    /**
     * from must be non-null, because initViews compares it with equals. onCreate finishes at once
     * if the type extra is missing.
     */
    public static Intent newIntent(Context context, UserBillType userBillType, String from) {
        Intent intent = new Intent(context, ChargeCategoryActivity.class);
        intent.putExtra(EXTRA_USER_BILL, userBillType);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_category);

        from = getIntent().getStringExtra(EXTRA_FROM);
        userBillType = getIntent().getParcelableExtra(EXTRA_USER_BILL);
        // On this early exit none of the views, the adapter or the subscriptions are created.
        if (userBillType == null) {
            showToast("类别为空,请同步后重试");
            finish();
        } else {
            // The load is started before initViews creates categoryAdapter. This works
            // only because the result arrives through workerSThreadChange, after onCreate has
            // returned.
            loadBillTypes(userBillType.getType(), userBillType.getUserId(), userBillType
                    .getBooksId());
            initViews();
            subscribeEvents();
            setOnClickListeners(new int[]{R.id.tv_edit});
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editView = (TextView) findViewById(R.id.tv_edit);
        // The edit button is shown only for the exact source "ExpenseEditActivity". Every other
        // source, for example "X", gets GONE.
        if (from.equals("ExpenseEditActivity")) {
            editView.setVisibility(View.VISIBLE);
        } else {
            editView.setVisibility(View.GONE);
        }
        containerView = findViewById(R.id.container);
        RecyclerView recyclerView = (RecyclerView) ViewFinder.find(containerView, R.id.charge_type);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the source and the record type. The confirm listener reads the
        // adapter's selection at the moment of confirmation, not the type that was passed in.
        categoryAdapter = new ChargeCategoryAdapter(from, recyclerView, this, userBillType
                .getType(), new ChargeCategoryAdapter.CategoryConfirmListener() {
            @Override
            public void onConfirm() {
                UserBillType userBillType = categoryAdapter.getSelectedBillType();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_USER_BILL, userBillType);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setAdapter(categoryAdapter);
    }

    /**
     * The query result is delivered through workerSThreadChange, and addDisposable ties the
     * subscription to this activity. If the query fails, only a toast is shown and the adapter
     * keeps no data.
     */
    private void loadBillTypes(int type, String userId, String booksId) {
        addDisposable(DataManager.getInstance().getUserBillTypeService().queryBillTypes(this, userId, booksId, type)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> billTypes) throws Exception {
                        categoryAdapter.setData(billTypes, false);
                        // The passed type is selected after setData, so it is marked within the
                        // list that was just loaded.
                        categoryAdapter.setSelectedBillType(userBillType);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取类型失败！");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // The reply is read under "RESULT_USER_BILL", not under EXTRA_USER_BILL. The adapter
            // first updates that entry and selects it, then the type is read back from the adapter
            // and returned, so this screen closes in the same step.
            UserBillType parentBill = data.getParcelableExtra("RESULT_USER_BILL");
            categoryAdapter.updateBillType(parentBill);
            categoryAdapter.setSelectedBillType(parentBill);
            UserBillType userBillType = categoryAdapter.getSelectedBillType();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_USER_BILL, userBillType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_edit:
                // Toggles between select mode 0 and edit mode 1. updateModeTexts must follow so
                // that the button text and title match the new mode.
                if (categoryAdapter.getMode() == 0) {
                    categoryAdapter.setMode(1);
                } else {
                    categoryAdapter.setMode(0);
                }
                updateModeTexts();
                EventTracker.onEvent(activity, "expense_type_edit", "报销类别--编辑");
                break;
        }
    }

    /**
     * Mode 0 shows the select-mode texts. Any other mode value shows the edit-mode texts.
     */
    private void updateModeTexts() {
        if (categoryAdapter.getMode() == 0) {
            editView.setText("编辑");
            toolbar.setTitle("选择类别");
        } else {
            editView.setText("完成");
            toolbar.setTitle("编辑分类");
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        // In edit mode, back returns the adapter to mode 0 and stays on the screen. A second back
        // press closes it.
        if (categoryAdapter.getMode() == 1) {
            categoryAdapter.switchMode(0, -1);
            updateModeTexts();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only Spacer events are acted on: each one re-reads the adapter's mode into the texts. All
     * other bus events are ignored.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (event instanceof Spacer) {
                            updateModeTexts();
                        }
                    }
                }));
    }
}
