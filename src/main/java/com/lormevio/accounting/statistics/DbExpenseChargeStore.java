/*
 * Records expense charges in the local ORMLite database and keeps the linked reminders, images,
 * fund accounts, projects and user-charge rows consistent with them. Each write method first asks
 * the VersionProvider for the user's current version. It then takes the DBHelper write lock, runs
 * one transaction that stamps every touched row with a version above that value, the current time
 * and an operator type, and returns the summed count of changed rows. A charge is mirrored by
 * user-charge rows that share a random id prefix with the suffixes _24 and _23, and settling adds
 * a second such pair plus an optional _25 or _26 adjustment row. Deletion sets operatortype to 2,
 * and queries skip such rows. Read methods wrap queries in a Single, while deleteAllByUser,
 * getRawChargesByUser and mergeRawCharges run synchronously and exchange rows by version and write
 * date.
 */
package com.lormevio.accounting.statistics;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.AmountRecord;
import com.lormevio.accounting.data.expense.DatedAmount;
import com.lormevio.accounting.data.expense.EChargeItemData;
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
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.service.ExpenseChargeStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Holds no database handle of its own. Every call looks up the DBHelper singleton for the given
 * context, so one instance can serve any caller.
 */
public class DbExpenseChargeStore implements ExpenseChargeStore {

    /**
     * Supplies the user's current version as a Single<Long>. Write methods derive the versions
     * they stamp on rows from it, usually that value plus one.
     */
    private VersionProvider versionProvider;

