/*
 * Creates, edits, lists, removes and syncs a user's expense projects and the charges, reminders
 * and user-charge rows tied to them, all through ORMLite DAOs from the shared DBHelper. Each write
 * first asks the VersionProvider for the user's latest data version. It then stamps every row it
 * touches with that version plus one, the current time as write date, and an operator type: 0 for
 * create, 1 for update, 2 for delete. Most deletes keep the row and only set operator type 2, and
 * the list queries skip such rows. The sync pair returns rows above a version and merges incoming
 * rows by id, keeping whichever has the later write date.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.ExpenseProjectStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.data.expense.AmountRecord;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 费用项目数据层实现
 */
@SuppressWarnings("unchecked")
public class ExpenseProjectRepo implements ExpenseProjectStore {
    /**
     * Gives the user's current data version; every write stores that value plus one, so sync can
     * find rows changed since a known version.
     */
    private VersionProvider versionSource;

    public ExpenseProjectRepo(VersionProvider versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Emits -1 when the user already has a project with this name that is neither deleted nor
     * ended; otherwise it emits the DAO create result, the number of rows inserted.
     */
    @Override
    public Single<Integer> addExpenseProject(Context context, ExpenseProject project) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, project.getUserId())
                .map((Function<Long, Integer>) latestVersion -> {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    QueryBuilder<ExpenseProject, String> builder = instance.getExpenseProjectDao().queryBuilder();
                    // and(4) joins the four clauses before it with AND. notIn 2 skips soft-deleted
                    // rows and ne iend 1 skips ended projects, so a deleted or ended project's
                    // name can be reused.
                    builder.where().eq("projectname", project.getpName())
                            .eq("cuserid", project.getUserId()).notIn("operatortype", 2)
                            .ne("iend", 1).and(4);
                    if (builder.queryForFirst() != null) {
                        return -1;
                    } else {
                        // The write lock is held only around the insert, and the finally block
                        // releases it even if create throws.
                        instance.getWriteLock().lock();
                        try {
                            Date curDate = new Date();
                            project.setWriteDate(curDate);
                            project.setOpetatorType(0);
                            project.setVersion(latestVersion + 1L);
                            return instance.getExpenseProjectDao().create(project);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits -1 on a name clash, -2 when the new project date falls after its first charge, and
     * otherwise the number of rows updated.
     */
    @Override
    public Single<Integer> updateExpenseProject(Context context, ExpenseProject project) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, project.getUserId())
                .map((Function<Long, Integer>) latestVersion -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<ExpenseProject, String> builder = helper.getExpenseProjectDao().queryBuilder();
                    // Excluding the project's own epid lets a project keep its own name; only
                    // another live, open project of the same user with that name counts as a
                    // clash.
                    builder.where().eq("projectname", project.getpName())
                            .ne("operatortype", 2)
                            .ne("iend", 1)
                            .ne("epid", project.getPid())
                            .eq("cuserid", project.getUserId())
                            .and(5);
                    if (builder.queryForFirst() != null) {
                        return -1;
                    }
                    QueryBuilder<ExpenseCharge, String> queryBuilder = helper.getExpenseChargeDao().queryBuilder();
                    // The ascending order on paydate makes queryForFirst return the earliest live
                    // charge date of this project.
                    queryBuilder.selectColumns("paydate").orderBy("paydate", true)
                            .distinct().where().eq("projectid", project).ne("operatortype", 2)
                            .and(2);
                    ExpenseCharge expenseCharge = queryBuilder.queryForFirst();
                    // The project date may not come after money was already paid against it. For
                    // example, with charges paid on days 5 and 8 and a new project date of day 6,
                    // the earliest charge is day 5, 6 is after 5, and the result is -2. With no
                    // live charges the check is skipped.
                    if (expenseCharge != null && project.getpDate().after(expenseCharge.getPayDate())) {
                        return -2;
                    }
                    helper.getWriteLock().lock();
                    try {
                        Date curDate = new Date();
                        project.setWriteDate(curDate);
                        project.setOpetatorType(1);
                        project.setVersion(latestVersion + 1L);
                        return helper.getExpenseProjectDao().update(project);
                    } finally {
                        helper.getWriteLock().unlock();
                    }
                });
    }

    /**
     * Lists the user's live, not-ended projects with the latest epdate first (orderBy with false
     * is descending).
     */
    @Override
    public Single<List<ExpenseProject>> getUserExpenseProjects(Context context, String userId) {
        Context appContext = context.getApplicationContext();
        return Single.create((SingleOnSubscribe<List<ExpenseProject>>) source -> {
            DBHelper helper = DBHelper.getInstance(appContext);
            //先将项目取出来
            Dao<ExpenseProject, String> payProjectDao = helper.getExpenseProjectDao();
            QueryBuilder<ExpenseProject, String> builder = payProjectDao.queryBuilder();
            builder.orderBy("epdate", false).where()
                    .eq("cuserid", userId)
                    .ne("operatortype", 2)
                    .ne("iend", 1)
                    .and(3);
            source.onSuccess(builder.query());
        });
    }

    /**
     * Looks the row up by primary key only, so a soft-deleted project is still returned; the
     * Optional is empty when no row has this id.
     */
    @Override
    public Single<Optional<ExpenseProject>> getExpenseProject(Context context, String payProjectId) {
        Context appContext = context.getApplicationContext();
        return Single.create((SingleOnSubscribe<Optional<ExpenseProject>>) source -> {
            DBHelper helper = DBHelper.getInstance(appContext);
            Dao<ExpenseProject, String> payProjectDao = helper.getExpenseProjectDao();
            source.onSuccess(Optional.ofNullable(payProjectDao.queryForId(payProjectId)));
        });
    }

    /**
     * Builds the statistics list for either ended or ongoing projects. Column values come from SQL
     * kept in a string resource, and each row becomes an EProjectItemData. When any items remain,
     * a summary AmountRecord goes at the front.
     */
    @Override
    public Single<List<ExpenseMarker>> getExpenseProjectItems(Context context, String userId, boolean isEnd) {
        Context appContext = context.getApplicationContext();
        return Single.create((SingleOnSubscribe<List<ExpenseMarker>>) source -> {
            DBHelper instance = DBHelper.getInstance(appContext);
            Dao<ExpenseProject, String> payExpenseDao = instance.getExpenseProjectDao();
            List<ExpenseMarker> items = new ArrayList<ExpenseMarker>();
            //先将项目取出来
            String getUserExpenseDataSql = appContext.getString(R.string.getUserExpenseProjectData);
            GenericRawResults rawResults;
            if (isEnd) {
                // _END_ in the resource SQL is a text placeholder filled with 1 for ended and 0
                // for ongoing projects; the user id is bound twice because the statement takes two
                // arguments.
                getUserExpenseDataSql = getUserExpenseDataSql.replace("_END_", "1");
                // The seven DataTypes set the Java type of each result column in order, and the
                // casts below depend on that order: String, String, Double, Integer, Integer,
                // Double, String.
                rawResults = payExpenseDao.queryRaw(getUserExpenseDataSql, new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE,
                                DataType.INTEGER, DataType.INTEGER, DataType.DOUBLE, DataType.STRING},
                        userId, userId);
            } else {
                getUserExpenseDataSql = getUserExpenseDataSql.replace("_END_", "0");
                rawResults = payExpenseDao.queryRaw(getUserExpenseDataSql, new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE,
                                DataType.INTEGER, DataType.INTEGER, DataType.DOUBLE, DataType.STRING},
                        userId, userId);
            }
            List<Object[]> results = rawResults.getResults();
            EProjectItemData item;
            for (Object[] result : results) {
                item = new EProjectItemData((String) result[0], (String) result[1],
                        (Double) result[2], (Integer) result[3],
                        (Integer) result[4], (Double) result[5],
                        (String) result[6], isEnd);
                // A project counts as ended only when totalNum equals doneNum and as ongoing only
                // while totalNum is greater. A row with doneNum above totalNum lands in neither
                // list.
                if (isEnd) {
                    if (item.totalNum == item.doneNum) {
                        items.add(item);
                    }
                } else {
                    if (item.totalNum > item.doneNum) {
                        items.add(item);
                    }
                }
            }

            // On an empty list no summary row is added, so callers get an empty list rather than a
            // lone header.
            if (items.size() > 0) {
                double totalMoney = 0, totalBudget = 0;
                for (ExpenseMarker item1 : items) {
                    // Every element is still an EProjectItemData at this point, because the
                    // summary is added only after the loop, so the cast holds and the summary is
                    // never summed into itself.
                    totalMoney += ((EProjectItemData) item1).money;
                    totalBudget += ((EProjectItemData) item1).budget;
                }

                // For example, items with money 100 and 50 and budgets 200 and 0 give a summary of
                // 150 money and 200 budget at index 0.
                items.add(0, new AmountRecord(totalMoney, totalBudget, "项目", isEnd));
            }

            source.onSuccess(items);
        });
    }

    /**
     * Soft-deletes the project and everything hanging off it in one transaction under the write
     * lock. Each touched row gets operator type 2, the same write date and latestVersion + 1. The
     * result is the sum of rows changed across all tables.
     */
    @Override
    public Single<Integer> deleteExpenseProject(Context context, ExpenseProject project) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, project.getUserId())
                .map((Function<Long, Integer>) latestVersion -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    helper.getWriteLock().lock();
                    try {
                        // callInTransaction commits only if doDelete returns normally; any
                        // exception rolls back every update, so charges are never left deleted
                        // while the project stays live.
                        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return doDelete();
                            }

                            public Integer doDelete() throws Exception {
                                int num = 0;
                                Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
                                Dao<ExpenseProject, String> expenseProjectDao = helper.getExpenseProjectDao();
                                Dao<Remind, String> remindDao = helper.getRemindDao();
                                Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                                Date curDate = new Date();
                                UpdateBuilder<UserCharge, String> updateBuilder1 = userChargeDao.updateBuilder();
                                updateBuilder1.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().eq("cid", project.getPid()).ne("operatortype", 2)
                                        .and(2);

                                QueryBuilder<ExpenseCharge, String> queryBuilder = expenseChargeDao.queryBuilder();
                                queryBuilder.where().eq("projectid", project)
                                        .ne("operatortype", 2).and(2);
                                // For example, one charge with a reminder and one matching
                                // user-charge row gives 1 + 1 + 1; one user-charge row keyed by
                                // the project and the project row itself then bring the total to
                                // 5.
                                for (ExpenseCharge charge : queryBuilder.query()) {
                                    charge.setOperatorType(2);
                                    charge.setVersion(latestVersion + 1L);
                                    charge.setWriteDate(curDate);
                                    num += expenseChargeDao.update(charge);
                                    // A charge without a reminder returns null here and only the
                                    // charge and its user-charge rows are marked.
                                    Remind remind = charge.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(curDate);
                                        remind.setOperationType(2);
                                        remind.setVersion(latestVersion + 1L);
                                        num += remindDao.update(remind);
                                    }
                                    // User-charge rows are matched on cid equal to the expense
                                    // charge id, and rows already marked deleted are left as they
                                    // are.
                                    updateBuilder1.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", curDate)
                                            .updateColumnValue("iversion", latestVersion + 1L)
                                            .where().eq("cid", charge.getId()).ne("operatortype", 2)
                                            .and(2);
                                    num += updateBuilder1.update();
                                }
                                // This second pass catches user-charge rows whose cid is the
                                // project id itself rather than one of its charges.
                                updateBuilder1.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().eq("cid", project.getPid()).ne("operatortype", 2)
                                        .and(2);
                                num += updateBuilder1.update();
                                //更新数据版本号
                                project.setWriteDate(curDate);
                                project.setOpetatorType(2);
                                project.setVersion(latestVersion + 1L);
                                num += expenseProjectDao.update(project);
                                return num;
                            }
                        });
                    } finally {
                        helper.getWriteLock().unlock();
                    }
                });
    }

    /**
     * Emits true only when the project has no live charge and the soft-delete changed at least one
     * row. In every other case it emits false and changes nothing. No write lock is taken here.
     */
    @Override
    public Single<Boolean> deleteExpenseProjectIfEmpty(Context context, ExpenseProject project) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, project.getUserId())
                .map((Function<Long, Boolean>) latestVersion -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    //先查询是否存在费用
                    QueryBuilder<ExpenseCharge, String> queryBuilder = helper.getExpenseChargeDao().queryBuilder();
                    queryBuilder.where().eq("projectid", project.getPid())
                            .ne("operatortype", 2)
                            .and(2);
                    // countOf counts only charges not marked deleted, so a project whose charges
                    // were all soft-deleted still counts as empty.
                    long charges = queryBuilder.countOf();
                    if (charges == 0) {
                        Dao<ExpenseProject, String> expenseProjectDao = helper.getExpenseProjectDao();
                        Date curTime = new Date();
                        project.setVersion(latestVersion + 1L);
                        project.setOpetatorType(2);
                        project.setWriteDate(curTime);
                        if (expenseProjectDao.update(project) > 0) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Soft-deletes all of a user's expense data in one transaction: user charges of types 8 and 9,
     * expense charges, projects, reminders of type 7 and images of type 1. It then hides the
     * user's "-9" fund account and records it in the recycle bin. Emits the total of all row
     * counts.
     */
    @Override
    public Single<Integer> clearUserExpenseData(Context context, String userId) {
        Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, userId)
                .map((Function<Long, Integer>) latestVersion -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    helper.getWriteLock().lock();
                    try {
                        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return doClear();
                            }

                            public Integer doClear() throws Exception {
                                int resultNum = 0;
                                Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                                Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
                                Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                                Date curDate = new Date();

                                UpdateBuilder<UserCharge, String> userChargeUpdate = userChargeDao.updateBuilder();
                                // and(3) ANDs the user match, the charge-type set and the
                                // not-already-deleted check; rows already at operator type 2 keep
                                // their old version and date.
                                userChargeUpdate.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().eq("cuserid", userId)
                                        .in("ichargetype", 8, 9)
                                        .ne("operatortype", 2)
                                        .and(3);

                                int chargeNum = userChargeUpdate.update();
                                resultNum += chargeNum;

                                UpdateBuilder<ExpenseCharge, String> expenseChargeUpdate = expenseChargeDao.updateBuilder();
                                expenseChargeUpdate.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().ne("operatortype", 2)
                                        .eq("cuserid", userId).and(2);
                                int expenseChargeNum = expenseChargeUpdate.update();
                                resultNum += expenseChargeNum;

                                /**
                                 * 费用项目
                                 */
                                UpdateBuilder<ExpenseProject, String> expenseProjectUpdate = helper.getExpenseProjectDao().updateBuilder();
                                expenseProjectUpdate.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().ne("operatortype", 2)
                                        .eq("cuserid", userId).and(2);
                                int expenseProjectNum = expenseProjectUpdate.update();
                                resultNum += expenseProjectNum;

                                UpdateBuilder<Remind, String> remindUpdateBuilder = helper.getRemindDao().updateBuilder();
                                remindUpdateBuilder.updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .updateColumnValue("operatortype", 2)
                                        .where().ne("operatortype", 2).eq("itype", 7)
                                        .eq("cuserid", userId).and(3);
                                int remindNum = remindUpdateBuilder.update();
                                resultNum += remindNum;
                                /**
                                 * 图片数据也需要更新
                                 */
                                UpdateBuilder<UserImages, String> userImagUpdateBuilder = helper.getUserImagesDao().updateBuilder();
                                userImagUpdateBuilder.updateColumnValue("operatortype", 2)
                                        .updateColumnValue("cwritedate", curDate)
                                        .updateColumnValue("iversion", latestVersion + 1L)
                                        .where().ne("operatortype", 2)
                                        .eq("imgtype", 1)
                                        .eq("cuserid", userId)
                                        .and(3);
                                int userImagNum = userImagUpdateBuilder.update();
                                resultNum += userImagNum;

                                // The account whose id is the user id followed by "-9" must exist.
                                // A null result would throw on the next line and roll back every
                                // update above.
                                FundAccount fundAccount = fundAccountDao.queryForId(userId + "-9");
                                fundAccount.setUpdateTime(curDate);
                                fundAccount.setVersion(latestVersion + 1L);
                                // The account is kept with operator type 1, an update, and only
                                // hidden through isDisplay 0, unlike the other rows, which are
                                // marked 2.
                                fundAccount.setOperationType(1);
                                fundAccount.setIsDisplay(0);
                                resultNum += fundAccountDao.update(fundAccount);

                                // The rows written for the recycle-bin entry are counted into the
                                // same total.
                                resultNum += RecycleBinManager.saveFundAccountRecycleBin(helper, fundAccount);
                                return resultNum;
                            }
                        });
                    } finally {
                        helper.getWriteLock().unlock();
                    }
                });
    }

    /**
     * Removes every project row of the user, soft-deleted ones included, without the write lock or
     * a version bump, and returns the number of rows deleted.
     */
    @Override
    public int deleteUserExpenseProjects(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<ExpenseProject, String> deleteBuilder = helper.getExpenseProjectDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Returns raw rows with iversion strictly above the given version, soft-deleted rows included,
     * so deletions reach the other side as well.
     */
    @Override
    public List<ExpenseProject.Raw> getExpenseProjectSyncData(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<ExpenseProject.Raw, String> expenseProjectRawDao = helper.getRawDao(ExpenseProject.Raw.class);
        QueryBuilder<ExpenseProject.Raw, String> builder = expenseProjectRawDao.queryBuilder();
        return builder.where().eq("cuserid", userId)
                .gt("iversion", version)
                .and(2).query();
    }

    /**
     * Under the write lock, inserts each incoming row whose epid is unknown locally. It overwrites
     * a local row only when the local cwritedate is strictly earlier, so on equal dates the local
     * row wins. SQL errors are rethrown as RuntimeException; otherwise the result is always true.
     */
    @Override
    public boolean mergeExpenseProjectSyncData(Context context, Iterator<ExpenseProject.Raw> newData, String userId, long oldVersion, long newVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            JZDao<ExpenseProject.Raw, String> expenseProjectDao = helper.getRawDao(ExpenseProject.Raw.class);
            UpdateBuilder<ExpenseProject.Raw, String> builder = expenseProjectDao.updateBuilder();
            // The user's local rows newer than oldVersion are bumped to newVersion + 1 first, so
            // that they stay above the merged version and are uploaded on the next sync.
            builder.updateColumnValue("iversion", newVersion + 1L);
            builder.where().eq("cuserid", userId).and().gt("iversion", oldVersion);
            builder.update();
            // Prepared once with a placeholder and rebound for each incoming row; it reads only
            // epid and cwritedate, which is all the comparison needs.
            JZFastQuery<ExpenseProject.Raw, String> rawQuery = expenseProjectDao.fastQuery()
                    .selectColumns("epid")
                    .selectColumns("cwritedate")
                    .where().eq("epid", JZWhere.ARG)
                    .build();
            while (newData.hasNext()) {
                ExpenseProject.Raw data = newData.next();
                ExpenseProject.Raw matchedData = rawQuery.bindArgs(data.pid)
                        .queryForFirst();
                if (matchedData == null) {
                    expenseProjectDao.create(data);
                } else {
                    // For example, a local row written at 10:00 and an incoming one written at
                    // 11:00 give compareTo below zero, so the incoming row replaces it.
                    if (matchedData.writeDate.compareTo(data.writeDate) < 0) {
                        expenseProjectDao.update(data);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            helper.getWriteLock().unlock();
        }
        return true;
    }
}
