package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Repayments and instalment plans of credit card bills, as sync rows.
 */
public class CreditRepaymentService {

    public List<CreditRepayment.Raw> getRawCreditRepaymentsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, CreditRepayment.Raw.class, userId, version);
    }

    public boolean mergeRawCreditRepayments(Context context, Iterator<CreditRepayment.Raw> rows, long localVersion, long serverVersion) {
        return RawSync.merge(context, CreditRepayment.Raw.class, rows, localVersion, serverVersion);
    }

    public int deleteCreditRepaymentsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, CreditRepayment.class, userId);
    }

    /**
     * The live repayment with the given id, empty when there is none.
     */
    public Single<Optional<CreditRepayment>> getRepayment(Context context, final String repaymentId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<CreditRepayment>>() {
            @Override
            public Optional<CreditRepayment> call() throws Exception {
                return Optional.ofNullable(queryRepayment(appContext, repaymentId));
            }
        });
    }

    /**
     * The repayment a charge was made for: a repayment or instalment charge keeps the
     * repayment id as its related id (cid). Empty when the charge or its repayment is gone.
     */
    public Single<Optional<CreditRepayment>> getRepaymentByChargeId(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<CreditRepayment>>() {
            @Override
            public Optional<CreditRepayment> call() throws Exception {
                UserCharge charge = DBHelper.getInstance(appContext).getUserChargeDao().queryForId(chargeId);
                if (charge == null || charge.getTypeId() == null) {
                    return Optional.empty();
                }
                return Optional.ofNullable(queryRepayment(appContext, charge.getTypeId()));
            }
        });
    }

    private CreditRepayment queryRepayment(Context context, String repaymentId) throws SQLException {
        QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder();
        qb.where().eq("crepaymentid", repaymentId).ne("operatortype", 2).and(2);
        return qb.queryForFirst();
    }
}
