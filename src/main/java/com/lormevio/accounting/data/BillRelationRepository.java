/*
 * Declares the sync calls for category-to-parent rows: read rows since a version, merge incoming
 * rows, and delete a user's rows. It also declares two Single-returning calls that act on a set of
 * bill ids within one book.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import com.lormevio.accounting.db.BillRelation;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Which parent category each category of a book is under, with the sync rows.
 */
public interface BillRelationRepository {

    List<BillRelation.Raw> getRawBillRelations(Context context, String userId, long version) throws SQLException;

    boolean mergeBillRelations(Context context, Iterator<BillRelation.Raw> rawIterator, String userId, long sinceVersion, long baseVersion);

    int deleteBillRelations(Context context, String userId) throws SQLException;

    /**
     * Both book-scoped calls take the user, the book and the set of bill ids to act on.
     */
    Single<Integer> markBillRelationsDeleted(Context context, String userId, String bookId, Set<String> billIds);

    Single<Integer> assignCategoryToBillRelations(Context context, String userId, String bookId, String oldCategory, String newCategory, Set<String> billIds);
}
