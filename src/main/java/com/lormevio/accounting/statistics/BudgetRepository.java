/*
 * Stores budgets through DBHelper's budget DAO. Queries and writes are RxJava Singles built with
 * fromCallable, so nothing reaches the database until subscription. Before each add or update,
 * stamp writes the user's next version, the current time and an operation type onto the budget: 0
 * for add, 1 for update. The raw sync read, the merge and the per-user delete hand the Budget
 * classes to RawSync and run synchronously.
 */
package com.lormevio.accounting.statistics;

import com.lormevio.accounting.db.RawSync;
import java.util.Iterator;
import java.sql.SQLException;
import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.service.BudgetService;
import com.lormevio.accounting.service.VersionProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Local store of budgets, stamping version, write date and operation type like the other stores
 * so the rows sync.
 */
public class BudgetRepository implements BudgetService {

    /**
     * Gives the user's current version; stamp adds one to it for every write.
     */
    private final VersionProvider versionProvider;

    public BudgetRepository(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * The book's live budgets whose period holds the date, week budgets first, then month, then
     * year.
     */
    @Override
    public Single<List<Budget>> getBudgetsAtDate(final Context context, final String userId,
                                                 final BooksType booksType, final Date date) {
        // The query runs on whatever thread subscribes to the Single, at subscription time.
        return Single.fromCallable(new Callable<List<Budget>>() {
            @Override
            public List<Budget> call() throws Exception {
                // and(5) joins the five where clauses before it. Rows with operatortype 2 are left
                // out. A budget matches when csdate <= date <= cedate, so one that starts or ends
                // on the date itself is included. Rows are sorted by ascending itype.
                return DBHelper.getInstance(context).getBudgetDao().queryBuilder()
                        .orderBy("itype", true)
                        .where().eq("cuserid", userId)
                        .eq("cbooksid", booksType.getBooksId())
                        .ne("operatortype", 2)
                        .le("csdate", date)
                        .ge("cedate", date)
                        .and(5)
                        .query();
            }
        });
    }

    @Override
    public Single<Integer> addBudget(final Context context, final Budget budget) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Stamping happens before create, so the stored row already carries the new
                // version; the Single emits create's row count.
                stamp(context, budget, 0);
                return DBHelper.getInstance(context).getBudgetDao().create(budget);
            }
        });
    }

    @Override
    public Single<Integer> updateBudget(final Context context, final Budget budget) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The same stamp with type 1, then update writes the whole budget and emits its
                // row count.
                stamp(context, budget, 1);
                return DBHelper.getInstance(context).getBudgetDao().update(budget);
            }
        });
    }

    private void stamp(Context context, Budget budget, int operationType) {
        // The version is read fresh on each write and not cached: a user at version 41 gets 42 on
        // the budget, and the provider's own value is not changed here.
        budget.setVersion(versionProvider.getVersionSync(context, budget.getUserId()) + 1);
        budget.setUpdateTime(new Date());
        budget.setOperationType(operationType);
    }

    @Override
    public List<Budget.Raw> getRawBudgetsSince(Context context, String userId, long version) throws SQLException {
        // Synchronous: RawSync reads the user's budget rows for that version, and a SQLException
        // goes to the caller.
        return RawSync.since(context, Budget.Raw.class, userId, version);
    }

    @Override
    public boolean mergeRawBudgets(Context context, Iterator<Budget.Raw> rows, String userId, long localVersion, long serverVersion) {
        // Errors arrive as the boolean result, not as an exception.
        return RawSync.merge(context, Budget.Raw.class, rows, userId, localVersion, serverVersion);
    }

    @Override
    public int deleteBudgetsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, Budget.class, userId);
    }
}
