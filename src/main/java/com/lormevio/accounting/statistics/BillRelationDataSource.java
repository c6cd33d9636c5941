/*
 * Keeps the links between bills, books and categories (BillRelation rows) and syncs them. Local
 * edits take the user's version from the VersionProvider, stamp version plus one and the current
 * write date, and run under the DBHelper write lock inside a transaction. Deletion marks rows with
 * operation type 2 instead of removing them. For sync, getRawBillRelations exports rows newer than
 * a version and mergeBillRelations applies incoming rows, matching them by bill, book and user
 * rather than by id.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import com.lormevio.accounting.data.BillRelationRepository;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.BillRelation;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class BillRelationDataSource implements BillRelationRepository {

    /**
     * Version source for every local write here; each write stores the returned value plus one.
     */
    private final VersionProvider syncService;
    Logger log = new Logger();


    public BillRelationDataSource(VersionProvider syncService) {
        this.syncService = syncService;
    }

    /**
     * Before exporting, hard-deletes every relation with a null categoryid across all users and
     * logs the count when any were removed. It then returns the user's rows with iversion above
     * the given version, with and(2) joining the two clauses. Example: version 5 returns rows at
     * version 6 and above.
     */
    @Override
    public List<BillRelation.Raw> getRawBillRelations(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        int affected = helper.getBillRelationDao().executeRawNoArgs("DELETE FROM bk_bill_relation WHERE categoryid is NULL;");
        if (affected > 0) {
            log.d("Fix BillRelation categoryid count->%d", affected);
        }
        return helper.getRawDao(BillRelation.Raw.class)
                .queryBuilder()
                .where()
                .gt("iversion", version)
                .eq("cuserid", userId)
                .and(2)
                .query();
    }

    /**
     * Applies incoming rows inside one transaction under the write lock. True means the
     * transaction completed; an SQLException is logged and false is returned, with the lock
     * released in finally.
     */
    @Override
    public boolean mergeBillRelations(Context context, final Iterator<BillRelation.Raw> rawIterator, final String userId, final long sinceVersion, final long baseVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            JZDao<BillRelation.Raw, String> rawDao = dbHelper.getRawDao(BillRelation.Raw.class);
                            UpdateBuilder<BillRelation.Raw, String> ub = rawDao.updateBuilder();
                            // The user's local changes made after sinceVersion are re-stamped to
                            // baseVersion + 1 so they remain newer after the merge.
                            ub.updateColumnValue("iversion", baseVersion + 1)
                                    .where()
                                    .eq("cuserid", userId).and().gt("iversion", sinceVersion);
                            ub.update();

                            // Rows are matched on bill, book and user rather than on id, and the
                            // three ARG placeholders are bound in that order for each incoming
                            // row.
                            JZFastQuery<BillRelation.Raw, String> fastQuery = rawDao.fastQuery()
                                    .selectColumns("cid")
                                    .selectColumns("cwritedate")
                                    .where()
                                    .eq("cbillid", JZWhere.ARG)
                                    .eq("cbooksid", JZWhere.ARG)
                                    .eq("cuserid", JZWhere.ARG)
                                    .and(3)
                                    .build();
                            while (rawIterator.hasNext()) {
                                BillRelation.Raw raw = rawIterator.next();
                                BillRelation.Raw old = fastQuery.bindArgs(raw.billId, raw.booksId, raw.userId).queryForFirst();
                                // A missing match is inserted; a match is overwritten only when
                                // its write date is strictly older, so ties keep the local row.
                                if (old == null) {
                                    rawDao.create(raw);
                                } else if (old.updateTime.compareTo(raw.updateTime) < 0) {
                                    // Copying the local id makes update(), which targets the
                                    // primary key, overwrite the matched row instead of a row
                                    // keyed by the incoming id.
                                    raw.id = old.id;
                                    rawDao.update(raw);
                                }
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            log.d("mergeBillRelation failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return false;
    }

    /**
     * Hard-deletes all relations of the user, with no version stamp, and returns the number
     * removed.
     */
    @Override
    public int deleteBillRelations(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<BillRelation, String> builder = helper.getBillRelationDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    /**
     * Soft-deletes the user's relations in one book for each given bill id, setting the write
     * date, operation type 2 and version plus one. The update is prepared once with book and user
     * fixed and cbillid left as an argument, then bound per bill. The result sums the rows
     * changed, so an empty set gives 0, and a failure rolls the transaction back and reaches the
     * subscriber as an error.
     */
    @Override
    public Single<Integer> markBillRelationsDeleted(Context context, String userId, String bookId, Set<String> billIds) {
        final Context appContext = context.getApplicationContext();
        return syncService.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        // The write lock is taken outside the transaction, as the merge methods
                        // take it. Keep this ordering consistent when changing either.
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            int affect = 0;
                                            //UPDATE BK_BILL_RELATION SET CWRITEDATE = ?,OPERATORTYPE = 2,IVERSION = ? WHERE CBILLID=? AND CBOOKSID =? AND CUSERID =?
                                            Date now = new Date();
                                            JZFastUpdate<BillRelation, String> relationUpdate =
                                                    ((JZDao<BillRelation, String>) helper.getBillRelationDao()).fastUpdate();
                                            relationUpdate.updateColumnValue("cwritedate", now)
                                                    .updateColumnValue("operatortype", 2)
                                                    .updateColumnValue("iversion", aLong + 1)
                                                    .where()
                                                    .eq("cbillid", JZWhere.ARG)
                                                    .eq("cbooksid", bookId)
                                                    .eq("cuserid", userId)
                                                    .and(3);
                                            for (String bill : billIds) {
                                                affect += relationUpdate.bindArgs(bill).update();
                                            }
                                            return affect;
                                        }
                                    });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Sets newCategory on the user's relations in one book for each bill id, stamping operation
     * type 1, version plus one and the current time, all in one transaction under the write lock.
     * oldCategory only picks the branch below; the WHERE clause does not test it.
     */
    @Override
    public Single<Integer> assignCategoryToBillRelations(Context context, String userId, String bookId, String oldCategory, String newCategory, Set<String> billIds) {
        final Context appContext = context.getApplicationContext();
        return syncService.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        // The write lock is taken outside the transaction, as the merge methods
                        // take it.
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int affect = 0;
                                    JZDao<BillRelation, String> billRelationDao = (JZDao<BillRelation, String>) helper.getBillRelationDao();
                                    Date now = new Date();
                                    //UPDATE BK_BILL_RELATION SET CWRITEDATE=?,OPERATORTYPE=1,IVERSION=?,CATEGORYID=? WHERE CBILLID=? AND CBOOKSID=? AND CUSERID=?
                                    JZFastUpdate<BillRelation, String> relationUpdate = billRelationDao.fastUpdate();
                                    relationUpdate.updateColumnValue("cwritedate", now)
                                            .updateColumnValue("operatortype", 1)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("categoryid", newCategory)
                                            .where()
                                            .eq("cbillid", JZWhere.ARG)
                                            .eq("cbooksid", bookId)
                                            .eq("cuserid", userId)
                                            .and(3);
                                    // With no old category, a bill whose update touched no row
                                    // gets a new relation with operation type 0 and the same
                                    // version and time, and the count rises by one per updated
                                    // bill. Example: three bills with one existing relation give
                                    // one update and two inserts, result 3.
                                    if (TextUtils.isEmpty(oldCategory)) {
                                        // bills without an existing relation get a new one
                                        for (String id : billIds) {
                                            int modified = relationUpdate.bindArgs(id).update();

                                            if (modified <= 0) {
                                                BillRelation relation = new BillRelation(userId, bookId, id, newCategory);
                                                relation.setOperationType(0);
                                                relation.setUpdateTime(now);
                                                relation.setVersion(version + 1);
                                                affect += billRelationDao.create(relation);
                                            } else {
                                                affect++;
                                            }
                                        }
                                    } else {
                                        // With an old category, bills without a relation are
                                        // skipped, and the count is the number of rows actually
                                        // updated.
                                        for (String id : billIds) {
                                            affect += relationUpdate.bindArgs(id).update();
                                        }
                                    }
                                    return affect;
                                }
                            });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }
}
