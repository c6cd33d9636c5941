/*
 * Contract for a book's budgets: the budgets that apply at a date for a user and book type, adding
 * and updating one, and the sync rows read since a version, merged in, or deleted per user. The
 * Single methods run when subscribed; the row methods are synchronous.
 */
package com.lormevio.accounting.service;

import java.util.Iterator;
import java.sql.SQLException;
import android.content.Context;

import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.BooksType;

import java.util.Date;
import java.util.List;

import io.reactivex.Single;

/**
 * The budgets of a book. Implemented by BudgetRepository.
 */
public interface BudgetService {

    Single<List<Budget>> getBudgetsAtDate(Context context, String userId, BooksType booksType, Date date);

    Single<Integer> addBudget(Context context, Budget budget);

    Single<Integer> updateBudget(Context context, Budget budget);

    List<Budget.Raw> getRawBudgetsSince(Context context, String userId, long version) throws SQLException;

    boolean mergeRawBudgets(Context context, Iterator<Budget.Raw> rows, String userId, long localVersion, long serverVersion);

    int deleteBudgetsByUser(Context context, String userId) throws SQLException;
}
