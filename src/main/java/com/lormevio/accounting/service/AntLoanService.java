/*
 * Contract for loans drawn from cash-now accounts: a loan by id, its charges, related charges and
 * outstanding amount, paged or unpaid loan lists with their payments, and saving or removing loans
 * and repayment charges. Query and write methods return Single and do their work when subscribed.
 * The raw-row methods run synchronously on the caller's thread: reading and deleting throw
 * SQLException, while the merge reports its result as a boolean.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.loan.LoanCharges;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.db.AntCashNowLoan.Raw;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Loans drawn from cash-now accounts and their repayment records, with the sync rows.
 */
public interface AntLoanService {

    Single<Optional<AntCashNowLoan>> getLoanById(Context context, String loanId);

    Single<Integer> saveLoan(Context context, AntCashNowLoan loan);

    Single<List<ChargeItemData>> getLoanCharges(Context context, String loanId);

    Single<List<UserCharge>> getRelatedCharges(Context context, String chargeId);

    Single<Double> getLoanOutstanding(Context context, String loanId);

    Single<Integer> saveCharges(Context context, LoanCharges charges);

    Single<List<LoanPayment>> listLoansWithPayments(Context context, String userId, String fundId, int offset, int limit);

    Single<List<LoanPayment>> listUnpaidLoans(Context context, String userId, String fundId);

    Single<Integer> removeLoan(Context context, String userId, String loanId);

    Single<Integer> removeCharges(Context context, String userId, String loanId, String chargeId);

    List<Raw> getRawLoans(Context context, String userId, long lastVersion) throws SQLException;

    boolean mergeRawLoans(Context context, Iterator<Raw> iterator, String userId, long lastVersion, long localVersion);

    int deleteUserLoans(Context context, String userId) throws SQLException;
}
