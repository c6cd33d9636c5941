/*
 * Merges one user's accounting data into the logged-in target user using two database
 * transactions. First, createTempTables drops and rebuilds the tmp_ tables from select statements.
 * They hold the source user's charges in a date window, the books, bill types, accounts, members,
 * reminds, loans, products, images and relations reachable from those charges, and the source's
 * wish charges. Then migrateAllTables walks the tables in dependency order: each step looks for an
 * equal row of the target by natural key, writes the chosen id into every tmp table that refers to
 * it, and inserts only unmatched rows under the target's user id and one sync version. The entry
 * points run this as RxJava Singles, then drop the tmp tables, move the target's offline sync
 * version forward and post MergeDataEvent.
 */
package com.lormevio.accounting.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.MergeDataEvent;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ormlite.JoinHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserChargeRelation;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastDelete;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZStatementExecutor;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.FeatureGate;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.ormlite.TmpTableDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Instances keep the application context, a logger and a lazily built map of tmp-table DAOs. The
 * tmp tables are ordinary tables in the main database under the fixed names declared below.
 */
public class UserAccountMerger {
    /**
     * Scratch table names. createTempTables makes each one from a select, the migrate steps read
     * and rewrite it through a TmpDao looked up by the same name, and dropTempTables removes them
     * all after a merge, whether it succeeded or failed.
     */
    private static final String userChargeTable = "tmp_user_charge";
    private static final String userBillTypeTable = "tmp_user_bill_type";
    private static final String fundInfoTable = "tmp_fund_info";
    private static final String autoAccountTable = "tmp_auto_account";
    private static final String booksTypeTable = "tmp_books_type";
    private static final String memberTable = "tmp_member";
    private static final String memberChargeTable = "tmp_member_charge";
    private static final String remindTable = "tmp_remind";
    private static final String creditTable ="tmp_credit";
    private static final String loanTable ="tmp_loan";
    private static final String creditRepaymentTable ="tmp_credit_repayment";
    private static final String fixedFinanceProductTable = "tmp_fixed_finance_product";
    private static final String expenseChargeTable = "tmp_expense_charge";
    private static final String expenseProjectTable = "tmp_expense_project";
    private static final String houseLoanTable = "tmp_house_loan";
    private static final String houseLoanRepaymentTable = "tmp_house_loan_repayment";
    private static final String antCashNowTable = "tmp_ant_cash_now";
    private static final String antCashNowLoanTable = "tmp_ant_cash_now_loan";
    private static final String userImagesTable = "tmp_user_images";
    private static final String wishTable = "tmp_wish";
    private static final String wishChargeTable = "tmp_wish_charge";
    private static final String userChargeRelationTable = "tmp_user_charge_relation";

    /**
     * Maps a table name to its TmpDao and is filled on first use by getTmpDao. It is not cleared
     * here, so fast updates built in different migrate steps, and a later merge through the same
     * instance, reuse one DAO per name against whatever table currently has that name.
     */
    private Map<String, TmpDao> tmpDaoCache;
    private Logger logger = new Logger("UserAccountMergeHelper");
    /**
     * Application context taken in the constructor. The Rx callbacks, which can run after the
     * caller returns, and the activity start in mergeNoLoginUserData therefore refer to no
     * activity.
     */
    private final Context context;

