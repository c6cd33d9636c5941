/*
 * Declares storage operations for repeating transfers and for the charge rows that a transfer
 * produces. The methods used by the screens return RxJava Singles that emit a count, an Optional
 * or a list. The sync methods return their results directly and take a user id and version
 * numbers.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Transfers between accounts and repeating transfers, with the sync rows.
 */
public interface TransferRepository {

    Single<Integer> addTransferCycle(Context context, TransferCycle transferCycle);

    Single<Integer> updateTransferCycle(Context context, TransferCycle transferCycle, boolean keepCharge);

    Single<Integer> deleteTransferCycle(Context context, TransferCycle transferCycle);

    Single<Optional<TransferCycle>> getTransferCycleById(Context context, String transferCycleId);

    Single<List<UserCharge>> getTransferCharges(Context context, String userId, String cycleId);

    Single<List<TransferCycle>> getAllTransferCycles(Context context, String userId);

    Single<Optional<UserCharge>> getLatestTransferCharge(Context context, TransferCycle transferCycle);

    /**
     * One transfer is written as up to three charges: the out-account charge, the in-account
     * charge and the poundage charge.
     */
    Single<Integer> addTransferCharges(Context context, UserCharge chargeOutAccount, UserCharge chargeInAccount, UserCharge poundageCharge);

    /**
     * The isModify flag chooses between modifying and deleting the same three charges.
     */
    Single<Integer> modifyOrDeleteTransferCharge(Context context, UserCharge chargeOutAccount, UserCharge chargeInAccount, UserCharge poundageCharge, boolean isModify);

    /**
     * Synchronous and declared to throw SQLException, unlike the Single-returning methods.
     */
    List<TransferCycle.Raw> getRawTransferCyclesAfter(Context context, String userId, long version) throws SQLException;

    /**
     * Takes raw rows through an iterator along with two version numbers, localVersion and version,
     * and returns a boolean.
     */
    boolean mergeTransferCycles(Context context, Iterator<TransferCycle.Raw> rawIterator, String userId, long localVersion, long version);

    int deleteAllTransferCycles(Context context, String userId);

    Single<List<UserCharge[]>> getUserTransferRecords(Context context, String userId);

    void filterRepeatTransferCharges(Context context, String userId, long version);
}
