/*
 * Loads the built-in account kinds off the main thread, arranges them as expandable groups with
 * their sub kinds, and turns a tap on a kind into either a result for the caller or the start of
 * that kind's add screen. The mode is read once from the start intent in onCreate. It decides
 * which top kinds are shown and what a choice does. The adapter is filled only after the query
 * returns, so until then the click listeners have no rows to act on. In the default mode, an
 * event-bus subscription closes the chooser once any account change is posted.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountExpandableAdapter;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Chooser of the kind of a new fund account: the built-in kinds (accounts without a user) in
 * groups, each top kind with its sub kinds. In the default mode the chosen kind opens the screen
 * that adds an account of it; in the popular mode the kind is handed back to the caller.
 */
public class FundAccountTypeActivity extends BaseActivity {

    /**
     * Boolean extra set only by createPopularIntent; when it is absent, onCreate reads false and
     * the screen runs in the default mode.
     */
    private static final String EXTRA_POPULAR = "PARAM_POPULAR";
    /**
     * May hold null, since callers of createIntentForDefault may pass no source.
     */
    private static final String EXTRA_FROM = "PARAM_FROM";
    /** The parent of the top kinds, which have none stored. */
    private static final String KINDS_ROOT = "0";

    /**
     * Created in onCreate before anything reads it; both click listeners and showKinds share it.
     */
    private FundAccountExpandableAdapter adapter;
    /**
     * Fixed for the life of the screen; showKinds, onKindChosen and the event subscription all
     * branch on it.
     */
    private boolean popular;

