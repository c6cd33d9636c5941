/*
 * Keeps credit-account details in the local ORMLite database and keeps them in step with sync.
 * Downloaded rows are merged by fund id. A save or delete also touches the linked reminder, fund
 * account, charges and auto-accounting configs. Each write method holds DBHelper's write lock
 * around a single transaction and stamps every row it touches with the current time and a version
 * one above the sync base. Delete writes operatortype 2 instead of removing rows, and the reads
 * here skip rows carrying that value. Save and delete fetch their base version from the
 * VersionProvider and return RxJava Singles, so their work runs only when the Single is
 * subscribed.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.data.CreditRepository;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class DefaultCreditRepository implements CreditRepository {

    private Logger logger = new Logger();
    /**
     * Supplies the per-user base version; save and delete stamp rows with this value plus one.
     */
    private VersionProvider versionProvider;
    private ChargeRepository chargeRepository;

    public DefaultCreditRepository(VersionProvider versionProvider, ChargeRepository chargeRepository) {
        this.versionProvider = versionProvider;
        this.chargeRepository = chargeRepository;
    }

    @Override
    public List<CreditExtra.Raw> listChangedCreditExtras(Context context, User user, final long version) throws SQLException {
        // Only the given user's rows with iversion strictly above the base are returned, and
        // and(2) joins the two preceding clauses. With version 10, a row at 10 is left out and a
        // row at 11 is included.
        return DBHelper.getInstance(context).getRawDao(CreditExtra.Raw.class).queryBuilder()
                .where().gt("iversion", version).eq("cuserid", user.getUserId()).and(2).query();
    }

    @Override
    public boolean mergeCreditExtras(Context context, final Iterator<CreditExtra.Raw> iterator, final String userId, final long version, final long newVersion) {
        // The application context serves both the DBHelper lookup and the later refreshCreditTypes
        // call made inside the transaction.
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        // The lock is taken before the transaction starts and is released in finally, so it is
        // freed on both success and failure.
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<CreditExtra.Raw, Long> rawDAO = dbHelper.getRawDao(CreditExtra.Raw.class);
                    //将本地大于version的设置为newVersion + 1
                    UpdateBuilder<CreditExtra.Raw, ?> ub = rawDAO.updateBuilder();
                    ub.updateColumnValue("iversion", newVersion + 1);
                    // The user's local rows already newer than the sync base are lifted above
                    // newVersion, so the next upload still treats them as changed. For example,
                    // with version 10 and newVersion 15, a local row at 12 becomes 16.
                    ub.where().eq("cuserid", userId).and().gt("iversion", version);
                    ub.update();

                    // The query is built once with a placeholder argument and is bound to each
                    // incoming row's fund id. It selects only _id and cwritedate, which is all the
                    // comparison and update below need.
                    JZFastQuery<CreditExtra.Raw, Long> fastQuery = rawDAO.fastQuery()
                            .selectColumns("_id")
                            .selectColumns("cwritedate")
                            .where().eq("cfundid", JZWhere.ARG).build();

                    // The iterator is consumed once inside the transaction. An empty iterator
                    // still runs the version lift above and the type refresh below.
                    while (iterator.hasNext()) {
                        CreditExtra.Raw newExtra = iterator.next();
                        CreditExtra.Raw oldExtra = fastQuery.bindArgs(newExtra.fundAccount).queryForFirst();
                        if (oldExtra == null) {
                            rawDAO.create(newExtra);
                        } else {
                            // The incoming row replaces the stored one only if the stored
                            // updateTime is strictly earlier, and it reuses the stored _id so the
                            // update hits that row. For example, stored 09:00 against incoming
                            // 10:00 updates the row. A tie or an older incoming row leaves the
                            // local row unchanged.
                            if (oldExtra.updateTime.compareTo(newExtra.updateTime) < 0) {
                                newExtra._id = oldExtra._id;
                                rawDAO.update(newExtra);
                            }
                        }
                    }

                    // The refreshed credits get the same newVersion + 1 as the lifted rows, so the
                    // next upload picks them up.
                    refreshCreditTypes(appContext, newVersion + 1);

                    return true;
                }
            });
        } catch (SQLException e) {
            // A failed merge is reported to the caller only as false. The transaction is rolled
            // back and the finally block still unlocks.
            logger.d("mergeCreditExtra failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Recomputes the type of each non-deleted credit owned by the app's current user from the
     * parent id of its fund account. Each changed credit gets operation type 1, the given version
     * and a single shared timestamp. A SQLException is printed and swallowed, so the merge that
     * calls this still returns true.
     */
    private void refreshCreditTypes(Context context, final long version) {
        try {
            Dao<CreditExtra, Long> dao = DBHelper.getInstance(context).getCreditDao();
            List<CreditExtra> credits = dao.queryBuilder().where().ne("operatortype", 2)
                    .eq("cuserid", JZApp.getCurrentUserId()).and(2).query();
            Date date = new Date();
            Dao<FundAccount, String> ffDao = DBHelper.getInstance(context).getFundAccountDao();
            for (CreditExtra credit : credits) {
                // A credit whose fund account is missing or has no parent is skipped. A parent id
                // other than the three listed keeps its existing type but is still re-stamped and
                // updated.
                FundAccount fundAccount = ffDao.queryForId(credit.getFundAccount().getFundId());
                if (fundAccount != null && fundAccount.getParent() != null) {
                    // 根据父账户id设置信用类型
                    String parentId = fundAccount.getParent().getFundId();
                    if ("3".equals(parentId)) {
                        credit.setType(0);
                    } else if ("16".equals(parentId)) {
                        credit.setType(1);
                    } else if ("23".equals(parentId)) {
                        credit.setType(2);
                    }
                    credit.setOperationType(1);
                    credit.setUpdateTime(date);
                    credit.setVersion(version);
                    dao.update(credit);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Single<Optional<CreditExtra>> getCreditByFundId(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        // Single.create runs the query again on each subscription and routes any exception to
        // onError.
        return Single.create(new SingleOnSubscribe<Optional<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditExtra>> emitter) throws Exception {
                try {
                    QueryBuilder<CreditExtra, Long> qb = DBHelper.getInstance(appContext)
                            .getCreditDao().queryBuilder();
                    qb.where().ne("operatortype", 2).eq("cfundid", fundId).and(2);
                    List<CreditExtra> extraList = qb.query();
                    // When several non-deleted rows share a fund id, the case is logged and the
                    // first row the query returns is emitted. No match emits an empty Optional.
                    if (extraList != null && extraList.size() > 0) {
                        if (extraList.size() > 1) {
                            logger.d("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                        }
                        emitter.onSuccess(Optional.ofNullable(extraList.get(0)));
                    } else {
                        emitter.onSuccess(Optional.empty());
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveCreditExtra(Context context, final CreditExtra creditExtra,
                                       final double currentOwe) {
        final Context appContext = context.getApplicationContext();
        // The version lookup comes first, and map then does the locked write. A SQLException is
        // rethrown unchecked so the Single fails. The emitted value is either -1 for a duplicate
        // name or the total number of changed rows.
        return versionProvider.getVersion(appContext, creditExtra.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return saveCreditExtraInTransaction(appContext, creditExtra, version, currentOwe);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Inside one transaction it checks the name, retires a replaced reminder, upserts the
     * reminder, the credit and the fund account, and then may add an opening charge. Any exception
     * rolls back every step.
     */
    private int saveCreditExtraInTransaction(final Context context,
                                             final CreditExtra creditExtra,
                                             final long version, final double currentOwe) throws SQLException {

        final DBHelper dbHelper = DBHelper.getInstance(context);

        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {

                        FundAccount fundAccount = creditExtra.getFundAccount();
                        Remind remind = creditExtra.getRemind();

                        QueryBuilder<FundAccount, String> fundBuilder = dbHelper.getFundAccountDao().queryBuilder();
                        // and(4) joins four clauses: same account name, same user, a different
                        // fund id, and not deleted. Any such row makes the save return -1 before
                        // anything is written.
                        fundBuilder.where().eq("cacctname", fundAccount.getAccountName()).eq("cuserid", creditExtra.getUserId())
                                .ne("cfundid", fundAccount.getFundId()).ne("operatortype", 2).and(4);

                        List<FundAccount> list = fundBuilder.query();
                        if (list.size() > 0) {
                            return -1;
                        }

                        int affectRows = 0;
                        //判断是否修改还款提醒id
                        CreditExtra oldCredit = dbHelper.getCreditDao().queryBuilder().where().eq("cfundid",
                                creditExtra.getFundAccount().getFundId()).queryForFirst(); // 更新时
                        Date newDate = new Date();
                        if (oldCredit != null) {
                            Remind oldRemind = oldCredit.getRemind();
                            if (oldRemind != null && oldRemind.getOperationType() != 2) {
                                // The old reminder is retired when the new credit has no reminder
                                // or points to a different reminder id. For example, old R1 with
                                // new R2 marks R1 with operation type 2, while old R1 with new R1
                                // leaves it for the upsert below.
                                if (remind == null || !oldRemind.getRemindId().equals(remind.getRemindId())) {
                                    oldRemind.setOperationType(2);
                                    oldRemind.setVersion(version + 1);
                                    oldRemind.setUpdateTime(newDate);

                                    affectRows += dbHelper.getRemindDao().update(oldRemind);
                                }
                            }
                        }

                        if (remind != null) {
                            remind.setUpdateTime(newDate);
                            remind.setVersion(version + 1);
                            remind.setOperationType(1);
                            // The last reminder date is reset to null on every save of a reminder.
                            remind.setLastRemindDate(null);
                            affectRows += dbHelper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
                        }

                        creditExtra.setUpdateTime(newDate);
                        creditExtra.setVersion(version + 1);
                        creditExtra.setOperationType(1);
                        affectRows += dbHelper.getCreditDao().createOrUpdate(creditExtra).getNumLinesChanged();

                        /**
                         * 保存费方账户
                         */
                        FundAccount oldFund = dbHelper.getFundAccountDao().queryForId(fundAccount.getFundId());
                        // An existing fund keeps its order. A new fund goes after the user's
                        // highest iorder, so a maximum of 4 gives order 5.
                        if (oldFund != null) {
                            fundAccount.setOrder(oldFund.getOrder());
                        } else {
                            long order = dbHelper.getFundAccountDao().queryRawValue("select max(iorder) from bk_fund_info fi where fi" +
                                    ".cuserid = ?", creditExtra.getUserId());
                            fundAccount.setOrder((int) (order + 1));
                        }
                        fundAccount.setOperationType(1);
                        fundAccount.setVersion(version + 1);
                        fundAccount.setUpdateTime(newDate);
                        affectRows += dbHelper.getFundAccountDao().createOrUpdate(fundAccount).getNumLinesChanged();

                        //如果账户当前欠款不为零则添加一条流水
                        if (currentOwe != 0) {
                            // The sign picks the bill id and the amount is stored as an absolute
                            // value. A currentOwe of -250.5 gives bill "2" and money 250.5, while
                            // 300 gives bill "1" and money 300.
                            final String billId = currentOwe >= 0 ? "1" : "2";
                            final UserCharge charge = new UserCharge(UUID.randomUUID().toString());
                            charge.setBillId(billId);
                            charge.setOperationType(1);
                            charge.setVersion(version + 1);
                            charge.setUserId(fundAccount.getUserId());
                            charge.setDate(newDate);
                            charge.setFundAccount(fundAccount);
                            charge.setMoney(Math.abs(currentOwe));
                            charge.setUpdateTime(newDate);
                            charge.setDetailTime(DateUtils.format(newDate, "HH:mm"));
                            charge.setClientAddDate(newDate);
                            // create returns the number of inserted rows, which is added to the
                            // running count.
                            affectRows += dbHelper.getUserChargeDao().create(charge);
                        }

                        return affectRows;
                    }
                });
    }

    @Override
    public Single<Integer> deleteCreditExtra(Context context, final CreditExtra creditExtra) {
        // A null credit yields 0 without asking for a version or taking the lock.
        if (creditExtra == null) return Single.just(0);
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, creditExtra.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date date = new Date();
                                            int affectRows = 0;

                                            //还款提醒
                                            Remind remind = creditExtra.getRemind();
                                            // Each step below shares one timestamp and version +
                                            // 1, so all rows touched by this delete carry matching
                                            // sync stamps.
                                            if (remind != null) {
                                                remind.setOperationType(2);
                                                remind.setUpdateTime(date);
                                                remind.setVersion(version + 1);

                                                affectRows += dbHelper.getRemindDao().update(remind);
                                            }
                                            //费方账户
                                            FundAccount fundAccount = dbHelper.getFundAccountDao().queryForId(creditExtra.getFundAccount().getFundId());
                                            fundAccount.setOperationType(2);
                                            fundAccount.setUpdateTime(date);
                                            fundAccount.setVersion(version + 1);
                                            //信用详情
                                            creditExtra.setOperationType(2);
                                            creditExtra.setUpdateTime(date);
                                            creditExtra.setVersion(version + 1);

                                            affectRows += (dbHelper.getFundAccountDao().update(fundAccount))
                                                    + (dbHelper.getCreditDao().update(creditExtra));

                                            //自动记账
                                            UpdateBuilder<AutoConfig, String> autoConfigUpdate = dbHelper.getAutoConfigDao().updateBuilder();
                                            autoConfigUpdate.updateColumnValue("operatortype", 2);
                                            autoConfigUpdate.updateColumnValue("iversion", version + 1);
                                            autoConfigUpdate.updateColumnValue("cwritedate", date);
                                            // Only auto configs for this fund that are not already
                                            // marked 2 and whose istate is not 0 are marked
                                            // deleted. and(3) joins the three clauses.
                                            autoConfigUpdate.where().eq("ifunsid", fundAccount.getFundId()).ne("operatortype", 2)
                                                    .ne("istate", 0).and(3);
                                            affectRows += autoConfigUpdate.update();

                                            long nextVersion = version + 1;
                                            // The helper's returned count is added to the total,
                                            // and it gets the same next version as the other rows.
                                            affectRows += FundAccountSyncHelper.markFundAccountDeleted(dbHelper, nextVersion, fundAccount);

                                            RecycleBinManager.saveFundAccountRecycleBin(dbHelper, fundAccount);

                                            //删除对应信用账户对应的账单
                                            String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                                                    .format(date);
                                            String updateStatement = appContext.getString(R.string.deleteFundAccountCharges);
                                            affectRows += dbHelper.getUserChargeDao().updateRaw(updateStatement,
                                                    String.valueOf(version + 1), updateTime, fundAccount.getFundId(), fundAccount.getUserId());

                                            return affectRows;
                                        }
                                    });
                        } catch (Exception e) {
                            // Any failure, checked or not, is rethrown unchecked so the returned
                            // Single fails. The finally block still unlocks.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Optional<CreditExtra>> getCreditByRemind(Context context, final Remind remind) {
        // A null reminder gives an empty Optional without touching the database.
        if (remind == null) return Single.just(Optional.empty());
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<CreditExtra>> emitter) {
                try {
                    QueryBuilder<CreditExtra, Long> qb = DBHelper.getInstance(appContext).getCreditDao()
                            .queryBuilder();
                    qb.where().eq("cremindid", remind.getRemindId())
                            .ne("operatortype", 2).and(2);
                    // The rows are sorted by cwritedate descending, so when several credits share
                    // the reminder the most recently written one is emitted.
                    qb.orderBy("cwritedate", false);
                    emitter.onSuccess(Optional.ofNullable(qb.queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteCreditExtrasByUser(Context context, User user) {
        try {
            // Unlike the soft delete above, this removes every row of the user, including rows
            // marked 2. It returns the deleted count, or -1 after a printed SQLException.
            DeleteBuilder<CreditExtra, Long> db = DBHelper.getInstance(context).getCreditDao().deleteBuilder();
            db.where().eq("cuserid", user.getUserId());
            return db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
