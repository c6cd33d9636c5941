/*
 * Declares how house loans and their repayments are stored, in two styles. Sync calls return or
 * take raw rows directly and can fail with SQLException or a false result. Screen calls return
 * RxJava Singles for loans, repayments, balances, settling and deleting.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * House loans and their repayments, with the sync rows.
 */
public interface HouseLoanRepository {

    List<HouseLoan.Raw> getRawsSince(Context context, String userId, long version) throws SQLException;

    /**
     * Declares no checked exception, unlike getRawsSince, so the outcome of a merge comes back
     * through the returned boolean.
     */
    boolean mergeHouseLoanRaws(Context context, Iterator<HouseLoan.Raw> rawIterator, String userId, long oldVersion, long newVersion);

    Single<List<HouseLoan>> getHouseLoans(Context context, String userId);

    Single<Optional<HouseLoan>> getHouseLoanByFundId(Context context, String fundId);

    Single<Integer> saveHouseLoanWithRepayments(Context context, HouseLoan loan, double balance, List<HouseLoanRepayment> repayments);

    Single<Integer> updateHouseLoanBalance(Context context, HouseLoan loan, double balance);

    Single<Integer> deleteHouseLoan(Context context, HouseLoan loan);

    Single<Optional<HouseLoan>> getHouseLoanByRemind(Context context, Remind remind);

    Single<Integer> settleDueRepayments(Context context, HouseLoan loan);

    Single<List<HouseLoanRepayment>> getHouseLoanRepayments(Context context, String houseLoanId, int paymentStatus);

    Single<Integer> settleHouseLoan(Context context, FundAccount account, String houseLoanId, double money, Date date);
}
