/*
 * Reads credit card repayments and instalment plans from the local database and feeds their rows
 * to sync. Each query method captures the application context and wraps an ORMLite query in
 * Single.fromCallable, so nothing touches the database until subscription, and the work runs on
 * the subscriber's scheduler. Rows with operatortype 2 count as deleted and are filtered out. The
 * sync-row, repair and per-user delete methods run synchronously and hand off to RawSync or raw
 * SQL.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Repayments and instalment plans of credit card bills, as sync rows.
 */
public class CreditRepaymentService {

    public List<CreditRepayment.Raw> getRawCreditRepaymentsSince(Context context, String userId, long version) throws SQLException {
        // Delegates to RawSync with the Raw row class to get the rows changed after the given
        // version.
        return RawSync.since(context, CreditRepayment.Raw.class, userId, version);
    }

    public boolean mergeRawCreditRepayments(Context context, Iterator<CreditRepayment.Raw> rows, String userId, long localVersion, long serverVersion) {
        // Hands the incoming rows and both versions to RawSync and passes its boolean straight
        // back.
        return RawSync.merge(context, CreditRepayment.Raw.class, rows, userId, localVersion, serverVersion);
    }

    /**
     * Repayments of a card account that was deleted are deleted too.
     */
    public int fixCreditRepayments(Context context) throws SQLException {
        // Marks as deleted (operatortype 2) each live repayment whose card is itself marked
        // deleted, stamps cwritedate with today in the date-only format, and returns the number of
        // rows changed.
        return DBHelper.getInstance(context).getUserChargeDao().updateRaw("update bk_credit_repayment set operatortype = 2,"
                + " cwritedate = ? where operatortype != 2 and ccardid in (select cfundid from bk_fund_info where operatortype = 2)",
                com.lormevio.accounting.util.DateUtils.getDateFormat().format(new java.util.Date()));
    }

    public int deleteCreditRepaymentsByUser(Context context, String userId) throws SQLException {
        // Removes the user's CreditRepayment rows through RawSync and returns the count it
        // reports.
        return RawSync.deleteByUser(context, CreditRepayment.class, userId);
    }

    /**
     * The live repayment with the given id, empty when there is none.
     */
    public Single<Optional<CreditRepayment>> getRepayment(Context context, final String repaymentId) {
        // Only the application context is captured, so a pending Single holds no Activity.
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
                // The charge is found by id with no operatortype test; only the repayment must be
                // live.
                UserCharge charge = DBHelper.getInstance(appContext).getUserChargeDao().queryForId(chargeId);
                if (charge == null || charge.getTypeId() == null) {
                    return Optional.empty();
                }
                return Optional.ofNullable(queryRepayment(appContext, charge.getTypeId()));
            }
        });
    }

    /**
     * All live plain repayments (type "0") of the card.
     */
    public Single<List<CreditRepayment>> getAllRepayments(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                // and(4) joins the last four clauses with AND; the count must match the clauses
                // before it, so adding a clause means raising it.
                qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymenttype", "0")
                        .ne("operatortype", 2).and(4);
                return qb.query();
            }
        });
    }

    /**
     * All live repayments of the card of one type ("1" bill instalments, "2" transaction
     * instalments), the latest bill first.
     */
    public Single<List<CreditRepayment>> getRepayments(Context context, final String userId, final String fundId,
                                                       final String type) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                // Sorted newest repayment month first, then newest apply date first within a
                // month.
                qb.orderBy("crepaymentmonth", false).orderBy("capplydate", false);
                qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymenttype", type)
                        .ne("operatortype", 2).and(4);
                return qb.query();
            }
        });
    }

    /**
     * The live plain repayments of the card made (applied) within the calendar month of the date.
     */
    public Single<List<CreditRepayment>> getRepaymentsInMonth(Context context, final String userId,
                                                              final String fundId, final Date month) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(month);
                // Builds a half-open range: for a date in mid-March, start is March 1 00:00:00.000
                // and end is April 1 00:00:00.000, so a repayment applied exactly at end falls in
                // the next month. Calendar.add rolls December into January, and the default time
                // zone sets the month boundaries.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date start = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                Date end = calendar.getTime();
                QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymenttype", "0")
                        .ge("capplydate", start).lt("capplydate", end).ne("operatortype", 2).and(6);
                return qb.query();
            }
        });
    }

    /**
     * The live plain repayments of the card that pay the bill of the given repayment month.
     */
    public Single<List<CreditRepayment>> getRepaymentsOfBillMonth(Context context, final String userId,
                                                                  final String fundId, final Date month) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<CreditRepayment>>() {
            @Override
            public List<CreditRepayment> call() throws Exception {
                QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                qb.where().eq("cuserid", userId).eq("ccardid", fundId).eq("crepaymenttype", "0")
                        .eq("crepaymentmonth", month).ne("operatortype", 2).and(5);
                return qb.query();
            }
        });
    }

    /**
     * The live charge a repayment made on the card, empty when there is none.
     */
    public Single<Optional<UserCharge>> getRepaymentCharge(Context context, final String fundId, final String repaymentId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<UserCharge>>() {
            @Override
            public Optional<UserCharge> call() throws Exception {
                QueryBuilder<UserCharge, String> qb = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                // Matches by fund (ifunsid) and by cid holding the repayment id; if several match,
                // queryForFirst keeps only the first.
                qb.where().eq("ifunsid", fundId).eq("cid", repaymentId).ne("operatortype", 2).and(3);
                return Optional.ofNullable(qb.queryForFirst());
            }
        });
    }

    private CreditRepayment queryRepayment(Context context, String repaymentId) throws SQLException {
        // Null when no row has that id or the row is marked deleted; callers wrap the result in
        // Optional.
        QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(context).getCreditRepaymentDao().queryBuilder();
        qb.where().eq("crepaymentid", repaymentId).ne("operatortype", 2).and(2);
        return qb.queryForFirst();
    }
}