    /**
     * Leaves the popular extra unset, so a chosen kind opens its add screen rather than being
     * returned.
     */
    public static Intent createIntentForDefault(Context context, @Nullable String from) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    /**
     * Only the kinds of plain accounts are offered, and the chosen one comes back as the result
     * extra {@link AddNormalAccountActivity#EXTRA_FUND_ACCOUNT}.
     */
    public static Intent createPopularIntent(Context context) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_POPULAR, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        // Read before the title, the listeners and the load, because all of them depend on the
        // mode.
        popular = getIntent().getBooleanExtra(EXTRA_POPULAR, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(popular ? "选择账户类型" : "添加账户");
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.fund_type_list);
        adapter = new FundAccountExpandableAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A kind with sub kinds only opens or closes its group.
                if (adapter.getChildrenCount(groupPosition) > 0) {
                    return false;
                }
                // Only groups with no children reach this line, so an empty top kind acts as a
                // choice. Returning true keeps the list from toggling it.
                onKindChosen(adapter.getGroups().get(groupPosition));
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The cast holds because showKinds fills every child list with FundAccount rows.
                onKindChosen((FundAccount) adapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        // Runs asynchronously, and the screen shows an empty list until the result arrives.
        loadKinds();
        // Once an account is added the chooser has done its job.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // In popular mode an account change leaves the screen open; only a choice finishes
                // it there.
                if (o instanceof AccountChangedEvent && !popular) {
                    finish();
                }
            }
        }));
    }

    private void loadKinds() {
        final Context context = getApplicationContext();
        addDisposable(Single.fromCallable(new Callable<List<FundAccount>>() {
            @Override
            public List<FundAccount> call() throws Exception {
                // Built-in kinds are rows with no user id. Only rows with idisplay 1 are returned,
                // ascending by iorder, so groups and children keep that order.
                return DBHelper.getInstance(context).getFundAccountDao().queryBuilder()
                        .orderBy("iorder", true)
                        .where().isNull("cuserid")
                        .and().eq("idisplay", 1)
                        .query();
            }
        }).compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> kinds) {
                        showKinds(kinds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the adapter is never filled, and the user sees a toast over
                        // an empty list.
                        logger.d("load fund kinds failed->", throwable);
                        showToast("读取账户类型失败");
                    }
                }));
    }

    /**
     * Works in two passes. First, top kinds (no parent) become groups, limited to plain kinds in
     * popular mode. Second, each kind with a parent is appended to the child list of the group
     * whose id equals its parent's. Example: kinds A (top), B (parent A) and C (top, credit) in
     * popular mode give groups [A] and children {0: [B]}. C and any sub kinds of C are dropped,
     * because no group matches them.
     */
    private void showKinds(List<FundAccount> kinds) {
        List<FundAccount> groups = new ArrayList<>();
        for (FundAccount kind : kinds) {
            if (kind.getParent() == null && (!popular || isPlainKind(kind))) {
                groups.add(kind);
            }
        }
        // Keyed by the index into groups, so the map is only meaningful together with that list. A
        // group with no entry has no children.
        Map<Integer, List<FundAccount>> children = new HashMap<>();
        for (FundAccount kind : kinds) {
            FundAccount parent = kind.getParent();
            if (parent == null) {
                continue;
            }
            // The loop does not stop at a match, so every group with that id receives the kind.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getFundId().equals(parent.getFundId())) {
                    List<FundAccount> list = children.get(i);
                    if (list == null) {
                        list = new ArrayList<>();
                        children.put(i, list);
                    }
                    list.add(kind);
                }
            }
        }
        adapter.setData(groups, children);
    }

    /**
     * Builds an explicit intent from a class name under the jz package, so these screens need no
     * import here. A name with no matching activity fails only at startActivity.
     */
    private Intent screen(String name) {
        return new Intent().setClassName(this, "com.lormevio.accounting.jz." + name);
    }

    /**
     * The checks are the same special kinds that onKindChosen sends to their own screens. Popular
     * mode therefore offers only kinds that would reach AddNormalAccountActivity.
     */
    private static boolean isPlainKind(FundAccount kind) {
        String id = kind.getFundId();
        return !(FundAccount.isCreditTypeAccount(id) || FundAccount.isAntCashNowAccount(id)
                || FundAccount.isLoanTypeAccount(id) || FundAccount.isFixedFINPROAccount(id)
                || FundAccount.isHouseLoanAccount(id) || FundAccount.isExpenseTypeAccount(id));
    }

    private void onKindChosen(FundAccount kind) {
        // Hands back the kind row itself, not a new account, and skips the routing below.
        if (popular) {
            Intent data = new Intent();
            data.putExtra(AddNormalAccountActivity.EXTRA_FUND_ACCOUNT, kind);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // Sub kinds are added like their top kind. The add screens of the other kinds take the
        // new account's kind under the extras below and are started by component name.
        String id = kind.getParent() == null || KINDS_ROOT.equals(kind.getParent().getFundId())
                ? kind.getFundId() : kind.getParent().getFundId();
        // Example: a sub kind whose parent id is X is routed by X; a top kind, or one whose parent
        // is the root, is routed by its own id.
        Intent intent;
        if (FundAccount.isCreditTypeAccount(id)) {
            intent = screen("fundAccount.AddCreditAccountActivity").putExtra("PARAM_PARENT_FUND_ACCOUNT", kind);
        } else if (FundAccount.isHouseLoanAccount(id)) {
            intent = screen("houseLoan.AddHouseLoanActivity").putExtra("PARAM_PARENT_FUND_ACCOUNT", kind);
        } else if (FundAccount.isFixedFINPROAccount(id)) {
            // That screen makes (or shows) the user's own account under a kind it is given, and
            // tells a kind from such an account by the parent not being 17 (isSubAccount): a top
            // kind goes as one under the kinds' root.
            if (kind.getParent() == null) {
                // This sets the parent on the same object the adapter holds, so it stays set if
                // the kind is chosen again while the screen lives. It is not written to the
                // database here.
                kind.setParent(new FundAccount(KINDS_ROOT));
            }
            intent = screen("fixedFINProdcut.AddFixedFINProductActivity").putExtra("PARAM_FUND_ACCOUNT", kind);
        } else if (FundAccount.isAntCashNowAccount(id)) {
            // This screen, like the expense screen, is started without the chosen kind.
            intent = screen("antLoan.AddAntLoanAccountActivity");
        } else if (FundAccount.isLoanTypeAccount(id)) {
            intent = screen("loanOwed.AddLoanOwedActivity").putExtra("PARAM_SELECTED_ACCOUNT", kind);
        } else if (FundAccount.isExpenseTypeAccount(id)) {
            intent = screen("expense.ExpenseActivity");
        } else {
            // Every kind not matched above goes to the normal add screen.
            intent = AddNormalAccountActivity.newIntent(this, null, kind);
        }
        // The chooser stays open behind the add screen; in default mode it closes on the
        // account-changed event subscribed in onCreate.
        startActivity(intent);
    }
}
