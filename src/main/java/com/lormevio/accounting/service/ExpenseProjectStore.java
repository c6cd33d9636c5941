/*
 * Declares storage for expense projects and their sync rows. Reads and writes return RxJava
 * Singles, so nothing touches storage until they are subscribed. Of the three sync methods, two
 * are direct calls that can throw SQLException, and the merge reports its outcome as a boolean.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Projects that advance expenses belong to, with the sync rows.
 */
public interface ExpenseProjectStore {

    Single<Integer> addExpenseProject(Context context, ExpenseProject project);

    Single<Integer> updateExpenseProject(Context context, ExpenseProject project);

    Single<List<ExpenseProject>> getUserExpenseProjects(Context context, String userId);

    Single<Optional<ExpenseProject>> getExpenseProject(Context context, String payProjectId);

    Single<List<ExpenseMarker>> getExpenseProjectItems(Context context, String userId, boolean isEnd);

    Single<Integer> deleteExpenseProject(Context context, ExpenseProject project);

    /**
     * Unlike deleteExpenseProject, which emits an Integer, this emits a Boolean, so the caller
     * gets a yes or no rather than a row count.
     */
    Single<Boolean> deleteExpenseProjectIfEmpty(Context context, ExpenseProject project);

    Single<Integer> clearUserExpenseData(Context context, String userId);

    int deleteUserExpenseProjects(Context context, String userId) throws SQLException;

    List<ExpenseProject.Raw> getExpenseProjectSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeExpenseProjectSyncData(Context context, Iterator<ExpenseProject.Raw> newData, String userId, long oldVersion, long newVersion);
}
