/*
 * Contract for cash-now accounts: looking one up by fund id or by reminder id, reading its detail
 * record and available quota, saving or deleting it, and the rows exchanged in sync. Reads and
 * writes return Single and do their work when subscribed; the sync-row methods run on the caller's
 * thread.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.data.loan.CashNowRecord;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Cash-now (credit line) accounts, their quota and repayments, with the sync rows.
 */
public interface AntCashNowRepository {

    Single<Optional<AntCashNow>> getAntCashNowByFundId(Context context, String fundId);

    Single<Integer> saveAntCashNow(Context context, AntCashNow antCashNow, boolean isInsert);

    Single<Integer> deleteAntCashNow(Context context, AntCashNow antCashNow);

    Single<CashNowRecord> getAntCashNowDetail(Context context, String fundId);

    Single<Double> getAntCashAvailableQuota(Context context, String fundId);

    Single<Optional<AntCashNow>> getAntCashNowByRemindId(Context context, String remindId);

    List<AntCashNow.Raw> getRawAntCashNowsSince(Context context, String userId, long sinceVersion) throws SQLException;

    /**
     * Unlike the two SQL methods around it, the merge declares no exception and reports its
     * outcome as a boolean.
     */
    boolean mergeRawAntCashNows(Context context, Iterator<AntCashNow.Raw> nowIterator, String userId, long minEditVersion, long maxNewVersion);

    int deleteAntCashNowsByUser(Context context, String userId) throws SQLException;
}
