/*
 * Shows one expense project, looked up by name, as a summary header over the list of its records,
 * with buttons to add a record, settle, cancel a settlement or delete the project. onCreate and
 * onNewIntent read the name and settled flag. initViews builds the adapter and header once.
 * loadProject fetches the project and then its dated markers, sums them into a fresh ProjectStats,
 * and bindStats writes the totals and the list. After a successful cancel or delete,
 * RefreshEvent(4) is posted, and the bus subscription from onCreate runs loadProject again. The
 * settled field starts from the intent but is replaced by the stored project state on every load.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter2;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.DatedAmount;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 显示一个费用报销项目的流水情况
 */

public class ExpenseProjectDetailActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Extra keys, declared here with the same strings the list screen uses.
     */
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";
    private static final String EXTRA_DONE = "PARAM_DONE";

    /**
     * ARGB endpoints of the gradient behind the header title, used only when no skin is applied.
     */
    private static final int COLOR_START = 0xFF5FAFFD;
    private static final int COLOR_END = 0xFF7BE2FE;

    /**
     * projectName is the lookup key for loadProject and is passed on to the settle screen. project
     * is assigned inside loadProject once the lookup succeeds, and bindStats and the button
     * handlers read it.
     */
    private String projectName;
    /**
     * Filled from the intent first, then overwritten with project.getIend() == 1 on each load. It
     * drives the filter, the header labels and what each button does.
     */
    private boolean settled;
    private ExpenseProject project;

    /**
     * Header starts expanded. The arrow click flips this after changing rotation and visibility.
     */
    private boolean headExpanded = true;

    private ExpenseListAdapter2 flowAdapter;

    public static Intent createIntent(Context context, String projectName, boolean settled) {
        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT, projectName);
        intent.putExtra(EXTRA_DONE, settled);
        return intent;
    }

    /**
     * A reused instance takes the new project name and reloads. initViews is not repeated
     * because the adapter and header already exist. An empty name closes the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT);
        settled = getIntent().getBooleanExtra(EXTRA_DONE, false);
        if (TextUtils.isEmpty(projectName)) {
            finish();
        } else {
            loadProject();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_project_detail);

        projectName = getIntent().getStringExtra(EXTRA_PROJECT);
        settled = getIntent().getBooleanExtra(EXTRA_DONE, false);
        if (TextUtils.isEmpty(projectName)) {
            finish();
        } else {
            initViews();
            loadProject();
            // 收到刷新事件时重新加载
            addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    if (o instanceof RefreshEvent) {
                        loadProject();
                    }
                }
            }));
        }
    }

    /**
     * A new ProjectStats is created on every call, so totals never carry over between reloads. A
     * missing project throws NoDataException inside flatMap, which reaches the error consumer:
     * toast, then finish.
     */
    private void loadProject() {
        final ProjectStats stats = new ProjectStats();
        final DataManager dataManager = DataManager.getInstance();
        addDisposable(dataManager.getExpenseProjectService().getExpenseProject(this, projectName)
                .flatMap(new Function<Optional<ExpenseProject>, SingleSource<List<ExpenseMarker>>>() {
                    @Override
                    public SingleSource<List<ExpenseMarker>> apply(Optional<ExpenseProject> projectOptional) throws Exception {
                        ExpenseProject project = projectOptional.isPresent() ?
                                projectOptional.get() : null;
                        if (project == null) {
                            throw new NoDataException("get project by id failed");
                        }

                        // Must be set before the charge query below, because settled is passed to
                        // it as the filter and is read again in the subscriber and in bindStats.
                        settled = project.getIend() == 1;
                        ExpenseProjectDetailActivity.this.project = project;

                        // Owner key is the project's user id plus "_expense". For example, user id
                        // "u1" gives "u1_expense".
                        return dataManager.getExpenseChargeService().getProjectChargeDates(asContext(), projectName, settled, project.getUserId() + "_expense");
                    }
                })
                .compose(JZApp.<List<ExpenseMarker>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseMarker>>() {
                    @Override
                    public void accept(List<ExpenseMarker> entries) throws Exception {
                        // A null or empty list closes the screen, so a project left with no
                        // records also closes on refresh.
                        if (entries != null && entries.size() > 0) {
                            stats.items = entries;
                            // Classification by type: a DatedAmount adds fromAmount to
                            // settledTotal and toAmount to pendingTotal, a ChargeItemData adds its
                            // money to chargeTotal, and any other marker is cast to
                            // EChargeItemData. Example: DatedAmount(from 100, to 30) plus
                            // ChargeItemData(money 20) gives settledTotal 100, pendingTotal 30 and
                            // chargeTotal 20.
                            for (ExpenseMarker mark : entries) {
                                if (mark instanceof DatedAmount) {
                                    DatedAmount amount = (DatedAmount) mark;
                                    // Only the first DatedAmount in list order sets the settle
                                    // date.
                                    if (settled && stats.settleDate == null) {
                                        stats.settleDate = amount.date;
                                    }
                                    stats.settledTotal += amount.fromAmount;
                                    stats.pendingTotal += amount.toAmount;
                                } else if (mark instanceof ChargeItemData) {
                                    ChargeItemData data = (ChargeItemData) mark;
                                    stats.chargeTotal += data.getMoney();
                                } else {
                                    EChargeItemData data = (EChargeItemData) mark;
                                    stats.chargeTotal += data.extraMoney;
                                    if (settled) {
                                        String fundName = data.accountName;
                                        // Remove-then-add keeps each fund name once and moves it
                                        // to its latest position. Example: A, B, A gives [B, A].
                                        stats.fundNames.remove(fundName);
                                        stats.fundNames.add(fundName);
                                    }
                                }
                            }
                            bindStats(stats);
                        } else {
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("get project or chargelist failed ", throwable);
                        showToast("加载失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Does nothing unless the header view exists. That header is created only in initViews.
     */
    private void bindStats(ProjectStats stats) {
        // The header exists only after initViews has set it.
        View topView = flowAdapter.getHeaderView();
        if (topView != null) {
            TextView tvSettle = (TextView) findViewById(R.id.btn_settle);
            TextView tvRecord = (TextView) findViewById(R.id.btn_add_record);
            View btnDelete = findViewById(R.id.btn_delete);

            // When settled, the buttons change roles: the record button cancels the settlement,
            // the settle button deletes, and the separate delete button is hidden. onClick makes
            // the same checks on settled.
            tvRecord.setText(settled ? "取消结清" : "再记一笔");
            tvSettle.setText(settled ? "删除" : "领款结清");
            btnDelete.setVisibility(settled ? View.GONE : View.VISIBLE);

            btnDelete.setOnClickListener(this);
            tvSettle.setOnClickListener(this);
            tvRecord.setOnClickListener(this);

            TextView tvTotalDes = (TextView) topView.findViewById(R.id.head_name);
            TextView tvTotalAmount = (TextView) topView.findViewById(R.id.head_money);
            TextView tvPendingDes = (TextView) topView.findViewById(R.id.center_name);
            TextView tvPendingAmount = (TextView) topView.findViewById(R.id.center_money);

            // In the settled case, the top amount is settledTotal + chargeTotal, and it is written
            // only when settledTotal > 0; otherwise the previous text stays. Example: 100 settled
            // and -5 charges show the grouped form of 95.
            if (settled) {
                tvTotalDes.setText("已领款金额");
                if (stats.settledTotal > 0) {
                    tvTotalAmount.setText(AppUtils.formatMoneyGrouped(stats.settledTotal + stats.chargeTotal));
                }
                tvPendingDes.setText("报销损益");
                tvPendingAmount.setText(AppUtils.formatMoneyGrouped(stats.chargeTotal));
            } else {
                tvTotalDes.setText("待报销金额");
                // Unlike the settled branch, a non-positive pending total is written out as
                // "0.00".
                if (stats.pendingTotal > 0) {
                    tvTotalAmount.setText(AppUtils.formatMoneyGrouped(stats.pendingTotal));
                } else {
                    tvTotalAmount.setText("0.00");
                }
                // In the unsettled case, a zero chargeTotal makes the second row show
                // settledTotal, written only when positive; any non-zero chargeTotal is shown
                // instead under the profit-and-loss label.
                if (stats.chargeTotal == 0) {
                    tvPendingDes.setText("领款金额");
                    if (stats.settledTotal > 0) {
                        tvPendingAmount.setText(AppUtils.formatMoneyGrouped(stats.settledTotal));
                    }
                } else {
                    tvPendingDes.setText("报销损益");
                    tvPendingAmount.setText(AppUtils.formatMoneyGrouped(stats.chargeTotal));
                }
            }
            TextView tvDetailTotal = (TextView) topView.findViewById(R.id.total_money);
            TextView tvProjectName = (TextView) topView.findViewById(R.id.tv_project);
            TextView tvStartDate = (TextView) topView.findViewById(R.id.project_date);

            // Written in both states: received plus pending, for example 100 + 30 = 130.
            tvDetailTotal.setText(AppUtils.formatMoneyGrouped(stats.settledTotal + stats.pendingTotal));

            tvProjectName.setText(project.getpName());
            // A new formatter is made on each bind, and the start date is shown as yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            tvStartDate.setText(formatter.format(project.getpDate()));

            TextView tvSettleDate = (TextView) topView.findViewById(R.id.settle_date);
            TextView tvSettleFund = (TextView) topView.findViewById(R.id.settle_fund);
            if (settled) {
                topView.findViewById(R.id.rl_s_date).setVisibility(View.VISIBLE);
                topView.findViewById(R.id.rl_s_fund).setVisibility(View.VISIBLE);
                tvSettleDate.setText(stats.settleDate);
                List<String> funds = stats.fundNames;
                // Shows at most two fund names, comma-joined, and adds "等" when there are more.
                // Examples: [A] gives "A", [A, B, C] gives "A,B等".
                if (funds != null && funds.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < funds.size(); i++) {
                        if (i >= 2) {
                            sb.append("等");
                            break;
                        } else {
                            if (i == 0) {
                                sb.append(funds.get(i));
                            } else {
                                sb.append("," + funds.get(i));
                            }
                        }
                    }
                    tvSettleFund.setText(sb.toString());
                }
            } else {
                // Settle date and fund rows only make sense for settled projects. They are hidden
                // here and shown again in the settled branch above.
                topView.findViewById(R.id.rl_s_date).setVisibility(View.GONE);
                topView.findViewById(R.id.rl_s_fund).setVisibility(View.GONE);
            }
            topView.findViewById(R.id.iv_settle).setVisibility(settled ? View.VISIBLE : View.GONE);

            // Listener is set again on each bind, like the buttons above. onClick handles it by
            // toggling the info block.
            topView.findViewById(R.id.arrow_iv_container).setOnClickListener(this);

            // Replaces the adapter rows with this load's markers. The header view stays in place.
            flowAdapter.setItems(stats.items);
        }
    }

    /**
     * Called only from onCreate. The null checks on the adapter and on its header keep a second
     * call from creating a second adapter or header.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView rvFlows = (RecyclerView) findViewById(R.id.rv_p_flow);
        rvFlows.setLayoutManager(new LinearLayoutManager(this));
        if (flowAdapter == null) {
            flowAdapter = new ExpenseListAdapter2(this);
        }
        rvFlows.setAdapter(flowAdapter);

        if (flowAdapter.getHeaderView() == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.view_ep_list_head, rvFlows, false);
            if (view != null) {
                View viewTitle = view.findViewById(R.id.view_title);
                // The gradient is used when SkinManager.getInstance().isSkinApplied() is false; otherwise the skin-colour
                // rounded rect is used.
                if (!SkinManager.getInstance().isSkinApplied()) {
                    viewTitle.setBackgroundDrawable(new GradientBackgroundDrawable(this, COLOR_START, COLOR_END, false));
                } else {
                    viewTitle.setBackgroundDrawable(AppUtils.roundRectDrawable(this, R.color.skin_color_bg_loan_detail, 30));
                }
                // The returned view, with RecyclerView layout params applied, is the one stored as
                // the header.
                view = AppUtils.setRecyclerLayoutParams(view);
                flowAdapter.setHeaderView(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Expanded goes to rotation 0 with the info block hidden; collapsed goes to 180 with
            // it shown. The flag flips only after the views change.
            case R.id.arrow_iv_container: {
                View arrowContainer = findViewById(R.id.arrow_iv_container);
                View infoView = findViewById(R.id.ll_p_msg);
                if (headExpanded) {
                    arrowContainer.setRotation(0);
                    infoView.setVisibility(View.GONE);
                } else {
                    arrowContainer.setRotation(180);
                    infoView.setVisibility(View.VISIBLE);
                }
                headExpanded = !headExpanded;
                break;
            }
            // Settled: asks to cancel the settlement. Otherwise: logs an event and opens the edit
            // screen for this project.
            case R.id.btn_add_record:
                if (settled) {
                    confirmCancelSettle();
                } else {
                    EventTracker.onEvent(asContext(), "ep_add_record", "项目详情--再记一笔");
                    intent = ExpenseEditActivity.newProjectIntent(this, project);
                    startActivity(intent);
                }
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;
            // Settled: this button is the delete button. Otherwise: opens the settle screen with
            // the project name.
            case R.id.btn_settle:
                if (settled) {
                    confirmDelete();
                } else {
                    EventTracker.onEvent(asContext(), "ep_settle", "项目详情-全领款结清");
                    intent = ExpenseSettleActivity.newIntent(this, projectName);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * cancelSettle runs only from the positive button. The negative button has no listener, so it
     * only closes the dialog.
     */
    private void confirmCancelSettle() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("你确定要取消结清此项目吗? 确认后所有流水的结清状态将被删除哦。");
        dialog.setNegativeButton("关闭", null);
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelSettle();
            }
        });
        dialog.show();
    }

    /**
     * Calls the charge service's deleteProject with the loaded project. The Integer it emits is
     * the count that the subscriber checks.
     */
    private void cancelSettle() {
        addDisposable(DataManager.getInstance().getExpenseChargeService().deleteProject(this, project)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A count of 0 means nothing changed. A success posts RefreshEvent(4),
                        // which triggers loadProject through the bus, and schedules a sync.
                        if (integer > 0) {
                            showToast("取消结清成功!");
                            JZApp.getEBus().post(new RefreshEvent(4));
                            JZApp.doDelaySync();
                        } else {
                            showToast("流水不存在,请重试");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("取消结清失败");
                        logger.d("cancelEpSettle failed ", throwable);
                    }
                }));
    }

    /**
     * On confirm, deleteProject starts the asynchronous delete and the dialog is then dismissed.
     * The result is handled in deleteProject's subscriber.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除此项目后，项目里的所有流水将会被删除哦")
                .setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProject();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * A count above 0 shows a toast, posts RefreshEvent(4) for bus subscribers, schedules a sync
     * and closes this screen. A count of 0, or an error, shows a toast and leaves the screen open.
     */
    private void deleteProject() {
        addDisposable(DataManager.getInstance().getExpenseProjectService().deleteExpenseProject(this, project)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功!");
                            JZApp.getEBus().post(new RefreshEvent(4));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("删除出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("delete expenseProject failed ", throwable);
                        showToast("删除出错了!");
                    }
                }));
    }


    /**
     * Accumulator for one load. The totals start at 0, and fundNames starts as an empty list that
     * is filled only for settled projects.
     */
    static class ProjectStats {
        List<ExpenseMarker> items;
        String settleDate;
        double settledTotal, chargeTotal, pendingTotal;
        List<String> fundNames = new ArrayList<>();
    }
}
