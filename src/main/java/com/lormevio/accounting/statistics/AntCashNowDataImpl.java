/*
 * Reads and writes records of the AntCashNow kind, with their linked FundAccount and Remind, in
 * the local ORMLite database reached through DBHelper. The query methods wrap their work in RxJava
 * Singles built with Single.create, so the query runs only when a caller subscribes. Saves and
 * deletes run inside TransactionManager.callInTransaction and stamp every row they touch with one
 * shared version (current version plus one) and one shared update time. Delete sets operatortype
 * to 2 and keeps the row, and the readers skip such rows. The raw-row methods serve sync: one
 * returns rows above a version and the other merges incoming rows under the helper's write lock.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.AntCashNowRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.loan.CashNowRecord;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

/**
 * Each method opens the DBHelper singleton through the application context rather than holding the
 * context the caller passed in.
 */
public class AntCashNowDataImpl implements AntCashNowRepository {

    @Override
    public Single<Optional<AntCashNow>> getAntCashNowByFundId(final Context context, final String fundId) {
        // Only the application context is captured, because the subscribe body may run after the
        // calling component is gone.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<AntCashNow>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<AntCashNow>> emitter) throws Exception {
                // and(2) joins the two clauses before it, so the match must have this fund id and
                // must not be soft-deleted.
                AntCashNow antCashNow = DBHelper.getInstance(appContext).getAntCashNowDao()
                        .queryBuilder().where().eq("cfundid", fundId)
                        .ne("operatortype", 2)
                        .and(2).queryForFirst();
                // A missing record gives an empty Optional rather than an error.
                emitter.onSuccess(Optional.ofNullable(antCashNow));
            }
        });
    }

    @Override
    public Single<Integer> saveAntCashNow(final Context context, final AntCashNow antCashNow, final boolean isInsert) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appContext);
                emitter.onSuccess(TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // The version is read synchronously inside the transaction and incremented
                        // once. For example, a stored version of 41 makes every row written below
                        // carry 42.
                        long version = DataManager.getInstance().getVersionProvider().getVersionSync(appContext, antCashNow.getUserId()) + 1L;
                        Date currentTime = new Date();
                        FundAccount fundAccount = antCashNow.getFundAccount();
                        Remind remind = antCashNow.getRemind();
                        QueryBuilder<FundAccount, String> accQb = helper.getFundAccountDao().queryBuilder();

                        // and(4) joins four clauses: same account name, same user, a different
                        // fund id, and not deleted. A match means another live account already
                        // uses the name, so -1 is returned before anything is written.
                        accQb.where()
                                .eq("cacctname", fundAccount.getAccountName())
                                .eq("cuserid", antCashNow.getUserId())
                                .ne("cfundid", fundAccount.getFundId())
                                .ne("operatortype", 2)
                                .and(4);
                        List<FundAccount> sameNameAcc = accQb.query();
                        if (sameNameAcc.size() > 0) {
                            return -1;
                        }
                        int result = 0;

                        QueryBuilder<AntCashNow, String> qb = helper.getAntCashNowDao().queryBuilder();
                        // This lookup has no operatortype filter, so it can also find a
                        // soft-deleted record for this fund.
                        AntCashNow oldAntCashNow = qb.where().eq("cfundid", antCashNow.getFundAccount().getFundId()).queryForFirst();
                        if (oldAntCashNow != null && oldAntCashNow.getRemind() != null && oldAntCashNow.getRemind().getOperationType() != 2) {
                            Remind oldRemind = oldAntCashNow.getRemind();
                            // The old remind is soft-deleted only if the new record has no remind
                            // or points to a different one. If the ids match, the createOrUpdate
                            // below overwrites that row instead.
                            if (remind == null || !oldRemind.getRemindId().equals(remind.getRemindId())) {//软删除
                                oldRemind.setOperationType(2);
                                oldRemind.setVersion(version);
                                oldRemind.setUpdateTime(currentTime);
                                result += helper.getRemindDao().update(oldRemind);
                            }
                        }
                        if (remind != null) {
                            remind.setUpdateTime(currentTime);
                            remind.setVersion(version);
                            remind.setOperationType(isInsert ? 1 : 0);
                            remind.setLastRemindDate(null);
                            // getNumLinesChanged adds the rows affected, so result is the total
                            // written across all three tables.
                            result += helper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
                        }

                        antCashNow.setUpdateTime(currentTime);
                        antCashNow.setVersion(version);
                        antCashNow.setOperationType(isInsert ? 1 : 0);
                        result += helper.getAntCashNowDao().createOrUpdate(antCashNow).getNumLinesChanged();
                        // An existing account keeps its position. A new one goes after the user's
                        // highest iorder: if the maximum is 5, the new order is 6.
                        FundAccount old = helper.getFundAccountDao().queryForId(fundAccount.getFundId());
                        if (old != null) {
                            fundAccount.setOrder(old.getOrder());
                        } else {
                            long maxOrder = helper.getFundAccountDao().queryRawValue(
                                    "select max(iorder) from bk_fund_info fi where fi.cuserid = ?", antCashNow.getUserId());
                            fundAccount.setOrder((int) (maxOrder + 1));
                        }
                        fundAccount.setOperationType(isInsert ? 1 : 0);
                        fundAccount.setVersion(version);
                        fundAccount.setUpdateTime(currentTime);
                        result += helper.getFundAccountDao().createOrUpdate(fundAccount).getNumLinesChanged();
                        // The caller receives either -1 for a name clash or the count of rows
                        // changed.
                        return result;
                    }
                }));
            }
        });
    }

    @Override
    public Single<Integer> deleteAntCashNow(final Context context, final AntCashNow antCashNow) {
        final Context appContext = context.getApplicationContext();
        // Here the version comes from the asynchronous getVersion Single, and the transaction runs
        // inside map once that version arrives.
        return DataManager.getInstance().getVersionProvider().getVersion(appContext, antCashNow.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                int result = 0;
                                long newVersion = version + 1L;
                                Date currentTime = new Date();

                                antCashNow.setUpdateTime(currentTime);
                                antCashNow.setVersion(newVersion);
                                antCashNow.setOperationType(2);
                                // update writes the fields of the object passed in, keyed by its
                                // id, so it changes only a row that already exists.
                                result += helper.getAntCashNowDao().update(antCashNow);

                                FundAccount fundAccount = antCashNow.getFundAccount();
                                fundAccount.setUpdateTime(currentTime);
                                fundAccount.setVersion(newVersion);
                                fundAccount.setOperationType(2);
                                result += helper.getFundAccountDao().update(fundAccount);

                                Remind remind = antCashNow.getRemind();
                                if (remind != null) {
                                    remind.setUpdateTime(currentTime);
                                    remind.setVersion(newVersion);
                                    remind.setOperationType(2);
                                    result += helper.getRemindDao().update(remind);
                                }

                                // The ids of live loans are collected before the loans are
                                // soft-deleted below. If the order were reversed, the operatortype
                                // filter here would find no loans, and their charges would stay
                                // live.
                                GenericRawResults<String[]> rawResults =
                                        helper.getAntCashNowLoanDao().
                                                queryRaw("select cloanid from bk_ant_cash_now_loan where cfundid =? and operatortype != 2", fundAccount.getFundId());
                                List<String[]> loanRows = rawResults.getResults();
                                List<String> recordIds = new ArrayList<>(loanRows.size());
                                for (String[] r : loanRows) {
                                    recordIds.add(r[0]);
                                }
                                UpdateBuilder chargeUb = helper.getUserChargeDao()
                                        .updateBuilder()
                                        .updateColumnValue("cwritedate", currentTime)
                                        .updateColumnValue("iversion", newVersion)
                                        .updateColumnValue("operatortype", 2);
                                // and(3) limits the update to charges of type 12 whose cid is one
                                // of the collected loan ids and that are not already deleted.
                                chargeUb.where().eq("ichargetype", 12).in(
                                        "cid", recordIds).ne("operatortype", 2).and(3);
                                result += chargeUb.update();

                                UpdateBuilder loanUb = helper.getAntCashNowLoanDao().updateBuilder();
                                // Every live loan of this fund is marked deleted with the same
                                // version and write date as the charges above.
                                loanUb.updateColumnValue("cwritedate", currentTime)
                                        .updateColumnValue("iversion", newVersion)
                                        .updateColumnValue("operatortype", 2)
                                        .where().eq("cfundid", fundAccount.getFundId()).ne("operatortype", 2).and(2);
                                result += loanUb.update();
                                // The row count returned by the recycle-bin save is added to the
                                // total.
                                result += RecycleBinManager.saveFundAccountRecycleBin(helper, fundAccount);
                                return result;
                            }
                        });
                    }
                });
    }

    @Override
    public Single<CashNowRecord> getAntCashNowDetail(final Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<CashNowRecord>() {
            @Override
            public void subscribe(SingleEmitter<CashNowRecord> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The lookup is by primary key, with no operatortype filter.
                AntCashNow antCashNow = helper.getAntCashNowDao().
                        queryForId(fundId);
                if (antCashNow != null) {
                    CashNowRecord cashNowRecord = new CashNowRecord(antCashNow);
                    //借款总额、笔数
                    QueryBuilder<AntCashNowLoan, String> ql = helper.getAntCashNowLoanDao().queryBuilder();
                    // SQLite total() returns 0.0 rather than NULL when no rows match.
                    // Concatenating with '' makes the column come back as text, so Double.valueOf
                    // can parse it.
                    ql.selectRaw("total(itotalloan) || ''", "count(cloanid)");
                    ql.where().eq("cfundid", fundId).ne("operatortype", 2).and(2);
                    String result[] = ql.queryRawFirst();
                    // The summed loan amount is stored through setRate and the loan count through
                    // setPeriod.
                    cashNowRecord.setRate(Double.valueOf(result[0]));
                    cashNowRecord.setPeriod(Integer.valueOf(result[1]));
                    double paidTotal = 0;
                    //已还金额
                    String sql = appContext.getString(R.string.getAntLoanPayedSql);
                    // The SQL text comes from a string resource and is bound with fundId only. The
                    // second column of each row is read as an amount.
                    GenericRawResults<String[]> rawResults = helper.getAntCashNowDao().queryRaw(sql, fundId);
                    List<String[]> charges = rawResults.getResults();
                    for (String[] r : charges) {
                        double payed = Double.valueOf(r[1]);
                        // Only positive amounts are added, so zero or negative rows never lower
                        // the paid total.
                        if (payed > 0) paidTotal += payed;
                    }
                    cashNowRecord.setAmount(paidTotal);
                    // The remaining amount is the quota minus what has been paid: a quota of 1000
                    // with 300 paid gives 700.
                    cashNowRecord.setFee(antCashNow.getQuota() - paidTotal);
                    cashNowRecord.setRepayDate(antCashNow.getRepayDate());
                    //本月已还
                    sql = appContext.getString(R.string.getAntLoanMonthPayed);
                    String date = DateUtils.getDateFormat().format(new Date());
                    // The formatted current date is bound first and fundId second, matching the
                    // order of placeholders in the resource SQL.
                    rawResults = helper.getUserChargeDao().queryRaw(sql, date, fundId);
                    String[] repayInfos = rawResults.getFirstResult();
                    double payed = Double.valueOf(repayInfos[0]);
                    cashNowRecord.setBalance(payed);
                    emitter.onSuccess(cashNowRecord);
                } else {
                    // Unlike the Optional lookups, a missing record is reported as an error here.
                    emitter.onError(new RuntimeException("ant fund not found!"));
                }
            }
        });
    }

    @Override
    public Single<Double> getAntCashAvailableQuota(final Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                AntCashNow antCashNow = DBHelper.getInstance(appContext).getAntCashNowDao()
                        .queryBuilder().where().eq("cfundid", fundId)
                        .ne("operatortype", 2)
                        .and(2).queryForFirst();
                if (antCashNow != null) {
                    QueryBuilder<UserCharge, String> ucqb = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    // The select takes the ibillid 4 amounts minus the other included bills. For
                    // example, 500 under bill 4 and 200 under bills 37 and 40 gives 300. If no
                    // rows match, SUM is NULL, and NULL concatenated with '' stays NULL.
                    ucqb.selectRaw("(sum(CASE WHEN ibillid = 4 THEN uc.imoney ELSE 0 end) - " +
                            "sum(CASE WHEN ibillid != 4 THEN uc.imoney ELSE 0 end)) " +
                            "|| '' lMoney");
                    // The alias uc is needed because the raw select refers to uc.imoney.
                    ucqb.setAlias("uc");
                    // and(4) joins charge type 12, this fund, not deleted, and bill id in the
                    // listed set.
                    ucqb.where().eq("ichargetype", 12)
                            .eq("ifunsid", fundId)
                            .ne("operatortype", 2)
                            .in("ibillid", "4",
                            "37", "40").and(4);
                    String result[] = ucqb.queryRawFirst();
                    String lent = result[0];
                    // An empty or NULL result counts as 0, so with no charges the full quota is
                    // available.
                    double money = TextUtils.isEmpty(lent) ? 0.0 : AppUtils.parseAmountOrZero(lent);
                    // The available amount is the quota minus the net amount from the query: a
                    // quota of 1000 with a net of 300 gives 700.
                    emitter.onSuccess(antCashNow.getQuota() - money);
                } else {
                    emitter.onError(new RuntimeException("account not found!"));
                }
            }
        });
    }

    @Override
    public Single<Optional<AntCashNow>> getAntCashNowByRemindId(final Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<AntCashNow>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<AntCashNow>> emitter) throws Exception {
                // Works like getAntCashNowByFundId but matches on cremindid.
                AntCashNow antCashNow = DBHelper.getInstance(appContext).getAntCashNowDao()
                        .queryBuilder().where().eq("cremindid", remindId)
                        .ne("operatortype", 2)
                        .and(2).queryForFirst();
                emitter.onSuccess(Optional.ofNullable(antCashNow));
            }
        });
    }

    @Override
    public List<AntCashNow.Raw> getRawAntCashNowsSince(Context context, String userId, long sinceVersion) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // Deleted rows are not filtered out, so deletions are sent too. The version test is
        // strict: rows equal to sinceVersion are excluded.
        return helper.getRawDao(AntCashNow.Raw.class).queryBuilder().where()
                .eq("cuserid", userId)
                .gt("iversion", sinceVersion)
                .and(2).query();
    }

    @Override
    public boolean mergeRawAntCashNows(Context context, Iterator<AntCashNow.Raw> nowIterator, String userId, long minEditVersion,
                                       long maxNewVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        // The write lock is held for the whole merge and released in finally, even when an
        // exception is thrown.
        helper.getWriteLock().lock();
        try {
            JZDao<AntCashNow.Raw, String> dao = helper.getRawDao(AntCashNow.Raw.class);
            UpdateBuilder ub = dao.updateBuilder();
            // Every row of the user whose version is above minEditVersion is bumped past
            // maxNewVersion, so local edits made since the last sync still count as newer than the
            // incoming batch and are picked up by the next getRawAntCashNowsSince call.
            ub.updateColumnValue("iversion", maxNewVersion + 1L);
            // The two-argument and() joins the user filter and the version filter.
            ub.where().eq("cuserid", userId).and().gt("iversion", minEditVersion);
            ub.update();
            // The query is built once with a placeholder and rebound for each incoming row. It
            // fetches only cwritedate, which is all the comparison below needs.
            JZFastQuery<AntCashNow.Raw, String> fastQuery = dao.fastQuery().selectColumns("cwritedate")
                    .where().eq("cfundid", JZWhere.ARG).build();
            AntCashNow.Raw now;
            while (nowIterator.hasNext()) {
                now = nowIterator.next();
                // fundId is set from the row's fundAccount value before the row is looked up and
                // written.
                now.fundId = now.fundAccount;
                AntCashNow.Raw existing = fastQuery.bindArgs(now.fundAccount).queryForFirst();
                if (existing == null) {
                    dao.create(now);
                } else if (existing.updateTime.compareTo(now.updateTime) < 0) {
                    dao.update(now);
                }
            }
        } catch (SQLException e) {
            // SQLException is wrapped unchecked, so true is returned only when every row was
            // merged without error.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return true;
    }

    @Override
    public int deleteAntCashNowsByUser(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<AntCashNow, String> db = helper.getAntCashNowDao().deleteBuilder();
        // This is a hard delete: every row of the user is removed whatever its operatortype, and
        // the number of rows deleted is returned.
        db.where().eq("cuserid", userId);
        return db.delete();
    }
}
