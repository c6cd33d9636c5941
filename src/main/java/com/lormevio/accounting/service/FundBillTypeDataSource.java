/*
 * Declares storage for the default account tied to each category of a book, with its sync rows.
 * Reads and writes return RxJava Singles, while the sync methods are direct calls.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The account each category of a book is paid from by default, with the sync rows.
 */
public interface FundBillTypeDataSource {

    Single<Optional<FundBillType>> queryFundBillType(Context context, String fbId);

    /**
     * Finds the record by user, book and category id together, where queryFundBillType takes a
     * single id.
     */
    Single<Optional<FundBillType>> queryFundBillTypeByBill(Context context, String userId, String booksId, String billId);

    Single<Integer> saveFundBillType(Context context, FundBillType fundBillType, String billId, int operationType);

    Single<Integer> markFundBillTypeDeleted(Context context, FundBillType fundBillType);

    Single<List<FundBillType>> queryFundBillTypes(Context context, String userId, String booksId);

    /**
     * Narrows queryFundBillTypes by an int type.
     */
    Single<List<FundBillType>> queryFundBillTypesByType(Context context, String userId, String booksId, int type);

    List<FundBillType.Raw> queryRawFundBillTypesSince(Context context, String userId, long version) throws SQLException;

    boolean mergeRawFundBillTypes(Context context, Iterator<FundBillType.Raw> it, String userId, long baseVersion, long appVersion);

    int deleteUserFundBillTypes(Context context, String userId) throws SQLException;
}
