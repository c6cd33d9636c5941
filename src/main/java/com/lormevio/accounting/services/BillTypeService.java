/*
 * Declares the category operations used by screens and by sync. Most methods return RxJava
 * Singles, which do their work and emit a result only when subscribed. The user-wide deletes, the
 * default categories load and the raw sync query and merge return their values directly, so they
 * run on the calling thread, and the ones declaring SQLException can throw it there. Sync pairs
 * queryRawBillTypes, which reads a user's rows for a given version, with mergeRawBillTypes, which
 * takes incoming rows plus the previous and the user's version and reports success as a boolean.
 */
package com.lormevio.accounting.services;

import android.content.Context;
import android.util.Pair;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Categories (bill types) of a user's books and the default ones, with the sync rows.
 */
public interface BillTypeService {

    /**
     * Emits an Optional, so callers test for presence instead of getting null or an error.
     */
    Single<Optional<UserBillType>> loadBillType(Context context, String billId);

    Single<Integer> updateBillTypeOrder(Context context, List<UserBillType> billTypes);

    Single<Integer> saveBillType(Context context, UserBillType billType);

    /** Moves the given categories of a book from one parent category to another. */
    Single<Integer> migrateUbs(Context context, String userId, String booksId, String fromCategoryId, String toCategoryId, Set<String> billIds);

    /** Deletes the given categories of a book; emits how many were deleted. */
    Single<Integer> deleteUbs(Context context, String userId, String booksId, Set<String> billIds);

    Single<List<UserBillType>> queryBillTypes(Context context, String userId, String booksId, int type);

    Single<List<UserBillType>> queryBillTypeSelection(Context context, String userId, String booksId, int type);

    Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeMap(Context context, int type);

    /**
     * Besides the category itself, it takes a category id and an int mode, and emits an Integer.
     */
    Single<Integer> saveBillTypeWithRelation(Context context, UserBillType billType, String categoryId, int mode);

    Single<Optional<UserBillType>> queryBillTypeById(Context context, String userId, String billId, String booksId);

    /**
     * The ids come as an array and the matches come back as a list.
     */
    Single<List<UserBillType>> queryBillTypesByIds(Context context, String userId, String booksId, String[] billIds);

    /**
     * Synchronous: the count is returned directly and any SQLException reaches the caller.
     */
    Integer deleteBillsByUser(Context context, String userId) throws SQLException;

    Integer deleteBillTypesByUser(Context context, String userId) throws SQLException;

    Map<Integer, List<UserBillType>> loadDefaultBillTypes(Context context);

    List<UserBillType.Raw> queryRawBillTypes(Context context, String userId, long version) throws SQLException;

    /**
     * Returns a boolean instead of throwing, so the caller checks it to know whether the merge
     * went through.
     */
    boolean mergeRawBillTypes(Context context, Iterator<UserBillType.Raw> types, String userId, long preVer, long userVer);

    Single<Optional<UserBillType>> queryExpenseBillType(Context context, String userId, String billid);

    Single<List<UserBillType>> queryBillTypesOrdered(Context context, String userId, String booksId);

    /**
     * Emits the category itself, not an Optional like loadBillType does.
     */
    Single<UserBillType> findBillType(Context context, String billName, String userId, String booksId, String fundId, int type);

    /**
     * The pair holds the fund account first and the category second.
     */
    Single<Pair<FundAccount, UserBillType>> findBillTypeAndAccount(Context context, String userId, String booksId, String fundName, String billName, int type, String fundId);

    Single<List<String>> queryBillTypeNames(Context context, String userId, String key);

    /** Distinct names of the user's live categories in any of the user's books. */
    Single<String[]> getCategoryNames(Context context, String userId);
}
