/*
 * Shows one list of expense markers for the current user: either expense projects or charges
 * without a project, picked by the isProject extra and filtered by the done extra. onCreate reads
 * both flags, builds the title from them, runs one loader and then subscribes to the app event
 * bus. Every later RefreshEvent reruns the same loader. Both loaders hand a non-null result to
 * showList and handle a failure by showing a toast and finishing the screen.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

/**
 * To display expense project list or flow list.
 */

public class ExpenseListActivity extends BaseActivity {

    /**
     * Intent extra keys. The value under EXTRA_DONE is stored in settled, which is both the
     * service filter and the title prefix; EXTRA_PROJECT picks which loader runs.
     */
    private static final String EXTRA_DONE = "PARAM_DONE";
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";

    private boolean settled;
    private boolean isProject;


    /**
     * For example, createIntent(ctx, true, false) opens the screen with settled = true and
     * isProject = false, so it loads charges without a project and titles itself "领款结清" + "流水".
     */
    public static Intent createIntent(Context context, boolean done, boolean isProject) {
        Intent intent = new Intent(context, ExpenseListActivity.class);
        intent.putExtra(EXTRA_DONE, done);
        intent.putExtra(EXTRA_PROJECT, isProject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);

        // These must be read before initToolbar(), because the title is built from both flags.
        settled = getIntent().getBooleanExtra(EXTRA_DONE, false);
        isProject = getIntent().getBooleanExtra(EXTRA_PROJECT, false);
        // 初始化title
        initToolbar();
        // 加载数据
        if (isProject) {
            loadProjects();
        } else {
            loadCharges();
        }

        // Registered through addDisposable like the loaders. Events that are not RefreshEvent are
        // ignored, and isProject is fixed after onCreate, so a refresh always repeats the loader
        // chosen at start.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof RefreshEvent) {
                    if (isProject) {
                        loadProjects();
                    } else {
                        loadCharges();
                    }
                }
            }
        }));
    }

    /**
     * Loads expense projects for the current user, filtered by the settled flag. A null result
     * leaves the list untouched, and an empty result clears it. A load error closes the
     * screen.
     */
    private void loadProjects() {
        addDisposable(DataManager.getInstance().getExpenseProjectService()
                .getExpenseProjectItems(this, JZApp.getCurrentUser().getUserId(), settled)
                .compose(JZApp.<List<ExpenseMarker>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseMarker>>() {
                    @Override
                    public void accept(List<ExpenseMarker> markers) throws Exception {
                        if (markers != null) {
                            showList(markers);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expenseProjects failed ", throwable);
                        showToast("获取列表失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Same flow as loadProjects, but for expense charges. Empty results clear the list, and
     * errors finish the activity.
     */
    private void loadCharges() {
        addDisposable(DataManager.getInstance().getExpenseChargeService()
                .getNoProjectChargeDates(this, JZApp.getCurrentUser().getUserId(), settled)
                .compose(JZApp.<List<ExpenseMarker>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseMarker>>() {
                    @Override
                    public void accept(List<ExpenseMarker> entries) throws Exception {
                        if (entries != null) {
                            showList(entries);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expenseCharges failed ", throwable);
                        showToast("获取列表失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Runs again on every load or refresh. It looks up the RecyclerView and installs a new layout
     * manager and a new adapter each time, so a reload rebuilds the whole list instead of updating
     * the old adapter.
     */
    private void showList(List<ExpenseMarker> charges) {
        RecyclerView rvContent = (RecyclerView) findViewById(R.id.rv_expense_charge);
        rvContent.setLayoutManager(new LinearLayoutManager(asContext()));
        ExpenseListAdapter adapter = new ExpenseListAdapter(asContext(), charges, false);
        rvContent.setAdapter(adapter);
    }

    /**
     * Title is a prefix chosen by settled plus a suffix chosen by isProject, giving four possible
     * titles. setSupportActionBar is called only after the title text is set.
     */
    private void initToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        StringBuilder sb = new StringBuilder();
        if (settled) {
            sb.append("领款结清");
        } else {
            sb.append("报销");
        }

        if (isProject) {
            sb.append("项目");
        } else {
            sb.append("流水");
        }

        toolbar.setTitle(sb.toString());
        setSupportActionBar(toolbar);
    }
}
