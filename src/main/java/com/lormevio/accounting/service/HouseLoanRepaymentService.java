/*
 * Stores and reads the repayment rows of house loans and undoes the settling of a loan. Each write
 * is stamped with a version one above the user's current one, as read from the injected
 * VersionProvider. The async methods wrap their work in Single.fromCallable, so it runs only when
 * subscribed. The sync hooks pass straight through to RawSync with the repayment row classes.
 * cancelSettle changes charges, repayments and the loan inside one transaction.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The monthly repayments of house loans.
 */
public class HouseLoanRepaymentService {

    private final VersionProvider versionProvider;

    public HouseLoanRepaymentService(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Saves a loan's repayments as the user's rows with the next version; emits the rows written.
     */
    public Single<Integer> saveRepayments(final Context context, final List<HouseLoanRepayment> repayments,
                                          final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // All rows of one call share this version and the single timestamp below. An empty
                // list writes nothing and emits 0.
                long version = versionProvider.getVersionSync(context, userId) + 1;
                Date now = new Date();
                Dao<HouseLoanRepayment, String> dao = DBHelper.getInstance(context).getHouseLoanRepaymentDao();
                int count = 0;
                for (HouseLoanRepayment repayment : repayments) {
                    repayment.setCuserid(userId);
                    repayment.setIversion(version);
                    repayment.setWriteDate(now);
                    // Operator type 0 is set even when createOrUpdate updates an existing row with
                    // the same id. Each row is written by its own call, so if one throws, the
                    // Single errors and the rows already written stay.
                    repayment.setOperatorType(0);
                    count += dao.createOrUpdate(repayment).getNumLinesChanged();
                }
                return count;
            }
        });
    }

    public List<HouseLoanRepayment.Raw> getRawHouseLoanRepaymentsSince(Context context, String userId, long version)
            throws SQLException {
        return RawSync.since(context, HouseLoanRepayment.Raw.class, userId, version);
    }

    public boolean mergeRawHouseLoanRepayments(Context context, Iterator<HouseLoanRepayment.Raw> rows, String userId, long localVersion,
                                               long serverVersion) {
        return RawSync.merge(context, HouseLoanRepayment.Raw.class, rows, userId, localVersion, serverVersion);
    }

    public int deleteHouseLoanRepaymentsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, HouseLoanRepayment.class, userId);
    }

    /**
     * A house loan's live repayments (the loan is keyed by its account), in their order.
     */
    public Single<List<HouseLoanRepayment>> getRepayments(final Context context, final String fundId) {
        return Single.fromCallable(new Callable<List<HouseLoanRepayment>>() {
            @Override
            public List<HouseLoanRepayment> call() throws Exception {
                // Rows with operator type 2 are deleted ones and are left out. Ordering by
                // repaymentnumber ascending puts repayment 1 before repayment 2. A loan with no
                // live rows yields an empty list.
                return DBHelper.getInstance(context).getHouseLoanRepaymentDao().queryBuilder()
                        .orderBy("repaymentnumber", true).where().eq("houseloanid", fundId)
                        .and().ne("operatortype", 2).query();
            }
        });
    }

    /**
     * Undoes settling a house loan: the settling record is deleted, the repayments it closed are
     * due again and the loan is open. Emits the rows changed.
     */
    public Single<Integer> cancelSettle(final Context context, final FundAccount account, final String fundId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final DBHelper helper = DBHelper.getInstance(context);
                // The version read and the three updates run in one transaction, so a failure in
                // any of them rolls back the others and the Single errors.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // The version comes from the account's user, while the rows are chosen by
                        // the separate fundId argument.
                        long version = versionProvider.getVersionSync(context, account.getUserId()) + 1;
                        Date now = new Date();
                        UpdateBuilder<UserCharge, String> charge = helper.getUserChargeDao().updateBuilder();
                        // The settling charge's id is the fund id with the suffix _houseloan, so
                        // fund id abc gives abc_houseloan. Because rows already at 2 are skipped,
                        // a repeated cancel changes no charge row.
                        charge.updateColumnValue("operatortype", 2).updateColumnValue("iversion", version)
                                .updateColumnValue("cwritedate", now)
                                .where().eq("ichargeid", fundId + "_houseloan").and().ne("operatortype", 2);
                        int count = charge.update();
                        UpdateBuilder<HouseLoanRepayment, String> repayments = helper.getHouseLoanRepaymentDao().updateBuilder();
                        // Only repayments that are still flagged settled and not deleted are
                        // reopened, and they are marked modified with operator type 1.
                        repayments.updateColumnValue("issettle", 0).updateColumnValue("iversion", version)
                                .updateColumnValue("cwritedate", now).updateColumnValue("operatortype", 1)
                                .where().eq("houseloanid", fundId).and().eq("issettle", 1).and().ne("operatortype", 2);
                        count += repayments.update();
                        UpdateBuilder<HouseLoan, String> loan = helper.getHouseLoanDao().updateBuilder();
                        // The loan row is matched by cfundid alone, with no operator type filter.
                        loan.updateColumnValue("issettle", 0).updateColumnValue("iversion", version)
                                .updateColumnValue("cwritedate", now).updateColumnValue("operatortype", 1)
                                .where().eq("cfundid", fundId);
                        // Emits the total rows changed; for example, one charge, three repayments
                        // and the loan give 5.
                        return count + loan.update();
                    }
                });
            }
        });
    }
}
