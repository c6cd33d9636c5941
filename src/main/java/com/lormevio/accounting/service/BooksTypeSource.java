/*
 * Declares the book operations as a contract. Most return RxJava Singles, while the three methods
 * without a Single (getRawBooksTypesUpdatedSince, mergeBooksType, deleteBooksTypesByUser) hand
 * back plain values to the caller directly. Id lookups wrap the book in Optional, so callers test
 * for presence rather than null.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;
import com.lormevio.accounting.data.AccountBookDraft;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * A user's account books: listing, saving, ordering, deleting and moving their data, with the sync rows.
 */
public interface BooksTypeSource {

    /**
     * The result is an Optional, so an unknown id is a possible outcome the caller must handle.
     */
    Single<Optional<BooksType>> getBooksTypeById(Context context, String booksId);

    Single<Optional<BooksType>> getSampleBooksTypeById(Context context, String booksId);

    Single<List<BooksType>> getBooksTypes(Context context,String userId);

    Single<List<BooksType>> getBooksTypesByMember(Context context, String memberId);

    Single<List<BooksType>> getBooksTypesExcluding(Context context, String userId, String booksId);

    Single<List<AccountBookDraft>> getBooksTypeInfos(Context context, String userId);

    Single<List<AccountBook>> getAccountBooks(Context context, String userId);

    /**
     * Emits the saved book paired with an Integer; mode is passed through as the caller's int.
     */
    Single<Pair<BooksType, Integer>> saveBooksType(Context context, BooksType rawBooksType, int mode);

    Single<Integer> deleteBooksType(Context context, String userId, BooksType booksType);

    /**
     * Returns the rows directly instead of through a Single, so it blocks the calling thread and
     * may throw SQLException.
     */
    List<BooksType.Raw> getRawBooksTypesUpdatedSince(Context context, String userId, long version) throws SQLException;

    /**
     * Takes an iterator of incoming raw rows and two long versions, and reports its outcome as a
     * boolean.
     */
    boolean mergeBooksType(Context context, User user, Iterator<BooksType.Raw> rawIterator, long lastVersion, long curVersion);

    /**
     * Also synchronous; returns an int and may throw SQLException.
     */
    int deleteBooksTypesByUser(Context context, String userId) throws SQLException;

    Single<List<BooksType>> getPresetBooksTypes(Context context);

    /**
     * Takes the books in the list order the caller wants stored.
     */
    Single<Integer> updateBooksTypeOrder(Context context, List<BooksType> booksTypes);

    /**
     * The source and destination are both book ids; their order decides which way the data moves.
     */
    Single<Boolean> moveBooksData(Context context, String userId, String sourceBooksId, String destBooksId);

    /** Names of the user's own books, in their order. */
    Single<String[]> getBookNames(Context context, String userId);
}
