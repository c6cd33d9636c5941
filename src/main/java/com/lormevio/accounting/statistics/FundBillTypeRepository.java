/*
 * Stores and reads the records that tie a user's books and bill categories to a fund account.
 * Deletions are soft: operatortype is set to 2, and each write is stamped with the user's last
 * sync version plus one. Reads wrap DAO queries in RxJava Singles that emit an Optional or a list
 * and pass SQLException to onError. Writes first get the last version from the VersionProvider,
 * then change rows while holding the DBHelper write lock. A bill id of "allin" (type 0) or
 * "allout" (any other type) stands for every category of that type, and saveFundBillType and
 * dedupeFundBillTypes resolve clashes between such a row and per-category rows. For sync,
 * queryRawFundBillTypesSince reads raw rows above a version, and mergeRawFundBillTypes folds
 * remote rows in and then dedupes.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.FundBillTypeDataSource;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FundBillTypeRepository implements FundBillTypeDataSource {

    /**
     * Used only to log the SQLExceptions that the two soft-delete helpers swallow.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the user's last sync version; every write path stamps its rows with that value plus
     * one.
     */
    private VersionProvider versionSource;

    public FundBillTypeRepository(VersionProvider versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Looks up a row by primary key and emits an empty Optional when none exists. Unlike the other
     * Single reads, it does not filter out soft-deleted rows, so a row with operatortype 2 is
     * still returned. The query runs at subscription time, on whatever scheduler the caller
     * subscribes on.
     */
    @Override
    public Single<Optional<FundBillType>> queryFundBillType(final Context context, final String fbId) {
        return Single.create(new SingleOnSubscribe<Optional<FundBillType>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Optional<FundBillType>> emitter) {

                Context ctx = context.getApplicationContext();
                try {
                    DBHelper helper = DBHelper.getInstance(ctx);

                    FundBillType fundBillType = helper.getFundBillTypeDao().queryForId(fbId);

                    emitter.onSuccess(Optional.ofNullable(fundBillType));
                } catch (SQLException e) {

                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Optional<FundBillType>> queryFundBillTypeByBill(final Context context,
                                                                     final String userId,
                                                                     final String booksId,
                                                                     final String billId) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Optional<FundBillType>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Optional<FundBillType>> emitter) {

                try {
                    Dao<FundBillType, String> fundBillTypeDao = DBHelper.getInstance(appContext)
                            .getFundBillTypeDao();

                    QueryBuilder<FundBillType, String> queryBuilder = fundBillTypeDao
                            .queryBuilder();

                    // and(4) joins the four preceding clauses with AND; the ne clause leaves out
                    // soft-deleted rows.
                    queryBuilder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("cbillid", billId)
                            .ne("operatortype", 2)
                            .and(4);

                    // queryForFirst yields null when nothing matches, which becomes an empty
                    // Optional; with no orderBy, the row picked among several live matches is not
                    // fixed.
                    FundBillType fundBillType = queryBuilder.queryForFirst();

                    emitter.onSuccess(Optional.ofNullable(fundBillType));

                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Saves fundBillType as the fund account choice for billId in its user's books, after
     * resolving clashes with the "all" row of the same type. The emitted Integer sums the row
     * counts of the soft-deletes, creates and createOrUpdates made inside the transaction. The
     * operationType argument is applied only to the per-category copies made when an existing all
     * row is split; fundBillType keeps whatever operation type the caller gave it.
     */
    @Override
    public Single<Integer> saveFundBillType(final Context context,
                                               final FundBillType fundBillType,
                                               final String billId,
                                               final int operationType) {

        final Context appContext = context.getApplicationContext();
        final String userId = fundBillType.getUserId();

        // The map runs once the version Single emits; an error from getVersion skips the write
        // entirely.
        return versionSource.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull Long lastVersion) throws Exception {

                        DBHelper helper = DBHelper.getInstance(appContext);

                        // The lock is held across the whole transaction and released in finally.
                        // This keeps the save from interleaving with markFundBillTypeDeleted and
                        // mergeRawFundBillTypes, which take the same lock.
                        helper.getWriteLock().lock();

                        try {
                            // callInTransaction commits when call returns and rolls back when it
                            // throws. The two soft-delete helpers catch their own SQLException, so
                            // a failure inside them does not roll back the transaction.
                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {

                                    long newVersion = lastVersion + 1;
                                    Date updateTime = new Date();
                                    Dao<FundBillType, String> dao =
                                            helper.getFundBillTypeDao();

                                    String userId = fundBillType.getUserId();

                                    int type = fundBillType.getType();
                                    // Type 0 pairs with "allin" and every other type with
                                    // "allout". For example, type 1 checks billId against
                                    // "allout".
                                    final String allBillId = type == 0 ? "allin" : "allout";

                                    String booksId = fundBillType.getBooksId();

                                    int ret = 0;

                                    // When the caller chose the all category, every existing row
                                    // of this user, books and type is soft-deleted first, so the
                                    // all row is left alone for that type.
                                    if (billId.equals(allBillId)) {

                                        // This update has no operatortype filter, so rows that
                                        // were already deleted are re-stamped with the new version
                                        // and time as well.
                                        ret += deleteConflictWithAllBillType(dao, userId, type, booksId,
                                                newVersion, updateTime);

                                        fundBillType.setBillId(billId);
                                        fundBillType.setUpdateTime(updateTime);
                                        fundBillType.setVersion(newVersion);

                                        // createOrUpdate inserts or updates by id, and
                                        // getNumLinesChanged adds its count to ret.
                                        ret += dao.createOrUpdate(fundBillType).getNumLinesChanged();

                                    } else {

                                        // Finds a live all row of the same type; and(5) joins the
                                        // five clauses.
                                        FundBillType allFundBillType = dao.queryBuilder()
                                                .where()
                                                .eq("cuserid", userId)
                                                .eq("cbooksid", booksId)
                                                .eq("cbillid", allBillId)
                                                .eq("itype", type)
                                                .ne("operatortype", 2)
                                                .and(5)
                                                .queryForFirst();

                                        // The old all row is soft-deleted and then spread over
                                        // each category. Its dao.update count is not added to ret.
                                        if (allFundBillType != null) {
                                            // 之前选择的是all分类，需要给其他分类都复制一条记录

                                            allFundBillType.setUpdateTime(updateTime);
                                            allFundBillType.setVersion(newVersion);
                                            allFundBillType.setOperationType(2);

                                            dao.update(allFundBillType);

                                            //查询所有的用户分类
                                            List<UserBillType> billTypes = helper.getUserBillTypeDao().queryBuilder()
                                                    .where()
                                                    .eq("cuserid", userId)
                                                    .eq("itype", type)
                                                    .eq("cbooksid", booksId)
                                                    .ne("operatortype", 2)
                                                    .raw("length(cbillid) >= 4")
                                                    .and(5)
                                                    .query();

                                            // billTypes holds the user's live categories of this
                                            // type in these books whose bill id is at least 4
                                            // characters long. Each one except billId gets a copy
                                            // of the old all row, so it keeps the all row's fund
                                            // account; billId's own row gets fundBillType.
                                            // Example: with categories A, B and C and billId B, A
                                            // and C get copies and B gets the new row.
                                            // fundBillType is written only when billId is among
                                            // the queried categories.
                                            for (UserBillType bt : billTypes) {

                                                if (!billId.equals(bt.getBillId())) {

                                                    // The copy gets a fresh UUID, and its bill id is set
                                                    // right after.
                                                    FundBillType newFundBillType = copyFundBillType(allFundBillType,
                                                            newVersion, updateTime, operationType);

                                                    newFundBillType.setBillId(bt.getBillId());

                                                    ret += dao.create(newFundBillType);

                                                } else {

                                                    // 更新被选中的那个分类
                                                    fundBillType.setBillId(billId);
                                                    fundBillType.setUpdateTime(updateTime);
                                                    fundBillType.setVersion(newVersion);

                                                    ret += dao.createOrUpdate(fundBillType).getNumLinesChanged();
                                                }
                                            }
                                        } else {

                                            // With no all row, any rows for this bill id in these
                                            // books are soft-deleted before the new row is
                                            // written. That filter does not include the type.
                                            ret += deleteFundBillTypeByBillId(dao, userId, booksId, billId,
                                                    newVersion, updateTime);

                                            fundBillType.setBillId(billId);
                                            fundBillType.setUpdateTime(updateTime);
                                            fundBillType.setVersion(newVersion);

                                            ret += dao.createOrUpdate(fundBillType).getNumLinesChanged();
                                        }
                                    }

                                    return ret;
                                }
                            });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Builds a new row with a random UUID id that carries over the user, books, fund account and
     * type of the source row. It stamps the given version, time and operation type and leaves the
     * bill id for the caller to set.
     */
    private FundBillType copyFundBillType(FundBillType allFundBillType,
                                          long appVersion,
                                          Date updateTime,
                                          int operationType) {

        FundBillType fundBillType = new FundBillType(UUID.randomUUID().toString());

        fundBillType.setUserId(allFundBillType.getUserId());
        fundBillType.setBooksId(allFundBillType.getBooksId());
        fundBillType.setFundAccount(allFundBillType.getFundAccount());
        fundBillType.setType(allFundBillType.getType());
        fundBillType.setUpdateTime(updateTime);
        fundBillType.setVersion(appVersion);
        fundBillType.setOperationType(operationType);

        return fundBillType;
    }

    /**
     * Soft-deletes every row of the user, type and books, whatever its bill id or current
     * operatortype, and returns the number of rows updated. On SQLException it logs and returns 0
     * instead of throwing.
     */
    private int deleteConflictWithAllBillType(Dao<FundBillType, String> dao,
                                              String userId,
                                              int fbtType,
                                              String booksId,
                                              long appVersion,
                                              Date updateTime) {

        try {
            UpdateBuilder<FundBillType, String> updateBuilder = dao.updateBuilder();

            // and(3) joins the three where clauses; the three updateColumnValue calls set the
            // soft-delete flag, write date and version together.
            updateBuilder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("cwritedate", updateTime)
                    .updateColumnValue("iversion", appVersion)
                    .where()
                    .eq("cuserid", userId)
                    .eq("itype", fbtType)
                    .eq("cbooksid", booksId)
                    .and(3);

            return  updateBuilder.update();

        } catch (SQLException e) {

            logger.d("deleteFbtConflictWithAllBt failed->", e);
        }

        return 0;
    }

    /**
     * Like deleteConflictWithAllBillType, but matches on bill id instead of type, so rows of
     * either type with that bill id are soft-deleted. Returns 0 if the update throws.
     */
    private int deleteFundBillTypeByBillId(Dao<FundBillType, String> dao,
                                           String userId,
                                           String booksId,
                                           String billId,
                                           long appVersion,
                                           Date updateTime) {

        int ret = 0;
        try {
            UpdateBuilder<FundBillType, String> updateBuilder = dao.updateBuilder();

            updateBuilder.updateColumnValue("operatortype", 2)
                    .updateColumnValue("cwritedate", updateTime)
                    .updateColumnValue("iversion", appVersion)
                    .where()
                    .eq("cuserid", userId)
                    .eq("cbooksid", booksId)
                    .eq("cbillid", billId)
                    .and(3);

            ret = updateBuilder.update();
        } catch (SQLException e) {
            logger.d("deleteFbtWithBtId failed->", e);
        }

        return ret;
    }

    /**
     * Soft-deletes the row whose cfbid and cuserid match fundBillType. It sets the next version
     * and the current time, under the write lock but with no explicit transaction. It emits the
     * number of rows updated, which is 0 when the id does not belong to that user, and an
     * SQLException reaches the subscriber through onError.
     */
    @Override
    public Single<Integer> markFundBillTypeDeleted(final Context context, final FundBillType fundBillType) {

        final Context appContext = context.getApplicationContext();

        return versionSource.getVersion(appContext, fundBillType.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@NonNull Long lastVersion) throws Exception {

                        DBHelper helper = DBHelper.getInstance(appContext);

                        helper.getWriteLock().lock();

                        try {
                            Dao<FundBillType, String> dao = helper.getFundBillTypeDao();

                            UpdateBuilder<FundBillType, String> updateBuilder = dao.updateBuilder();

                            updateBuilder.updateColumnValue("operatortype", 2)
                                    .updateColumnValue("iversion", lastVersion + 1)
                                    .updateColumnValue("cwritedate", new Date())
                                    .where()
                                    .eq("cuserid", fundBillType.getUserId())
                                    .eq("cfbid", fundBillType.getFbId())
                                    .and(2);

                            return updateBuilder.update();

                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits the user's live rows for one set of books, most recently written first, or an empty
     * list when there are none.
     */
    @Override
    public Single<List<FundBillType>> queryFundBillTypes(final Context context, final String userId,
                                                            final String booksId) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<FundBillType>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<List<FundBillType>> emitter) {

                try {
                    Dao<FundBillType, String> dao = DBHelper.getInstance(appContext).getFundBillTypeDao();

                    QueryBuilder<FundBillType, String> queryBuilder = dao.queryBuilder();

                    queryBuilder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .and(3);

                    // false means descending, so the newest cwritedate comes first.
                    queryBuilder.orderBy("cwritedate", false);

                    List<FundBillType> results = queryBuilder.query();

                    emitter.onSuccess(results);

                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * Emits the user's live rows for one set of books and one type (0 or otherwise). No ordering
     * is applied.
     */
    @Override
    public Single<List<FundBillType>> queryFundBillTypesByType(final Context context,
                                                                  final String userId,
                                                                  final String booksId,
                                                                  final int type) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<FundBillType>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<List<FundBillType>> emitter) {

                try {
                    Dao<FundBillType, String> dao = DBHelper.getInstance(appContext).getFundBillTypeDao();

                    QueryBuilder<FundBillType, String> queryBuilder = dao.queryBuilder();

                    queryBuilder.where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("itype", type)
                            .ne("operatortype", 2)
                            .and(4);

                    // distinct() turns the query into SELECT DISTINCT.
                    List<FundBillType> results = queryBuilder.distinct()
                            .query();

                    emitter.onSuccess(results);

                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Runs at once rather than as a Single and lets SQLException propagate. It returns rows with a
     * version strictly greater than version, soft-deleted ones included, so deletions also appear
     * in the result.
     */
    @Override
    public List<FundBillType.Raw> queryRawFundBillTypesSince(Context context, String userId, long version)
            throws SQLException {

        return DBHelper.getInstance(context).getRawDao(FundBillType.Raw.class)
                .queryBuilder().where()
                .eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Merges remote rows under the write lock in three steps: it re-versions the local changes,
     * inserts or updates each incoming row by id, and then dedupes. The iterator is fully used up.
     */
    @Override
    public boolean mergeRawFundBillTypes(Context context, Iterator<FundBillType.Raw> it, String userId,
                                         long baseVersion,
                                         long appVersion) {

        DBHelper helper = DBHelper.getInstance(context);

        helper.getWriteLock().lock();

        try {
            JZDao<FundBillType.Raw, String> dao = helper.getRawDao(FundBillType.Raw.class);

            UpdateBuilder<FundBillType.Raw, String> updateBuilder = dao.updateBuilder();

            // Before merging, every local row of the user newer than baseVersion is moved to
            // appVersion + 1, so those local changes sort above the merged version. Example: with
            // baseVersion 10 and appVersion 15, a local row at version 12 becomes 16.
            updateBuilder.updateColumnValue("iversion", appVersion + 1);
            updateBuilder.where().eq("cuserid", userId).and().gt("iversion", baseVersion);

            // The bump must run before the incoming rows are written; otherwise the merged rows
            // above baseVersion would also be moved to appVersion + 1.
            updateBuilder.update();

            // Built once and re-bound for each incoming row. Only the id and write-date columns
            // are fetched, which is enough to test existence and compare times.
            JZFastQuery<FundBillType.Raw, String> query =
                    dao.fastQuery()
                            .selectColumns("cfbid")
                            .selectColumns("cwritedate")
                            .where()
                            .eq("cfbid", JZWhere.ARG)
                            .build();

            // 本地没有的记录直接插入，已有的记录以较新的为准
            while (it.hasNext()) {

                FundBillType.Raw fundBillTypeRaw = it.next();

                FundBillType.Raw raw = query.bindArgs(fundBillTypeRaw.fbId)
                        .queryForFirst();

                // If the local row's time equals or is later than the incoming one, the local row
                // is kept. Example: a local row written at 10:00 loses to an incoming one written
                // at 10:05, but is kept against one also written at 10:00.
                if (raw == null) {
                    dao.create(fundBillTypeRaw);
                } else if (raw.updateTime.compareTo(fundBillTypeRaw.updateTime) < 0) {
                    dao.update(fundBillTypeRaw);
                }
            }

            // Dedupe stamps its soft-deletes with appVersion + 1, the same version given to the
            // bumped local rows. It scopes its query to the user from JZApp.getCurrentUser(), not
            // to the userId argument.
            dedupeFundBillTypes(helper.getFundBillTypeDao(), appVersion + 1);

        } catch (SQLException e) {

            // SQLExceptions from the bump or the merge loop surface as an unchecked
            // RuntimeException after the lock is released. Errors inside dedupe are caught there
            // and do not reach this point.
            throw new RuntimeException(e);
        } finally {
            helper.getWriteLock().unlock();
        }

        // Reached only when no exception was thrown, so the result is always true.
        return true;
    }

    /**
     * Resolves clashes among the current user's live rows, book by book and separately for type 0
     * and all other types. Rows sharing a bill id are reduced to the newest one. Then an all row
     * and per-category rows are not left side by side: the newest row decides which side survives.
     * Losers are soft-deleted with the given version and the current time.
     */
    private void dedupeFundBillTypes(Dao<FundBillType, String> dao, long version) {

        try {
            QueryBuilder<FundBillType, String> queryBuilder = dao.queryBuilder();

            queryBuilder.where().eq("cuserid", JZApp.getCurrentUser().getUserId())
                    .ne("operatortype", 2)
                    .and(2);

            // Sorting newest first makes index 0 of every later list the most recently written
            // row. The LinkedHashMap keeps that order within each group.
            queryBuilder.orderBy("cwritedate", false);

            List<FundBillType> results = queryBuilder.query();

            // 按账本分组
            Map<String, List<FundBillType>> bookId2FundBillTypeMapping = new LinkedHashMap<>();

            for (FundBillType fundBillType : results) {

                String booksId = fundBillType.getBooksId();

                List<FundBillType> tempList = null;

                // The empty-map branch ends the same way as the missing-key branch: a new list
                // stored under booksId.
                if (bookId2FundBillTypeMapping.isEmpty()) {
                    tempList = new ArrayList<>();
                    bookId2FundBillTypeMapping.put(booksId, tempList);
                } else {
                    if (bookId2FundBillTypeMapping.containsKey(booksId)) {
                        tempList = bookId2FundBillTypeMapping.get(booksId);
                    } else {
                        tempList = new ArrayList<>();
                        bookId2FundBillTypeMapping.put(booksId, tempList);
                    }
                }

                tempList.add(fundBillType);
            }

            Date current = new Date();

            for (Map.Entry<String, List<FundBillType>> entry : bookId2FundBillTypeMapping.entrySet()) {

                List<FundBillType> fundBillTypes = entry.getValue();

                List<FundBillType> inList = new ArrayList<>(fundBillTypes.size());
                List<FundBillType> outList = new ArrayList<>(fundBillTypes.size());

                for (FundBillType fundBillType : fundBillTypes) {
                    // Type 0 goes to the in list and every other value to the out list, the same
                    // split that picks "allin" or "allout" in saveFundBillType.
                    if (fundBillType.getType() == 0) {
                        inList.add(fundBillType);
                    } else {
                        outList.add(fundBillType);
                    }
                }

                // The temp copies collect the survivors, while the original lists are still
                // scanned in full, so a row already marked can be compared again.
                List<FundBillType> tempInList = new LinkedList<>(inList);
                List<FundBillType> tempOutList = new LinkedList<>(outList);

                // 同一分类重复时删除较早的记录
                if (inList.size() > 1) {
                    for (int i = 0; i < inList.size() - 1; i++) {
                        FundBillType fundBillType1 = inList.get(i);
                        for (int j = i + 1; j < inList.size(); j++) {
                            FundBillType fundBillType2 = inList.get(j);
                            if (fundBillType1.getBillId().equals(fundBillType2.getBillId())) {
                                FundBillType deleteFundBillType;
                                // The strictly earlier row is deleted, and on equal times the
                                // later-listed row j is deleted. Example: one bill id at times t3
                                // > t2 > t1 in list order: pair (0,1) deletes t2, pair (0,2)
                                // deletes t1, and pair (1,2) deletes t1 again, leaving t3.
                                if (fundBillType1.getUpdateTime().before(fundBillType2.getUpdateTime())) {
                                    deleteFundBillType = fundBillType1;
                                } else {
                                    deleteFundBillType = fundBillType2;
                                }
                                deleteFundBillType.setOperationType(2);
                                deleteFundBillType.setVersion(version);
                                deleteFundBillType.setUpdateTime(current);
                                dao.update(deleteFundBillType);
                                tempInList.remove(deleteFundBillType);
                            }
                        }
                    }
                }
                // The same pairwise rule as above, applied to the non-zero types.
                if (outList.size() > 1) {
                    for (int i = 0; i < outList.size() - 1; i++) {
                        FundBillType fundBillType1 = outList.get(i);
                        for (int j = i + 1; j < outList.size(); j++) {
                            FundBillType fundBillType2 = outList.get(j);
                            if (fundBillType1.getBillId().equals(fundBillType2.getBillId())) {
                                FundBillType deleteFundBillType;
                                if (fundBillType1.getUpdateTime().before(fundBillType2.getUpdateTime())) {
                                    deleteFundBillType = fundBillType1;
                                } else {
                                    deleteFundBillType = fundBillType2;
                                }
                                deleteFundBillType.setOperationType(2);
                                deleteFundBillType.setVersion(version);
                                deleteFundBillType.setUpdateTime(current);
                                dao.update(deleteFundBillType);
                                tempOutList.remove(deleteFundBillType);
                            }
                        }
                    }
                }

                // 最新一条是all分类时删除其余记录，否则只删除all分类
                if (tempInList.size() > 1) {
                    // Example: survivors [allin, food, travel] soft-delete food and travel, while
                    // [food, allin, travel] soft-delete only allin.
                    if (tempInList.get(0).getBillId().equals("allin")) {
                        for (int k = 1; k < tempInList.size(); k++) {
                            FundBillType deleteFundBillType = tempInList.get(k);
                            deleteFundBillType.setOperationType(2);
                            deleteFundBillType.setVersion(version);
                            deleteFundBillType.setUpdateTime(current);
                            dao.update(deleteFundBillType);
                        }
                    } else {
                        for (int k = 1; k < tempInList.size(); k++) {
                            FundBillType deleteFundBillType = tempInList.get(k);
                            if (deleteFundBillType.getBillId().equals("allin")) {
                                deleteFundBillType.setOperationType(2);
                                deleteFundBillType.setVersion(version);
                                deleteFundBillType.setUpdateTime(current);
                                dao.update(deleteFundBillType);
                                // After the pairwise pass, at most one allin row should remain, so
                                // the scan stops at the first one.
                                break;
                            }
                        }
                    }
                }
                // The same rule for the other types, keyed on "allout".
                if (tempOutList.size() > 1) {
                    if (tempOutList.get(0).getBillId().equals("allout")) {
                        for (int k = 1; k < tempOutList.size(); k++) {
                            FundBillType deleteFundBillType = tempOutList.get(k);
                            deleteFundBillType.setOperationType(2);
                            deleteFundBillType.setVersion(version);
                            deleteFundBillType.setUpdateTime(current);
                            dao.update(deleteFundBillType);
                        }
                    } else {
                        for (int k = 1; k < tempOutList.size(); k++) {
                            FundBillType deleteFundBillType = tempOutList.get(k);
                            if (deleteFundBillType.getBillId().equals("allout")) {
                                deleteFundBillType.setOperationType(2);
                                deleteFundBillType.setVersion(version);
                                deleteFundBillType.setUpdateTime(current);
                                dao.update(deleteFundBillType);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {

            // Errors are printed and swallowed, so mergeRawFundBillTypes still returns true.
            e.printStackTrace();
        }

    }

    /**
     * Removes every row of the user, soft-deleted ones included, with a real DELETE. It takes no
     * write lock and sets no version, and it returns the number of rows removed.
     */
    @Override
    public int deleteUserFundBillTypes(Context context, String userId) throws SQLException {

        DeleteBuilder<FundBillType, String> deleteBuilder = DBHelper.getInstance(context)
                .getFundBillTypeDao()
                .deleteBuilder();

        deleteBuilder.where().eq("cuserid", userId);

        return deleteBuilder.delete();
    }
}