    public DbExpenseChargeStore(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Inserts a new charge together with its reminder, images and the pair of user-charge rows
     * that mirror it. The work runs only when the returned Single is subscribed, after the version
     * lookup succeeds. Example: a charge with a reminder and two images, whose user "-9" fund
     * account matches the reset filter, yields 1 + 1 + 1 + 2 + 1 + 1 = 7.
     */
    @Override
    public Single<Integer> addCharge(Context context, ExpenseCharge charge, List<UserImages> images) {
        // The parameter is reassigned, so it is no longer effectively final. That is why a
        // separate final copy is made for the anonymous classes to capture. The deferred work then
        // keeps the application context rather than the caller's.
        context = context.getApplicationContext();
        Context finalContext = context;
        // The version arrives from the provider, and every row written below receives version + 1.
        // An error from getVersion skips the whole write, because map never runs.
        return versionProvider.getVersion(context, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                // The lock is taken before the transaction starts and released in the finally
                // block. A failing transaction therefore never leaves other writers blocked.
                instance.getWriteLock().lock();
                try {
                    // callInTransaction commits only when the callable returns. Any exception
                    // thrown inside rolls back every create and update, and then propagates as the
                    // Single's error.
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                    Dao<FundAccount, String> fundDao = instance.getFundAccountDao();
                                    Dao<UserImages, String> imgDao = instance.getUserImagesDao();
                                    int changed = 0;

                                    Date now = new Date();

                                    UpdateBuilder<FundAccount, String> fundsUpdate = fundDao.updateBuilder();
                                    // The and/or counts group the last clauses: or(2) joins
                                    // "idisplay != 1" with "operatortype = 2", and and(2) joins
                                    // that result with the fund id match. The user's "-9" account
                                    // is reset to idisplay 1 and operatortype 1 only if it is
                                    // hidden or carries operatortype 2.
                                    fundsUpdate.updateColumnValue("idisplay", 1)
                                            .updateColumnValue("operatortype", 1)
                                            .updateColumnValue("cwritedate", now)
                                            .updateColumnValue("iversion", version + 1)
                                            .where().eq("cfundid", charge.getUserId() + "-9")
                                            .ne("idisplay", 1)
                                            .eq("operatortype", 2).or(2).and(2);
                                    changed += fundsUpdate.update();

                                    // The charge receives the same version and timestamp as every
                                    // other row written in this transaction. The add date is
                                    // stored in epoch milliseconds, not as a Date.
                                    charge.setVersion(version + 1);
                                    charge.setWriteDate(now);
                                    charge.setAddDate(now.getTime());
                                    // A new charge starts with its settle date equal to its pay
                                    // date. settleChargeRecords later dates its settlement rows
                                    // with this field.
                                    charge.setSettleDate(charge.getPayDate());
                                    charge.setOperatorType(0);
                                    // A charge with no bill id is given "1002". Any bill id that
                                    // is already set is kept.
                                    if (charge.getBillId() == null) {
                                        charge.setBillId("1002");
                                    }
                                    // ORMLite create returns the number of rows inserted, 1 per
                                    // object, so changed counts the inserted rows.
                                    changed += expenseChargeDao.create(charge);
                                    // The reminder is inserted as a new row with type 7 and
                                    // operation type 0, using the same version and time as the
                                    // charge.
                                    Remind remind = charge.getRemind();
                                    if (remind != null) {
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(now);
                                        remind.setType(7);
                                        remind.setOperationType(0);
                                        changed += remindDao.create(remind);
                                    }
                                    // Each image is inserted as a new row. A null or empty list
                                    // writes no images.
                                    if (images != null && images.size() > 0) {
                                        for (UserImages img : images) {
                                            img.setOpetatorType(0);
                                            img.setVersion(version + 1);
                                            img.setWriteDate(now);
                                            changed += imgDao.create(img);
                                        }
                                    }

                                    // One UUID prefixes both mirror rows, so the pair can be
                                    // recognised by shared prefix and the bill-id suffix. The _24
                                    // row sits on the pay fund and the _23 row on the user's "-9"
                                    // account.
                                    String uuid = UUID.randomUUID().toString();
                                    UserCharge in = new UserCharge(uuid + "_24");
                                    // The image URL marker is set only on the _24 row, and only
                                    // when at least one image was supplied.
                                    if (images != null && images.size() > 0) {
                                        in.setImgUrl("expense");
                                    }
                                    in.setBillId("24");
                                    // Only the _24 row carries the pay fund and the memo.
                                    // updateCharge later rewrites these same columns on rows with
                                    // bill id 24.
                                    in.setFundAccount(charge.getPayFund());
                                    in.setMoney(charge.getMoney());
                                    in.setDate(charge.getPayDate());
                                    in.setMemo(charge.getMemo());
                                    fillUserCharge(in, charge, version + 1, now, 0);
                                    changed += ucDao.create(in);

                                    // The _23 row references a FundAccount built from the id
                                    // alone, so only that id is stored as the foreign key.
                                    UserCharge out = new UserCharge(uuid + "_23");
                                    out.setBillId("23");
                                    out.setFundAccount(new FundAccount(charge.getUserId() + "-9"));
                                    out.setMoney(charge.getMoney());
                                    out.setDate(charge.getPayDate());
                                    fillUserCharge(out, charge, version + 1, now, 0);
                                    changed += ucDao.create(out);
                                    // Returns the sum of the fund reset count and every row
                                    // inserted above.
                                    return changed;
                                }
                            });
                } finally {
                    // The unlock in the finally block runs whether the transaction committed or
                    // threw.
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Saves edits to an existing charge and propagates the pay date, fund, memo and amount to its
     * _24 and _23 mirror rows. If oldPid names a project the charge has just left, that project
     * may also be marked ended. Rows with operatortype 2 are never touched.
     */
    @Override
    public Single<Integer> updateCharge(Context context, ExpenseCharge charge, List<UserImages> images, String oldPid) {
        context = context.getApplicationContext();
        Context finalContext = context;
        return versionProvider.getVersion(context, charge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                    Dao<UserImages, String> imgDao = instance.getUserImagesDao();
                                    int changed = 0;

                                    Date now = new Date();

                                    // Operator type 1 marks this as an edit. The settle date is
                                    // reset to the pay date, so a changed pay date also moves the
                                    // settle date.
                                    charge.setVersion(version + 1);
                                    charge.setWriteDate(now);
                                    charge.setOperatorType(1);
                                    charge.setSettleDate(charge.getPayDate());
                                    changed += expenseChargeDao.update(charge);
                                    Remind remind = charge.getRemind();
                                    if (remind != null) {
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(now);
                                        remind.setOperationType(1);
                                        // createOrUpdate inserts a reminder that was newly
                                        // attached during the edit and updates one that already
                                        // exists. getNumLinesChanged reports the rows affected.
                                        CreateOrUpdateStatus status = remindDao.createOrUpdate(remind);
                                        changed += status.getNumLinesChanged();
                                    }
                                    // hasImg also decides below whether the mirror rows keep the
                                    // "expense" image marker or have it cleared to null.
                                    boolean hasImg = false;
                                    if (images != null && images.size() > 0) {
                                        hasImg = true;
                                    }
                                    if (hasImg) {
                                        for (UserImages img : images) {
                                            img.setVersion(version + 1);
                                            img.setWriteDate(now);
                                            img.setOpetatorType(1);
                                            // Each supplied image is inserted or updated and
                                            // stamped with the current time. This step must run
                                            // before the next update, which relies on that
                                            // timestamp.
                                            CreateOrUpdateStatus updateStatus = imgDao.createOrUpdate(img);
                                            changed += updateStatus.getNumLinesChanged();
                                        }
                                    }

                                    // Every image of this charge with imgtype 1 whose write date
                                    // is earlier than now receives operatortype 2. The images just
                                    // written carry exactly now, so only the images left out of
                                    // this edit's list are marked.
                                    UpdateBuilder<UserImages, String> imgupdate = imgDao.updateBuilder();
                                    imgupdate.updateColumnValue("cwritedate", now)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("operatortype", 2);
                                    // and(3) joins the three preceding clauses, so all of imgtype,
                                    // pid and the earlier write date must match.
                                    imgupdate.where().eq("imgtype", 1).eq("pid", charge.getId())
                                            .lt("cwritedate", now).and(3);
                                    imgupdate.update();

                                    // Rewrites the _24 mirror row, the one on the pay fund, from
                                    // the edited charge. The where clause ANDs bill id 24, cid
                                    // equal to the charge id, charge type 8 and operatortype not
                                    // 2.
                                    UpdateBuilder<UserCharge, String> update = ucDao.updateBuilder();
                                    update.updateColumnValue("cbilldate", charge.getPayDate())
                                            .updateColumnValue("ifunsid", charge.getPayFund())
                                            .updateColumnValue("cmemo", charge.getMemo())
                                            .updateColumnValue("imoney", charge.getMoney())
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cimgurl", hasImg ? "expense" : null)
                                            .updateColumnValue("cwritedate", now)
                                            .updateColumnValue("cdetaildate", DateUtils.getTimeFormat().format(now))
                                            .updateColumnValue("operatortype", 1)
                                            .where().eq("ibillid", "24").eq("cid", charge.getId())
                                            .eq("ichargetype", 8).ne("operatortype", 2).and(4);
                                    // The update count is added here, before the builder is reused
                                    // for the second update.
                                    changed += update.update();
                                    // reset clears both the column values and the where clause.
                                    // Without it, the pay fund and memo columns and the bill-id-24
                                    // filter would carry over into the next update.
                                    update.reset();
                                    // The _23 row receives the date, amount, image marker and
                                    // timestamps. Its fund and memo are left as they are, because
                                    // it stays on the "-9" account.
                                    update.updateColumnValue("cbilldate", charge.getPayDate())
                                            .updateColumnValue("imoney", charge.getMoney())
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cimgurl", hasImg ? "expense" : null)
                                            .updateColumnValue("cwritedate", now)
                                            .updateColumnValue("cdetaildate", DateUtils.getTimeFormat().format(now))
                                            .updateColumnValue("operatortype", 1)
                                            .where().eq("ibillid", "23").eq("cid", charge.getId())
                                            .eq("ichargetype", 8).ne("operatortype", 2).and(4);
                                    changed += update.update();

                                    // This block applies only when the caller passed the charge's
                                    // previous project id.
                                    if (!TextUtils.isEmpty(oldPid)) {
                                        // A charge with no project compares as "", so moving a
                                        // charge out of a project counts as a change.
                                        String newpid = charge.getProject() == null ? "" : charge.getProject().getPid();
                                        if (!oldPid.equals(newpid)) {
                                            Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                            UpdateBuilder<ExpenseProject, String> expuUpdate = expenseProjectDao.updateBuilder();
                                            QueryBuilder<ExpenseCharge, String> ecQuery = expenseChargeDao.queryBuilder();
                                            //查询原来的pid下是否还有流水
                                            ecQuery.selectColumns("ecid").where().eq("projectid", oldPid)
                                                    .ne("operatortype", 2).and(2);
                                            // If the old project has no live charges left, nothing
                                            // is changed here. The counted query is reset and
                                            // rebuilt below to add the iend filter.
                                            if (ecQuery.countOf() > 0) {
                                                //原来的下面还有
                                                ecQuery.reset();
                                                ecQuery.selectColumns("ecid").where().eq("projectid", oldPid)
                                                        .ne("operatortype", 2).ne("iend", 1).and(3);
                                                // When every remaining live charge in the old
                                                // project has iend 1, the project itself is marked
                                                // iend 1. Example: 3 charges remain, all ended, so
                                                // the second count is 0 and the project is closed.
                                                if (ecQuery.countOf() == 0) {
                                                    expuUpdate.updateColumnValue("iend", 1)
                                                            .updateColumnValue("iversion", version + 1)
                                                            .updateColumnValue("cwritedate", now)
                                                            .where().eq("epid", oldPid);
                                                    changed += expuUpdate.update();
                                                }
                                            }

                                        }
                                    }

                                    // Returns the charge, reminder, image and mirror-row counts
                                    // plus any project update. The old-image update count is not
                                    // included.
                                    return changed;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }


    /**
     * Builds one flat list for the user's charges that have no project. The list starts with an
     * AmountRecord, then holds a DatedAmount header for each pay date, newest first, followed by
     * that date's items. unEnd selects charges with iend 1 when true and iend 0 when false.
     */
    @Override
    public Single<List<ExpenseMarker>> getNoProjectChargeDates(Context context, final String uid, final boolean unEnd) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<List<ExpenseMarker>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseMarker>> emitter) throws Exception {
                Dao<ExpenseCharge, String> expenseChargeDao = DBHelper.getInstance(finalContext).getExpenseChargeDao();
                List list = new ArrayList<>();
                // _END_ is replaced textually with the literal 1 or 0, while the user id is bound
                // as a parameter. Grouping by paydate yields each date once.
                List<Object[]> results = expenseChargeDao.queryRaw("select paydate from bk_expense_charge where cuserid = ? and  projectid is null and operatortype != 2 and iend = _END_ group by paydate  order by paydate desc"
                        .replace("_END_", unEnd ? "1" : "0"), new DataType[]{DataType.STRING}, uid).getResults();
                List<String> dates = new ArrayList<>();
                // The first column of each row is read as a string into dates, preserving the
                // descending order.
                if (results != null && results.size() > 0) {
                    for (Object[] row : results) {
                        dates.add((String) row[0]);
                    }
                }
                if (dates.size() > 0) {
                    // The per-date item query is SQL text stored in the string resource
                    // getDayNoprojectCharge. It is bound with the user's expense books id, the end
                    // flag, the user id and the date, in that order.
                    String sql = finalContext.getString(R.string.getDayNoprojectCharge);
                    RawRowMapper<EChargeItemData> mapper = EChargeItemData.createRowMapper(finalContext);
                    String end = unEnd ? "1" : "0";
                    for (String date : dates) {
                        // The books id argument is the user id plus "_expense", matching what
                        // fillUserCharge stores on every mirror row.
                        List<EChargeItemData> items = expenseChargeDao.queryRaw(sql, mapper, uid + "_expense", end, uid, date)
                                .getResults();
                        double total = 0.0;
                        for (EChargeItemData data : items) {
                            // The header total includes extra money. Example: items with money 10
                            // and extra 2, and money 5 and extra 0, give a total of 17.
                            total = total + data.getMoney() + data.getExtraMoney();
                        }
                        // The header goes in before its items, so each DatedAmount is followed
                        // directly by the charges it sums.
                        list.add(new DatedAmount(date, total));
                        list.addAll(items);
                    }
                }
                // The overall sums are queried only when at least one date was found. With no
                // dates, an empty list is emitted.
                if (list.size() > 0) {
                    Object[] sums = expenseChargeDao.queryRaw(finalContext.getString(R.string.sumExpenseNoProjectCharge)
                            .replace("_END_", unEnd ? "1" : "0"), new DataType[]{DataType.DOUBLE, DataType.DOUBLE}, uid)
                            .getFirstResult();
                    if (sums != null && sums.length > 0) {
                        // The summary record goes at index 0, ahead of every date header. It
                        // carries two sums, a fixed label and the unEnd flag.
                        list.add(0, new AmountRecord((Double) sums[0],
                                (Double) sums[1], "\u6d41\u6c34", unEnd));
                    }
                }
                // The raw List is typed only by the emitter, so it mixes AmountRecord, DatedAmount
                // and EChargeItemData entries.
                emitter.onSuccess(list);
            }
        });
    }


    /**
     * Looks up a single charge by primary key and emits whatever queryForId returns.
     */
    @Override
    public Single<ExpenseCharge> getChargeById(Context context, final String cid) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {
                emitter.onSuccess(DBHelper.getInstance(finalContext).getExpenseChargeDao().queryForId(cid));
            }
        });
    }

    /**
     * Loads one charge's display data with the SQL text from the getEchargeDataById resource.
     * booksId is bound before chargeId, in the order the placeholders expect.
     */
    @Override
    public Single<Optional<EChargeItemData>> getChargeItemById(Context context, final String chargeId, final String booksId) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<Optional<EChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<EChargeItemData>> emitter) throws Exception {
                EChargeItemData item = DBHelper.getInstance(finalContext).getExpenseChargeDao()
                        .queryRaw(finalContext.getResources().getString(R.string.getEchargeDataById),
                                EChargeItemData.createRowMapper(finalContext), booksId, chargeId).getFirstResult();
                // A mapped row whose ecid is null is emitted as an empty Optional. Any other row
                // is wrapped as present.
                if (item.getEcId() == null) {
                    emitter.onSuccess(Optional.empty());
                } else {
                    emitter.onSuccess(Optional.of(item));
                }
            }
        });
    }

    /**
     * Emits a pair of a bill-type name and an amount for one charge. The amount is looked up only
     * when a settle fund is given.
     */
    @Override
    public Single<Pair<String, Double>> getExtraMoney(Context context, final String chargeId, final String settleFundId, final String billId, final String booksId) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<Pair<String, Double>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<String, Double>> emitter) throws Exception {
                Dao<UserCharge, String> ucDao = DBHelper.getInstance(finalContext).getUserChargeDao();
                // With no settle account, only the bill type name is looked up and the amount is 0. If no row
                // comes back in either branch, a NoDataException is emitted as the error.
                if (TextUtils.isEmpty(settleFundId)) {
                    Object[] row = ucDao.queryRaw("select distinct cname from bk_user_bill_type where cbillid = ? and cbooksid = ?;",
                            new DataType[]{DataType.STRING}, billId, booksId).getFirstResult();
                    if (row != null && row.length > 0) {
                        emitter.onSuccess(new Pair<>((String) row[0], 0.0));
                    } else {
                        throw new NoDataException("find the bill type name null");
                    }
                } else {
                    // The four arguments are bound in this order: charge id, settle fund id, bill
                    // id, books id. The query returns the name in the first column and the amount
                    // as a double in the second.
                    Object[] row = ucDao.queryRaw(finalContext.getString(R.string.getEchargeExtraMoney),
                            new DataType[]{DataType.STRING, DataType.DOUBLE}, chargeId, settleFundId, billId, booksId).getFirstResult();
                    if (row != null && row.length > 0) {
                        emitter.onSuccess(new Pair<>((String) row[0], (Double) row[1]));
                    } else {
                        throw new NoDataException("find the extra money null");
                    }
                }
            }
        });
    }

    /**
     * Emits the project's live, unended charges, those with operatortype not 2 and iend 0. They
     * are sorted by pay date, newest first, with ties broken by client date, newest first.
     */
    @Override
    public Single<List<ExpenseCharge>> getProjectCharges(Context context, final String pid) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<List<ExpenseCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseCharge>> emitter) throws Exception {
                QueryBuilder<ExpenseCharge, String> ecQuery = DBHelper.getInstance(finalContext).getExpenseChargeDao()
                        .queryBuilder();
                // and(3) joins the project match, the operatortype filter and the iend filter.
                ecQuery.orderBy("paydate", false).orderBy("cclientdate", false).where().eq("projectid", pid)
                        .ne("operatortype", 2).eq("iend", 0).and(3);
                emitter.onSuccess(ecQuery.query());
            }
        });
    }

    /**
     * Builds a flat list for one project, with a DatedAmount header for each settle date followed
     * by that date's items. If withFirst is set, the project's own settlement user-charge row is
     * inserted at index 1.
     */
    @Override
    public Single<List<ExpenseMarker>> getProjectChargeDates(Context context, final String pid, final boolean withFirst, final String uid) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<List<ExpenseMarker>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseMarker>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(finalContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                List list = new ArrayList<>();
                // The dates are grouped by settledate rather than paydate, and filtered by project
                // only. The user id is applied in the per-date item query below.
                List<Object[]> results = expenseChargeDao.queryRaw("select settledate  from bk_expense_charge where projectid = ? and operatortype != 2 group by settledate order by settledate desc;",
                        new DataType[]{DataType.STRING}, pid).getResults();
                List<String> dates = new ArrayList<>();
                if (results != null && results.size() > 0) {
                    for (Object[] row : results) {
                        dates.add((String) row[0]);
                    }
                }
                String sql = finalContext.getString(R.string.getProjectChargeMsg);
                RawRowMapper<EChargeItemData> mapper = EChargeItemData.createRowMapper(finalContext);
                // When the project has no live charges, the loop does not run and the list stays
                // empty.
                for (String date : dates) {
                    List<EChargeItemData> items = expenseChargeDao.queryRaw(sql, mapper, uid, date, pid).getResults();
                    double typeOneSum = 0.0;
                    double otherSum = 0.0;
                    for (EChargeItemData data : items) {
                        // Ended items (end == 1) and the rest are summed separately. Extra money
                        // is not added, unlike in getNoProjectChargeDates.
                        if (data.getEnd() == 1) {
                            typeOneSum += data.getMoney();
                            continue;
                        }
                        otherSum += data.getMoney();
                    }
                    // Example: an ended item of 20 and open items of 5 and 7 on one date give
                    // DatedAmount(date, 20, 12).
                    list.add(new DatedAmount(date, typeOneSum, otherSum));
                    list.addAll(items);
                }
                if (withFirst) {
                    // Finds a user-charge row whose cid is the project id, such as the type-9
                    // adjustment written by settleProjectCharges. Bill 25 keeps its amount
                    // positive, and any other bill id negates it, so 30 on bill 26 becomes -30.
                    ChargeItemData first = ucDao.queryRaw("select distinct ub.cname, uc.ichargeid, uc.cbilldate, ub.ccolor, ub.cicoin, uc.cid, (case ibillid when '25' then imoney else -imoney end) imoney from bk_user_charge uc inner join bk_user_bill_type ub on ub.cbillid = uc.ibillid where uc.cid = ? and uc.operatortype != 2;",
                            ChargeItemData.getRowMapper(finalContext), pid).getFirstResult();
                    // Index 1 puts the row right after the newest date header. It is added only
                    // when that header exists.
                    if (first != null && list.size() > 0) {
                        list.add(1, first);
                    }
                }
                emitter.onSuccess(list);
            }
        });
    }

    /**
     * Settles one charge by writing its settlement pair and, for a non-zero money, an adjustment
     * row. If the charge belongs to a project whose other live charges are all ended, the project
     * is closed too.
     */
    @Override
    public Single<Integer> settleChargeWithAmount(Context context, final ExpenseCharge expenseCharge, final double money) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return versionProvider.getVersion(context, expenseCharge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundDao = instance.getFundAccountDao();
                                    Date now = new Date();

                                    // version is passed unchanged, and settleChargeRecords adds
                                    // one itself. Its rows therefore carry version + 1, like the
                                    // adjustment row below.
                                    int cnt = settleChargeRecords(expenseChargeDao, ucDao, remindDao, fundDao, now, expenseCharge, version);

                                    // A money of zero writes no adjustment row. Positive money
                                    // uses bill 25 and negative money uses bill 26, with the
                                    // absolute amount stored. Example: -12.5 becomes bill 26 with
                                    // money 12.5.
                                    if (money != 0) {
                                        String billId;
                                        if (money > 0) {
                                            billId = "25";
                                        } else {
                                            billId = "26";
                                        }
                                        // The adjustment row's id is a fresh UUID plus the bill-id
                                        // suffix. It sits on the settle fund at the settle date.
                                        UserCharge userCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billId);
                                        userCharge.setBillId(billId);
                                        userCharge.setMoney(Math.abs(money));
                                        userCharge.setFundAccount(expenseCharge.getSettleFund());
                                        userCharge.setDate(expenseCharge.getSettleDate());
                                        fillUserCharge(userCharge, expenseCharge, version + 1, now, 0);
                                        cnt += ucDao.create(userCharge);
                                    }

                                    // A charge without a project skips the project step.
                                    ExpenseProject project = expenseCharge.getProject();
                                    if (project != null) {
                                        Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                        QueryBuilder<ExpenseCharge, String> ecQuery = expenseChargeDao.queryBuilder();
                                        // Looks for any other live charge in the same project that
                                        // is still open (iend 0). This charge is excluded by id,
                                        // because its own iend was just set to 1.
                                        ecQuery.where().eq("projectid", project).ne("operatortype", 2)
                                                .ne("ecid", expenseCharge.getId())
                                                .eq("iend", 0).and(4);
                                        ExpenseCharge charge = ecQuery.queryForFirst();
                                        // No other open charge is left, so the project is marked
                                        // iend 1.
                                        if (charge == null) {
                                            project.setWriteDate(now);
                                            project.setVersion(version + 1);
                                            project.setIend(1);
                                            cnt += expenseProjectDao.update(project);
                                        }
                                    }

                                    return cnt;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Settles every charge in data, optionally writes one type-9 adjustment row, and always closes
     * the project. data must be non-empty, and its first charge must have a project that supplies
     * the user id, settle fund, settle date and project id.
     */
    @Override
    public Single<Integer> settleProjectCharges(Context context, final List<ExpenseCharge> data, final double money) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        // data.get(0) is evaluated when the method is called, not on subscribe, so an empty list
        // throws there.
        return versionProvider.getVersion(context, data.get(0).getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundDao = instance.getFundAccountDao();
                                    Dao<ExpenseProject, String> projectDao = instance.getExpenseProjectDao();
                                    Date now = new Date();
                                    int cnt = 0;
                                    // version + 1 is passed in, and settleChargeRecords adds one
                                    // more. Each charge and its settlement pair are therefore
                                    // stamped version + 2.
                                    for (ExpenseCharge ec : data) {
                                        cnt += settleChargeRecords(expenseChargeDao, ucDao, remindDao, fundDao,
                                                now, ec, version + 1);
                                    }
                                    // Zero money writes no adjustment row. The sign rule is the
                                    // same as in settleChargeWithAmount: positive uses 25,
                                    // negative uses 26, and the absolute amount is stored.
                                    if (money != 0) {
                                        String billId;
                                        if (money > 0) {
                                            billId = "25";
                                        } else {
                                            billId = "26";
                                        }
                                        UserCharge userCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billId);
                                        userCharge.setBillId(billId);
                                        userCharge.setMoney(Math.abs(money));
                                        ExpenseCharge ec = data.get(0);
                                        userCharge.setFundAccount(ec.getSettleFund());
                                        userCharge.setDate(ec.getSettleDate());
                                        fillUserCharge(userCharge, ec, version + 1, now, 0);
                                        // These setters overwrite the type 8 and charge id set by
                                        // fillUserCharge. The row is tied to the project, which is
                                        // what unsettleProject and getProjectChargeDates query
                                        // for.
                                        userCharge.setType(9);
                                        userCharge.setTypeId(ec.getProject().getPid());
                                        cnt += ucDao.create(userCharge);
                                    }
                                    // The project is closed without checking whether other charges
                                    // remain open.
                                    ExpenseProject project = data.get(0).getProject();
                                    project.setIend(1);
                                    project.setVersion(version + 1);
                                    project.setWriteDate(now);
                                    cnt += projectDao.update(project);
                                    return cnt;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Marks a charge and its reminder with operatortype 2, does the same to every live user-charge
     * row linked to the charge id, and then reconciles the project's ended state.
     */
    @Override
    public Single<Integer> deleteCharge(Context context, final ExpenseCharge expenseCharge) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return versionProvider.getVersion(context, expenseCharge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> ucDao = instance.getUserChargeDao();
                                    Date now = new Date();

                                    int cnt = 0;
                                    // Rows are marked rather than removed. Queries elsewhere
                                    // filter out operatortype 2.
                                    expenseCharge.setOperatorType(2);
                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(now);
                                    cnt += expenseChargeDao.update(expenseCharge);
                                    Remind remind = expenseCharge.getRemind();
                                    if (remind != null) {
                                        remind.setUpdateTime(now);
                                        remind.setOperationType(2);
                                        remind.setVersion(version + 1);
                                        cnt += remindDao.update(remind);
                                    }

                                    // This covers every live user-charge row whose cid is the
                                    // charge id, including the mirror pairs and any adjustment
                                    // row. Rows already marked are skipped, so they keep their
                                    // earlier version.
                                    UpdateBuilder<UserCharge, String> chargeUpdate = ucDao.updateBuilder();
                                    chargeUpdate.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", now)
                                            .updateColumnValue("iversion", version + 1)
                                            .where().eq("cid", expenseCharge.getId())
                                            .ne("operatortype", 2).and(2);
                                    cnt += chargeUpdate.update();

                                    ExpenseProject project = expenseCharge.getProject();
                                    if (project != null) {
                                        QueryBuilder<ExpenseCharge, String> ecQuery = expenseChargeDao.queryBuilder();
                                        // Ended project: if no live charges remain in it, its own
                                        // settlement rows, those with cid equal to the project id,
                                        // are marked as well.
                                        if (project.getIend() == 1) {
                                            ecQuery.selectColumns("ecid").where().eq("projectid", project)
                                                    .ne("operatortype", 2)
                                                    .and(2);
                                            if (ecQuery.countOf() == 0) {
                                                //项目下面没有流水了，删掉项目的结算流水
                                                chargeUpdate.reset();
                                                chargeUpdate.updateColumnValue("operatortype", 2)
                                                        .updateColumnValue("cwritedate", now)
                                                        .updateColumnValue("iversion", version + 1)
                                                        .where().eq("cid", project.getPid())
                                                        .ne("operatortype", 2).and(2);
                                                cnt += chargeUpdate.update();
                                            }
                                        } else {
                                            // Open project: it is closed once every remaining live
                                            // charge has iend 1. A project left with no live
                                            // charges is not changed.
                                            Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                            //查询项目下所有的流水是否都完结了
                                            ecQuery.selectColumns("ecid").where().eq("projectid", project)
                                                    .ne("operatortype", 2)
                                                    .and(2);
                                            if (ecQuery.countOf() > 0) {
                                                ecQuery.reset();
                                                ecQuery.selectColumns("ecid").where().eq("projectid", project)
                                                        .ne("operatortype", 2).ne("iend", 1).and(3);
                                                // Example: a project had two ended charges and one
                                                // open charge, and the open one is deleted. The live
                                                // count is 2 and the unended count is 0, so the
                                                // project is marked iend 1.
                                                if (ecQuery.countOf() == 0) {
                                                    project.setIend(1);
                                                    project.setVersion(version + 1);
                                                    project.setWriteDate(now);
                                                    cnt += expenseProjectDao.update(project);
                                                }
                                            }
                                        }
                                    }
                                    return cnt;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Finds the first live charge attached to the given reminder. If none exists, the Single fails
     * with NoDataException.
     */
    @Override
    public Single<ExpenseCharge> getChargeByRemind(Context context, final Remind remind) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {
                QueryBuilder<ExpenseCharge, String> ecQuery = DBHelper.getInstance(finalContext).getExpenseChargeDao()
                        .queryBuilder();
                // and(2) joins the reminder match with the operatortype filter.
                ecQuery.where().eq("remindid", remind).ne("operatortype", 2).and(2);
                ExpenseCharge charge = ecQuery.queryForFirst();
                if (charge == null) {
                    throw new NoDataException("find the remind expensecharge null");
                }
                emitter.onSuccess(charge);
            }
        });
    }

    /**
     * Runs synchronously, outside the write lock and any transaction. It removes the user's charge
     * rows outright rather than marking them, and returns the number of rows deleted.
     */
    @Override
    public int deleteAllByUser(Context context, String uid) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<ExpenseCharge, String> delete = helper.getExpenseChargeDao().deleteBuilder();
        delete.where().eq("cuserid", uid);
        return delete.delete();
    }

    /**
     * Returns the user's raw charge rows whose iversion is strictly greater than the given
     * version. Passing 0 returns every row that has a version above 0.
     */
    @Override
    public List<ExpenseCharge.Raw> getRawChargesByUser(Context context, String uid, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        JZDao<ExpenseCharge.Raw, String> dao = helper.getRawDao(ExpenseCharge.Raw.class);
        QueryBuilder<ExpenseCharge.Raw, String> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("cuserid", uid).gt("iversion", version).and(2);
        return queryBuilder.query();
    }

    /**
     * Applies incoming raw charges under the write lock. Rows missing locally are inserted, and
     * existing rows are replaced only when the incoming write date is strictly later. Returns
     * true, while any SQLException escapes as a RuntimeException.
     */
    @Override
    public boolean mergeRawCharges(Context context, Iterator<ExpenseCharge.Raw> raws, String userId, long addVersion, long remoteVersion) {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            JZDao<ExpenseCharge.Raw, String> dao = helper.getRawDao(ExpenseCharge.Raw.class);
            UpdateBuilder<ExpenseCharge.Raw, String> update = dao.updateBuilder();
            // The user's local rows newer than addVersion are moved to remoteVersion + 1, so they
            // stay above the version just merged and are sent again. This runs before the incoming
            // rows are applied, so merged rows keep their own versions.
            update.updateColumnValue("iversion", 1 + remoteVersion);
            update.where().eq("cuserid", userId).and().gt("iversion", addVersion);
            update.update();

            // The query fetches only ecid and cwritedate, which is enough to test for presence and
            // compare write dates. It is built once and rebound for each incoming row.
            JZFastQuery<ExpenseCharge.Raw, String> query = dao.fastQuery()
                    .selectColumns("ecid").selectColumns("cwritedate")
                    .where().eq("ecid", JZWhere.ARG).build();
            while (raws.hasNext()) {
                ExpenseCharge.Raw raw = raws.next();
                // A null result means no local row has this ecid, so the incoming row is inserted
                // as is.
                ExpenseCharge.Raw r = query.bindArgs(raw.chargeId).queryForFirst();
                if (r == null) {
                    dao.create(raw);
                } else {
                    // Only a strictly later incoming write date replaces the local row. Example:
                    // local 10:00 and incoming 10:05 updates, while incoming 09:55 or exactly
                    // 10:00 keeps the local row.
                    if (r.writeDate.compareTo(raw.writeDate) < 0) {
                        dao.update(raw);
                    }
                }
            }
            // The iterator is fully consumed by the time this returns.
            return true;
        } catch (SQLException e) {
            // Wrapping into a RuntimeException makes a failure reach the caller unchecked. The
            // finally block still releases the lock.
            throw new RuntimeException(e);
        } finally {
            // The unlock runs on success and on failure.
            helper.getWriteLock().unlock();
        }
    }

    /**
     * Reopens a settled charge by marking its settlement rows and setting its iend back to 0. If
     * its project was ended, the project is reopened and its type-9 rows are marked too.
     */
    @Override
    public Single<Integer> unsettleCharge(Context context, final ExpenseCharge expenseCharge) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        final String userId = expenseCharge.getUserId();
        return versionProvider.getVersion(context, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    ExpenseProject project = expenseCharge.getProject();
                                    UpdateBuilder<UserCharge, String> ucDao = instance.getUserChargeDao().updateBuilder();
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                    Date now = new Date();

                                    // version is passed unchanged, so unsettleChargeRecords stamps
                                    // version + 1.
                                    int cnt = unsettleChargeRecords(ucDao, expenseChargeDao,
                                            now, version, expenseCharge, userId);

                                    // Only an ended project is reopened. An open project is left
                                    // unchanged.
                                    if (project != null && project.getIend() == 1) {
                                        cnt += unsettleProject(project, ucDao, expenseProjectDao, now, version);
                                    }

                                    return cnt;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Reopens every live charge in the project, marking their settlement rows, and then reopens
     * the project and marks its type-9 rows. The project row itself is kept, with iend set to 0.
     */
    @Override
    public Single<Integer> deleteProject(Context context, final ExpenseProject project) {
        context = context.getApplicationContext();
        final Context finalContext = context;
        final String userId = project.getUserId();
        return versionProvider.getVersion(context, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) throws Exception {
                final DBHelper instance = DBHelper.getInstance(finalContext);
                instance.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    QueryBuilder<ExpenseCharge, String> ecQuery = instance.getExpenseChargeDao().queryBuilder();
                                    UpdateBuilder<UserCharge, String> ucDao = instance.getUserChargeDao().updateBuilder();
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                    Date now = new Date();
                                    int cnt = 0;
                                    // and(2) limits the list to the project's live charges.
                                    ecQuery.where().eq("projectid", project).ne("operatortype", 2).and(2);
                                    // The one UpdateBuilder is passed to every call of
                                    // unsettleChargeRecords and finally to unsettleProject, which
                                    // resets it before building its own update.
                                    for (ExpenseCharge ec : ecQuery.query()) {
                                        cnt += unsettleChargeRecords(ucDao, expenseChargeDao,
                                                now, version + 1, ec, userId);
                                    }

                                    // version + 1 is passed, and unsettleProject adds one more, so
                                    // the project is stamped version + 2.
                                    cnt += unsettleProject(project, ucDao, expenseProjectDao, now, version + 1);
                                    return cnt;
                                }
                            });
                } finally {
                    instance.getWriteLock().unlock();
                }
            }
        });
    }


    /**
     * Marks a charge's settlement rows with operatortype 2 and reopens the charge with iend 0,
     * operator type 1, the settle date reset to the pay date and version + 1. Returns the marked
     * rows plus one for the charge update.
     */
    private int unsettleChargeRecords(UpdateBuilder<UserCharge, String> ucDao,
                                      Dao<ExpenseCharge, String> expenseChargeDao,
                                      Date now, Long version, ExpenseCharge charge, String userId)
            throws SQLException {
        // The clauses group as: cid AND type 8 AND ((fund is the settle fund AND bill 23) OR (fund
        // is the user's "-9" account AND bill 24) OR bill is 25 or 26). This is the pair written
        // by settleChargeRecords plus any adjustment row.
        ucDao.updateColumnValue("iversion", version + 1)
                .updateColumnValue("operatortype", 2)
                .updateColumnValue("cwritedate", now)
                .where().eq("cid", charge.getId()).eq("ichargetype", 8)
                .eq("ifunsid", charge.getSettleFund()).eq("ibillid", "23")
                .and(2).eq("ifunsid", userId + "-9").eq("ibillid", "24").and(2)
                .in("ibillid", "25", "26").or(3).and(3);
        int cnt = ucDao.update();
        // Setting the settle date back to the pay date undoes what settling relied on. A later
        // settle call supplies a new settle date on the charge.
        charge.setWriteDate(now);
        charge.setSettleDate(charge.getPayDate());
        charge.setVersion(version + 1);
        charge.setOperatorType(1);
        charge.setiEnd(0);
        cnt += expenseChargeDao.update(charge);
        return cnt;
    }

    /**
     * Reopens the project with iend 0 and version + 1. It also marks every user-charge row with
     * cid equal to the project id and type 9, which is the adjustment written by
     * settleProjectCharges.
     */
    private int unsettleProject(ExpenseProject project,
                                UpdateBuilder<UserCharge, String> ucDao,
                                Dao<ExpenseProject, String> expenseProjectDao,
                                Date now, Long version) throws SQLException {
        project.setIend(0);
        project.setWriteDate(now);
        project.setVersion(version + 1);
        int cnt = expenseProjectDao.update(project);
        // The shared builder may still hold columns and clauses from unsettleChargeRecords, so it
        // is cleared before the project's update is built.
        ucDao.reset();
        ucDao.updateColumnValue("iversion", version + 1)
                .updateColumnValue("operatortype", 2)
                .updateColumnValue("cwritedate", now)
                .where().eq("cid", project.getPid())
                .eq("ichargetype", 9).and(2);
        cnt += ucDao.update();
        return cnt;
    }

    /**
     * Marks the charge as ended (iend 1, operator type 1) and retires its reminder with operation
     * type 2 and state 0. It then inserts a settlement pair on the settle date. Each of these rows
     * receives version + 1 of the version passed in.
     */
    private int settleChargeRecords(Dao<ExpenseCharge, String> expenseChargeDao,
                                    Dao<UserCharge, String> ucDao, Dao<Remind, String> remindDao,
                                    Dao<FundAccount, String> fundDao,
                                    Date now, ExpenseCharge charge, Long version) throws SQLException {
        charge.setiEnd(1);
        charge.setWriteDate(now);
        charge.setVersion(version + 1);
        charge.setOperatorType(1);
        int cnt = expenseChargeDao.update(charge);
        Remind remind = charge.getRemind();
        if (remind != null) {
            remind.setOperationType(2);
            remind.setState(0);
            remind.setVersion(version + 1);
            remind.setUpdateTime(now);
            cnt += remindDao.update(remind);
        }

        // The settlement pair mirrors the add pair with the funds swapped. Here _24 sits on the
        // user's "-9" account and _23 on the settle fund, which is the combination
        // unsettleChargeRecords matches.
        String uuid = UUID.randomUUID().toString();
        UserCharge in = new UserCharge(uuid + "_24");
        in.setBillId("24");
        // The "-9" account is loaded by id, unlike in addCharge, so the full row is read before
        // linking.
        in.setFundAccount(fundDao.queryForId(charge.getUserId() + "-9"));
        in.setMoney(charge.getMoney());
        in.setDate(charge.getSettleDate());
        fillUserCharge(in, charge, version + 1, now, 0);
        cnt += ucDao.create(in);

        UserCharge out = new UserCharge(uuid + "_23");
        out.setBillId("23");
        out.setFundAccount(charge.getSettleFund());
        out.setMoney(charge.getMoney());
        out.setDate(charge.getSettleDate());
        fillUserCharge(out, charge, version + 1, now, 0);
        cnt += ucDao.create(out);
        return cnt;
    }

    /**
     * Sets the fields shared by every user-charge row written here: time stamps, user, version and
     * books id. It also links the row to the charge with type 8 and typeId set to the charge id.
     * Every call in this class passes op 0, and the caller has already applied version + 1.
     */
    private void fillUserCharge(UserCharge in, ExpenseCharge charge, long version, Date now, int op) {
        in.setUpdateTime(now);
        in.setClientAddDate(now);
        in.setUserId(charge.getUserId());
        in.setVersion(version);
        // The books id is the user id plus "_expense", the same value getNoProjectChargeDates
        // binds when it lists items.
        in.setBooksId(charge.getUserId() + "_expense");
        in.setOperationType(op);
        // Type 8 with the charge id is what updateCharge and unsettleChargeRecords filter on,
        // through ichargetype 8 and cid. settleProjectCharges overrides both values afterwards.
        in.setType(8);
        in.setTypeId(charge.getId());
        in.setDetailTime(DateUtils.getTimeFormat().format(now));
    }
}