    UserAccountMerger(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Entity classes passed to the sync service, both when asking for changes since a version and
     * when asking for the maximum version. Only UserCharge is listed, so only charge rows count in
     * either answer.
     */
    private static Class[] getUserChargeClasses() {
        return new Class[]{UserCharge.class};
    }

    /**
     * True only when the given user is the current one, is registered, and FeatureGate reports the
     * app in the foreground. mergeNoLoginUserData tests it twice, before the asynchronous query
     * and again in its callback, because the current user can change between the two.
     */
    private boolean isCurrentUserMergeable(User user) {
        return JZApp.getCurrentUser().getUserId().equals(user.getUserId())
                && user.isUserRegistered()
                && FeatureGate.isInForeground();
    }

    /**
     * 无登录用户在同步版本之后有账单变化时，弹出合并数据的界面
     *
     * @param user 当前登录用户
     */
    @SuppressLint("CheckResult")
    void mergeNoLoginUserData(final User user) {
        if (!isCurrentUserMergeable(user)) {
            return;
        }
        // The cutoff is the later of the user's offline sync version and the stored creation time
        // of the no-login user. For example, a sync version of 1000 and a stored "1500" give 1500.
        // A stored string that is not a number makes Long.valueOf throw NumberFormatException.
        long syncVersion = user.getUserExtra().getOffLineSyncVer();
        String noLoginUserCreateDateString = UserPrefs.getString(context, "SP_NO_LOGIN_USER_CREATE_DATE");
        if (!TextUtils.isEmpty(noLoginUserCreateDateString)) {
            syncVersion = Math.max(Long.valueOf(noLoginUserCreateDateString), syncVersion);
        }
        final long version = syncVersion;

        // Fetches the default no-login user and asks whether its charges changed after the cutoff.
        // filter drops a false answer, so the consumer runs only when there is something to merge.
        DataManager.getInstance().getUserService()
                .getDefaultUser(context)
                .flatMap(new Function<User, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(User noLoginUser) throws Exception {
                        //判断无登录用户在此版本之后是否有账单变化
                        return DataManager.getInstance().getSyncService()
                                .hasChangesSince(context, noLoginUser.getUserId(), version, getUserChargeClasses());
                    }
                }).filter(new Predicate<Boolean>() {
            @Override
            public boolean test(Boolean hasCharge) throws Exception {
                //有数据才进行合并操作
                return hasCharge;
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                //弹出合并Activity
                if (isCurrentUserMergeable(user) //必须是当前用户
                        && !BaseActivity.getTopActivity().getClass().getName().equals(StartActivity.class.getName()))//并且没有在启动界面
                {
                    Intent intent = new Intent(context, MergeNoLoginUserDataActivity.class);
                    //使用Application的Context启动，需要FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * 将无登录用户的数据合并到当前登录用户
     *
     * @param user        当前登录用户
     * @param byWriteDate 是否根据写入日期查询数据，否则根据记账日期
     * @param startDate   起始日期，为空时使用当前用户的同步版本
     * @param endDate     截至日期，可为空
     */
    @SuppressLint("CheckResult")
    boolean mergeUserData(final User user, final boolean byWriteDate, @Nullable final Date startDate, @Nullable final Date endDate) {
        //当前登录用户并未登录，不需要
        if (!user.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        }
        //当前用户已经切换过或退出了登录
        if (!user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        }
        // Both guards return false without touching the database. Past them, the method returns
        // true as soon as the chain is subscribed, and the merge outcome is reported later through
        // MergeDataEvent.
        final long start = System.currentTimeMillis();
        DataManager.getInstance().getUserService()
                .getDefaultUser(context)
                .flatMap(new Function<User, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(User noLoginUser) throws Exception {
                        // The start date is resolved inside flatMap. When none is given, it is the
                        // target's offline sync version, read as epoch milliseconds at the moment
                        // the chain runs.
                        Date date = startDate == null ? new Date(user.getUserExtra().getOffLineSyncVer()) : startDate;
                        return mergeAllData(context, noLoginUser, user, byWriteDate, date, endDate);
                    }
                }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // On success: move the target's sync version forward, announce the merge, announce
                // changed data only when at least one row was inserted, then drop the tmp tables.
                // The error path drops the tables first and also moves the version, so either way
                // the next mergeNoLoginUserData check uses the new cutoff.
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new MergeDataEvent(true));
                if (integer > 0) {
                    JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                }
                SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
                dropTempTables(db);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                //出现错误，清除临时数据
                SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
                dropTempTables(db);
                setToCurrentVersion(context, user);
                JZApp.getEBus().post(new MergeDataEvent(false));
                logger.d("mergeNoLoginUserData failed!", throwable);
            }
        });
        // The logged time covers the guards and the subscribe call made here.
        Log.e("---", "merge data cost time->" + (System.currentTimeMillis() - start) + "ms");
        return true;
    }

    /**
     * 将指定用户的数据合并到目标用户
     *
     * @param user   原用户
     * @param target 目标用户，必须是当前登录用户
     */
    @SuppressLint("CheckResult")
    boolean mergeUserDataInto(final User user, final User target, boolean byWriteDate, @Nullable Date startDate, @Nullable Date endDate) {
        //只能合入已登录的账号
        if (!target.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        }
        //当前用户已经切换或退出了登录
        if (!target.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        }
        // Same flow as mergeUserData, except that the source user is a parameter rather than the
        // default no-login user, and the default start date is fixed here, before subscribing.
        long start = System.currentTimeMillis();
        //起始日期为空时使用目标账号的同步版本
        if (startDate == null) {
            startDate = new Date(target.getUserExtra().getOffLineSyncVer());
        }
        // The callbacks mirror those of mergeUserData, with the target user receiving the version
        // update.
        mergeAllData(context, user, target, byWriteDate, startDate, endDate).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                setToCurrentVersion(context, target);
                JZApp.getEBus().post(new MergeDataEvent(true));
                if (integer > 0) {
                    JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                }
                SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
                dropTempTables(db);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
                dropTempTables(db);
                setToCurrentVersion(context, target);
                JZApp.getEBus().post(new MergeDataEvent(false));
                logger.d("mergeNoLoginUserData failed!", throwable);
            }
        });
        Log.e("---", "merge data cost time->" + (System.currentTimeMillis() - start) + "ms");
        return true;
    }

    @SuppressLint("CheckResult")
    private void setToCurrentVersion(Context context, User user) {
        // Fire-and-forget: the result is checked only to log when no user-extra row was updated.
        updateOffLineSyncVersion(context, user).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer <= 0) {
                    logger.d("setToCurrentVersion failed!");
                }
            }
        });
    }

    /**
     * 将用户的离线同步版本号更新为当前版本
     *
     * @param context Context
     * @param user    需要切换到当前版本的用户
     * @return 更新用户扩展信息的结果
     */
    public static Single<Integer> updateOffLineSyncVersion(final Context context, final User user) {
        final Context applicationContext = context.getApplicationContext();
        // Reads the user's highest charge version and keeps the larger of it and the current time.
        // It stores that value in the user's UserExtra, and also in the current user's UserExtra
        // when the ids match, then writes the extra through the user-extra service.
        return DataManager.getInstance().getSyncService()
                .getMaxVersion(applicationContext, user.getUserId(), getUserChargeClasses())
                .map(new Function<Long, UserExtra>() {
                    @Override
                    public UserExtra apply(Long version) throws Exception {
                        // Example: a max version of 500 with the clock at 2000 stores 2000; a
                        // version of 3000, ahead of the clock, stores 3000.
                        version = Math.max(System.currentTimeMillis(), version);
                        UserExtra userExtra = user.getUserExtra();
                        userExtra.setOffLineSyncVer(version);
                        // The current user can be a different object with the same id, so its
                        // extra is set as well; reads through JZApp.getCurrentUser then see the
                        // new version without a reload.
                        User currentUser = JZApp.getCurrentUser();
                        //如果是当前登录用户，同时更新当前用户的同步版本
                        if (user.getUserId().equals(currentUser.getUserId())) {
                            currentUser.getUserExtra().setOffLineSyncVer(version);
                        }
                        return userExtra;
                    }
                }).flatMap(new Function<UserExtra, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(UserExtra userExtra) throws Exception {
                        // The emitted Integer is the update result of the user-extra service,
                        // which setToCurrentVersion treats as a row count.
                        return DataManager.getInstance().getUserExtraService().updateUserExtra(applicationContext, userExtra);
                    }
                });
    }

    /**
     * Drops each tmp table with a plain drop statement. A table that does not exist raises an
     * SQLite error that execSqlQuietly discards, which lets this run both before the tables are
     * built and after a merge.
     */
    private static void dropTempTables(SQLiteDatabase db) {
        String[] tables = new String[]{
                userChargeTable,
                userBillTypeTable,
                fundInfoTable,
                autoAccountTable,
                booksTypeTable,
                memberTable,
                memberChargeTable,
                remindTable,
                creditTable,
                loanTable,
                creditRepaymentTable,
                houseLoanTable,
                houseLoanRepaymentTable,
                fixedFinanceProductTable,
                expenseChargeTable,
                expenseProjectTable,
                userImagesTable,
                wishTable,
                wishChargeTable,
                userChargeRelationTable,
                antCashNowTable,
                antCashNowLoanTable
        };
        for (String table : tables) {
            execSqlQuietly(db, "drop table " + table);
        }
    }

    /**
     * Runs one statement and discards any exception it throws, so callers learn nothing about
     * failures.
     */
    private static void execSqlQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * 将原用户的数据复制到临时表，再迁移到目标用户
     *
     * @param context     Context
     * @param sourceUser  原用户
     * @param targetUser  目标用户
     * @param byWriteDate 是否根据写入日期查询数据，否则根据记账日期
     * @param startDate   比较的起始日期
     * @param endDate     比较的截至日期
     * @return 迁移的数据条数
     */
    private Single<Integer> mergeAllData(final Context context,
                                     final User sourceUser,
                                     final User targetUser,
                                     boolean byWriteDate,
                                     final Date startDate,
                                     @Nullable final Date endDate) {
        // Phase one builds the tmp tables in one transaction, and its result is ignored. Then the
        // target's highest sync version is read, and phase two migrates in a second transaction,
        // stamping every inserted row with that version plus one (41 becomes 42). The emitted
        // count is the number of rows phase two inserted.
        return runMergeInTransaction(context, sourceUser, byWriteDate, startDate, endDate).flatMap(new Function<Integer, Single<Long>>() {
            @Override
            public Single<Long> apply(Integer integer) throws Exception {
                return DataManager.getInstance().getSyncService().getMaxSyncVersion(context, targetUser.getUserId());
            }
        }).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(Long version) throws Exception {
                return runUserIdMigrationInTransaction(context, targetUser.getUserId(), version + 1L);
            }
        });
    }

    /**
     * 在事务中创建临时表
     *
     * @param context     context
     * @param user        原用户
     * @param byWriteDate 是否根据数据的数据库写入时间查询
     * @param startDate   起始日期，包含
     * @param endDate     截至日期，包含，可为空
     */
    private Single<Integer> runMergeInTransaction(final Context context,
                                              final User user,
                                              final boolean byWriteDate,
                                              final Date startDate,
                                              final Date endDate) {
        // Single.create runs the body on subscription. callInTransaction commits when the callable
        // returns and rolls back when it throws. A thrown exception leaves subscribe and reaches
        // the subscriber's error callback, which drops the tmp tables.
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(final io.reactivex.SingleEmitter<Integer> e) throws Exception {
                int result = TransactionManager.callInTransaction(DBHelper.getInstance(context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return createTempTables(context, user, byWriteDate, startDate, endDate);
                    }
                });
                e.onSuccess(result);
            }
        });
    }

    /**
     * Each tmp table comes from an ORMLite QueryBuilder on the real tables, rendered with
     * prepareStatementString and run as "create table ... as select". Builders are joined to
     * earlier builders, so each derived table repeats the charge filter through nested joins
     * instead of reading tmp_user_charge; only the fixed-product and relation selects read that
     * tmp table. Reminds reached by later paths, and expense images, are appended through
     * TmpDao.create into tables that must already exist. Always returns 0.
     */
    private int createTempTables(Context context, User user, boolean byWriteDate, Date startDate, @Nullable Date endDate) throws SQLException {
        //先构造一张临时的账单表
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Leftover tmp tables from an earlier run are removed first, because create table fails
        // when the name already exists.
        dropTempTables(db);
        Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
        QueryBuilder<UserCharge, String> userChargeBuilder = userChargeDao.queryBuilder();
        // byWriteDate selects the write-time column; otherwise the bill-date column is used. The
        // same choice is made again for wish charges.
        String dateField = byWriteDate ? "cwritedate" : "cbilldate";
        Where<UserCharge, String> userChargeWhere = userChargeBuilder.where();
        // Selects the source user's charges from startDate on, excluding operatortype 2 and
        // ichargetype 6. ORMLite's and(n) joins the last n clauses, so argCount counts them: 4, or
        // 5 when endDate adds an upper bound.
        userChargeWhere.eq("cuserid", user.getUserId())
                .ge(dateField, startDate)
                .ne("operatortype", 2)
                .ne("ichargetype", 6);
        int argCount = 4;
        if (endDate != null) {
            userChargeWhere.le(dateField, endDate);
            argCount++;
        }
        userChargeWhere.and(argCount);
        db.execSQL(String.format("create table %s as %s", userChargeTable, userChargeBuilder.prepareStatementString()));
        QueryBuilder<BooksType, String> booksTypeBuilder = helper.getBooksTypeDao().queryBuilder();
        // Books reached by the selected charges, matched on cbooksid; distinct removes repeated
        // rows from the join.
        booksTypeBuilder.distinct()
                .join("cbooksid", "cbooksid", userChargeBuilder);
        db.execSQL(String.format("create table %s as %s", booksTypeTable, booksTypeBuilder.prepareStatementString()));
        QueryBuilder<UserBillType, Long> billTypeBuilder = helper.getUserBillTypeDao().queryBuilder();
        // Bill types must match a selected book on both user id and books id.
        // JoinHelper.whereJoined adds that two-column condition, and distinct removes repeats from
        // the join.
        List<Pair<String, String>> joinFields = new ArrayList<>(3);
        joinFields.add(new Pair<>("cuserid", "cuserid"));
        joinFields.add(new Pair<>("cbooksid", "cbooksid"));
        JoinHelper.whereJoined(billTypeBuilder, helper.getUserBillTypeDao(), joinFields, booksTypeBuilder, helper.getBooksTypeDao());
        billTypeBuilder.distinct();
        db.execSQL(String.format("create table %s as %s", userBillTypeTable, billTypeBuilder.prepareStatementString()));

        // Member charges of the selected charges, excluding operatortype 2. The join uses the
        // foreign relation ORMLite knows between the two entities.
        QueryBuilder<MemberCharge, Long> memberChargeBuilder = helper.getMemberChargeDao().queryBuilder();
        memberChargeBuilder.join(userChargeBuilder)
                .where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", memberChargeTable, memberChargeBuilder.prepareStatementString()));

        // Members referenced by those member charges.
        QueryBuilder<Member, String> memberBuilder = helper.getMemberDao().queryBuilder();
        memberBuilder.distinct().join(memberChargeBuilder);
        db.execSQL(String.format("create table %s as %s", memberTable, memberBuilder.prepareStatementString()));

        // Fund accounts used by the selected charges. The credit, house-loan and ant-cash selects
        // below are all reached through this builder.
        QueryBuilder<FundAccount, String> fundAccountBuilder = helper.getFundAccountDao().queryBuilder();
        fundAccountBuilder.distinct().join(userChargeBuilder);
        db.execSQL(String.format("create table %s as %s", fundInfoTable, fundAccountBuilder.prepareStatementString()));

        // Credit extras of those accounts. Repayments are then joined by card id equal to the
        // account id, and reminds through the credit builder.
        QueryBuilder<CreditExtra, Long> creditBuilder = helper.getCreditDao().queryBuilder();
        creditBuilder.distinct().join(fundAccountBuilder);
        db.execSQL(String.format("create table %s as %s", creditTable, creditBuilder.prepareStatementString()));

        QueryBuilder<CreditRepayment, String> creditRepaymentBuilder = helper.getCreditRepaymentDao().queryBuilder();
        creditRepaymentBuilder.distinct().join("ccardid", "cfundid", creditBuilder);
        db.execSQL(String.format("create table %s as %s", creditRepaymentTable, creditRepaymentBuilder.prepareStatementString()));

        QueryBuilder<Remind, String> remindBuilder = helper.getRemindDao().queryBuilder();
        remindBuilder.distinct().join(creditBuilder);
        db.execSQL(String.format("create table %s as %s", remindTable, remindBuilder.prepareStatementString()));

        // Auto configs whose iconfigid equals some selected charge's cid, excluding operatortype
        // 2. Loans below are reached the same way through loanid.
        QueryBuilder<AutoConfig, String> autoAccountBuilder = helper.getAutoConfigDao().queryBuilder();
        autoAccountBuilder.distinct().join("iconfigid", "cid", userChargeBuilder).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", autoAccountTable, autoAccountBuilder.prepareStatementString()));

        QueryBuilder<LoanOwed, String> loanOwedBuilder = helper.getLoanOwedDao().queryBuilder();
        loanOwedBuilder.distinct().join("loanid", "cid", userChargeBuilder).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", loanTable, loanOwedBuilder.prepareStatementString()));

        // Images whose pid is one of those loan ids, excluding operatortype 2.
        QueryBuilder<UserImages, String> userImagesBuilder = helper.getUserImagesDao().queryBuilder();
        userImagesBuilder.distinct().join("pid", "loanid", loanOwedBuilder).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", userImagesTable, userImagesBuilder.prepareStatementString()));

        // tmp_remind already exists from the credit step, so reminds of loans are queried into
        // memory and inserted through the tmp DAO instead of another create table. The same is
        // done below for product, expense, house-loan, ant-cash and wish reminds, and for expense
        // images.
        List<Remind> loanReminds = helper.getRemindDao().queryBuilder().distinct().join(loanOwedBuilder).query();
        if (loanReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(loanReminds);
        }

        QueryBuilder<FixedFinanceProduct, String> fixedFinanceProductBuilder = helper.getFixedFinanceProductDao().queryBuilder();
        // A fixed-product charge's cid starts with the 36-character product UUID, so the products
        // are those whose id is the first 36 characters of a selected charge's cid.
        fixedFinanceProductBuilder.distinct().where()
                .raw(String.format("cproductid IN (SELECT substr(cid, 1, 36) FROM %s)", userChargeTable));
        db.execSQL(String.format("create table %s as %s", fixedFinanceProductTable, fixedFinanceProductBuilder.prepareStatementString()));

        List<Remind> fixedFinanceReminds = helper.getRemindDao().queryBuilder().distinct().join(fixedFinanceProductBuilder).query();
        if (fixedFinanceReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(fixedFinanceReminds);
        }

        // Expense charges whose ecid equals a selected charge's cid. Projects and images are
        // reached through this builder.
        QueryBuilder<ExpenseCharge, String> expenseChargeBuilder = helper.getExpenseChargeDao().queryBuilder();
        expenseChargeBuilder.distinct().join("ecid", "cid", userChargeBuilder).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", expenseChargeTable, expenseChargeBuilder.prepareStatementString()));

        QueryBuilder<ExpenseProject, String> expenseProjectBuilder = helper.getExpenseProjectDao().queryBuilder();
        expenseProjectBuilder.distinct().join(expenseChargeBuilder).where()
                .ne("operatortype", 2);
        db.execSQL(String.format("create table %s as %s", expenseProjectTable, expenseProjectBuilder.prepareStatementString()));

        // Expense images are appended to tmp_user_images, which the loan step created.
        QueryBuilder<UserImages, String> expenseImagesBuilder = helper.getUserImagesDao().queryBuilder();
        expenseImagesBuilder.distinct().join("pid", "ecid", expenseChargeBuilder).where()
                .ne("operatortype", 2);
        List<UserImages> expenseImages = expenseImagesBuilder.query();
        if (expenseImages.size() > 0) {
            getTmpDao(UserImages.class, userImagesTable).create(expenseImages);
        }

        List<Remind> expenseReminds = helper.getRemindDao().queryBuilder().distinct().join(expenseChargeBuilder).query();
        if (expenseReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(expenseReminds);
        }

        // House loans of the selected accounts. Their repayments join on houseloanid equal to the
        // account id.
        QueryBuilder<HouseLoan, String> houseLoanBuilder = helper.getHouseLoanDao().queryBuilder();
        houseLoanBuilder.distinct().join(fundAccountBuilder);
        db.execSQL(String.format("create table %s as %s", houseLoanTable, houseLoanBuilder.prepareStatementString()));

        QueryBuilder<HouseLoanRepayment, String> houseLoanRepaymentBuilder = helper.getHouseLoanRepaymentDao().queryBuilder();
        houseLoanRepaymentBuilder.distinct().join("houseloanid", "cfundid", fundAccountBuilder);
        db.execSQL(String.format("create table %s as %s", houseLoanRepaymentTable, houseLoanRepaymentBuilder.prepareStatementString()));

        List<Remind> houseLoanReminds = helper.getRemindDao().queryBuilder().distinct().join(houseLoanBuilder).query();
        if (houseLoanReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(houseLoanReminds);
        }

        // Ant-cash rows of the selected accounts, followed by their loans and reminds.
        QueryBuilder<AntCashNow, String> antCashNowBuilder = helper.getAntCashNowDao().queryBuilder();
        antCashNowBuilder.distinct().join(fundAccountBuilder);
        db.execSQL(String.format("create table %s as %s", antCashNowTable, antCashNowBuilder.prepareStatementString()));
        QueryBuilder<AntCashNowLoan, String> antCashNowLoanBuilder = helper.getAntCashNowLoanDao().queryBuilder();
        antCashNowLoanBuilder.distinct().join(antCashNowBuilder);
        db.execSQL(String.format("create table %s as %s", antCashNowLoanTable, antCashNowLoanBuilder.prepareStatementString()));
        List<Remind> antCashNowReminds = helper.getRemindDao().queryBuilder().distinct().join(antCashNowBuilder).query();
        if (antCashNowReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(antCashNowReminds);
        }

        // Wish charges are chosen independently of the selected charges: by source user, a start
        // date on the chosen date column, and operatortype not 2, with and(3) joining those three
        // clauses. Wishes and their reminds follow from them.
        String wishDateField = byWriteDate ? "cwritedate" : "cbilldate";
        QueryBuilder<WishCharge, String> wishChargeBuilder = helper.getWishChargerDao().queryBuilder();
        wishChargeBuilder.where()
                .ne("operatortype", 2)
                .eq("cuserid", user.getUserId())
                .ge(wishDateField, startDate)
                .and(3);
        db.execSQL(String.format("create table %s as %s", wishChargeTable, wishChargeBuilder.prepareStatementString()));

        QueryBuilder<Wish, String> wishBuilder = helper.getWishDao().queryBuilder();
        wishBuilder.distinct().join("wishid", "wishid", wishChargeBuilder);
        db.execSQL(String.format("create table %s as %s", wishTable, wishBuilder.prepareStatementString()));
        QueryBuilder<Remind, String> wishRemindBuilder = helper.getRemindDao().queryBuilder();
        // Reminds join on cremindid equal to the wish's remindid.
        wishRemindBuilder.distinct().join("cremindid", "remindid", wishBuilder);
        List<Remind> wishReminds = wishRemindBuilder.query();
        if (wishReminds.size() > 0) {
            getTmpDao(Remind.class, remindTable).create(wishReminds);
        }

        // Only relation rows of the copied charges are taken. Their ids get rewritten later to
        // link them to merged data.
        QueryBuilder<UserChargeRelation, String> relationBuilder = helper.getUserChargeRelationDao().queryBuilder();
        relationBuilder.where().raw(String.format("chargeid IN (SELECT ichargeid FROM %s)", userChargeTable));
        db.execSQL(String.format("create table %s as %s", userChargeRelationTable, relationBuilder.prepareStatementString()));
        // The caller ignores this value; only phase two's count is reported.
        return 0;
    }

    private Single<Integer> runUserIdMigrationInTransaction(final Context context,
                                                        final String userId,
                                                        final long version) {
        // Same transaction wrapping as runMergeInTransaction, here around migrateAllTables. Its
        // inserted-row count is the value emitted.
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(io.reactivex.SingleEmitter<Integer> e) throws Exception {
                int result = TransactionManager.callInTransaction(DBHelper.getInstance(context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return migrateAllTables(context, userId, version);
                    }
                });
                e.onSuccess(result);
            }
        });
    }

    /**
     * 提醒
     */
    private int migrateReminds(DBHelper helper, String userId, long version) throws SQLException {
        // Matches each tmp remind to a live remind of the target with the same type and name, or
        // gives it a new UUID. It writes that id into the tmp remind and into every tmp table that
        // refers to it: credits, loans, fixed products, expense charges and wishes. Only unmatched
        // reminds are inserted. Several steps below follow this same match, rewrite, insert-if-new
        // pattern.
        int migrateCount = 0;
        TmpDao<Remind, String> remindTmpDao = getTmpDao(Remind.class, remindTable);

        // An empty table skips building any statements and returns 0.
        if (remindTmpDao.queryRawValue("select count(1) from " + remindTable) > 0) {
            JZDao<Remind, String> remindDao = (JZDao<Remind, String>) helper.getRemindDao();
            // Prepared once and rebound per row. JZWhere.ARG marks a placeholder that bindArgs
            // fills in the order the ARG clauses appear, here type then name.
            JZFastQuery remindSelectFastQuery = (JZFastQuery) remindDao.fastQuery().selectColumns("cremindid").where()
                    .eq("cuserid", userId)
                    .eq("itype", JZWhere.ARG)
                    .eq("cremindname", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(4).build();
            // Each fast update takes the new value first and the old id second, matching
            // bindArgs(newId, oldId) below.
            JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(Remind.class, remindTable).newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG).where().eq("cremindid", JZWhere.ARG).build();
            JZFastUpdate creditFastUpdate = (JZFastUpdate) getTmpDao(CreditExtra.class, creditTable).newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG).where().eq("cremindid", JZWhere.ARG).build();
            JZFastUpdate loanFastUpdate = (JZFastUpdate) getTmpDao(LoanOwed.class, loanTable).newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG).where().eq("cremindid", JZWhere.ARG).build();
            JZFastUpdate fixedFinanceUpdate = (JZFastUpdate) getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable).newFastUpdate().updateColumnValue("cremindid", JZWhere.ARG).where().eq("cremindid", JZWhere.ARG).build();
            JZFastUpdate expenseFastUpdate = (JZFastUpdate) getTmpDao(ExpenseCharge.class, expenseChargeTable).newFastUpdate().updateColumnValue("remindid", JZWhere.ARG).where().eq("remindid", JZWhere.ARG).build();
            JZFastUpdate wishFastUpdate = (JZFastUpdate) getTmpDao(Wish.class, wishTable).newFastUpdate().updateColumnValue("remindid", JZWhere.ARG).where().eq("remindid", JZWhere.ARG).build();

            CloseableIterator<Remind> remindIt = remindTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (remindIt.hasNext()) {
                Remind remind = remindIt.next();

                Remind existRemind = (Remind) remindSelectFastQuery.bindArgs(String.valueOf(remind.getType()), remind.getName()).queryForFirst();

                String oldRemindId = remind.getRemindId();
                String newRemindId;
                if (existRemind == null) {
                    newRemindId = UUID.randomUUID().toString();
                } else {
                    newRemindId = existRemind.getRemindId();
                }
                // The tmp remind row is renamed even when it matches. A matched row is then not
                // inserted, and its referrers already point at the target's remind.
                idUpdate.bindArgs(newRemindId, oldRemindId).update();
                creditFastUpdate.bindArgs(newRemindId, oldRemindId).update();
                loanFastUpdate.bindArgs(newRemindId, oldRemindId).update();
                fixedFinanceUpdate.bindArgs(newRemindId, oldRemindId).update();
                expenseFastUpdate.bindArgs(newRemindId, oldRemindId).update();
                wishFastUpdate.bindArgs(newRemindId, oldRemindId).update();

                // Inserted reminds take the new id, the target user and the merge version. create
                // returns the inserted row count, which is added to the total.
                if (existRemind == null) {
                    remind.setRemindId(newRemindId);
                    remind.setUserId(userId);
                    remind.setVersion(version);
                    migrateCount += remindDao.create(remind);
                }
            }
            remindIt.closeQuietly();
        }

        return migrateCount;
    }

    /**
     * 成员
     */
    private int migrateMembers(DBHelper helper, String userId, long version) throws SQLException {
        // Members are matched by name among the target's live members; a match reuses its id,
        // otherwise a new UUID is used. Besides tmp members and member charges, the member id is
        // also replaced inside the comma-separated cmemberids of tmp auto configs.
        int migrateCount = 0;
        TmpDao<Member, String> memberTmpDao = getTmpDao(Member.class, memberTable);

        if (memberTmpDao.queryRawValue("select count(1) from " + memberTable) > 0) {
            JZDao<Member, String> memberManager = (JZDao<Member, String>) helper.getMemberDao();

            JZFastQuery memberSelectFastQuery = (JZFastQuery) memberManager.fastQuery().selectColumns("cmemberid").where()
                    .eq("cuserid", userId)
                    .eq("cname", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(3).build();

            JZFastUpdate memberIdUpdate = (JZFastUpdate) getTmpDao(Member.class, memberTable).newFastUpdate().updateColumnValue("cmemberid", JZWhere.ARG).where().eq("cmemberid", JZWhere.ARG)
                    .build();
            JZFastUpdate memberChargeFastUpdate = (JZFastUpdate) getTmpDao(MemberCharge.class, memberChargeTable)
                    .newFastUpdate()
                    .updateColumnValue("cmemberid", JZWhere.ARG)
                    .where()
                    .eq("cmemberid", JZWhere.ARG)
                    .build();

            TmpDao<AutoConfig, String> autoDao = getTmpDao(AutoConfig.class, autoAccountTable);
            // 替换定时记账中逗号分隔的成员id
            String sql = String.format("update %s set cmemberids = trim(replace(',' || cmemberids || ',', ?, ?), ',') where ',' || cmemberids || ',' like ?", autoAccountTable);
            ConnectionSource connectionSource = autoDao.getConnectionSource();
            AndroidDatabaseConnection connection = (AndroidDatabaseConnection) connectionSource.getReadWriteConnection(null);
            // Compiled once on the writable database and rebound for every member. The three
            // string args are the old token, the new token and the like pattern.
            SQLiteStatement statement = helper.getWritableDatabase().compileStatement(sql);
            CloseableIterator<Member> memberIt = memberTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (memberIt.hasNext()) {
                Member member = memberIt.next();
                Member existMember = (Member) memberSelectFastQuery.bindArgs(member.getName()).queryForFirst();

                String oldMemberId = member.getMemberId();
                String newMemberId;
                if (existMember == null) {
                    newMemberId = UUID.randomUUID().toString();
                } else {
                    newMemberId = existMember.getMemberId();
                }
                memberIdUpdate.bindArgs(newMemberId, oldMemberId).update();
                memberChargeFastUpdate.bindArgs(newMemberId, oldMemberId).update();
                statement.bindAllArgsAsStrings(new String[]{"," + oldMemberId + ",", "," + newMemberId + ",", "%," + oldMemberId + ",%"});
                statement.executeUpdateDelete();

                // Matched members are not inserted; only their references were moved to the
                // target's member id.
                if (existMember == null) {
                    member.setMemberId(newMemberId);
                    member.setUserId(userId);
                    member.setVersion(version);
                    migrateCount += memberManager.create(member);
                }
            }
            memberIt.closeQuietly();
        }

        return migrateCount;
    }

    /**
     * 账本
     */
    private int migrateBooksTypes(DBHelper helper, String userId, long version) throws SQLException {
        // Books are matched by name among the target's live books, and the id is rewritten in tmp
        // books, charges, auto configs and bill types. This must run before migrateBillTypes,
        // whose match and updates use the rewritten books id.
        int migrationCount = 0;
        TmpDao<BooksType, String> booksTypeTmp = getTmpDao(BooksType.class, booksTypeTable);
        if (booksTypeTmp.queryRawValue("select count(1) from " + booksTypeTable) > 0) {
            JZDao<BooksType, String> booksTypeDao = (JZDao<BooksType, String>) helper.getBooksTypeDao();

            JZFastQuery query = (JZFastQuery) booksTypeDao.fastQuery().selectColumns("cbooksid").where()
                    .eq("cuserid", userId)
                    .ne("operatortype", 2)
                    .eq("cbooksname", JZWhere.ARG)
                    .and(3).build();

            JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(BooksType.class, booksTypeTable).newFastUpdate().updateColumnValue("cbooksid", JZWhere.ARG).where()
                    .eq("cbooksid", JZWhere.ARG).build();
            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cbooksid", JZWhere.ARG).where()
                    .eq("cbooksid", JZWhere.ARG).build();
            JZFastUpdate autoUpdate = (JZFastUpdate) getTmpDao(AutoConfig.class, autoAccountTable).newFastUpdate().updateColumnValue("cbooksid", JZWhere.ARG).where()
                    .eq("cbooksid", JZWhere.ARG).build();
            JZFastUpdate billTypeUpdate = (JZFastUpdate) getTmpDao(UserBillType.class, userBillTypeTable).newFastUpdate().updateColumnValue("cbooksid", JZWhere.ARG).where()
                    .eq("cbooksid", JZWhere.ARG).build();

            CloseableIterator<BooksType> booksTypeIt = booksTypeTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (booksTypeIt.hasNext()) {
                BooksType booksType = booksTypeIt.next();

                String name = booksType.getName();
                // A book named "报销账本" whose parent type is -1 is looked up under the name "expens"
                // instead; the row's own name is not changed.
                if ("报销账本".equals(name) && booksType.getParentType() == -1) {
                    name = "expens";
                }
                BooksType existbooksType = (BooksType) query.bindArgs(name).queryForFirst();

                String oldBookId = booksType.getBooksId();
                String newBookId;
                if (existbooksType == null) {
                    newBookId = UUID.randomUUID().toString();
                } else {
                    newBookId = existbooksType.getBooksId();
                }

                idUpdate.bindArgs(newBookId, oldBookId).update();
                userChargeUpdate.bindArgs(newBookId, oldBookId).update();
                autoUpdate.bindArgs(newBookId, oldBookId).update();
                billTypeUpdate.bindArgs(newBookId, oldBookId).update();

                if (existbooksType == null) {
                    booksType.setUserId(userId);
                    booksType.setVersion(version);
                    booksType.setBooksId(newBookId);
                    migrationCount += booksTypeDao.create(booksType);
                }
            }
            booksTypeIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * A bill type matches a live target bill type in the same, already rewritten, book with the
     * same type and either the same name or the same bill id. Ids are rewritten per book, because
     * the same bill id can appear in several books. Unmatched rows get a new row id, the target's
     * highest order and operation type 1.
     */
    private int migrateBillTypes(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<UserBillType, Long> billTypeTmp = getTmpDao(UserBillType.class, userBillTypeTable);
        if (billTypeTmp.queryRawValue("select count(1) from " + userBillTypeTable) > 0) {

            // Highest iorder among the target's bill types; every inserted bill type gets this
            // same order value.
            int maxOrder = (int) helper.getUserBillTypeDao().queryRawValue("select max(iorder) from bk_user_bill_type ub where cuserid = ?", userId);
            // Highest numeric row id over all users' bill types, or 1 on an empty table. Each
            // insert takes the next one: 57 gives 58, then 59.
            long maxId = Long.valueOf(helper.getUserBillTypeDao().queryRaw("select ifnull(max(cid), 1) from bk_user_bill_type").getFirstResult()[0]);

            JZDao<UserBillType, Long> billTypeDao = (JZDao<UserBillType, Long>) helper.getUserBillTypeDao();
            // or(2) joins the name and bill-id tests into one OR clause, then and(5) joins books,
            // user, that OR, type and operatortype. Args bind in order: books id, name, bill id,
            // type.
            JZFastQuery billTypeSelectFastQuery = (JZFastQuery) billTypeDao.fastQuery().selectColumns("cbillid").where()
                    .eq("cbooksid", JZWhere.ARG)
                    .eq("cuserid", userId)
                    .eq("cname", JZWhere.ARG)
                    .eq("cbillid", JZWhere.ARG).or(2)
                        .eq("itype", JZWhere.ARG)
                        .ne("operatortype", 2)
                        .and(5).build();

            // Tmp bill types, charges and auto configs are updated only where both bill id and
            // books id match. The expense update below keys on bill id alone.
            JZFastUpdate bilTypeUpdate = (JZFastUpdate) getTmpDao(UserBillType.class, userBillTypeTable).newFastUpdate().updateColumnValue("cbillid", JZWhere.ARG).where()
                    .eq("cbillid", JZWhere.ARG)
                    .eq("cbooksid", JZWhere.ARG).and(2).build();
            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("ibillid", JZWhere.ARG).where().eq("ibillid", JZWhere.ARG).eq("cbooksid", JZWhere.ARG).and(2).build();
            JZFastUpdate autoUpdate = (JZFastUpdate) getTmpDao(AutoConfig.class, autoAccountTable).newFastUpdate().updateColumnValue("ibillid", JZWhere.ARG).where().eq("ibillid", JZWhere.ARG).eq("cbooksid", JZWhere.ARG).and(2).build();
            JZFastUpdate expenseUpdate = (JZFastUpdate) getTmpDao(ExpenseCharge.class, expenseChargeTable).newFastUpdate().updateColumnValue("ibillid", JZWhere.ARG).where().eq("ibillid", JZWhere.ARG).build();

            CloseableIterator<UserBillType> bilTypeIt = billTypeTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (bilTypeIt.hasNext()) {
                UserBillType userBillType = bilTypeIt.next();
                UserBillType existBillType = (UserBillType) billTypeSelectFastQuery.bindArgs(userBillType.getBooksId(), userBillType.getName(), userBillType.getBillId(), String.valueOf(userBillType.getType())).queryForFirst();

                String oldBillId = userBillType.getBillId();
                String newBillId;
                if (existBillType == null) {
                    newBillId = UUID.randomUUID().toString();
                } else {
                    newBillId = existBillType.getBillId();
                }

                String bookId = userBillType.getBooksId();
                bilTypeUpdate.bindArgs(newBillId, oldBillId, bookId).update();
                userChargeUpdate.bindArgs(newBillId, oldBillId, bookId).update();
                autoUpdate.bindArgs(newBillId, oldBillId, bookId).update();
                // Expense charges are rewritten only for books whose id ends in "expense".
                if (bookId.endsWith("expense")) {
                    expenseUpdate.bindArgs(newBillId, oldBillId).update();
                }

                if (existBillType == null) {
                    userBillType._setId(++maxId);
                    userBillType.setBillId(newBillId);
                    userBillType.setUserId(userId);
                    userBillType.setVersion(version);
                    userBillType.setOrder(maxOrder);
                    userBillType.setOperationType(1);
                    migrationCount += billTypeDao.create(userBillType);
                }
            }
            bilTypeIt.closeQuietly();
        }

        return migrationCount;
    }


    /**
     * 资金账户，同时替换各临时表中引用的账户id
     */
    private int migrateFundAccounts(DBHelper helper, String userId, long version) throws SQLException {
        // Accounts match a live target account with the same parent and name. For credit-type and
        // house-loan accounts, and for parent "29", the linked extra row must match too; otherwise
        // the account counts as new. The chosen id is then written into every tmp column that
        // holds an account id. For a matched account, its tmp extras are deleted so only the
        // target's extras remain.
        int migrationCount = 0;

        TmpDao<FundAccount, String> fundAccountTmp = getTmpDao(FundAccount.class, fundInfoTable);
        if (fundAccountTmp.queryRawValue("select count(1) from " + fundInfoTable) > 0) {
            JZDao<FundAccount, String> fundAccountDao = (JZDao<FundAccount, String>) helper.getFundAccountDao();
            JZFastQuery fundSelectFastQuery = (JZFastQuery) fundAccountDao.fastQuery().selectColumns("cfundid").where()
                    .eq("cuserid", userId)
                    .eq("cparent", JZWhere.ARG)
                    .eq("cacctname", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(4).build();
            // Account id columns differ per table: ifunsid in charges and configs, ccardid in
            // repayments, three columns in loans, two in expense charges, two in products and
            // three in ant-cash loans.
            JZFastUpdate fundIdUpdate = (JZFastUpdate) getTmpDao(FundAccount.class, fundInfoTable).newFastUpdate().updateColumnValue("cfundid", JZWhere.ARG).where().eq("cfundid", JZWhere.ARG).build();
            JZFastUpdate updateUserCharge = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable)
                    .newFastUpdate()
                    .updateColumnValue("ifunsid", JZWhere.ARG)
                    .where()
                    .eq("ifunsid", JZWhere.ARG)
                    .build();
            JZFastUpdate updateAutoConfig = (JZFastUpdate) getTmpDao(AutoConfig.class, autoAccountTable).newFastUpdate().updateColumnValue("ifunsid", JZWhere.ARG).where().eq("ifunsid", JZWhere.ARG).build();
            JZFastUpdate updateCredit = (JZFastUpdate) getTmpDao(CreditExtra.class, creditTable).newFastUpdate().updateColumnValue("cfundid", JZWhere.ARG).where().eq("cfundid", JZWhere.ARG).build();
            JZFastUpdate updateCreditRepayment = (JZFastUpdate) getTmpDao(CreditRepayment.class, creditRepaymentTable)
                    .newFastUpdate()
                    .updateColumnValue("ccardid", JZWhere.ARG)
                    .where()
                    .eq("ccardid", JZWhere.ARG)
                    .build();
            TmpDao<LoanOwed, String> loanTmpDao = getTmpDao(LoanOwed.class, loanTable);
            JZFastUpdate updateLoanTarfund = (JZFastUpdate) loanTmpDao.newFastUpdate().updateColumnValue("ctargetfundid", JZWhere.ARG).where().eq("ctargetfundid", JZWhere.ARG).build();
            JZFastUpdate updateLoanBorrower = (JZFastUpdate) loanTmpDao.newFastUpdate().updateColumnValue("cetarget", JZWhere.ARG).where().eq("cetarget", JZWhere.ARG).build();
            JZFastUpdate updateLoan = (JZFastUpdate) loanTmpDao.newFastUpdate().updateColumnValue("cthefundid", JZWhere.ARG).where().eq("cthefundid", JZWhere.ARG).build();
            TmpDao<FixedFinanceProduct, String> fixedTmpDao = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
            JZFastUpdate productUpdateThisFund = (JZFastUpdate) fixedTmpDao.newFastUpdate().updateColumnValue("cthisfundid", JZWhere.ARG).where().eq("cthisfundid", JZWhere.ARG).build();
            JZFastUpdate productUpdateEtargetFund = (JZFastUpdate) fixedTmpDao.newFastUpdate().updateColumnValue("cetargetfundid", JZWhere.ARG).where().eq("cetargetfundid", JZWhere.ARG).build();
            JZFastUpdate productUpdateBorrower = (JZFastUpdate) fixedTmpDao.newFastUpdate().updateColumnValue("cetargetfundid", JZWhere.ARG).where().eq("cetargetfundid", JZWhere.ARG).build();
            TmpDao<ExpenseCharge, String> expenseTmpDao = getTmpDao(ExpenseCharge.class, expenseChargeTable);
            JZFastUpdate updateExpensePayFund = (JZFastUpdate) expenseTmpDao.newFastUpdate().updateColumnValue("ifundid", JZWhere.ARG).where().eq("ifundid", JZWhere.ARG).build();
            JZFastUpdate updateExpenseCompFund = (JZFastUpdate) expenseTmpDao.newFastUpdate().updateColumnValue("settlefundid", JZWhere.ARG).where().eq("settlefundid", JZWhere.ARG).build();
            // Sets both cfundid and _id of the tmp ant-cash row to the new account id, bound as
            // (new, new, old), so the row's key follows the account.
            JZFastUpdate updateAntCash = (JZFastUpdate) getTmpDao(AntCashNow.class, antCashNowTable).newFastUpdate().updateColumnValue("cfundid", JZWhere.ARG).updateColumnValue("_id", JZWhere.ARG).where().eq("cfundid", JZWhere.ARG).build();
            TmpDao<AntCashNowLoan, String> antCashLoanTmpDao = getTmpDao(AntCashNowLoan.class, antCashNowLoanTable);
            JZFastUpdate antCashLoanUpdate = (JZFastUpdate) antCashLoanTmpDao.newFastUpdate().updateColumnValue("cfundid", JZWhere.ARG).where().eq("cfundid", JZWhere.ARG).build();
            JZFastUpdate antCashLoanGetUpdate = (JZFastUpdate) antCashLoanTmpDao.newFastUpdate().updateColumnValue("cgetfundid", JZWhere.ARG).where().eq("cgetfundid", JZWhere.ARG).build();
            JZFastUpdate antCashLoanPayUpdate = (JZFastUpdate) antCashLoanTmpDao.newFastUpdate().updateColumnValue("cpayfundid", JZWhere.ARG).where().eq("cpayfundid", JZWhere.ARG).build();
            TmpDao<HouseLoan, String> houseLoanTmpDao = getTmpDao(HouseLoan.class, houseLoanTable);
            // Reads the tmp house loan of a source account. Its terms are then looked up among the
            // target's live house loans by loan type, both principals and rates, years, and
            // interest date formatted as a day string.
            JZFastQuery findTmpHouseLoan = (JZFastQuery) houseLoanTmpDao.newFastQuery()
                    .selectColumns("cuserid")
                    .selectColumns("operatortype")
                    .selectColumns("loantype")
                    .selectColumns("commercialmoney")
                    .selectColumns("commercialinterest")
                    .selectColumns("providentmoney")
                    .selectColumns("providentinterest")
                    .selectColumns("loanyear")
                    .selectColumns("interestdate")
                    .where()
                    .eq("cfundid", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(2)
                    .build();
            JZFastQuery findHouseLoan = (JZFastQuery) ((JZDao<HouseLoan, String>) helper.getHouseLoanDao()).fastQuery().selectColumns("cfundid").where()
                    .eq("cuserid", userId)
                    .ne("operatortype", 2)
                    .eq("loantype", JZWhere.ARG)
                    .eq("commercialmoney", JZWhere.ARG)
                    .eq("commercialinterest", JZWhere.ARG)
                    .eq("providentmoney", JZWhere.ARG)
                    .eq("providentinterest", JZWhere.ARG)
                    .eq("loanyear", JZWhere.ARG)
                    .eq("interestdate", JZWhere.ARG)
                    .and(9)
                    .build();
            JZFastUpdate updateHouseLoan = (JZFastUpdate) houseLoanTmpDao.newFastUpdate().updateColumnValue("cfundid", JZWhere.ARG).where().eq("cfundid", JZWhere.ARG).build();
            JZFastUpdate updateHouseLoanRepay = (JZFastUpdate) getTmpDao(HouseLoanRepayment.class, houseLoanRepaymentTable)
                    .newFastUpdate()
                    .updateColumnValue("houseloanid", JZWhere.ARG)
                    .where()
                    .eq("houseloanid", JZWhere.ARG)
                    .build();

            // Credit and ant-cash extras are fetched by account id: from the tmp table for the
            // source row and from the real table for the matched target account.
            JZFastQuery findTmpCredit = (JZFastQuery) getTmpDao(CreditExtra.class, creditTable)
                    .newFastQuery()
                    .where()
                    .eq("cfundid", JZWhere.ARG)
                    .build();

            JZFastQuery findCredit = (JZFastQuery) ((JZDao<CreditExtra, Long>) helper.getCreditDao())
                    .fastQuery()
                    .where()
                    .eq("cfundid", JZWhere.ARG)
                    .build();

            JZFastQuery findTmpAntCashNow = (JZFastQuery) getTmpDao(AntCashNow.class, antCashNowTable)
                    .newFastQuery()
                    .where()
                    .eq("cfundid", JZWhere.ARG)
                    .build();
            JZFastQuery findAntCashNow = (JZFastQuery) ((JZDao<AntCashNow, String>) helper.getAntCashNowDao())
                    .fastQuery()
                    .where()
                    .eq("cfundid", JZWhere.ARG)
                    .build();

            CloseableIterator<FundAccount> fundAccountIt = fundAccountTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (fundAccountIt.hasNext()) {
                FundAccount fundAccount = fundAccountIt.next();
                // fundAccount.getParent() must be set; its id is the parent bound into the match
                // and tested below.
                FundAccount existFundAccount = (FundAccount) fundSelectFastQuery.bindArgs(fundAccount.getParent().getFundId(), fundAccount.getAccountName()).queryForFirst();

                //这3种账户在其他表里有附加数据，必须同时对比
                String parentId = fundAccount.getParent().getFundId();
                // A credit-type match stands only when both sides have a credit row and their
                // quota, bill date and payment due date are equal.
                if (existFundAccount != null && FundAccount.isCreditTypeAccount(parentId)) {
                    CreditExtra tmpCredit = (CreditExtra) findTmpCredit.bindArgs(fundAccount.getFundId()).queryForFirst();
                    CreditExtra existCredit = (CreditExtra) findCredit.bindArgs(existFundAccount.getFundId()).queryForFirst();
                    if (tmpCredit == null || existCredit == null
                            || tmpCredit.getQuota() != existCredit.getQuota()
                            || tmpCredit.getBillDate() != existCredit.getBillDate()
                            || tmpCredit.getPaymentDueDate() != existCredit.getPaymentDueDate()) {
                        existFundAccount = null;
                    }
                }
                // A house-loan match stands only when the source has a tmp house loan and some
                // live target house loan has identical terms.
                if (existFundAccount != null && FundAccount.isHouseLoanAccount(parentId)) {
                    HouseLoan tmpHouseLoan = (HouseLoan) findTmpHouseLoan.bindArgs(fundAccount.getFundId()).queryForFirst();
                    if (tmpHouseLoan != null) {
                        HouseLoan existHouseLoan = (HouseLoan) findHouseLoan.bindArgs(
                                String.valueOf(tmpHouseLoan.getLoanType()),
                                String.valueOf(tmpHouseLoan.getCommercialmoney()),
                                String.valueOf(tmpHouseLoan.getCommercialinterst()),
                                String.valueOf(tmpHouseLoan.getProvidentmoney()),
                                String.valueOf(tmpHouseLoan.getProvidentinterest()),
                                String.valueOf(tmpHouseLoan.getLoanyear()),
                                DateUtils.getDayFormat().format(tmpHouseLoan.getInterestdate())
                        ).queryForFirst();
                        if (existHouseLoan == null) {
                            existFundAccount = null;
                        }
                    } else {
                        existFundAccount = null;
                    }
                }
                // For parent "29", both sides need an ant-cash row with equal quota and repay
                // date.
                if (existFundAccount != null && "29".equals(parentId)) {
                    AntCashNow tmpAnt = (AntCashNow) findTmpAntCashNow.bindArgs(fundAccount.getFundId()).queryForFirst();
                    AntCashNow existAnt = (AntCashNow) findAntCashNow.bindArgs(existFundAccount.getFundId()).queryForFirst();
                    if (tmpAnt == null || existAnt == null
                            || tmpAnt.getQuota() != existAnt.getQuota()
                            || tmpAnt.getRepayDate() != existAnt.getRepayDate()) {
                        existFundAccount = null;
                    }
                }

                String oldFundId = fundAccount.getFundId();
                String newFundId;
                if (existFundAccount == null) {
                    newFundId = UUID.randomUUID().toString();
                } else {
                    newFundId = existFundAccount.getFundId();
                }

                // Runs every rewrite for each account, whether or not it matched; an update whose
                // where clause finds no row changes nothing.
                fundIdUpdate.bindArgs(newFundId, oldFundId).update();
                updateUserCharge.bindArgs(newFundId, oldFundId).update();
                updateAutoConfig.bindArgs(newFundId, oldFundId).update();
                updateCredit.bindArgs(newFundId, oldFundId).update();
                updateCreditRepayment.bindArgs(newFundId, oldFundId).update();
                updateLoanTarfund.bindArgs(newFundId, oldFundId).update();
                updateLoanBorrower.bindArgs(newFundId, oldFundId).update();
                updateLoan.bindArgs(newFundId, oldFundId).update();
                productUpdateThisFund.bindArgs(newFundId, oldFundId).update();
                productUpdateEtargetFund.bindArgs(newFundId, oldFundId).update();
                productUpdateBorrower.bindArgs(newFundId, oldFundId).update();
                updateExpensePayFund.bindArgs(newFundId, oldFundId).update();
                updateExpenseCompFund.bindArgs(newFundId, oldFundId).update();
                updateHouseLoan.bindArgs(newFundId, oldFundId).update();
                updateHouseLoanRepay.bindArgs(newFundId, oldFundId).update();
                updateAntCash.bindArgs(newFundId, newFundId, oldFundId).update();
                antCashLoanUpdate.bindArgs(newFundId, oldFundId).update();
                antCashLoanGetUpdate.bindArgs(newFundId, oldFundId).update();
                antCashLoanPayUpdate.bindArgs(newFundId, oldFundId).update();

                // New accounts are inserted under the new id. For a matched account, the tmp
                // credit, house-loan and ant-cash rows, already renamed to the target's id, are
                // deleted so the later steps do not insert them.
                if (existFundAccount == null) {
                    fundAccount.setFundId(newFundId);
                    fundAccount.setUserId(userId);
                    fundAccount.setVersion(version);
                    migrationCount += fundAccountDao.create(fundAccount);
                } else {
                    //账户已存在，删除临时表中对应的附加数据
                    DeleteBuilder creditDelete = getTmpDao(CreditExtra.class, creditTable).deleteBuilder();
                    creditDelete.where().eq("cfundid", newFundId);
                    creditDelete.delete();
                    DeleteBuilder houseLoanDelete = houseLoanTmpDao.deleteBuilder();
                    houseLoanDelete.where().eq("cfundid", newFundId);
                    houseLoanDelete.delete();
                    DeleteBuilder antCashNowDelete = getTmpDao(AntCashNow.class, antCashNowTable).deleteBuilder();
                    antCashNowDelete.where().eq("cfundid", newFundId);
                    antCashNowDelete.delete();
                }
            }
            fundAccountIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * Inserts tmp credit extras whose already rewritten account has no live credit row for the
     * target, with operation type 0; matched ones are dropped. Extras of matched accounts were
     * mostly removed already in migrateFundAccounts.
     */
    private int migrateCredits(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<CreditExtra, Long> creditTmpDao = getTmpDao(CreditExtra.class, creditTable);
        if (creditTmpDao.queryRawValue("select count(1) from " + creditTable) > 0) {
            JZDao<CreditExtra, Long> creditDao = (JZDao<CreditExtra, Long>) helper.getCreditDao();
            JZFastQuery creditSelectFastQuery = (JZFastQuery) creditDao.fastQuery().selectColumns("_id").where()
                    .eq("cuserid", userId)
                    .eq("cfundid", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(3).build();

            CloseableIterator<CreditExtra> creditIt = creditTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (creditIt.hasNext()) {
                CreditExtra creditExtra = creditIt.next();
                CreditExtra existCredit = (CreditExtra) creditSelectFastQuery.bindArgs(creditExtra.getFundAccount().getFundId()).queryForFirst();
                if (existCredit == null) {
                    creditExtra.setUserId(userId);
                    creditExtra.setVersion(version);
                    creditExtra.setOperationType(0);
                    migrationCount += creditDao.create(creditExtra);
                }
            }
            creditIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * Repayments are matched by card id and by repayment month formatted with the month format. A
     * matched repayment is removed from the tmp table along with its tmp charge (ichargetype 3,
     * cid equal to the repayment id), so neither is inserted. Unmatched ones get a new UUID, which
     * is also written into those charges' cid and into relations of type 1 whose foreignid is the
     * old id.
     */
    private int migrateCreditRepayments(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<CreditRepayment, String> rrepaymentTmp = getTmpDao(CreditRepayment.class, creditRepaymentTable);
        if (rrepaymentTmp.queryRawValue("select count(1) from " + creditRepaymentTable) > 0) {
            JZDao<CreditRepayment, String> creditRepaymentDao = (JZDao<CreditRepayment, String>) helper.getCreditRepaymentDao();
            // Not filtered by user; the card id it binds was already rewritten to a target account
            // by migrateFundAccounts.
            JZFastQuery repaymentSelectFastQuery = (JZFastQuery) creditRepaymentDao.fastQuery().selectColumns("crepaymentid").where()
                    .eq("ccardid", JZWhere.ARG)
                    .eq("crepaymentmonth", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(3).build();

            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cid", JZWhere.ARG).where()
                    .eq("cid", JZWhere.ARG)
                    .eq("ichargetype", 3)
                    .and(2)
                    .build();
            JZFastUpdate userChargeRelationUpdate = (JZFastUpdate) getTmpDao(UserChargeRelation.class, userChargeRelationTable).newFastUpdate().updateColumnValue("foreignid", JZWhere.ARG).where()
                    .eq("foreignid", JZWhere.ARG)
                    .eq("type", 1)
                    .and(2)
                    .build();
            JZFastDelete repaymentDelete = (JZFastDelete) getTmpDao(CreditRepayment.class, creditRepaymentTable).newFastDelete().where().eq("crepaymentid", JZWhere.ARG).build();
            JZFastDelete userChargeDelete = (JZFastDelete) getTmpDao(UserCharge.class, userChargeTable).newFastDelete().where().eq("cid", JZWhere.ARG).eq("ichargetype", 3).and(2).build();

            CloseableIterator<CreditRepayment> repaymentIt = rrepaymentTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            List<CreditRepayment> createRepayments = new ArrayList<>();
            DateFormat dateFormat = DateUtils.getMonthFormat();
            while (repaymentIt.hasNext()) {
                CreditRepayment repayment = repaymentIt.next();
                CreditRepayment existRepayment = (CreditRepayment) repaymentSelectFastQuery.bindArgs(repayment.getCardId(), dateFormat.format(repayment.getRepaymentMonth())).queryForFirst();

                //已存在还款则删除临时表中的还款和还款对应的账单
                if (existRepayment != null) {
                    repaymentDelete.bindArgs(repayment.getRepaymentId()).delete();
                    userChargeDelete.bindArgs(repayment.getRepaymentId()).delete();
                    continue;
                }

                String oldRepaymentId = repayment.getRepaymentId();
                String newRepaymentId = UUID.randomUUID().toString();

                //更新此还款对应的账单和关联
                userChargeUpdate.bindArgs(newRepaymentId, oldRepaymentId).update();
                userChargeRelationUpdate.bindArgs(newRepaymentId, oldRepaymentId).update();
                repayment.setRepaymentId(newRepaymentId);
                repayment.setUserId(userId);
                repayment.setVersion(version);
                // New repayments are gathered here and inserted only after the iterator is closed.
                createRepayments.add(repayment);
            }
            repaymentIt.closeQuietly();
            if (createRepayments.size() > 0) {
                for (CreditRepayment repayment : createRepayments) {
                    migrationCount += creditRepaymentDao.create(repayment);
                }
            }
        }

        return migrationCount;
    }

    /**
     * Products match on name, money, start day, rate and rate type. A product's charges are the
     * tmp charges of ichargetype 7 whose cid starts with the product id. For a new product, the id
     * prefix is replaced in both cid and ichargeid of those charges; for a matched one, those
     * charges are deleted from the tmp table so they are not inserted.
     */
    private int migrateFixedFinanceProducts(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<FixedFinanceProduct, String> fixedFinanceProductTmp = getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable);
        if (fixedFinanceProductTmp.queryRawValue("select count(1) from " + fixedFinanceProductTable) > 0) {
            JZDao<FixedFinanceProduct, String> fixedFinanceProductDao = (JZDao<FixedFinanceProduct, String>) helper.getFixedFinanceProductDao();
            JZFastQuery fixedFinanceProductSelectFastQuery = (JZFastQuery) fixedFinanceProductDao.fastQuery().selectColumns("cproductid").where()
                    .eq("cuserid", userId)
                    .eq("cproductname", JZWhere.ARG)
                    .eq("imoney", JZWhere.ARG)
                    .eq("cstartdate", JZWhere.ARG)
                    .eq("irate", JZWhere.ARG)
                    .eq("iratetype", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(7).build();

            JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(FixedFinanceProduct.class, fixedFinanceProductTable).newFastUpdate().updateColumnValue("cproductid", JZWhere.ARG).where().eq("cproductid", JZWhere.ARG).build();
            // 理财账单的id以产品id开头，替换其中的产品id
            JZFastUpdate userChargeUpdate = getTmpDao(UserCharge.class, userChargeTable).newFastUpdate();
            String cidExpression = String.format("replace(%s, ?, ?)", "cid");
            String chargeIdExpression = String.format("replace(%s, ?, ?)", "ichargeid");
            // replace(column, ?, ?) swaps the old product id for the new one wherever it occurs in
            // the value; the like arg selects rows whose cid begins with the old id.
            userChargeUpdate.updateColumnExpression("cid", cidExpression, 2)
                    .updateColumnExpression("ichargeid", chargeIdExpression, 2)
                    .where()
                    .like("cid", JZWhere.ARG)
                    .eq("ichargetype", 7)
                    .and(2);
            JZFastDelete userChargeDelete = (JZFastDelete) getTmpDao(UserCharge.class, userChargeTable)
                    .newFastDelete()
                    .where()
                    .like("cid", JZWhere.ARG)
                    .eq("ichargetype", 7)
                    .and(2)
                    .build();
            CloseableIterator<FixedFinanceProduct> fixedFinanceIt = fixedFinanceProductTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            DateFormat dateFormat = DateUtils.getDayFormat();
            while (fixedFinanceIt.hasNext()) {
                FixedFinanceProduct product = fixedFinanceIt.next();
                FixedFinanceProduct existProduct = (FixedFinanceProduct) fixedFinanceProductSelectFastQuery.bindArgs(
                        product.getName(),
                        String.valueOf(product.getMoney()),
                        dateFormat.format(product.getStartDate()),
                        String.valueOf(product.getRate()),
                        String.valueOf(product.getRateType())
                ).queryForFirst();

                String oldProductId = product.getProductId();
                String newProductId;
                if (existProduct == null) {
                    newProductId = UUID.randomUUID().toString();
                } else {
                    newProductId = existProduct.getProductId();
                }

                idUpdate.bindArgs(newProductId, oldProductId).update();

                if (existProduct == null) {
                    // Bound as old, new for cid, then old, new for ichargeid, then the like
                    // pattern. A cid made of old id P plus a suffix becomes the new id plus the
                    // same suffix.
                    userChargeUpdate.bindArgs(oldProductId, newProductId, oldProductId, newProductId, oldProductId + "%").update();
                    product.setProductId(newProductId);
                    product.setUserId(userId);
                    product.setVersion(version);
                    migrationCount += fixedFinanceProductDao.create(product);
                } else {
                    // The trailing % turns the like into a prefix test on cid.
                    userChargeDelete.bindArgs(oldProductId + "%").delete();
                }
            }
            fixedFinanceIt.closeQuietly();

            // 重新显示理财产品关联的已隐藏账户
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String nowDateString = sdf.format(new Date());
            // After the loop, hidden accounts used as cthisfundid by a live product are shown
            // again, stamped with the current time, the merge version and operatortype 1.
            helper.getFundAccountDao().executeRaw("UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? WHERE cfundid IN (SELECT ffp.cthisfundid FROM bk_fixed_finance_product ffp INNER JOIN bk_fund_info fi ON ffp.cthisfundid = fi.cfundid WHERE ffp.operatortype != 2 AND fi.idisplay = 0);", nowDateString, String.valueOf(version), "1");
        }

        return migrationCount;
    }

    /**
     * House loans are matched by account id among the target's live loans. For every tmp loan,
     * charges of ichargetype 11 on its account get their cid set to the account id. Each unmatched
     * loan is inserted, then migrateHouseLoanRepayments runs, which walks the whole tmp repayment
     * table each time it is called.
     */
    private int migrateHouseLoans(DBHelper helper, String userId, long version) throws SQLException, ParseException {
        int migrationCount = 0;
        TmpDao<HouseLoan, String> tmpHouseLoanDao = getTmpDao(HouseLoan.class, houseLoanTable);
        if (tmpHouseLoanDao.countOf() != 0) {
            JZDao<HouseLoan, String> houseLoanDao = (JZDao<HouseLoan, String>) helper.getHouseLoanDao();
            JZFastQuery houseloanFindQuery = (JZFastQuery) houseLoanDao.fastQuery()
                    .selectColumns("_id")
                    .where()
                    .eq("cuserid", userId)
                    .eq("cfundid", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(3)
                    .build();
            JZFastUpdate chargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable)
                    .newFastUpdate()
                    .updateColumnValue("cid", JZWhere.ARG)
                    .where()
                    .eq("ifunsid", JZWhere.ARG)
                    .eq("ichargetype", 11)
                    .and(2)
                    .build();
            CloseableIterator<HouseLoan> houseloanIt = tmpHouseLoanDao
                    .queryBuilder()
                    .forceIgnoreForeignAutoRefresh()
                    .iterator();
            while (houseloanIt.hasNext()) {
                HouseLoan houseloan = houseloanIt.next();
                String fundId = houseloan.getFundAccount().getFundId();
                HouseLoan existHouseloan = (HouseLoan) houseloanFindQuery.bindArgs(fundId).queryForFirst();
                //关联账单修改id
                chargeUpdate.bindArgs(fundId, fundId).update();
                if (existHouseloan == null) {
                    houseloan.setUserid(userId);
                    houseloan.setIversion(version);
                    houseloan.setWriteDate(new Date());
                    migrationCount += houseLoanDao.create(houseloan);
                    migrationCount += migrateHouseLoanRepayments(helper, userId, version);
                }
            }
            houseloanIt.closeQuietly();
        }
        return migrationCount;
    }

    /**
     * For each tmp repayment, any live target repayment for the same loan and repayment date is
     * deleted and replaced. The id becomes the account id plus the part from the last '_' of the
     * old id: old "a_7" on account F gives "F_7". An id without '_' is kept.
     */
    private int migrateHouseLoanRepayments(DBHelper helper, String userId, long version) throws SQLException, ParseException {
        int migrationCount = 0;
        TmpDao<HouseLoanRepayment, String> tmpHouseLoanRepaymentDao = getTmpDao(HouseLoanRepayment.class, houseLoanRepaymentTable);
        if (tmpHouseLoanRepaymentDao.countOf() != 0) {
            JZDao<HouseLoanRepayment, String> houseLoanRepaymentDao = (JZDao<HouseLoanRepayment, String>) helper.getHouseLoanRepaymentDao();
            JZFastQuery repaymentFindQuery = (JZFastQuery) houseLoanRepaymentDao.fastQuery()
                    .selectColumns("_id")
                    .where()
                    .eq("cuserid", userId)
                    .eq("houseloanid", JZWhere.ARG)
                    .eq("repaymentdate", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(4)
                    .build();
            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
            Date now = new Date();
            CloseableIterator<HouseLoanRepayment> repaymentIt = tmpHouseLoanRepaymentDao
                    .queryBuilder()
                    .forceIgnoreForeignAutoRefresh()
                    .iterator();
            while (repaymentIt.hasNext()) {
                HouseLoanRepayment repayment = repaymentIt.next();
                HouseLoanRepayment existRepayment = (HouseLoanRepayment) repaymentFindQuery
                        .bindArgs(repayment.getFundAccount().getFundId(), repayment.getRepaymentdate())
                        .queryForFirst();

                //相同还款日的还款已存在则删除
                if (existRepayment != null) {
                    houseLoanRepaymentDao.delete(existRepayment);
                }
                String idString = repayment.getCrepamentid();
                int underLineIndex = idString.lastIndexOf('_');
                if (underLineIndex != -1) {
                    idString = repayment.getFundAccount().getFundId() + idString.substring(underLineIndex);
                }
                repayment.setCrepamentid(idString);

                repayment.setCuserid(userId);
                repayment.setIversion(version);
                repayment.setWriteDate(new Date());
                // A repayment with paymentstatus 1 also gets a charge of ichargetype 11 and bill
                // "32" under the repayment's id, created or updated directly in the real table.
                // migrateUserCharges skips tmp charges with bill "32", so these charges come only
                // from here.
                if (repayment.getPaymentstatus() == 1) {
                    UserCharge charge = new UserCharge(idString);
                    charge.setType(11);
                    charge.setTypeId(repayment.getFundAccount().getFundId());
                    charge.setMoney(repayment.getPaymentmoney());
                    charge.setBillId("32");
                    // repaymentdate is parsed with the day format. A string it cannot parse throws
                    // ParseException and rolls back the whole second transaction.
                    charge.setDate(DateUtils.getDayFormat().parse(repayment.getRepaymentdate()));
                    charge.setFundAccount(repayment.getFundAccount());
                    charge.setUserId(userId);
                    charge.setDetailTime(DateUtils.getDetailTimeFormat().format(now));
                    charge.setClientAddDate(now);
                    charge.setUpdateTime(now);
                    charge.setVersion(version);
                    charge.setOperationType(1);
                    // createOrUpdate adds nothing to the count; only the repayment insert below is
                    // counted.
                    userChargeDao.createOrUpdate(charge);
                }
                migrationCount += houseLoanRepaymentDao.create(repayment);
            }
            repaymentIt.closeQuietly();
        }
        return migrationCount;
    }

    /**
     * Projects match by name among the target's live projects. The id is rewritten in tmp
     * projects, in charges of ichargetype 9 whose cid held it, and in expense charges' projectid;
     * that last rewrite must happen before migrateExpenseCharges inserts them.
     */
    private int migrateExpenseProjects(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<ExpenseProject, String> projectTmpDao = getTmpDao(ExpenseProject.class, expenseProjectTable);
        if (projectTmpDao.countOf() != 0) {
            JZDao<ExpenseProject, String> expenseProjectDao = (JZDao<ExpenseProject, String>) helper.getExpenseProjectDao();
            JZFastQuery expenseProjectSelectFastQuery = (JZFastQuery) expenseProjectDao.fastQuery().selectColumns("epid").where()
                    .eq("cuserid", userId)
                    .eq("projectname", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(3).build();

            JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(ExpenseProject.class, expenseProjectTable).newFastUpdate().updateColumnValue("epid", JZWhere.ARG).where().eq("epid", JZWhere.ARG).build();
            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cid", JZWhere.ARG).where().eq("cid", JZWhere.ARG).eq("ichargetype", 9).and(2).build();
            JZFastUpdate expenseFastUpdate = (JZFastUpdate) getTmpDao(ExpenseCharge.class, expenseChargeTable).newFastUpdate().updateColumnValue("projectid", JZWhere.ARG).where().eq("projectid", JZWhere.ARG).build();

            CloseableIterator<ExpenseProject> projectIt = projectTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (projectIt.hasNext()) {
                ExpenseProject project = projectIt.next();
                ExpenseProject existProject = (ExpenseProject) expenseProjectSelectFastQuery.bindArgs(project.getpName()).queryForFirst();

                String oldProjectId = project.getPid();
                String newProjectId;
                if (existProject == null) {
                    newProjectId = UUID.randomUUID().toString();
                } else {
                    newProjectId = existProject.getPid();
                }

                idUpdate.bindArgs(newProjectId, oldProjectId).update();
                userChargeUpdate.bindArgs(newProjectId, oldProjectId).update();
                expenseFastUpdate.bindArgs(newProjectId, oldProjectId).update();

                if (existProject == null) {
                    project.setPid(newProjectId);
                    project.setUserId(userId);
                    project.setVersion(version);
                    migrationCount += expenseProjectDao.create(project);
                }
            }
            projectIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * Inserts tmp ant-cash rows unless the target has a live one on the same, rewritten, account
     * with equal quota and repay date; inserted rows get operation type 0. Rows of matched
     * accounts were already deleted by migrateFundAccounts.
     */
    private int migrateAntCashNows(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<AntCashNow, String> tmpAntCashNowDao = getTmpDao(AntCashNow.class, antCashNowTable);
        if (tmpAntCashNowDao.countOf() != 0) {
            JZDao<AntCashNow, String> antCashNowDao = (JZDao<AntCashNow, String>) helper.getAntCashNowDao();
            JZFastQuery antQueryFastQuery = (JZFastQuery) antCashNowDao.fastQuery()
                    .selectColumns("cfundid")
                    .where()
                    .eq("cuserid", userId)
                    .eq("iquota", JZWhere.ARG)
                    .eq("crepaydate", JZWhere.ARG)
                    .eq("cfundid", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(5)
                    .build();
            CloseableIterator<AntCashNow> antIt = tmpAntCashNowDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (antIt.hasNext()) {
                AntCashNow antCashNow = antIt.next();
                AntCashNow existAntCash = (AntCashNow) antQueryFastQuery.bindArgs(String.valueOf(antCashNow.getQuota()), String.valueOf(antCashNow.getRepayDate()), antCashNow.getFundAccount().getFundId()).queryForFirst();
                if (existAntCash == null) {
                    antCashNow.setUserId(userId);
                    antCashNow.setVersion(version);
                    antCashNow.setOperationType(0);
                    migrateCount += antCashNowDao.create(antCashNow);
                }
            }
            antIt.closeQuietly();
        }

        return migrateCount;
    }

    /**
     * Ant-cash loans match on account, total, start date, duration and rate. A new loan gets a new
     * UUID, which is written into the cid of charges of ichargetype 12. For a matched loan, those
     * charges are deleted from the tmp table instead, so only the target's copy stays.
     */
    private int migrateAntCashNowLoans(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<AntCashNowLoan, String> tmpAntCashNowLoanDao = getTmpDao(AntCashNowLoan.class, antCashNowLoanTable);
        if (tmpAntCashNowLoanDao.countOf() != 0) {
            JZDao<AntCashNowLoan, String> antCashNowLoanDao = (JZDao<AntCashNowLoan, String>) helper.getAntCashNowLoanDao();
            JZFastQuery loanQueryFastQuery = (JZFastQuery) antCashNowLoanDao.fastQuery()
                    .selectColumns("cloanid")
                    .where()
                    .eq("cuserid", userId)
                    .eq("cfundid", JZWhere.ARG)
                    .eq("itotalloan", JZWhere.ARG)
                    .eq("cstartdate", JZWhere.ARG)
                    .eq("iduration", JZWhere.ARG)
                    .eq("irate", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(7)
                    .build();
            JZFastUpdate updateLoanCharge = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable)
                    .newFastUpdate()
                    .updateColumnValue("cid", JZWhere.ARG)
                    .where()
                    .eq("cid", JZWhere.ARG)
                    .eq("ichargetype", 12)
                    .and(2)
                    .build();
            JZFastDelete deleteLoanCharge = (JZFastDelete) getTmpDao(UserCharge.class, userChargeTable)
                    .newFastDelete()
                    .where()
                    .eq("cid", JZWhere.ARG)
                    .eq("ichargetype", 12)
                    .and(2)
                    .build();
            CloseableIterator<AntCashNowLoan> loanIt = tmpAntCashNowLoanDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (loanIt.hasNext()) {
                AntCashNowLoan loan = loanIt.next();
                AntCashNowLoan existLoan = (AntCashNowLoan) loanQueryFastQuery.bindArgs(
                        loan.getThisFund().get_id(),
                        String.valueOf(loan.getTotalLoan()),
                        loan.getStartDate(),
                        String.valueOf(loan.getDuration()),
                        String.valueOf(loan.getRate())
                ).queryForFirst();
                String oldLoanId = loan.getLoanId();
                String newLoanId;
                if (existLoan == null) {
                    newLoanId = UUID.randomUUID().toString();
                } else {
                    newLoanId = existLoan.getLoanId();
                }
                //加入新表时修改对应账单，已存在时删除对应账单
                if (existLoan == null) {
                    updateLoanCharge.bindArgs(newLoanId, oldLoanId).update();
                    loan.setLoanId(newLoanId);
                    loan.setUserId(userId);
                    loan.setVersion(version);
                    migrateCount += antCashNowLoanDao.create(loan);
                } else {
                    deleteLoanCharge.bindArgs(oldLoanId).delete();
                }
            }
            loanIt.closeQuietly();
        }
        return migrateCount;
    }

    /**
     * Expense charges match on bill, money, paying account and pay day among the target's live
     * rows. The id is rewritten in tmp expense charges, in charges of ichargetype 8 and in tmp
     * image pids of any image type, then unmatched rows are inserted.
     */
    private int migrateExpenseCharges(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;
        TmpDao<ExpenseCharge, String> chargeTmpDao = getTmpDao(ExpenseCharge.class, expenseChargeTable);
        // Unlike the other steps, an empty table also returns before the account update at the
        // end.
        if (chargeTmpDao.countOf() == 0) {
            return migrationCount;
        }
        JZDao<ExpenseCharge, String> expenseChargeDao = (JZDao<ExpenseCharge, String>) helper.getExpenseChargeDao();
        JZFastQuery expenseChargeSelectFastQuery = (JZFastQuery) expenseChargeDao.fastQuery().selectColumns("ecid").where()
                .eq("cuserid", userId)
                .eq("ibillid", JZWhere.ARG)
                .eq("imoney", JZWhere.ARG)
                .eq("ifundid", JZWhere.ARG)
                .eq("paydate", JZWhere.ARG)
                .ne("operatortype", 2)
                .and(6).build();

        JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(ExpenseCharge.class, expenseChargeTable).newFastUpdate().updateColumnValue("ecid", JZWhere.ARG).where().eq("ecid", JZWhere.ARG).build();
        JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cid", JZWhere.ARG).where().eq("cid", JZWhere.ARG).eq("ichargetype", 8).and(2).build();
        JZFastUpdate userImagesUpdate = (JZFastUpdate) getTmpDao(UserImages.class, userImagesTable).newFastUpdate().updateColumnValue("pid", JZWhere.ARG).where().eq("pid", JZWhere.ARG).build();

        CloseableIterator<ExpenseCharge> chargeIt = chargeTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
        DateFormat dateFormat = DateUtils.getDayFormat();
        while (chargeIt.hasNext()) {
            ExpenseCharge charge = chargeIt.next();
            ExpenseCharge existCharge = (ExpenseCharge) expenseChargeSelectFastQuery.bindArgs(
                    charge.getBillId(),
                    String.valueOf(charge.getMoney()),
                    charge.getPayFund().getFundId(),
                    dateFormat.format(charge.getPayDate())
            ).queryForFirst();
            String chargeOldId = charge.getId();
            String chargeNewId;
            if (existCharge == null) {
                chargeNewId = UUID.randomUUID().toString();
            } else {
                chargeNewId = existCharge.getId();
            }
            idUpdate.bindArgs(chargeNewId, chargeOldId).update();
            userChargeUpdate.bindArgs(chargeNewId, chargeOldId).update();
            userImagesUpdate.bindArgs(chargeNewId, chargeOldId).update();
            if (existCharge == null) {
                charge.setId(chargeNewId);
                charge.setUserId(userId);
                charge.setVersion(version);
                migrationCount += expenseChargeDao.create(charge);
            }
        }
        chargeIt.closeQuietly();

        // 有报销记录时重新显示报销账户
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String nowDateString = sdf.format(new Date());
        // The expense account id is the user id plus "-9": "u1-9" for user "u1".
        String expenseFundId = userId + "-9";
        // Shows that account again if it is hidden or deleted, but only when the target has at
        // least one live expense charge. The row is stamped with the current time, the merge
        // version and operatortype 1.
        helper.getFundAccountDao().executeRaw("update bk_fund_info set idisplay = 1, cwritedate=?, iversion=?, operatortype=? where cfundid = ? and (idisplay = 0 or operatortype = 2) and (select count(1) from bk_expense_charge where operatortype != 2 and cuserid = ?) > 0",
                nowDateString, String.valueOf(version), "1", expenseFundId, userId);

        return migrationCount;
    }

    /**
     * Loans match on type, counterparty, day, interest flag, target account and end flag. The id
     * is rewritten in tmp loans, in charges of ichargetype 2 and in tmp images of imgtype 2, then
     * unmatched loans are inserted.
     */
    private int migrateLoans(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<LoanOwed, String> loanTmpDao = getTmpDao(LoanOwed.class, loanTable);
        if (loanTmpDao.queryRawValue("select count(1) from " + loanTable) > 0) {

            JZDao<LoanOwed, String> loanOwedDao = (JZDao<LoanOwed, String>) helper.getLoanOwedDao();

            JZFastQuery loanOwedSelectFastQuery = (JZFastQuery) loanOwedDao.fastQuery().selectColumns("loanid").where()
                    .eq("cuserid", userId)
                    .eq("itype", JZWhere.ARG)
                    .eq("lender", JZWhere.ARG)
                    .eq("cborrowdate", JZWhere.ARG)
                    .eq("interest", JZWhere.ARG)
                    .eq("ctargetfundid", JZWhere.ARG)
                    .eq("iend", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(8).build();

            JZFastUpdate idUpdate = (JZFastUpdate) getTmpDao(LoanOwed.class, loanTable).newFastUpdate().updateColumnValue("loanid", JZWhere.ARG).where().eq("loanid", JZWhere.ARG).build();
            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cid", JZWhere.ARG).where().eq("cid", JZWhere.ARG).eq("ichargetype", 2).and(2).build();
            JZFastUpdate userImagesUpdate = (JZFastUpdate) getTmpDao(UserImages.class, userImagesTable).newFastUpdate().updateColumnValue("pid", JZWhere.ARG).where().eq("pid", JZWhere.ARG).eq("imgtype", 2).and(2).build();

            CloseableIterator<LoanOwed> loanOwedIt = loanTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (loanOwedIt.hasNext()) {
                LoanOwed loan = loanOwedIt.next();
                LoanOwed existLoan = (LoanOwed) loanOwedSelectFastQuery.bindArgs(
                        String.valueOf(loan.getType()),
                        loan.getLenderOrBorrower(),
                        DateUtils.getDayFormat().format(loan.getLoanOwedDate()),
                        String.valueOf(loan.getIsInterest()),
                        loan.getTargetFund().getFundId(),
                        String.valueOf(loan.getIsEnd())
                ).queryForFirst();

                String oldLoanId = loan.getLoanId();
                String newLoanId;
                if (existLoan == null) {
                    newLoanId = UUID.randomUUID().toString();
                } else {
                    newLoanId = existLoan.getLoanId();
                }
                idUpdate.bindArgs(newLoanId, oldLoanId).update();
                userChargeUpdate.bindArgs(newLoanId, oldLoanId).update();
                userImagesUpdate.bindArgs(newLoanId, oldLoanId).update();

                if (existLoan == null) {
                    loan.setLoanId(newLoanId);
                    loan.setUserId(userId);
                    loan.setVersion(version);
                    migrationCount += loanOwedDao.create(loan);
                }
            }
            loanOwedIt.closeQuietly();

            // 重新显示未结清借贷关联的已隐藏账户
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String nowDateString = sdf.format(new Date());
            // Shows hidden accounts that a live loan with iend 0 uses as cthefundid.
            helper.getFundAccountDao().executeRaw("UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? WHERE cfundid IN (SELECT lo.cthefundid FROM bk_loan lo INNER JOIN bk_fund_info fi ON lo.cthefundid = fi.cfundid WHERE lo.iend = 0 AND lo.operatortype != 2 AND fi.idisplay = 0);", nowDateString, String.valueOf(version), "1");
        }

        return migrationCount;
    }

    /**
     * Auto configs match on book, bill, money and cycle (bound to itype). The id is rewritten in
     * tmp configs and in the cid of charges of ichargetype 1, which migrateUserCharges later uses
     * to find matching charges.
     */
    private int migrateAutoConfigs(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<AutoConfig, String> autoConfigTmp = getTmpDao(AutoConfig.class, autoAccountTable);
        if (autoConfigTmp.queryRawValue("select count(1) from " + autoAccountTable) > 0) {
            JZDao<AutoConfig, String> autoConfigDao = (JZDao<AutoConfig, String>) helper.getAutoConfigDao();
            JZFastQuery autoConfigSelectFastQuery = (JZFastQuery) autoConfigDao.fastQuery().selectColumns("iconfigid").where()
                    .eq("cuserid", userId)
                    .eq("cbooksid", JZWhere.ARG)
                    .eq("ibillid", JZWhere.ARG)
                    .eq("imoney", JZWhere.ARG)
                    .eq("itype", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(6).build();
            JZFastUpdate autoConfigIdUpdate = (JZFastUpdate) getTmpDao(AutoConfig.class, autoAccountTable).newFastUpdate().updateColumnValue("iconfigid", JZWhere.ARG).where().eq("iconfigid", JZWhere.ARG).build();
            JZFastUpdate userChargeUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("cid", JZWhere.ARG).where().eq("cid", JZWhere.ARG).eq("ichargetype", 1).and(2).build();

            CloseableIterator<AutoConfig> autoConfigIt = autoConfigTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (autoConfigIt.hasNext()) {
                AutoConfig autoConfig = autoConfigIt.next();
                AutoConfig existAutoConfig = (AutoConfig) autoConfigSelectFastQuery.bindArgs(
                        autoConfig.getBooksId(),
                        autoConfig.getBillId(),
                        String.valueOf(autoConfig.getMoney()),
                        String.valueOf(autoConfig.getCycle())
                ).queryForFirst();

                String configOldId = autoConfig.getConfigId();
                String configNewId;
                if (existAutoConfig == null) {
                    configNewId = UUID.randomUUID().toString();
                } else {
                    configNewId = existAutoConfig.getConfigId();
                }
                autoConfigIdUpdate.bindArgs(configNewId, configOldId).update();
                userChargeUpdate.bindArgs(configNewId, configOldId).update();

                if (existAutoConfig == null) {
                    autoConfig.setConfigId(configNewId);
                    autoConfig.setVersion(version);
                    autoConfig.setUserId(userId);
                    // A new config whose date is now or earlier is moved to one day after the
                    // calendar as reset by DateUtils.resetTime.
                    if (autoConfig.getDate().getTime() <= new Date().getTime()) {
                        Calendar calendar = Calendar.getInstance();
                        DateUtils.resetTime(calendar);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        autoConfig.setDate(calendar.getTime());
                    }
                    migrationCount += autoConfigDao.create(autoConfig);
                }
            }
            autoConfigIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * Charges are matched, renamed and inserted last, after every step that rewrites their books,
     * bill, account or cid values. Charges whose ids share the part before the last '_' form a
     * group that gets one shared new prefix. Once a row of a group matches an existing charge, the
     * group's later rows are dropped.
     */
    private int migrateUserCharges(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;

        TmpDao<UserCharge, String> chargeTmpDao = getTmpDao(UserCharge.class, userChargeTable);
        if (chargeTmpDao.queryRawValue("select count(1) from " + userChargeTable) > 0) {
            JZDao<UserCharge, String> userChargeDao = (JZDao<UserCharge, String>) helper.getUserChargeDao();

            // Used for ichargetype 1 charges: same day and same cid, which migrateAutoConfigs set
            // to the target's config id.
            JZFastQuery fcodeQueryFastQuery = (JZFastQuery) userChargeDao.fastQuery().selectColumns("ichargeid").where()
                    .eq("cbilldate", JZWhere.ARG)
                    .eq("ichargetype", 1)
                    .eq("cid", JZWhere.ARG)
                    .eq("cuserid", userId)
                    .ne("operatortype", 2)
                    .and(5).build();

            // Used for ichargetype 0 charges: same day, money, account, bill and book.
            JZFastQuery typeIdQueryFastQuery = (JZFastQuery) userChargeDao.fastQuery().selectColumns("ichargeid").where()
                    .eq("cuserid", userId)
                    .eq("ichargetype", 0)
                    .eq("cbilldate", JZWhere.ARG)
                    .eq("imoney", JZWhere.ARG)
                    .eq("ifunsid", JZWhere.ARG)
                    .eq("ibillid", JZWhere.ARG)
                    .eq("cbooksid", JZWhere.ARG)
                    .and(7).build();

            // Fallback query rebuilt for each row. ORMLite's where() resets the builder's previous
            // where clause, so reusing the builder does not stack conditions.
            QueryBuilder<UserCharge, String> chargeSelectFastQuery = userChargeDao.queryBuilder().selectColumns("ichargeid");

            // chargeIdMap maps an old prefix to the new UUID chosen for it, so later rows of the
            // group reuse it. chargeIdSet holds old prefixes whose group already matched the
            // target.
            Map<String, String> chargeIdMap = new HashMap<>();
            Set<String> chargeIdSet = new HashSet<>();

            JZFastUpdate chargeIdUpdate = (JZFastUpdate) getTmpDao(UserCharge.class, userChargeTable).newFastUpdate().updateColumnValue("ichargeid", JZWhere.ARG).where().eq("ichargeid", JZWhere.ARG).build();
            TmpDao<MemberCharge, Long> memberChargeTmp = getTmpDao(MemberCharge.class, memberChargeTable);
            JZFastUpdate memberChargeUpdate = (JZFastUpdate) memberChargeTmp.newFastUpdate().updateColumnValue("ichargeid", JZWhere.ARG).where().eq("ichargeid", JZWhere.ARG).build();
            JZFastDelete memberChargeDelete = (JZFastDelete) memberChargeTmp.newFastDelete().where().eq("ichargeid", JZWhere.ARG).build();
            JZFastUpdate userChargeRelationUpdate = (JZFastUpdate) getTmpDao(UserChargeRelation.class, userChargeRelationTable).newFastUpdate().updateColumnValue("chargeid", JZWhere.ARG).where().eq("chargeid", JZWhere.ARG).eq("type", 1).and(2).build();

            // "ibillid + 0" makes SQLite sort the text ids numerically, so "9" comes before "10".
            CloseableIterator<UserCharge> chargeIt = chargeTmpDao.queryBuilder().forceIgnoreForeignAutoRefresh()
                    .orderByRaw("ibillid + 0 asc")
                    .iterator();
            DateFormat dateFormat = DateUtils.getDayFormat();
            while (chargeIt.hasNext()) {
                UserCharge userCharge = chargeIt.next();
                // Bill "32" charges are not copied; migrateHouseLoanRepayments writes those
                // directly.
                if ("32".equals(userCharge.getBillId())) continue;
                String dateString = dateFormat.format(userCharge.getDate());

                //查找目标用户是否已存在相同账单
                UserCharge existUserCharge;
                if (userCharge.getType() == 0) {
                    existUserCharge = (UserCharge) typeIdQueryFastQuery.bindArgs(dateString, String.valueOf(userCharge.getMoney()), userCharge.getFundAccount().getFundId(), userCharge.getBillId(), userCharge.getBooksId()).queryForFirst();
                } else if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                    existUserCharge = (UserCharge) fcodeQueryFastQuery.bindArgs(dateString, userCharge.getTypeId()).queryForFirst();
                } else {
                    Where<UserCharge, String> userChargeWhere = chargeSelectFastQuery.where();
                    userChargeWhere.eq("cuserid", userId)
                            .eq("cbilldate", userCharge.getDate())
                            .eq("imoney", userCharge.getMoney())
                            .eq("ichargetype", userCharge.getType());
                    // ORMLite's and(n) needs the exact clause count: 4 fixed clauses plus one for
                    // each optional test added below.
                    int clauseCount = 4;
                    if (userCharge.getFundAccount() != null) {
                        userChargeWhere.eq("ifunsid", userCharge.getFundAccount());
                        clauseCount++;
                    }
                    if (userCharge.getBillId() != null) {
                        userChargeWhere.eq("ibillid", userCharge.getBillId());
                        clauseCount++;
                    }
                    if (userCharge.getTypeId() != null) {
                        userChargeWhere.eq("cid", userCharge.getTypeId());
                        clauseCount++;
                    }
                    // An empty or "0" books id adds no books condition.
                    if (!TextUtils.isEmpty(userCharge.getBooksId()) && !"0".equals(userCharge.getBooksId())) {
                        userChargeWhere.eq("cbooksid", userCharge.getBooksId());
                        clauseCount++;
                    }
                    userChargeWhere.and(clauseCount);
                    existUserCharge = chargeSelectFastQuery.queryForFirst();
                }

                String userChargeOldId = userCharge.getChargeId();
                String userChargeNewId;
                int lastIndex = 0;
                String groupId = null;
                // Bill "33" charges always get the account id plus "_houseloan".
                if ("33".equals(userCharge.getBillId())) {
                    //房贷单独处理
                    userChargeNewId = userCharge.getFundAccount().getFundId() + "_houseloan";
                } else {
                    // Bill "19" keeps its id, which sends it to the not-inserted branch below.
                    if ("19".equals(userCharge.getBillId())) {
                        userChargeNewId = userChargeOldId;
                    } else {
                        lastIndex = userChargeOldId.lastIndexOf('_');
                        String frontId = userChargeOldId;
                        if (lastIndex != -1) {
                            frontId = userChargeOldId.substring(0, lastIndex);
                        }
                        // groupId is the prefix only when the id contains '_'. Ids without it are
                        // single rows and are never skipped as a group.
                        groupId = lastIndex == -1 ? null : frontId;
                        // Once any row of a group matches a charge the target already has, the
                        // later rows of that group are skipped. They are neither created nor
                        // renamed, and their member charges are deleted from the temp table.
                        if (groupId != null && chargeIdSet.contains(groupId)) {
                            //同组的账单已存在，跳过
                            memberChargeDelete.bindArgs(userChargeOldId).delete();
                            continue;
                        }

                        // Example: unmatched "abc_1" gets UUID X and becomes "X_1"; "abc_2" then
                        // finds X in the map and becomes "X_2".
                        if (chargeIdMap.containsKey(frontId)) {
                            userChargeNewId = chargeIdMap.get(frontId);
                            if (lastIndex != -1) {
                                userChargeNewId += userChargeOldId.substring(lastIndex);
                            }
                        } else {
                            if (existUserCharge == null) {
                                //不存在则生成新的ID，同组账单共用
                                userChargeNewId = UUID.randomUUID().toString();
                                chargeIdMap.put(frontId, userChargeNewId);
                            } else {
                                //如果已经存在一条记录了，则使用存在的记录的ID进行新ID的拼接
                                String existChargeId = existUserCharge.getChargeId();
                                int existIndex = existChargeId.lastIndexOf('_');
                                if (existIndex != -1) {
                                    userChargeNewId = existChargeId.substring(0, existIndex);
                                } else {
                                    userChargeNewId = existChargeId;
                                }
                            }

                            if (lastIndex != -1) {
                                userChargeNewId += userChargeOldId.substring(lastIndex);
                            }
                        }
                    }
                }

                // When the id changes, the tmp charge, its member charges and type 1 relations
                // pointing at it are renamed.
                if (!TextUtils.equals(userChargeOldId, userChargeNewId)) {
                    chargeIdUpdate.bindArgs(userChargeNewId, userChargeOldId).update();
                    memberChargeUpdate.bindArgs(userChargeNewId, userChargeOldId).update();
                    userChargeRelationUpdate.bindArgs(userChargeNewId, userChargeOldId).update();
                }

                // Matched charges and charges whose id did not change are not inserted and lose
                // their tmp member charges. A matched row also marks its group in chargeIdSet.
                if (existUserCharge != null || TextUtils.equals(userChargeOldId, userChargeNewId)) {
                    memberChargeDelete.bindArgs(userChargeOldId).delete();
                    if (groupId != null) {
                        chargeIdSet.add(groupId);
                    }
                } else {
                    userCharge.setUserId(userId);
                    userCharge.setVersion(version);
                    userCharge.setChargeId(userChargeNewId);
                    migrateCount += userChargeDao.create(userCharge);
                }
            }
            chargeIt.closeQuietly();
        }

        return migrateCount;
    }

    /**
     * Copies every remaining tmp member charge, changing only the version. Their member and charge
     * ids were already rewritten, and rows of charges that were not inserted were deleted in
     * migrateUserCharges; no match against existing rows is made here.
     */
    private int migrateMemberCharges(DBHelper helper, String userId, long version) throws SQLException {
        int migrationCount = 0;

        TmpDao<MemberCharge, Long> memberchargeTmp = getTmpDao(MemberCharge.class, memberChargeTable);
        if (memberchargeTmp.queryRawValue("select count(1) from " + memberChargeTable) > 0) {
            Dao<MemberCharge, Long> memberChargeDao = helper.getMemberChargeDao();

            CloseableIterator<MemberCharge> chargeIt = memberchargeTmp.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();

            while (chargeIt.hasNext()) {
                MemberCharge memberCharge = chargeIt.next();
                memberCharge.setVersion(version);
                migrationCount += memberChargeDao.create(memberCharge);
            }
            chargeIt.closeQuietly();
        }

        return migrationCount;
    }

    /**
     * Images match on url, image type and pid; pid was already rewritten by the loan and expense
     * steps. A new image gets a fresh UUID plus the old id's part from the last '_', so "img_1"
     * gives "<uuid>_1". Because the test is index > 0, an id starting with '_' keeps no suffix.
     */
    private int migrateUserImages(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<UserImages, String> tmpUserImageDao = getTmpDao(UserImages.class, userImagesTable);
        if (tmpUserImageDao.countOf() != 0) {
            JZDao<UserImages, String> userImagesDao = (JZDao<UserImages, String>) helper.getUserImagesDao();
            JZFastQuery imageFindQuery = (JZFastQuery) userImagesDao.fastQuery().selectColumns("imageid").where()
                    .eq("cuserid", userId)
                    .eq("imgurl", JZWhere.ARG)
                    .eq("imgtype", JZWhere.ARG)
                    .eq("pid", JZWhere.ARG)
                    .ne("operatortype", 2)
                    .and(5)
                    .build();
            CloseableIterator<UserImages> imageIt = tmpUserImageDao.queryBuilder().forceIgnoreForeignAutoRefresh().iterator();
            while (imageIt.hasNext()) {
                UserImages image = imageIt.next();
                UserImages existImage = (UserImages) imageFindQuery.bindArgs(
                        image.getImageUrl(),
                        String.valueOf(image.getImageType()),
                        image.getPid()
                ).queryForFirst();
                if (existImage == null) {
                    String imageId = image.getImageId();
                    int index = imageId.lastIndexOf("_");
                    String idString = UUID
                            .randomUUID()
                            .toString()
                            + (index > 0 ? imageId.substring(index) : "");
                    image.setImageId(idString);
                    image.setVersion(version);
                    image.setUserId(userId);
                    migrateCount += userImagesDao.create(image);
                }
            }
            imageIt.closeQuietly();
        }
        return migrateCount;
    }

    /**
     * Wishes match on name, start day and money for the target. The chosen id is written into tmp
     * wish charges before the wish is inserted, so migrateWishCharges binds the target's wish id.
     */
    private int migrateWishes(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<Wish, String> wishTmpDao = getTmpDao(Wish.class, wishTable);
        if (wishTmpDao.countOf() != 0) {
            JZDao<Wish, String> wishDao = (JZDao<Wish, String>) helper.getWishDao();
            JZFastQuery wishQuery = (JZFastQuery) wishDao.fastQuery()
                    .selectColumns("wishid")
                    .where()
                    .eq("wishname", JZWhere.ARG)
                    .eq("startdate", JZWhere.ARG)
                    .eq("cuserid", userId)
                    .eq("wishmoney", JZWhere.ARG)
                    .and(4)
                    .build();
            JZFastUpdate chargeUpdate = (JZFastUpdate) getTmpDao(WishCharge.class, wishChargeTable)
                    .newFastUpdate()
                    .updateColumnValue("wishid", JZWhere.ARG)
                    .where()
                    .eq("wishid", JZWhere.ARG)
                    .build();
            CloseableIterator<Wish> wishIt = wishTmpDao
                    .queryBuilder()
                    .forceIgnoreForeignAutoRefresh()
                    .iterator();
            DateFormat startDateFormat = DateUtils.getDayFormat();
            while (wishIt.hasNext()) {
                Wish wish = wishIt.next();
                Wish existWish = (Wish) wishQuery
                        .bindArgs(
                                wish.getWishName(),
                                startDateFormat.format(wish.getStartDate()),
                                String.valueOf(wish.getWishMoney())
                        ).queryForFirst();
                String oldWishId = wish.getWishId();
                String newWishId = existWish == null ? UUID.randomUUID().toString() : existWish.getWishId();
                chargeUpdate.bindArgs(newWishId, oldWishId).update();
                if (existWish == null) {
                    wish.setWishId(newWishId);
                    wish.setUserId(userId);
                    wish.setVersion(version);
                    migrateCount += wishDao.create(wish);
                }
            }
            wishIt.closeQuietly();
        }
        return migrateCount;
    }

    /**
     * Wish charges match on bill day, wish id, memo, money and type. Matched rows are skipped;
     * unmatched rows are inserted under a new UUID.
     */
    private int migrateWishCharges(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<WishCharge, String> wishChargerTmpDao = getTmpDao(WishCharge.class, wishChargeTable);
        if (wishChargerTmpDao.countOf() != 0) {
            JZDao<WishCharge, String> wishChargerDao = (JZDao<WishCharge, String>) helper.getWishChargerDao();
            JZFastQuery chargeFindQuery = (JZFastQuery) wishChargerDao.fastQuery().selectColumns("chargeid").where()
                    .eq("cbilldate", JZWhere.ARG)
                    .eq("wishid", JZWhere.ARG)
                    .eq("memo", JZWhere.ARG)
                    .eq("money", JZWhere.ARG)
                    .eq("itype", JZWhere.ARG)
                    .eq("cuserid", userId)
                    .and(6)
                    .build();
            CloseableIterator<WishCharge> chargeIt = wishChargerTmpDao
                    .queryBuilder()
                    .forceIgnoreForeignAutoRefresh()
                    .iterator();
            DateFormat billDateFormat = DateUtils.getDayFormat();
            while (chargeIt.hasNext()) {
                WishCharge charge = chargeIt.next();
                WishCharge existCharge = (WishCharge) chargeFindQuery
                        .bindArgs(
                                billDateFormat.format(charge.getBillDate()),
                                charge.getWish().getWishId(),
                                charge.getMemo(),
                                String.valueOf(charge.getMoney()),
                                String.valueOf(charge.getType())
                        ).queryForFirst();
                String newChargeId = existCharge == null ? UUID.randomUUID().toString() : existCharge.getChargeId();
                if (existCharge == null) {
                    charge.setChargeId(newChargeId);
                    charge.setUserId(userId);
                    charge.setVersion(version);
                    migrateCount += wishChargerDao.create(charge);
                }
            }
            chargeIt.closeQuietly();
        }
        return migrateCount;
    }

    /**
     * A relation matches only a target row with the same relation id, charge id, foreign id and
     * type. Relation ids are not rewritten in the tmp table, so a match needs that relation id to
     * exist already for the target. Other relations get a new UUID.
     */
    private int migrateUserChargeRelations(DBHelper helper, String userId, long version) throws SQLException {
        int migrateCount = 0;
        TmpDao<UserChargeRelation, String> relationTmp = getTmpDao(UserChargeRelation.class, userChargeRelationTable);
        if (relationTmp.countOf() != 0) {
            JZDao<UserChargeRelation, String> relationDao = (JZDao<UserChargeRelation, String>) helper.getUserChargeRelationDao();
            JZFastQuery relationQuery = (JZFastQuery) relationDao.fastQuery().selectColumns("relationid").where()
                    .eq("relationid", JZWhere.ARG)
                    .eq("chargeid", JZWhere.ARG)
                    .eq("foreignid", JZWhere.ARG)
                    .eq("type", JZWhere.ARG)
                    .eq("cuserid", userId)
                    .and(5)
                    .build();
            CloseableIterator<UserChargeRelation> relationIt = relationTmp
                    .queryBuilder()
                    .forceIgnoreForeignAutoRefresh()
                    .iterator();
            while (relationIt.hasNext()) {
                UserChargeRelation relation = relationIt.next();
                UserChargeRelation existRelation = (UserChargeRelation) relationQuery
                        .bindArgs(
                                relation.getRelationId(),
                                relation.getChargeId(),
                                relation.getForeignId(),
                                String.valueOf(relation.getType())
                        ).queryForFirst();
                String newRelationId = existRelation == null ? UUID.randomUUID().toString() : existRelation.getRelationId();
                if (existRelation == null) {
                    relation.setRelationId(newRelationId);
                    relation.setUserId(userId);
                    relation.setVersion(version);
                    migrateCount += relationDao.create(relation);
                }
            }
            relationIt.closeQuietly();
        }
        return migrateCount;
    }

    /**
     * The order carries id rewrites forward. Reminds, members, books, bill types and accounts are
     * settled before the rows that refer to them. Credits, repayments, house loans and ant-cash
     * rows look up the rewritten account id. Every step that renames charge cids or deletes tmp
     * charges runs before migrateUserCharges, which in turn runs before member charges and
     * relations, whose charge ids it renames. Wishes run before wish charges.
     */
    private int migrateAllTables(Context context, String userId, long version) throws SQLException, ParseException {
        int migrationCount = 0;
        DBHelper helper = DBHelper.getInstance(context);
        //按依赖顺序迁移各临时表，被引用的数据先迁移并替换id
        migrationCount += migrateReminds(helper, userId, version);
        migrationCount += migrateMembers(helper, userId, version);
        migrationCount += migrateBooksTypes(helper, userId, version);
        migrationCount += migrateBillTypes(helper, userId, version);
        migrationCount += migrateFundAccounts(helper, userId, version);
        migrationCount += migrateCredits(helper, userId, version);
        migrationCount += migrateCreditRepayments(helper, userId, version);
        migrationCount += migrateFixedFinanceProducts(helper, userId, version);
        migrationCount += migrateExpenseProjects(helper, userId, version);
        migrationCount += migrateExpenseCharges(helper, userId, version);
        migrationCount += migrateLoans(helper, userId, version);
        migrationCount += migrateAutoConfigs(helper, userId, version);
        migrationCount += migrateHouseLoans(helper, userId, version);
        migrationCount += migrateAntCashNows(helper, userId, version);
        migrationCount += migrateAntCashNowLoans(helper, userId, version);
        migrationCount += migrateUserCharges(helper, userId, version);
        migrationCount += migrateMemberCharges(helper, userId, version);
        migrationCount += migrateUserImages(helper, userId, version);
        migrationCount += migrateWishes(helper, userId, version);
        migrationCount += migrateWishCharges(helper, userId, version);
        migrationCount += migrateUserChargeRelations(helper, userId, version);

        // The total counts rows inserted by the DAO create calls; charges written by
        // createOrUpdate for house-loan repayments are not included.
        return migrationCount;
    }

    /**
     * Creates the cache lazily and delegates. D is chosen by the caller, so the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private <D extends TmpDao<T, ?>, T> D getTmpDao(Class<T> clazz, String tableName) throws SQLException {
        if (tmpDaoCache == null) {
            tmpDaoCache = new HashMap<>();
        }

        return getOrCreateTmpDao(context, tmpDaoCache, clazz, tableName);
    }

    /**
     * Returns the cached DAO for the table name, or creates one over the shared connection source
     * that maps clazz to tableName. The key is the name only, so asking again with another class
     * returns the first DAO. A null map disables caching and returns a new DAO on each call.
     */
    public static <D extends TmpDao<T, ?>, T> D getOrCreateTmpDao(Context context, Map<String, TmpDao> tmpDaoCache, Class<T> clazz, String tableName) throws SQLException {
        D dao;
        if (tmpDaoCache != null) {
            dao = (D) tmpDaoCache.get(tableName);
            if (dao != null) {
                return dao;
            }
        }

        dao = (D) new TmpDao<T, Object>(DBHelper.getInstance(context).getConnectionSource(), clazz, tableName);
        if (tmpDaoCache != null) {
            tmpDaoCache.put(tableName, dao);
        }
        return dao;
    }
    
    /**
     * TmpTableDao bound to a given table name, with JZ fast query, update and delete builders that
     * act on that table.
     */
    public static class TmpDao<T, ID> extends TmpTableDao<T, ID> {
        
        TmpDao(ConnectionSource connectionSource, Class<T> clazz, String tableName) throws SQLException {
            super(connectionSource, clazz, tableName);
        }

        @Override
        public void initialize() throws SQLException {
            super.initialize();
            // Replaces the executor set by super.initialize(), which must run first because it
            // fills the databaseType and tableInfo used here.
            statementExecutor = new JZStatementExecutor<>(databaseType, tableInfo, this);
        }

        /**
         * checkForInitialized throws IllegalStateException on an uninitialized DAO. The builders
         * take this DAO's table info, so they act on the tmp table.
         */
        public JZFastQuery<T, ID> newFastQuery() {
            checkForInitialized();
            return new JZFastQuery<>(databaseType, tableInfo, this);
        }

        public JZFastUpdate<T, ID> newFastUpdate() {
            checkForInitialized();
            return new JZFastUpdate<>(databaseType, tableInfo, this);
        }

        public JZFastDelete<T, ID> newFastDelete() {
            checkForInitialized();
            return new JZFastDelete<>(databaseType, tableInfo, this);
        }
    }
}
