package com.lormevio.accounting.service;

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
}
