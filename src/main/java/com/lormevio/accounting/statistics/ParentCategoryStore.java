/*
 * Declares the operations on parent categories and their link to categories. The raw sync read and
 * merge run synchronously, and everything screens use is an RxJava Single that runs on
 * subscription. groupBillTypesByCategory emits lists of ItemKey per String key, and
 * saveBillRelations accepts a list of ItemKey, so a regrouped list can be written back.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.data.ItemKey;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.UserBillType;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parent categories of a book and the categories under them, with the sync rows.
 */
public interface ParentCategoryStore {

    List<ParentCategory.Raw> queryRawParentCategories(Context context, String userId, long minVersion) throws SQLException;

    /**
     * Reports success as a boolean rather than throwing.
     */
    boolean mergeParentCategories(Context context, Iterator<ParentCategory.Raw> iterator, String userId, long minVersion, long newVersion);

    Single<Integer> initParentCategories(Context context, String userId);

    Single<Map<String, String>> getBillRelation(Context context, String billId);

    Single<List<CategoryItem>> queryUserParentCategories(Context context, String userId, String bookId, int itype);

    Single<List<ParentCategory>> queryParentCategories(Context context, String userId, String bookId, int itype);

    Single<List<UserBillType>> queryUserBillTypes(Context context, String userId, String bookId, String categoryId, int itype);

    Single<ParentCategory> getParentCategory(Context context, String categoryId);

    Single<Integer> saveParentCategory(Context context, ParentCategory category, boolean insert);

    Single<Integer> deleteParentCategory(Context context, String categoryId, String userId);

    /**
     * The categories to group are passed in, and are not looked up from the book.
     */
    Single<Map<String, List<ItemKey>>> groupBillTypesByCategory(Context context, List<ParentCategory> categories, String booksId);

    Single<Integer> saveBillRelations(Context context, List<ItemKey> items, String userId, String booksId);
}
