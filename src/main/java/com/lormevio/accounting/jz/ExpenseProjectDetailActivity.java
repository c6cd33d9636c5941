/*
 * Shows one expense-reimbursement project. It loads the project by id, loads its entries, totals
 * them into a summary, and shows that summary in a header above the entry list. onCreate or
 * onNewIntent reads the project id and a settled flag from the intent. loadData then chains the
 * project lookup into the entry query, and showSummary fills the header that initViews moved into
 * the adapter, so initViews must run before a summary can appear. The shared `done` flag starts
 * from the intent, is replaced by the loaded project's own flag, and decides which buttons, labels
 * and actions are offered.
 */
package com.lormevio.accounting.jz;

import a.a.al;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.view.ProjectFlowAdapter;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseEntry;
import com.lormevio.accounting.data.expense.ExpenseProjectItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.BookCoverDrawable;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Result;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExpenseProjectDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys written by createIntent and read back in both onCreate and onNewIntent.
     */
    private static final String PARAM_PROJECT_KEY = "PARAM_PROJECT";
    private static final String PARAM_DONE_KEY = "PARAM_DONE";

    /**
     * Start and end colors of the gradient BookCoverDrawable paints behind the title when no skin
     * is enabled.
     */
    private static final int GRADIENT_START_COLOR = 0xff5faffd;
    private static final int GRADIENT_END_COLOR = 0xff7be2fe;

    private String projectId;
    private boolean done;//是否已经全部结清
    /**
     * Set by showSummary from the loaded summary and used by the add-record and delete actions; it
     * stays null until a load succeeds, and those buttons only get listeners in that same
     * showSummary call.
     */
    private ExpenseProject project;
    /**
     * Tracks whether the project details block ll_p_msg is shown; it starts true and flips on each
     * click of the arrow container.
     */
    private boolean expanded = true;

    private ProjectFlowAdapter adapter;

    /**
     * Totals for one load; loadData creates a fresh instance each time, so a reload starts every
     * amount at zero instead of adding to old totals.
     */
    static class ProjectSummary {
        ExpenseProject project;
        List<ExpenseEntry> items;
        String settleDate;
        double expenseAmount;
        double pendingAmount;//待报销金额
        double paidAmount;// 已领款金额
        /**
         * Fund names of reimbursement entries, each kept once; it is filled only when the project
         * is settled.
         */
        List<String> settledItems = new ArrayList<>();
    }

    /**
     * hasSettled only seeds `done` until loadData replaces it with the flag stored on the project.
     */
    public static Intent createIntent(Context context, String projectId, boolean hasSettled) {
        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(PARAM_PROJECT_KEY, projectId);
        intent.putExtra(PARAM_DONE_KEY, hasSettled);
        return intent;
    }

    /**
     * Reuses the running activity for another project. setIntent makes getIntent return the new
     * extras, then it reloads, or closes on an empty id. Views are not rebuilt here because
     * onCreate already set up the adapter and header.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        projectId = getIntent().getStringExtra(PARAM_PROJECT_KEY);
        done = getIntent().getBooleanExtra(PARAM_DONE_KEY, false);

        if (TextUtils.isEmpty(projectId)) {
            finish();
        } else {
            loadData();
        }
    }

    /**
     * A missing or empty id closes the screen before any view or subscription exists. The bus
     * subscription goes through addDisposable, and every ProjectChangedEvent reloads the data,
     * including the one deleteProject posts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_project_detail);
        projectId = getIntent().getStringExtra(PARAM_PROJECT_KEY);
        done = getIntent().getBooleanExtra(PARAM_DONE_KEY, false);

        if (TextUtils.isEmpty(projectId)) {
            finish();
            return;
        }

        initViews();
        loadData();

        addDisposable(JZApp.getEBus().ensureSubscribe()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof ProjectChangedEvent) {
                            loadData();
                        }
                    }
                }));
    }

    /**
     * A lookup with no project throws DataNotFoundException inside flatMap. It then reaches the
     * error consumer, which logs it, shows a failure toast and finishes. The entry query is keyed
     * by the project's user id plus "_expense" and gets the stored settled flag, not the intent's.
     */
    private void loadData() {
        final ProjectSummary summary = new ProjectSummary();
        final DataManager manager = DataManager.getInstance();
        addDisposable(manager.getExpenseProjectService().getProjectById(ExpenseProjectDetailActivity.this, projectId)
                .flatMap(new Function<Result<ExpenseProject>, al<List<ExpenseEntry>>>() {
                    @Override
                    public al<List<ExpenseEntry>> apply(Result<ExpenseProject> expenseProjectResult) throws Exception {
                        ExpenseProject project = null;
                        if (expenseProjectResult.isPresent()) {
                            project = expenseProjectResult.get();
                        }
                        if (project == null) {
                            throw new DataNotFoundException("get project by id failed");
                        }
                        // An iend of 1 marks the project as fully settled. The assignment runs in
                        // the chain before results reach the subscriber, so the totalling loop and
                        // showSummary see this value.
                        done = project.getIend() == 1;//是否已经全部结清
                        summary.project = project;
                        return manager.getExpenseChargeService().getProjectEntries(getContext(), projectId, done, project.getUserId() + "_expense");
                    }
                })
                .compose(JZApp.<List<ExpenseEntry>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseEntry>>() {
                    @Override
                    public void accept(List<ExpenseEntry> expenseEntries) throws Exception {
                        // A null or empty entry list closes the screen rather than showing an
                        // empty project.
                        if (expenseEntries != null && expenseEntries.size() > 0) {
                            summary.items = expenseEntries;
                            // Entries split by runtime type. Project items add to the paid and
                            // pending totals, ChargeItemData adds its money to expenseAmount, and
                            // every remaining entry is treated as EChargeItemData and also adds to
                            // expenseAmount.
                            for (ExpenseEntry item : expenseEntries) {
                                if (item instanceof ExpenseProjectItem) {
                                    ExpenseProjectItem projectItem = (ExpenseProjectItem) item;
                                    // For a settled project, the date of the first project item in
                                    // list order becomes the settle date; later items cannot
                                    // overwrite it.
                                    if (done && summary.settleDate == null) {
                                        summary.settleDate = projectItem.date;
                                    }
                                    summary.paidAmount += projectItem.paidAmount;
                                    summary.pendingAmount += projectItem.pendingAmount;
                                } else if (item instanceof ChargeItemData) {
                                    ChargeItemData chargeItem = (ChargeItemData) item;
                                    summary.expenseAmount += chargeItem.getMoney();
                                } else {
                                    EChargeItemData reimburseItem = (EChargeItemData) item;
                                    summary.expenseAmount += reimburseItem.money;
                                    if (done) {
                                        // Removing before adding keeps each fund name once,
                                        // ordered by its last occurrence. For entries with funds
                                        // A, B, A the list goes [A], then [A, B], then [B, A].
                                        String fundId = reimburseItem.fundName;
                                        summary.settledItems.remove(fundId);
                                        summary.settledItems.add(fundId);
                                    }
                                }
                            }
                            showSummary(summary);
                        } else {
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("get project or chargelist failed ", throwable);
                        showToast("加载失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Returns without touching the screen when initViews found no header. A settled project hides
     * the add button, divider and delete button and relabels the settle button to delete. An open
     * project shows delete and wires the add button.
     */
    private void showSummary(ProjectSummary summary) {
        View headlessView = adapter.getHeaderView();
        if (headlessView == null) {
            return;
        }
        TextView settleButton = (TextView) findViewById(R.id.btn_settle);
        settleButton.setOnClickListener(this);

        if (done) {
            findViewById(R.id.btn_add_record).setVisibility(View.GONE);
            findViewById(R.id.v_div).setVisibility(View.GONE);
            findViewById(R.id.btn_delete).setVisibility(View.GONE);
            settleButton.setText("删除");
        } else {
            View deleteBtn = findViewById(R.id.btn_delete);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(this);

            findViewById(R.id.btn_add_record).setOnClickListener(this);
        }

        project = summary.project;

        TextView headName = (TextView) headlessView.findViewById(R.id.head_name);
        TextView headMoney = (TextView) headlessView.findViewById(R.id.head_money);
        TextView centerName = (TextView) headlessView.findViewById(R.id.center_name);
        TextView centerMoney = (TextView) headlessView.findViewById(R.id.center_money);

        if (done) {
            headName.setText("已领款金额");
            // The settled head amount is paid plus the expense total, for example 500 paid and -20
            // expense gives 480. It is written only when paidAmount is positive, otherwise the
            // field keeps whatever text it had.
            if (summary.paidAmount > 0) {
                headMoney.setText(AppUtils.formatMoney(summary.paidAmount + summary.expenseAmount));
            }
            centerName.setText("报销损益");
            centerMoney.setText(AppUtils.formatMoney(summary.expenseAmount));
        } else {
            headName.setText("待报销金额");
            // Pending amounts of zero or below show a literal "0.00" instead of going through
            // formatMoney.
            headMoney.setText(summary.pendingAmount > 0 ? AppUtils.formatMoney(summary.pendingAmount) : "0.00");

            // An open project with an expense total of exactly zero shows the paid-amount label,
            // and fills the paid value only if it is positive. Any nonzero total shows the expense
            // result instead.
            if (summary.expenseAmount == 0) {
                centerName.setText("领款金额");
                if (summary.paidAmount > 0) {
                    centerMoney.setText(AppUtils.formatMoney(summary.paidAmount));
                }
            } else {
                centerName.setText("报销损益");
                centerMoney.setText(AppUtils.formatMoney(summary.expenseAmount));
            }
        }

        TextView projectMoney = (TextView) headlessView.findViewById(R.id.total_money);
        TextView projectName = (TextView) headlessView.findViewById(R.id.tv_project);
        TextView projectDate = (TextView) headlessView.findViewById(R.id.project_date);
        // The project total is paid plus pending in both states, for example 300 paid and 200
        // pending shows 500.
        projectMoney.setText(AppUtils.formatMoney(summary.paidAmount + summary.pendingAmount));
        projectName.setText(project.getpName());
        // Formats the project date as year-month-day digits, e.g. 2-digit month and day padded
        // with zeros.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        projectDate.setText(format.format(project.getpDate()));

        TextView settleDateText = (TextView) headlessView.findViewById(R.id.settle_date);
        TextView settledFundText = (TextView) headlessView.findViewById(R.id.settle_fund);
        if (done) {
            headlessView.findViewById(R.id.rl_s_date).setVisibility(View.VISIBLE);
            headlessView.findViewById(R.id.rl_s_fund).setVisibility(View.VISIBLE);
            settleDateText.setText(summary.settleDate);
            List<String> settledItems = summary.settledItems;
            if (settledItems != null && settledItems.size() > 0) {
                StringBuilder fundBuilder = new StringBuilder();
                // Joins at most two fund names with a comma and appends 等 when a third exists. [A,
                // B, C, D] gives "A,B等", and [A] gives "A".
                for (int i = 0; i < settledItems.size(); i++) {
                    if (i < 2) {
                        fundBuilder.append(i == 0 ? settledItems.get(i) : "," + settledItems.get(i));
                    } else {
                        fundBuilder.append("等");
                        break;
                    }
                }
                settledFundText.setText(fundBuilder.toString());
            }
        } else {
            headlessView.findViewById(R.id.rl_s_date).setVisibility(View.GONE);
            headlessView.findViewById(R.id.rl_s_fund).setVisibility(View.GONE);
        }

        // 已结清标记
        headlessView.findViewById(R.id.iv_settle).setVisibility(done ? View.VISIBLE : View.GONE);
        // The arrow container toggles the details block; see the first case in onClick.
        headlessView.findViewById(R.id.arrow_iv_container).setOnClickListener(this);

        // The entry list is set last, after every header field is filled, and the header stays
        // attached through the adapter.
        adapter.setData(summary.items);
    }


    /**
     * Creates the adapter once and gives the list a vertical layout manager. The header layout is
     * taken from the activity layout and given its title background. AppUtils.detachView then
     * detaches it from its place, and the adapter receives it as its header so it scrolls with the
     * entries. The getHeaderView check keeps this setup to a single pass.
     */
    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_p_flow);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (adapter == null) {
            adapter = new ProjectFlowAdapter(this);
        }
        recyclerView.setAdapter(adapter);

        if (adapter.getHeaderView() == null) {
            View header = findViewById(R.id.rl_header);
            if (header != null) {
                View titleLl = findViewById(R.id.ll_title);
                // Without an enabled skin the title gets the fixed gradient; with one it gets a
                // drawable built from the skin color resource.
                if (!SkinManager.getInstance().isSkinEnabled()) {
                    titleLl.setBackground(new BookCoverDrawable(this, GRADIENT_START_COLOR, GRADIENT_END_COLOR, false));
                } else {
                    titleLl.setBackground(AppUtils.createSkinDrawable(this, R.color.skin_color_bg_loan_detail, 30));
                }

                header = AppUtils.detachView(header);

                adapter.setHeaderView(header);
            }
        }
    }

    /**
     * Handles every button wired in showSummary. btn_settle deletes when the project is settled
     * and otherwise opens the settle screen for projectId. btn_delete always asks before deleting.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.arrow_iv_container:
                View container = findViewById(R.id.arrow_iv_container);
                View arrowIv = findViewById(R.id.ll_p_msg);
                // Collapsing sets the container rotation to 0 and hides the details, while
                // expanding rotates it 180 degrees and shows them again.
                if (expanded) {
                    container.setRotation(0f);
                    arrowIv.setVisibility(View.GONE);
                } else {
                    container.setRotation(180f);
                    arrowIv.setVisibility(View.VISIBLE);
                }
                expanded = !expanded;
                break;
            case R.id.btn_add_record:
                EventTracker.onEvent(getContext(), "ep_add_record", "项目详情--再记一笔");
                intent = ExpenseEditActivity.newProjectIntent(this, project);
                startActivity(intent);
                break;
            case R.id.btn_settle:
                if (done) {
                    showDeleteDialog();
                } else {
                    EventTracker.onEvent(getContext(), "ep_settle", "项目详情-全领款结清");
                    intent = ExpenseSettleActivity.newIntent(this, projectId);
                    startActivity(intent);
                }
                break;

            case R.id.btn_delete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * Only the positive button starts deleteProject; the negative button has no listener and just
     * closes the dialog.
     */
    private void showDeleteDialog() {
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
     * A positive count from deleteProject means success. The method then posts ProjectChangedEvent
     * with code 4, schedules a delayed sync and finishes. A count of zero or an error shows a
     * failure toast and leaves the screen open.
     */
    private void deleteProject() {
        addDisposable(DataManager.getInstance().getExpenseProjectService().deleteProject(this, project)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功!");
                            JZApp.getEBus().post(new ProjectChangedEvent(4));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("删除出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("delete expenseProject failed ", throwable);
                        showToast("删除出错了!");
                    }
                }));
    }
}
