/*
 * Lists the current user's expense items: projects or charges, and done or not done, as chosen by
 * two boolean extras that createIntent packs. onCreate reads the extras, titles the toolbar and
 * runs the matching load. It runs that same load again whenever a ProjectChangedEvent arrives from
 * JZApp.getEBus(). A successful load rebuilds the RecyclerView, while a failed load shows a toast
 * and closes the screen.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.view.ExpenseListAdapter;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.manager.DataManager;

import java.util.List;

public class ExpenseListActivity extends BaseActivity {

    /**
     * Intent extra keys. createIntent writes them and onCreate reads them back, so both sides must
     * use these same constants.
     */
    private static final String EXTRA_DONE = "PARAM_DONE";

    private static final String EXTRA_PROJECT = "PARAM_PROJECT";

    /**
     * Both flags are read once in onCreate and fixed for the activity's life. Every later load
     * reuses them.
     */
    private boolean isDone;

    private boolean isProject;

    /**
     * Use this to start the screen. For example, createIntent(ctx, true, false) asks for the done
     * charges of the current user.
     */
    public static Intent createIntent(Context context, boolean isDone, boolean isProject) {
        Intent intent = new Intent(context, ExpenseListActivity.class);
        intent.putExtra(EXTRA_DONE, isDone);
        intent.putExtra(EXTRA_PROJECT, isProject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);

        // A missing extra reads as false, so a bare Intent opens the not-done charge list.
        isDone = getIntent().getBooleanExtra(EXTRA_DONE, false);
        isProject = getIntent().getBooleanExtra(EXTRA_PROJECT, false);

        initToolbar();
        if (isProject) {
            loadProjects();
        } else {
            loadCharges();
        }

        // Reloads the same kind of list that onCreate chose, so a project change elsewhere
        // refreshes whatever this screen is showing.
        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof ProjectChangedEvent) {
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
     * Fetches projects for the current user id, filtered by isDone. The result goes to showList,
     * and the failure handler closes the screen.
     */
    private void loadProjects() {
        addDisposable(DataManager.getInstance().getExpenseProjectService()
                .getExpenseProjects(this, JZApp.getCurrentUser().getUserId(), isDone)
                .a(JZApp.workerSThreadChange())
                .a(new g<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> expenseProjects) throws Exception {
                        // A null result leaves the list unchanged; an empty one clears it.
                        if (expenseProjects != null) {
                            showList(expenseProjects);
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure logs the error, shows a toast and finishes the activity, so
                        // the user never sees a stale or half-filled list.
                        log.d("load expenseProjects failed ", throwable);
                        showToast("获取列表失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Same flow as loadProjects, but it reads from the charge service. Both paths feed one
     * showList, so they share a layout and an adapter.
     */
    private void loadCharges() {
        addDisposable(DataManager.getInstance().getExpenseChargeService()
                .getExpenseCharges(this, JZApp.getCurrentUser().getUserId(), isDone)
                .a(JZApp.workerSThreadChange())
                .a(new g<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> expenseCharges) throws Exception {
                        if (expenseCharges != null) {
                            showList(expenseCharges);
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load expenseCharges failed ", throwable);
                        showToast("获取列表失败了! ");
                        finish();
                    }
                }));
    }

    /**
     * Every call sets a fresh layout manager and a new adapter, so a reload replaces the whole
     * list instead of updating the old adapter.
     */
    private void showList(List<ExpenseItem> expenseProjects) {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_expense_charge);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new ExpenseListAdapter(getContext(), expenseProjects, false));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title joins two parts, one chosen by isDone and one by isProject. For example,
        // isDone=false and isProject=true gives "报销项目".
        toolbar.setTitle((isDone ? "领款结清" : "报销") + (isProject ? "项目" : "流水"));
        setSupportActionBar(toolbar);
    }

}
