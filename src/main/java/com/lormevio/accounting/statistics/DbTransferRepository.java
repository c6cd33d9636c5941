/*
 * Stores transfers between fund accounts in the local ORMLite database, as transfer cycles plus
 * the user charge rows that record each transfer. Each transfer has an outgoing row (bill 4), an
 * incoming row (bill 3) and an optional fee row (bill 29), all sharing one random serial prefix.
 * Write methods first ask the VersionProvider for the user's current version and stamp every
 * touched row with that value plus one. They then work under the DBHelper write lock, inside a
 * transaction, or both, and report changed rows, with 0 after a caught failure. Cycles and charges
 * are removed by marking them with operation type 2, which the readers skip;
 * deleteAllTransferCycles instead removes rows. Read methods wrap queries in RxJava Singles, while
 * the sync helpers near the end run synchronously on the caller's thread.
 */
package com.lormevio.accounting.statistics;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.TransferRepository;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZQueryBuilder;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class DbTransferRepository implements TransferRepository {

    /**
     * Debug logger for failed operations; depending on the method, the failure is then swallowed
     * or forwarded to the subscriber.
     */
    private Logger logger = new Logger();
    /**
     * Supplies the user's current version; every versioned write below stamps its rows with that
     * value plus one.
     */
    private VersionProvider versionProvider;

    /**
     * The provider is needed by each add, update and delete path, since each starts with a version
     * lookup.
     */
    public DbTransferRepository(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }


    /**
     * 生成一次转账的转入、转出流水（手续费大于0时另加手续费流水），typeId 为 cycleId-billNo
     */
    private UserCharge[] createTransferCharges(TransferCycle transferCycle, Date updateTime, long currentVersion, String billNo) {
        // All rows of one transfer share this typeId, and later code splits it at its last dash to
        // recover billNo; e.g. cycle c1 with billNo 1 gives c1-1.
        String chargeId = transferCycle.getCycleId() + "-" + billNo;
        // One random serial ties the rows together: the ids are the serial plus _4 for outgoing,
        // _3 for incoming and _29 for the fee, and other methods rebuild the fee id from the
        // incoming id by swapping the suffix.
        String serialNO = UUID.randomUUID().toString();
        UserCharge chargeOut = new UserCharge(serialNO + "_4");
        chargeOut.setUserId(transferCycle.getUserId());
        chargeOut.setFundAccount(transferCycle.getOutAccount());
        chargeOut.setBillId("4");
        chargeOut.setMoney(transferCycle.getMoney());
        // Charge type 5 is the value the transfer queries in this class filter on.
        chargeOut.setType(5);
        chargeOut.setTypeId(chargeId);
        chargeOut.setMemo(transferCycle.getMemo());
        // The charge date is the cycle's start date, not the write time, and
        // getUserTransferRecords sorts transfers by this date.
        chargeOut.setDate(transferCycle.getStartDate());
        chargeOut.setUpdateTime(updateTime);
        chargeOut.setClientAddDate(updateTime);
        // Detail time is formatted once here and copied to the other rows, so every row of the
        // transfer carries the same value.
        chargeOut.setDetailTime(DateUtils.getDetailTimeFormat().format(updateTime));
        chargeOut.setOperationType(0);
        chargeOut.setVersion(currentVersion);

        UserCharge chargeIn = new UserCharge(serialNO + "_3");
        chargeIn.setUserId(transferCycle.getUserId());
        chargeIn.setFundAccount(transferCycle.getInAccount());
        chargeIn.setBillId("3");
        chargeIn.setMoney(transferCycle.getMoney());
        chargeIn.setType(5);
        chargeIn.setTypeId(chargeId);
        chargeIn.setMemo(transferCycle.getMemo());
        chargeIn.setDate(transferCycle.getStartDate());
        chargeIn.setUpdateTime(updateTime);
        chargeIn.setClientAddDate(updateTime);
        chargeIn.setDetailTime(chargeOut.getDetailTime());
        chargeIn.setOperationType(0);
        chargeIn.setVersion(currentVersion);

        // The fee row exists only for positive poundage and draws on the outgoing account; the
        // array order is in, out, fee, and callers simply iterate it.
        if (transferCycle.getPoundage() > 0) {
            UserCharge chargePoundage = new UserCharge(serialNO + "_29");
            chargePoundage.setUserId(transferCycle.getUserId());
            chargePoundage.setFundAccount(transferCycle.getOutAccount());
            chargePoundage.setBillId("29");
            chargePoundage.setMoney(transferCycle.getPoundage());
            chargePoundage.setType(5);
            chargePoundage.setTypeId(chargeId);
            chargePoundage.setMemo(transferCycle.getMemo());
            chargePoundage.setDate(transferCycle.getStartDate());
            chargePoundage.setUpdateTime(updateTime);
            chargePoundage.setClientAddDate(updateTime);
            chargePoundage.setDetailTime(chargeOut.getDetailTime());
            chargePoundage.setOperationType(0);
            chargePoundage.setVersion(currentVersion);
            return new UserCharge[]{chargeIn, chargeOut, chargePoundage};
        } else {
            return new UserCharge[]{chargeIn, chargeOut};
        }
    }

    @Override
    public Single<Integer> addTransferCycle(Context context, final TransferCycle transferCycle) {
        // The application context is captured so the work that runs later does not keep the
        // caller's context.
        final Context appContext = context.getApplicationContext();

        // The version lookup runs first, and the map body then does the database write with that
        // version on the thread that delivers it.
        return versionProvider.getVersion(appContext, transferCycle.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long currentVersion) throws Exception {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        // The lock is held around the whole transaction and released in finally,
                        // so it is freed on success, on failure and on the return of 0.
                        helper.getWriteLock().lock();
                        try {
                            // Everything inside commits or rolls back together; with charges, a
                            // failing charge insert also discards the cycle row.
                            return TransactionManager.callInTransaction(
                                    DBHelper.getInstance(appContext).getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            int result = 0;
                                            // Cycle and charges share nextVersion; e.g. current
                                            // version 7 stamps 8 on all of them.
                                            long nextVersion = currentVersion + 1;
                                            Date addTime = new Date();
                                            transferCycle.setUpdateTime(addTime);
                                            transferCycle.setAddTime(addTime);
                                            transferCycle.setVersion(nextVersion);
                                            // Cycle type -1 records its charges right away with
                                            // bill number 1, so its typeId is cycleId-1; other
                                            // types store only the cycle.
                                            if (transferCycle.getCycleType() == -1) {
                                                UserCharge[] charges = createTransferCharges(transferCycle, addTime, nextVersion, "1");
                                                for (UserCharge charge : charges) {
                                                    result += helper.getUserChargeDao().create(charge);
                                                }
                                            }
                                            // createOrUpdate overwrites an existing cycle with the
                                            // same id instead of failing; the total is then 1 for
                                            // the cycle plus 2 or 3 for the charges.
                                            result += helper.getTransferCycleDao().createOrUpdate(transferCycle).getNumLinesChanged();
                                            return result;
                                        }
                                    });
                        } catch (Exception e) {
                            // Any failure, including a rolled-back transaction, is reported as 0
                            // rather than as an error of the Single.
                            logger.d("addTransferCycle failed", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> updateTransferCycle(Context context, final TransferCycle transferCycle, final boolean keepCharge) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, transferCycle.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long currentVersion) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Date updateTime = new Date();
                    long nextVersion = currentVersion + 1;

                    int updated = 0;
                    transferCycle.setUpdateTime(updateTime);
                    // Operation type 1 marks a modification, as 0 marks an addition and 2 a
                    // deletion elsewhere in this class.
                    transferCycle.setOperationType(1);
                    transferCycle.setVersion(nextVersion);
                    // When charges are kept, or the cycle is not type -1, only the cycle row
                    // changes and its update count is returned.
                    if (keepCharge || transferCycle.getCycleType() != -1) {
                        //不修改转账记录
                        return helper.getTransferCycleDao().update(transferCycle);
                    }
                    // Finds this cycle's newest transfer row by bill date among the user's type 5
                    // rows whose cid starts with the cycle id and a dash; and(3) joins the three
                    // clauses with AND.
                    QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", transferCycle.getUserId())
                            .eq("ichargetype", 5)
                            .like("cid", transferCycle.getCycleId() + "-%")
                            .and(3);
                    queryBuilder.orderBy("cbilldate", false);
                    String typeId = queryBuilder.queryForFirst().getTypeId();
                    // The bill number is the text after the last dash of the typeId; e.g. c1-3
                    // gives 3, and a cycle id that itself contains dashes still yields only the
                    // final part.
                    String billNo = typeId.substring(typeId.lastIndexOf("-") + 1, typeId.length());
                    // The new rows get a fresh random serial, so they are inserted as new rows
                    // with the found bill number; this method does not change the existing rows.
                    UserCharge[] newCharges = createTransferCharges(transferCycle, updateTime, nextVersion, billNo);
                    for (UserCharge newCharge : newCharges) {
                        updated += helper.getUserChargeDao().create(newCharge);
                    }

                    // The result is the cycle's changed rows plus the charges created, e.g. 1 + 3
                    // when a fee row exists.
                    int changes = helper.getTransferCycleDao().update(transferCycle);

                    return changes + updated;
                } catch (SQLException e) {
                    logger.d("updateTransferCycle failed->", e);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteTransferCycle(Context context, final TransferCycle transferCycle) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, transferCycle.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long currentVersion) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
                    // Deletion only marks the cycle with operation type 2, a new version and a
                    // write time, and getAllTransferCycles skips such rows; charges made from the
                    // cycle are not touched here.
                    transferCycle.setOperationType(2);
                    transferCycle.setUpdateTime(new Date());
                    transferCycle.setVersion(currentVersion + 1);
                    // Returns the number of rows updated, 1 when the cycle exists; a failure
                    // returns 0.
                    return dao.update(transferCycle);
                } catch (Exception e) {
                    logger.d("deleteTransferCycle failed->", e);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Optional<TransferCycle>> getTransferCycleById(Context context, final String transferCycleId) {
        final Context appContext = context.getApplicationContext();
        // Single.create runs the query on each subscription; an absent id gives an empty Optional,
        // and a database error is emitted as an error.
        return Single.create(new SingleOnSubscribe<Optional<TransferCycle>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<TransferCycle>> e) {
                try {
                    Dao<TransferCycle, String> dao = DBHelper.getInstance(appContext).getTransferCycleDao();
                    e.onSuccess(Optional.ofNullable(dao.queryForId(transferCycleId)));
                } catch (Exception exception) {
                    e.onError(exception);
                    logger.d("getTransferCycleById failed->", exception);
                }
            }
        });
    }

    @Override
    public Single<List<UserCharge>> getTransferCharges(Context context, final String userId, final String cycleId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) {
                try {
                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    // Matches cid exactly against the cycle id and accepts charge types 4 and 5.
                    // It takes only incoming (3) and outgoing (4) rows, so a fee row never
                    // appears, and skips deleted rows; and(5) joins the five clauses.
                    queryBuilder.where()
                            .in("ichargetype", 4, 5)
                            .eq("cid", cycleId)
                            .in("ibillid", "3", "4")
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(5);
                    // Ascending bill id puts the incoming row (3) before the outgoing row (4).
                    queryBuilder.orderBy("ibillid", true);
                    e.onSuccess(queryBuilder.query());
                } catch (Exception exception) {
                    e.onError(exception);
                }
            }
        });
    }

    @Override
    public Single<List<TransferCycle>> getAllTransferCycles(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<TransferCycle>>() {
            @Override
            public void subscribe(SingleEmitter<List<TransferCycle>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<TransferCycle, String> queryBuilder = helper.getTransferCycleDao().queryBuilder();
                    // Lists the user's cycles other than type -1 and those marked deleted, newest
                    // start date first.
                    queryBuilder.where()
                            .eq("cuserid", userId)
                            .ne("icycletype", -1)
                            .ne("operatortype", 2)
                            .and(3);
                    queryBuilder.orderBy("cbegindate", false);
                    emitter.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    logger.d("getAllTransferCycle failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Optional<UserCharge>> getLatestTransferCharge(Context context, final TransferCycle transferCycle) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<UserCharge>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> dao = helper.getUserChargeDao();

                    // Transfer rows carry cid values of the form cycleId-n, and the raw SQL finds
                    // the largest n as a number.
                    final String rawCycleId = transferCycle.getCycleId();
                    // substr is 1-based, so length(cycleId) + 2 skips the id and its dash: for c1
                    // and cid c1-12 it starts at position 4 and reads 12. The CAST to INT makes 12
                    // rank above 9, which a text max would not.
                    String sql = "SELECT max(CAST (substr(uc.cid, length(?) + 2) AS INT) ) AS suffix FROM bk_user_charge uc WHERE uc.cuserid = ? AND uc.ichargetype = 5 AND uc.cid LIKE ?";
                    // An aggregate query always returns exactly one row, so get(0) exists; when no
                    // charge matches, its value is null and the segment below ends in the text
                    // null.
                    String[] suffix = dao.queryRaw(sql, rawCycleId, transferCycle.getUserId(), rawCycleId + "%").getResults().get(0);
                    String segment = rawCycleId + "-" + suffix[0];
                    QueryBuilder<UserCharge, String> queryBuilder = dao.queryBuilder();
                    queryBuilder.where().eq("cid", segment);
                    // One row with that cid is returned, and no ordering fixes which of the
                    // transfer's rows it is.
                    UserCharge charge = queryBuilder.queryForFirst();
                    emitter.onSuccess(Optional.ofNullable(charge));
                } catch (SQLException e) {
                    logger.d("getLatestTransferChargeInTransferCycle failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> addTransferCharges(Context context, final UserCharge chargeOutAccount, final UserCharge chargeInAccount, final UserCharge poundageCharge) {
        final Context appContext = context.getApplicationContext();
        // The version is looked up for the outgoing charge's user, and all rows are stamped with
        // it.
        return versionProvider.getVersion(appContext, chargeOutAccount.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long currentVersion) throws Exception {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // All rows share one write time, one version and one detail time.
                            Date updateTime = new Date();
                            long nextVersion = currentVersion + 1;
                            chargeOutAccount.setUpdateTime(updateTime);
                            chargeOutAccount.setClientAddDate(updateTime);
                            chargeOutAccount.setDetailTime(DateUtils.getDetailTimeFormat().format(updateTime));
                            chargeOutAccount.setVersion(nextVersion);
                            // Operation type 0 marks the rows as newly added.
                            chargeOutAccount.setOperationType(0);

                            chargeInAccount.setUpdateTime(updateTime);
                            chargeInAccount.setClientAddDate(updateTime);
                            chargeInAccount.setDetailTime(chargeOutAccount.getDetailTime());
                            chargeInAccount.setVersion(nextVersion);
                            chargeInAccount.setOperationType(0);

                            Dao<UserCharge, String> dao = helper.getUserChargeDao();
                            // The fee row is optional; when it is given, it is inserted first,
                            // inside the same transaction.
                            if (poundageCharge != null) {
                                poundageCharge.setUpdateTime(updateTime);
                                poundageCharge.setClientAddDate(updateTime);
                                poundageCharge.setDetailTime(chargeOutAccount.getDetailTime());
                                poundageCharge.setVersion(nextVersion);
                                poundageCharge.setOperationType(0);
                                dao.create(poundageCharge);
                            }
                            // The returned count covers only the outgoing and incoming inserts, so
                            // it is 2 whether or not a fee row was added.
                            return dao.create(chargeOutAccount) + dao.create(chargeInAccount);
                        }
                    });
                } catch (Exception e) {
                    // A failure rolls the transaction back and is reported as 0.
                    return 0;
                }
            }
        });
    }

    @Override
    public Single<Integer> modifyOrDeleteTransferCharge(Context context, final UserCharge chargeOutAccount, final UserCharge chargeInAccount, final UserCharge poundageCharge, final boolean isModify) {
        final Context appContext = context.getApplicationContext();

        return versionProvider.getVersion(appContext, chargeOutAccount.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long currentVersion) throws Exception {
                // The lock and the transaction together cover every row change below.
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            long nextVersion = currentVersion + 1;
                            Date updateTime = new Date();
                            Dao<UserCharge, String> dao = helper.getUserChargeDao();

                            //转出帐户
                            chargeOutAccount.setOperationType(isModify ? 1 : 2);
                            // isModify selects operation type 1 or 2 for every row. The out and in
                            // rows are written with update, which changes nothing for an id that
                            // is not already stored.
                            chargeOutAccount.setUpdateTime(updateTime);
                            // Each row gets a detail time formatted from the same update time.
                            chargeOutAccount.setDetailTime(DateUtils.getDetailTimeFormat().format(updateTime));
                            chargeOutAccount.setVersion(nextVersion);

                            //转入帐户
                            chargeInAccount.setOperationType(isModify ? 1 : 2);
                            chargeInAccount.setUpdateTime(updateTime);
                            chargeInAccount.setDetailTime(DateUtils.getDetailTimeFormat().format(updateTime));
                            chargeInAccount.setVersion(nextVersion);

                            int changeLines = 0;

                            //手续费帐户
                            if (poundageCharge != null && poundageCharge.getMoney() > 0) {
                                poundageCharge.setOperationType(isModify ? 1 : 2);
                                poundageCharge.setUpdateTime(updateTime);
                                poundageCharge.setDetailTime(DateUtils.getDetailTimeFormat().format(updateTime));
                                poundageCharge.setVersion(nextVersion);
                                changeLines += dao.createOrUpdate(poundageCharge).getNumLinesChanged();
                            } else {
                                // Otherwise any stored fee row of this transfer is marked deleted;
                                // its id comes from the given fee or is rebuilt from the incoming
                                // id: s_3 becomes s_29, and an id without an underscore just gets
                                // _29 appended.
                                String chargeId = poundageCharge == null ? null : poundageCharge.getChargeId();
                                if (chargeId == null) {
                                    int index = chargeInAccount.getChargeId().lastIndexOf("_");
                                    if (index != -1) {
                                        chargeId = chargeInAccount.getChargeId().substring(0, index) + "_29";
                                    } else {
                                        chargeId = chargeInAccount.getChargeId() + "_29";
                                    }
                                }
                                // The bulk update by id marks the fee deleted with the new version
                                // and write time; it changes 0 rows when no fee was ever stored,
                                // which is not treated as an error.
                                UpdateBuilder<UserCharge, String> update = dao.updateBuilder();
                                update.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", updateTime)
                                        .updateColumnValue("iversion", nextVersion)
                                        .where()
                                        .eq("ichargeid", chargeId);
                                changeLines += update.update();
                            }
                            // Returns the total rows changed by the fee step and both updates,
                            // e.g. 3 when all three rows exist.
                            changeLines += dao.update(chargeOutAccount);
                            changeLines += dao.update(chargeInAccount);
                            return changeLines;
                        }
                    });
                } catch (SQLException e) {
                    // Only SQLException is caught here and reported as 0; the lock is still
                    // released in finally.
                    logger.d("modifyOrDeleteTransferCharge failed->", e);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }


    @Override
    public List<TransferCycle.Raw> getRawTransferCyclesAfter(Context context, String userId, long version) throws SQLException {
        // Runs synchronously on the caller's thread, without the write lock.
        DBHelper helper = DBHelper.getInstance(context);
        String date = DateUtils.getWriteDateFormat().format(new Date());
        // Fills a missing start date with the first 10 characters of the client add date and
        // stamps version + 1. Because that is above version, the repaired rows are returned by the
        // query below.
        int fixedSize = helper.getTransferCycleDao().executeRaw("UPDATE bk_transfer_cycle SET cbegindate = substr(clientadddate, 1, 10), cwritedate= ?, iversion=?  WHERE cbegindate is NULL;", date, String.valueOf(version + 1));
        if (fixedSize > 0) {
            logger.d("Fix TransferCycle cbegindate count->%d", fixedSize);
        }
        JZDao<TransferCycle.Raw, String> dao = helper.getRawDao(TransferCycle.Raw.class);
        JZQueryBuilder<TransferCycle.Raw, String> queryBuilder = dao.queryBuilder();
        // Only this user's rows changed after the given version are selected.
        queryBuilder.where().eq("cuserid", userId).and().gt("iversion", version);
        // Rows are read as Raw objects from the raw DAO rather than as full TransferCycle
        // entities.
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean mergeTransferCycles(final Context context, final Iterator<TransferCycle.Raw> rawIterator,
                                       final String userId, final long localVersion, final long version) {
        // The write lock and the transaction span the version bump and the whole iteration, so the
        // merge commits as one unit.
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<TransferCycle.Raw, String> dao = helper.getRawDao(TransferCycle.Raw.class);

                    //更新云端不存在的本地记录
                    UpdateBuilder<TransferCycle.Raw, String> updateBuilder = dao.updateBuilder();
                    // Local rows newer than localVersion move to version + 1, above the incoming
                    // version, so a later getRawTransferCyclesAfter with version returns them;
                    // e.g. localVersion 5 and version 9 turn a local row at 7 into 10.
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    updateBuilder.where().eq("cuserid", userId).and().gt("iversion", localVersion);
                    updateBuilder.update();

                    //保存或更新云端记录
                    JZFastQuery<TransferCycle.Raw, String> fastQuery = (JZFastQuery<TransferCycle.Raw, String>) dao.fastQuery()
                            .selectColumns("icycleid")
                            .selectColumns("cwritedate")
                            .where().eq("icycleid", JZWhere.ARG)
                            .build();
                    // Each incoming record is inserted when absent. It overwrites the local row
                    // only when its write time is strictly later, so on a tie or an older incoming
                    // time the local row stays.
                    while (rawIterator.hasNext()) {
                        TransferCycle.Raw raw = rawIterator.next();
                        TransferCycle.Raw localRaw = fastQuery.bindArgs(raw.cycleId).queryForFirst();
                        if (localRaw == null) {
                            dao.create(raw);
                            continue;
                        }
                        if (localRaw.updateTime.compareTo(raw.updateTime) < 0) {
                            dao.update(raw);
                        }
                    }
                    // true is returned only when the transaction commits; an SQLException is
                    // logged and leads to the false below.
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeTransferCycle failed", e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    @android.support.annotation.WorkerThread
    public void filterRepeatTransferCharges(Context context, String userId, long version) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            // The query text comes from a string resource and takes the user id twice; the first
            // column of each result row is a cid to clean up.
            String sql = context.getString(R.string.filterRepeatTransferCharge);
            Dao<UserCharge, String> dao = helper.getUserChargeDao();
            List<String[]> cids = dao.queryRaw(sql, userId, userId).getResults();
            if (cids.size() == 0) {
                return;
            }
            // One update builder and one query builder serve every cid; each where() call starts a
            // new clause, so no condition carries over between iterations.
            UpdateBuilder<UserCharge, String> updateBuilder = dao.updateBuilder();
            // Extra rows are marked deleted with version + 2 and the current time.
            updateBuilder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("iversion", version + 2)
                    .updateColumnValue("cwritedate", new Date());

            QueryBuilder<UserCharge, String> queryBuilder = dao.queryBuilder();
            queryBuilder.selectColumns("ichargeid");
            // Newest write date first, so queryForFirst returns the latest row of each kind; only
            // the id column is loaded.
            queryBuilder.orderBy("cwritedate", false);

            for (String[] records : cids) {
                String cid = records[0];
                // The latest incoming row (bill 3) of this cid that is not marked deleted; a cid
                // without one is skipped.
                UserCharge inCharge = queryBuilder.where()
                        .eq("cuserid", userId)
                        .eq("cid", cid)
                        .eq("ibillid", "3")
                        .ne("operatortype", 2).and(4)
                        .queryForFirst();
                if (inCharge == null) {
                    continue;
                }

                // The latest outgoing row (bill 4) that is not marked deleted; a cid without one
                // is skipped as well.
                UserCharge outCharge = queryBuilder.where()
                        .eq("cuserid", userId)
                        .eq("cid", cid)
                        .eq("ibillid", "4")
                        .ne("operatortype", 2).and(4)
                        .queryForFirst();
                if (outCharge == null) {
                    continue;
                }
                String poundageId;
                // The fee id is derived from the kept incoming id, e.g. s_3 gives s_29.
                int index = inCharge.getChargeId().lastIndexOf("_");
                if (index != -1) {
                    poundageId = inCharge.getChargeId().substring(0, index) + "_29";
                } else {
                    poundageId = inCharge.getChargeId() + "_29";
                }
                // Every other row of this cid not yet deleted is marked deleted, keeping only the
                // chosen incoming, outgoing and fee rows. E.g. with pairs s_3/s_4 and t_3/t_4
                // where the t rows were written later, t_3 and t_4 stay and s_3 and s_4 are
                // marked.
                updateBuilder.where()
                        .eq("cuserid", userId)
                        .eq("cid", cid)
                        .ne("operatortype", 2)
                        .notIn("ichargeid", inCharge.getChargeId(), outCharge.getChargeId(), poundageId).and(4);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            // Errors are logged and not rethrown, so the caller sees no failure.
            Log.e("---", "filterRepeatTransferCharge failed!", e);
        }
    }

    @Override
    public int deleteAllTransferCycles(Context context, String userId) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<TransferCycle, String> dao = helper.getTransferCycleDao();
            // Removes every cycle row of the user whatever its operation type; returns the count
            // removed, or -1 after an SQLException.
            DeleteBuilder<TransferCycle, String> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where()
                    .eq("cuserid", userId);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public Single<List<UserCharge[]>> getUserTransferRecords(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<UserCharge[]>>() {

            @Override
            public void subscribe(SingleEmitter<List<UserCharge[]>> emitter) throws Exception {
                // Runs inside subscribe, so an exception thrown here ends the Single with an
                // error.
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                QueryBuilder<UserCharge, String> queryBuilder = dao.queryBuilder();

                // Ordering by cid keeps the rows of one transfer together, and the loop below
                // starts a new group whenever the typeId changes.
                List<UserCharge> result = queryBuilder
                        .orderBy("cid", true)
                        .where()
                        .eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .eq("ichargetype", 5)
                        .and(3)
                        .query();

                List<UserCharge[]> list = new ArrayList<>();
                UserCharge[] target = null;
                String lastTypeId = null;
                // Slot 0 holds the outgoing row (bill 4), slot 1 the incoming row (bill 3) and
                // slot 2 the fee; other bill ids are ignored.
                for (UserCharge charge : result) {
                    if (!TextUtils.equals(charge.getTypeId(), lastTypeId)) {
                        // Before a new group is opened, the previous one is dropped unless it has
                        // both an outgoing and an incoming row; a lone fee row does not count.
                        if (target != null) {
                            if (target[0] == null || target[1] == null) {
                                Log.e("---", "异常转账数据");
                                list.remove(target);
                            }
                        }

                        target = new UserCharge[3];
                        lastTypeId = charge.getTypeId();
                        list.add(target);
                    }

                    // Reached only when the first row's typeId is null: it equals the initial null
                    // lastTypeId, so no group has been opened.
                    if (target == null) {
                        throw new RuntimeException("getUserTransferRecords null charge!");
                    }

                    if ("3".equals(charge.getBillId())) {
                        target[1] = charge; //流入
                    } else if ("4".equals(charge.getBillId())) {
                        target[0] = charge; //流出
                    } else if ("29".equals(charge.getBillId())) {
                        target[2] = charge;
                    }
                }
                // The last group has no following group to trigger the check, so it is checked
                // here.
                if (target != null) {
                    if (target[0] == null || target[1] == null) {
                        Log.e("---", "异常转账数据");
                        list.remove(target);
                    }
                }
                // Sorting reads slot 0, which every remaining group has filled.
                Collections.sort(list, new Comparator<UserCharge[]>() {
                    @Override
                    public int compare(UserCharge[] o1, UserCharge[] o2) {
                        //按日期倒序，日期相同时按更新时间倒序
                        int ret = o2[0].getDate().compareTo(o1[0].getDate());
                        if (ret == 0) {
                            ret = o2[0].getUpdateTime().compareTo(o1[0].getUpdateTime());
                        }
                        return ret;
                    }
                });
                emitter.onSuccess(list);
            }
        });
    }

}
