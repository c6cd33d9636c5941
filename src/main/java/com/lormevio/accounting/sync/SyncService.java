/*
 * Runs the app's account-data jobs on the JobIntentService queue: periodic and forced sync,
 * logout, full re-pull, data wipe, guest-data merge, book merge and backup restore. Static start
 * methods pack an action and its extras into an Intent. onHandleWork resolves the user, dispatches
 * on the action and reports each outcome as an event on the app bus. A sync exports rows newer
 * than the stored sync version to a JSON file, zips and uploads it, then unzips the server reply
 * and merges it table by table under the database write lock before running data fixers. The
 * static currentSyncUserId is shared with other classes through its getter and setter.
 */
package com.lormevio.accounting.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SyncFile;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserBillTypeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.IntStringPair;
import com.lormevio.accounting.event.IntStringTuple;
import com.lormevio.accounting.event.LoadFinishedEvent;
import com.lormevio.accounting.event.DataUpdateEvent;
import com.lormevio.accounting.event.LoginExpiredEvent;
import com.lormevio.accounting.event.MergeBookEvent;
import com.lormevio.accounting.event.SyncStartEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.SyncService2;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CacheRefresher;
import com.lormevio.accounting.util.CryptoUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ZipUtils;
import com.j256.ormlite.dao.Dao;

import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * JobIntentService runs queued work one Intent at a time on a background thread, so the blocking
 * network and database calls below are allowed on this path.
 */
public class SyncService extends JobIntentService {
    private static final String ACTION_PUSH_ALL_DATA = "ACTION_PUSH_ALL_DATA";
    private static final String ACTION_MERGE_NO_LOGIN_USER_DATA = "ACTION_MERGE_NO_LOGIN_USER_DATA";
    private static final String ACTION_DO_LOGOUT = "ACTION_DO_LOGOUT";
    private static final String ACTION_CHECK_USER = "ACTION_CHECK_USER";
    private static final String ACTION_CHECK_FOR_SYNC = "ACTION_CHECK_FOR_SYNC";
    private static final String ACTION_FORCE_SYNC = "ACTION_FORCE_SYNC";
    private static final String ACTION_REPULL_ALL_DATA = "ACTION_REPULL_ALL_DATA";
    private static final String ACTION_MERGE_ACCOUNT_BOOK = "ACTION_MERGE_ACCOUNT_BOOK";
    private static final String ACTION_CLEAN_ALL_DATA = "ACTION_CLEAN_ALL_DATA";
    private static final String ACTION_VIP_RESTORE_DATA = "ACTION_VIP_RESTORE_DATA";
    private static final String PARAM_USER_ID = "PARAM_USER_ID";
    private static final String PARAM_FROM_UD = "PARAM_FROM_UD";
    private static final String PARAM_VIP_BAK_ID = "PARAM_VIP_BAK_ID";
    private static final String PARAM_MERGE_BY_MODIFY_DATE = "PARAM_MERGE_BY_MODIFY_DATE";
    private static final String PARAM_MERGE_DATE_START = "PARAM_MERGE_DATE_START";
    private static final String PARAM_MERGE_DATE_END = "PARAM_MERGE_DATE_END";
    private static final String PARAM_MERGE_OLD_BOOKID = "PARAM_MERGE_OLD_BOOKID";
    private static final String PARAM_MERGE_NEW_BOOKID = "PARAM_MERGE_NEW_BOOKID";
    /**
     * Derived from String.hashCode of the class name, which the language specifies, so every
     * enqueue uses the same job id, as enqueueWork requires for one service class.
     */
    public static final int SERVICE_JOB_ID = SyncService.class.getName().hashCode();

    /**
     * Holds the id of the registered user whose sync is under way. performSync sets it,
     * onHandleWork clears it once its dispatch has been subscribed, and setCurrentSyncUserId lets
     * outside code set it too. Being static, it is shared by all instances in the process.
     */
    private static String currentSyncUserId = null;

    /**
     * The export file ends with this suffix. Zipping swaps it for ".zip" in the path, and
     * unzipping looks for an entry that ends with it.
     */
    private static final String JSON_SUFFIX = ".json";

    /**
     * Puts no user id in the Intent, so onHandleWork loads the current user. No action branch
     * matches ACTION_CHECK_USER, so only the common steps run: ensuring a current user, the patch
     * check, the duplicate-charge fix, loading the user and starting the remind check.
     */
    public static void startCheckUser(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        startSyncJob(context, intent);
    }

    /**
     * Unchecked error that carries a numeric code, which catch blocks and error consumers copy
     * into the event they post. The message is built as "code=<code>; desc=<msg>", so
     * SyncException(-1, "x") reports "code=-1; desc=x" from getMessage, and that prefixed text is
     * what the events carry.
     */
    private static class SyncException extends RuntimeException {
        int code;

        SyncException(int code, String msg) {
            super("code=" + code + "; desc=" + msg);
            this.code = code;
        }
    }

    public static void startLogout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DO_LOGOUT);
        startSyncJob(context, intent);
    }

    /**
     * Requests a full re-download that first drops the user's local rows; rePullAllData does the
     * work.
     */
    public static void startRepullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        startSyncJob(context, intent);
    }

    /**
     * Requests a wipe of the user's data on the server (for registered users) and locally,
     * followed by a move to a new user id; cleanAllData does the work.
     */
    public static void startCleanAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        startSyncJob(context, intent);
    }

    /**
     * A true forceSync picks ACTION_FORCE_SYNC, which syncs whatever the network preference says.
     * Otherwise ACTION_CHECK_FOR_SYNC is used, which syncs only when shouldSyncOverNetwork allows.
     */
    public static void startSyncForUser(Context context, boolean forceSync, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(forceSync ? ACTION_FORCE_SYNC : ACTION_CHECK_FOR_SYNC);
        intent.putExtra(PARAM_USER_ID, userId);
        startSyncJob(context, intent);
    }

    /**
     * Merges in modify-date mode with no date bounds. The null dates travel as 0 and onHandleWork
     * turns them back into null.
     */
    public static void startMergeNoLoginUser(Context context, String userId) {
        startMergeNoLoginUserByDate(context, userId, true, null, null);
    }

    /**
     * Dates travel as epoch milliseconds, with 0 meaning absent, so a date exactly at the epoch
     * would also come back as null.
     */
    public static void startMergeNoLoginUserByDate(Context context, String userId, boolean byModifyDate, @Nullable Date startDate, @Nullable Date endDate) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_BY_MODIFY_DATE, byModifyDate);
        intent.putExtra(PARAM_MERGE_DATE_START, startDate == null ? 0 : startDate.getTime());
        intent.putExtra(PARAM_MERGE_DATE_END, endDate == null ? 0 : endDate.getTime());
        startSyncJob(context, intent);
    }

    /**
     * Reuses the guest-merge action but adds PARAM_FROM_UD, which makes onHandleWork load that
     * user as the source and merge it into toUserId. The range starts at 1 ms rather than 0 so
     * that the 0-means-null decoding keeps it, and it ends at the moment of the call.
     */
    public static void startMergeFromUser(Context context, String fromUserId, String toUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(PARAM_FROM_UD, fromUserId);
        intent.putExtra(PARAM_USER_ID, toUserId);
        intent.putExtra(PARAM_MERGE_BY_MODIFY_DATE, true);
        intent.putExtra(PARAM_MERGE_DATE_START, 1L);
        intent.putExtra(PARAM_MERGE_DATE_END, new Date().getTime());
        startSyncJob(context, intent);

    }

    /**
     * Puts no user id in the Intent, so loadUser falls back to the current user rather than the
     * userId argument. The job then goes through forceResync.
     */
    public static void startPushAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PUSH_ALL_DATA);
        startSyncJob(context, intent);
    }

    /**
     * The two book ids are checked for emptiness only when the job runs. An empty id posts a
     * failed MergeBookEvent at that point.
     */
    public static void startMergeAccountBook(Context context, String userId, String oldBooksId, String newBooksId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_ACCOUNT_BOOK);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_OLD_BOOKID, oldBooksId);
        intent.putExtra(PARAM_MERGE_NEW_BOOKID, newBooksId);
        startSyncJob(context, intent);
    }

    /**
     * The backup id is checked inside vipDataRestore, which posts code -1 when the id is empty.
     */
    public static void startVipRestoreData(Context context, String userId, String backupId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_VIP_RESTORE_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_VIP_BAK_ID, backupId);
        startSyncJob(context, intent);
    }

    /**
     * Every start method above ends here, so all these jobs share SERVICE_JOB_ID and one work
     * queue.
     */
    public static void startSyncJob(Context context, Intent intent) {
        SyncService.enqueueWork(context, SyncService.class, SERVICE_JOB_ID, intent);
    }

    /**
     * File name, inside the app's files directory, of the database copy made before a backup
     * restore. The copy is copied back if the restore fails.
     */
    private static String BACKUP_DB_NAME = "jz.db.bak";

    private Logger logger = new Logger();

    /**
     * Handles one queued Intent: it makes sure a current user exists, runs the pre-steps, loads
     * the target user and dispatches on the action. An error while loading the user becomes a
     * LoadFinishedEvent with code -1. An exception from ensureCurrentUser is not caught here and
     * ends the job.
     */
    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Must run first, because loadUser's fallback and later steps read JZApp's current user.
        ensureCurrentUser();
        CheckTinkerPatchService.enqueue(this, new Intent());

        UserBillTypeFixer.duplicateChargeFix(SyncService.this); // 去除重复的流水
        // The user id extra is absent for startCheckUser and startPushAllData, and in those cases
        // the current user is used.
        SyncService.this.loadUser(intent.getStringExtra(PARAM_USER_ID))
                .subscribe(new io.reactivex.functions.Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        handleUser(user);
                    }

                    // Each Intent runs at most one branch. After any branch the remind check
                    // starts, except when the book-merge branch returns early on a missing id.
                    public void handleUser(User user) throws Exception {
                        if (ACTION_CHECK_FOR_SYNC.equals(intent.getAction())) {
                            SyncService.this.notifyIfDataChanged(user);
                            // The check path first generates and counts pending changes, then
                            // uploads images and syncs only when the preference or Wi-Fi allows.
                            // The forced path below skips that gate.
                            if (SyncService.this.shouldSyncOverNetwork()) {
                                ImageSyncService.startUpload(SyncService.this.getApplicationContext());
                                SyncService.this.performSync(user);
                            }
                        } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                            ImageSyncService.startUpload(SyncService.this.getApplicationContext());
                            SyncService.this.notifyIfDataChanged(user);
                            SyncService.this.performSync(user);
                        } else if (ACTION_DO_LOGOUT.equals(intent.getAction())) {
                            //logout
                            SyncService.this.logout(user);
                        } else if (ACTION_REPULL_ALL_DATA.equals(intent.getAction())) {
                            SyncService.this.rePullAllData(user);
                        } else if (ACTION_CLEAN_ALL_DATA.equals(intent.getAction())) {
                            SyncService.this.cleanAllData(user);
                        } else if (ACTION_MERGE_NO_LOGIN_USER_DATA.equals(intent.getAction())) {
                            // Decodes the date extras written by the start methods, where 0 means
                            // no bound: start 0 and end 0 give null and null. byModifyDate
                            // defaults to true if the extra is missing.
                            boolean byModifyDate = intent.getBooleanExtra(PARAM_MERGE_BY_MODIFY_DATE, true);
                            long startTime = intent.getLongExtra(PARAM_MERGE_DATE_START, 0);
                            long endTime = intent.getLongExtra(PARAM_MERGE_DATE_END, 0);
                            final Date startDate = startTime == 0 ? null : new Date(startTime);
                            final Date endDate = endTime == 0 ? null : new Date(endTime);
                            final String fromUserId = intent.getStringExtra(PARAM_FROM_UD);
                            // Without a source user id, guest data is merged into user. With one,
                            // the source user is loaded first and merged into user. In both cases
                            // a true result posts DataChangedEvent2 and syncs at once, while a
                            // false result does neither.
                            if (TextUtils.isEmpty(fromUserId)) {
                                UserAccountMerger merger = new UserAccountMerger(SyncService.this.getApplicationContext());
                                if (merger.mergeUserData(user, byModifyDate, startDate, endDate)) {
                                    JZApp.getEBus().post(new DataChangedEvent2(user));
                                    SyncService.this.performSync(user);
                                }
                            } else {
                                SyncService.this.loadUser(fromUserId).subscribe(new io.reactivex.functions.Consumer<User>() {
                                    @Override
                                    public void accept(User fromUser) throws Exception {
                                        handleUser(fromUser);
                                    }

                                    public void handleUser(User fromUser) throws Exception {
                                        UserAccountMerger merger = new UserAccountMerger(SyncService.this.getApplicationContext());
                                        if (merger.mergeUserDataInto(fromUser, user, byModifyDate, startDate, endDate)) {
                                            JZApp.getEBus().post(new DataChangedEvent2(user));
                                            SyncService.this.performSync(user);
                                        }
                                    }
                                }, new io.reactivex.functions.Consumer<Throwable>() {
                                    // A failed load of the source user is logged and posted as a
                                    // LoadFinishedEvent with code -1 for the target user.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        logger.error("merge from user failed", throwable);
                                        JZApp.getEBus().post(new LoadFinishedEvent(user, -1, throwable.getMessage()));
                                    }
                                });
                            }
                        } else if (ACTION_PUSH_ALL_DATA.equals(intent.getAction())) {
                            // Resets sync state and resyncs only when the user already has sync
                            // records; see forceResync.
                            SyncService.this.forceResync(user);
                        } else if (ACTION_MERGE_ACCOUNT_BOOK.equals(intent.getAction())) {
                            String oldBooksId = intent.getStringExtra(PARAM_MERGE_OLD_BOOKID);
                            String newBooksId = intent.getStringExtra(PARAM_MERGE_NEW_BOOKID);
                            // An empty old or new book id posts MergeBookEvent with code -1 and
                            // returns. The return also skips the remind check below.
                            if (TextUtils.isEmpty(oldBooksId) || TextUtils.isEmpty(newBooksId)) {
                                JZApp.getEBus().post(new MergeBookEvent(-1, "账本id异常"));
                                return;
                            } else {
                                SyncService.this.mergeAccountBook(user, oldBooksId, newBooksId);
                            }
                        } else if (ACTION_VIP_RESTORE_DATA.equals(intent.getAction())) {
                            String backupId = intent.getStringExtra(PARAM_VIP_BAK_ID);
                            SyncService.this.vipDataRestore(user, backupId);
                        }
                        AccountRemindService.startCheckRemind(SyncService.this.getApplicationContext());
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable t) throws Exception {
                        // The user could not be loaded, so a placeholder User built from the
                        // requested id carries the failure. When there was no id extra, that id is
                        // null.
                        JZApp.getEBus().post(new LoadFinishedEvent(new User(intent.getStringExtra(PARAM_USER_ID)), -1, t.getMessage()));
                    }
                });
        // Reset once subscribe returns, whether or not a sync ran.
        currentSyncUserId = null;
    }

    /**
     * Runs the automatic record and flow generators, then adds their return values to the pending
     * charge and book change counts. Any positive total, for example 0 generated records plus 3
     * changed charges, posts a single DataChangedEvent2 ahead of any sync. The generators write
     * rows, so they also take effect when the network gate later blocks the sync.
     */
    private void notifyIfDataChanged(User user) {
        AutoRecordGenerator generator = new AutoRecordGenerator();
        int changeCount = generator.generateRecords(getApplicationContext(), user.getUserId());
        changeCount += ChargeSyncCounter.countChanges(getApplicationContext(), user);
        changeCount += BookSyncCounter.countChanges(getApplicationContext(), user);
        changeCount += FixedFinanceFlowGenerator.generateFixedFinanceFlows(getApplicationContext(), user);
        changeCount += HouseLoanFlowGenerator.generateHouseLoanFlows(getApplicationContext(), user.getUserId());

        if (changeCount > 0) {
            JZApp.getEBus().post(new DataChangedEvent2(user));
        }
    }

    /**
     * Moves data from the old book to the new one through the books-type service. A true result
     * posts MergeBookEvent code 1 and DataChangedEvent2. A false result or an error posts code -1,
     * and an error is also logged.
     */
    private void mergeAccountBook(final User user, String oldBooksId, String newBooksId) {
        final Context context = getApplicationContext();
        DataManager.getInstance().getBooksTypeService().moveBooksData(context, user.getUserId(), oldBooksId, newBooksId)
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        handleResult(aBoolean);
                    }

                    public void handleResult(Boolean result) throws Exception {
                        if (result) {
                            JZApp.getEBus().post(new MergeBookEvent(1, ""));
                            JZApp.getEBus().post(new DataChangedEvent2(user));
                        } else {
                            JZApp.getEBus().post(new MergeBookEvent(-1, "合并失败"));
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable t) throws Exception {
                        JZApp.getEBus().post(new MergeBookEvent(-1, "合并失败"));
                        logger.error("mergeAccountBook failed ", t);
                    }
                });
    }

    /**
     * An empty or null id resolves to JZApp's current user, which ensureCurrentUser has already
     * set. Otherwise the user is looked up by id, and a failed lookup reaches the caller's error
     * consumer.
     */
    private Single<User> loadUser(String userId) {
        return TextUtils.isEmpty(userId) ?
                Single.just(JZApp.getCurrentUser()) :
                DataManager.getInstance().getUserService().getUserById(getApplicationContext(), userId);
    }

    /**
     * The preference is stored as a string. When it is absent it is written as "true", so by
     * default sync runs on any network. Any other stored value, for example "false" or an
     * unexpected word, parses to false with Boolean.valueOf, and sync then depends on
     * AppUtils.isWifiConnected.
     */
    private boolean shouldSyncOverNetwork() {
        String saveSet = UserPrefs.getString(SyncService.this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(saveSet)) {
            saveSet = "true";
            UserPrefs.putString(SyncService.this, "SP_KEY_SYNC_ALL_NET", "true");
        }
        return Boolean.valueOf(saveSet) || AppUtils.isWifiConnected(SyncService.this);
    }

    /**
     * For a registered user, the current user is switched to the default local user, or to a newly
     * created one when there is none; a null result throws inside the consumer. The saved id, app
     * id and token are cleared in every case. The events carry whichever user is current by then,
     * and performSync receives the user passed in, followed by the remind check and
     * SignatureService.
     */
    @SuppressLint("CheckResult")
    private void logout(User user) {
        if (user.isUserRegistered()) {
            final SyncService2 syncService2 = DataManager.getInstance().getUserService();
            syncService2.getDefaultUser(SyncService.this)
                    .flatMap(new io.reactivex.functions.Function<User, Single<User>>() {
                        @Override
                        public Single<User> apply(User user) throws Exception {
                            return resolveUser(user);
                        }

                        public Single<User> resolveUser(User user) {
                            return user == null ?
                                    syncService2.createNewUser(SyncService.this.getApplicationContext()) :
                                    Single.just(user);
                        }
                    })
                    .subscribe(new io.reactivex.functions.Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            handleUser(user);
                        }

                        public void handleUser(User user) throws Exception {
                            if (user == null) {
                                throw new RuntimeException("无法创建新用户！");
                            }
                            JZApp.setCurrentUser(user);
                        }
                    });
        }
        // These three preferences are cleared even for an unregistered user, whose branch above is
        // skipped.
        UserPrefs.putString(getApplicationContext(), "userId", null);
        UserPrefs.putString(getApplicationContext(), "appId", null);
        UserPrefs.putString(getApplicationContext(), "accessToken", null);
        JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()).setEnabled(true));
        performSync(user);
        AccountRemindService.startCheckRemind(getApplicationContext());
        SignatureService.startSignature(SyncService.this);
    }

    /**
     * Acts only when no current user is set. It blocks on getUserObservable, installs the result
     * and posts UserState. Both a null user and any failure surface as a RuntimeException, which
     * ends onHandleWork before any action runs.
     */
    private void ensureCurrentUser() {
        if (JZApp.getCurrentUserNoGenerate() == null) {
            try {
                User user = getUserObservable(this).blockingGet();
                if (user == null) {
                    throw new RuntimeException("无法创建用户！");
                }
                JZApp.setCurrentUser(user);
                JZApp.getEBus().post(new UserState(user));
            } catch (Exception e) {
                throw new RuntimeException("无法创建用户！", e);
            }
        }
    }

    /**
     * Creates or upgrades the sample database first, then looks up the user whose id is saved in
     * preferences. The default-user Single is built at call time but only subscribed when the
     * lookup errors. The method is public and static so code outside the service can resolve the
     * user the same way.
     */
    public static Single<User> getUserObservable(Context context) {
        SampleDB.createOrUpgradeSampleDB(context);
        String userId = UserPrefs.getString(context, "userId");
        SyncService2 syncService2 = DataManager.getInstance().getUserService();
        // The lookups below use the application context, while the sample database and preference
        // reads above use the context as passed.
        context = context.getApplicationContext();
        return syncService2.getUserById(context, userId)
                .onErrorResumeNext(syncService2.getDefaultUser(context));
    }

    /**
     * Compares the stored SP_LAST_VERSION with the running version name and returns at once when
     * they are equal. Otherwise, when the stored version sorts before "2.9.0", a missing system
     * fund account with id '9' is inserted and all sync records are deleted. The running version
     * is saved in finally, even after an SQLException, so the step is not retried on the next
     * sync.
     */
    private void checkVersionUpgrade() {
        String lastVersion = UserPrefs.getString(getApplicationContext(), "SP_LAST_VERSION");
        if (BaseBuildInfo.versionName.equals(lastVersion)) {
            return;
        }
        try {
            if (isVersionBefore(lastVersion)) {
                Dao<FundAccount, String> fundDao = DBHelper.getInstance(getApplicationContext())
                        .getFundAccountDao();
                // 基础账户增加一个应收钱款
                if (fundDao.queryRaw("select cfundid from bk_fund_info where cuserid is null and cfundid = '9'")
                        .getResults().size() == 0) {
                    // The query above only looks for a row with a null user id and fund id '9', so
                    // a later run finds the inserted row and adds nothing.
                    fundDao.create(new FundAccount("9", "应收钱款", "借款", "ft_yingshouqian", "color_ft_yingshouqian", null, null, "#f1658c", "0", "10"));
                }
                // 清空同步记录
                DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();

            }
        } catch (SQLException e) {
            logger.error("after upgrade, clear Sync record failed!", e);
        } finally {
            UserPrefs.putString(getApplicationContext(), "SP_LAST_VERSION", BuildConfig.VERSION_NAME);
        }
    }

    /**
     * Uses plain String ordering, compared character by character: "2.8.5" sorts before "2.9.0"
     * and returns true, while "2.9.0" itself returns false.
     */
    private boolean isVersionBefore(String version) {
        return version.compareTo("2.9.0") < 0;
    }

    /**
     * Lets other components mark a user as being synced. onHandleWork sets the field back to null
     * after each job.
     */
    public static void setCurrentSyncUserId(String userId) {
        currentSyncUserId = userId;
    }

    /**
     * An unregistered user gets only the local fixers and a LoadFinishedEvent with code 0 and a
     * hint text, then returns before the try block, so the guest-data merge in finally does not
     * run for it. A registered user is stored in currentSyncUserId and announced by SyncStartEvent
     * before the upgrade check and the exchange.
     */
    @WorkerThread
    private void performSync(final User user) {
        if (!user.isUserRegistered()) {
            try {
                fixDataAfterSync(user);
            } catch (SQLException e) {
                Log.e("---", "dataFixAfterSync for unLogin user failed!", e);
            }
            JZApp.getEBus().post(new LoadFinishedEvent(user, 0, getString(R.string.hint_no_login_sync_err)));
            return;
        } else {
            currentSyncUserId = user.getUserId();
            JZApp.getEBus().post(new SyncStartEvent(user));
        }
        checkVersionUpgrade();
        try {
            VersionProvider versionProvider = DataManager.getInstance().getVersionProvider();
            // Both versions are read per user before the exchange. syncVersion is the lower bound
            // for what gets exported, and mergeVersion is the base from which syncWithServer and
            // the fixers derive the versions they write.
            long mergeVersion = versionProvider.getMergeVersion(SyncService.this, user.getUserId());
            long syncVersion = versionProvider.getSyncVersion(SyncService.this, user.getUserId());

            logger.info("SyncService start sync" +
                            " \nsyncVersion->%d" +
                            "\nuser->%s" +
                            "\nversionCode->%d" +
                            "\nversionName->%s" +
                            "\nbuildType->%s" +
                            "\nflavor->%s" +
                            "\ndomain->%s",
                    syncVersion,
                    user.toString(),
                    BuildConfig.VERSION_CODE,
                    BuildConfig.VERSION_NAME,
                    BuildConfig.BUILD_TYPE,
                    BuildConfig.FLAVOR,
                    AppConfig.getDomain());

            // Success posts DataChangedEvent2. A false result, such as a failed fund-account merge
            // or the -6666 re-pull case, posts LoadFinishedEvent with code 0 and an empty message.
            // The fixers run in both cases, and their SQLException is only logged.
            boolean isSuccess = syncWithServer(user, syncVersion, mergeVersion);
            try {
                fixDataAfterSync(user);
            } catch (SQLException e) {
                logger.error("dataFixAfterSync failed!", e);
            }
            if (isSuccess) {
                JZApp.getEBus().post(new DataChangedEvent2(user));
            } else {
                JZApp.getEBus().post(new LoadFinishedEvent(user, 0, ""));
            }
            // mergeData may already have replaced JZApp's current user object, so the current user
            // is read fresh here. UserState is posted only when it is the user that was synced.
            if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()));
            }

            CacheRefresher.refresh(getApplicationContext());

        } catch (Exception e) {
            logger.error("sync failed with unCatch exception", e);
            if (e instanceof SyncException) {
                JZApp.getEBus().post(new LoadFinishedEvent(user, ((SyncException) e).code, e.getMessage()));
            } else {
                JZApp.getEBus().post(new LoadFinishedEvent(user, 0, e.getMessage()));
            }
        } finally {
            // mergeNoLoginUserData is called after every registered-user attempt that gets past
            // the first branch, whether it succeeded or failed.
            new UserAccountMerger(getApplicationContext()).mergeNoLoginUserData(user);
        }
    }

    /**
     * Runs the local generators and data fixers after each sync, and for guest users in place of
     * one. Fixers that take a version receive the stored merge version plus one. With a stored
     * value of 10 they get 11, while syncWithServer, reading the same 10, records 12 for its
     * round.
     */
    @WorkerThread
    private void fixDataAfterSync(User user) throws SQLException {
        VersionProvider versionProvider = DataManager.getInstance().getVersionProvider();
        long maxVersion = versionProvider.getMergeVersion(SyncService.this, user.getUserId()) + 1;
        DBHelper helper = DBHelper.getInstance(SyncService.this);
        new AutoRecordGenerator().generateRecords(SyncService.this, user.getUserId());
        UserChargeUpgrade.updateUserChargeDateTimeFields(SyncService.this, maxVersion);
        GenerateDefaultUserData.updateV8LoanOwedCharge(helper, maxVersion);
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(helper, null, maxVersion);
        GenerateDefaultUserData.updateV8LoanOwedChargeItem(helper, null, maxVersion);
        DataManager.getInstance().getLoanOwedService().fixLoanOwedCharges(SyncService.this, user.getUserId(), maxVersion);
        TransferChargeFixer.fixTransferCharge(SyncService.this, user.getUserId(), maxVersion);
        GenerateDefaultUserData.fixOldBkAaDelete(SyncService.this, maxVersion);
        GenerateDefaultUserData.fixLownChargeDelete(SyncService.this, maxVersion);

        GenerateDefaultUserData.upgradeV12FundAccountData(SyncService.this);
        GenerateDefaultUserData.upgradeV15FundAccountData(SyncService.this);
        GenerateDefaultUserData.updateV17FundAccount(SyncService.this);
        GenerateDefaultUserData.checkAndGenerateShareBookUserBill(this, user.getUserId(), maxVersion);
        GenerateDefaultUserData.add260ExtraRemindForAllUser(this);

        // Clears the book id on this user's charges whose ibillid is shorter than four characters,
        // except 13, 14 and 23 through 26. For example, ibillid 5 is cleared, 24 is kept, and 1001
        // is too long to match. Any failure is ignored so the remaining fixers still run.
        try {
            helper.getUserChargeDao().executeRaw(""
                            + "update bk_user_charge set cbooksid = null where length(ibillid) < 4" +
                            " and ibillid != 13 and ibillid != 14 and cuserid = ?" +
                            " and ibillid not between 23 and 26"
                            + " and cbooksid is not null"
                    , user.getUserId());
        } catch (Exception e) {
            //ignore
        }
        LoanOwedDataUpgrade.upgradeLoanOwed(this, user);
        LoanOwedDataUpgrade.loanJMoneyReCalculate(SyncService.this, user.getUserId(), maxVersion);
        GenerateDefaultUserData.addFixedFINProductFundAccount(SyncService.this);

        UserBillTypeFixer.losingUserBillTypeFix(this, user.getUserId(), maxVersion);
        GenerateDefaultUserData.addExpenseFundAccount(this);
        GenerateDefaultUserData.addExpenseVirtualBook(this);
        GenerateDefaultUserData.addCreditRefundClientAddDate(this);

        // Both repository calls are started by subscribe() with no consumers, so their results are
        // not read here.
        DataManager.getInstance().getChargeRepository().addDefaultChargeMemberForOldCharge(getApplicationContext(), user.getUserId()).subscribe();
        DataManager.getInstance().getChargeRepository().fixChargeMemberNotDeleteProblem(getApplicationContext(), user.getUserId()).subscribe();

        // These steps take the application context from JZApp rather than from the service, and
        // they receive neither the user id nor maxVersion.
        GenerateDefaultUserData.fixCreditRepaymentMonth(JZApp.getAppContext());
        GenerateDefaultUserData.fixCreditRepaymentApplyDate(JZApp.getAppContext());
        GenerateDefaultUserData.upgradeV25FundAccountData(JZApp.getAppContext());
        GenerateDefaultUserData.upgradeV27FixedFINProductData(JZApp.getAppContext());
        GenerateDefaultUserData.upgradeV28FixedBooksTypeMembers(JZApp.getAppContext());
        GenerateDefaultUserData.upgradeV28updateCreditRepaymentType(JZApp.getAppContext());
        DataManager.getInstance().getCreditRepaymentService().fixCreditRepayments(JZApp.getAppContext());

        GenerateDefaultUserData.upgradeV29FixedColorIcon(JZApp.getAppContext());
    }

    /**
     * Holds the write lock while it exports and records the pending sync, so other holders of that
     * lock cannot write between the snapshot and the record. The record uses the stored merge
     * version plus two. The JSON is then zipped (and kept only on test builds), uploaded, and the
     * reply is unzipped and merged with that version as the local version.
     */
    @WorkerThread
    private boolean syncWithServer(User user, long syncVersion, long userMergeVersion) {
        long mergeVersion = userMergeVersion + 2;
        File fromLocal;
        DBHelper helper = DBHelper.getInstance(SyncService.this);
        helper.getWriteLock().lock();
        try {
            fromLocal = exportLocalData(user, syncVersion);
            if (DataManager.getInstance().getVersionProvider().addSyncRecord(SyncService.this, user.getUserId(), mergeVersion, 1) == 0) {
                logger.error("添加同步记录失败！");
            }
        } finally {
            helper.getWriteLock().unlock();
        }

        // The zip path is the JSON path with ".json" replaced by ".zip", so cache/sync_X.json
        // becomes cache/sync_X.zip.
        File zipFile = new File(fromLocal.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
        try {
            ZipUtils.zip(zipFile, "同步文件", fromLocal);
            if (!BuildFlags.testBuild)
                fromLocal.delete();
        } catch (IOException e) {
            logger.error("zip sync file failed!");
            // A zip failure ends the sync with code -1 before anything is uploaded. The sync
            // record added above stays in place.
            throw new SyncException(-1, "压缩同步文件失败！");
        }

        File serverZip = uploadFile(user, syncVersion, zipFile);
        zipFile.delete();
        File fromServer = unzipServerFile(serverZip);
        // unzipServerFile returns the downloaded file itself when it is not a zip. Only in that
        // case is serverZip kept, because it is the file still to be merged. When the result is
        // null, serverZip is deleted and null is passed on.
        if (fromServer == null || !fromServer.getPath().equals(serverZip.getPath())) {
            serverZip.delete();
        }
        // mergeVersion is passed as the local version, and the sync version read before the export
        // is passed as the server version, which mergeData stores on success.
        return mergeData(fromServer, user, mergeVersion, false, syncVersion);
    }

    /**
     * Posts the zip as multipart "file" together with the user id, device id, timestamp, source
     * app id, sync version, the zip's MD5 and a token hashed from those fields plus a fixed
     * suffix. The reply is streamed to cache/server.zip, overwriting any earlier file. A missing
     * Android id becomes an empty string, so the token and the device field use the same value.
     */
    @WorkerThread
    private File uploadFile(User user, long syncVersion, File uploadFile) {
        long time = System.currentTimeMillis();
        String deviceId = AppUtils.getAndroidId(getApplicationContext());
        if (TextUtils.isEmpty(deviceId))
            deviceId = "";
        String md5 = CryptoUtils.getFileDigest(uploadFile, "MD5");
        String appId = AppUtils.getSourceString(SyncService.this);
        String token = AppUtils.md5(user.getUserId() + deviceId + time + appId + syncVersion + "accountbook", false);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", uploadFile.getName(), RequestBody.create(MediaType.parse("application/zip"), uploadFile));
        retrofit2.Call<okhttp3.ResponseBody> callback = JZApp.getJzNetApi().
                uploadSyncFile(user.getUserId(), deviceId, time, appId, syncVersion, md5, token, filePart);
        try {
            Response<okhttp3.ResponseBody> response = callback.execute();
            String contentType = response.headers().get("Content-Type");
            // A JSON or HTML content type means the server did not send a file to merge, so its
            // status, message and body are raised as SyncException -1.
            if (contentType != null && (contentType.contains("json") || contentType.contains("html"))) {
                throw new SyncException(-1, String.format(Locale.getDefault(), "同步异常code=%d,desc=%s\n%s",
                        response.code(), response.message(), response.body() == null ? "" : response.body().string()));
            }
            InputStream inputStream = response.body().byteStream();
            File outFile = new File(getCacheDir(), "server.zip");
            FileOutputStream fileOutputStream = new FileOutputStream(outFile, false);
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1024-byte chunks and writes only the count read each time, so the last
            // partial chunk is written at its true length.
            while ((count = inputStream.read(buffer, 0, 1024)) != -1) {
                fileOutputStream.write(buffer, 0, count);
            }
            fileOutputStream.flush();
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(response.body());
            AppUtils.closeQuietly(fileOutputStream);
            return outFile;
        } catch (SocketTimeoutException e) {
            throw new SyncException(-1, "连接超时，请检查网络连接！");
        } catch (SocketException e) {
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                throw new SyncException(-1, "没有联网权限，无法同步！");
            } else {
                throw new SyncException(-1, "连接失败，请重试！\n" + e.getMessage());
            }
        } catch (UnknownHostException e) {
            throw new SyncException(-1, "无法连接到服务器，请检查网络连接！");
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new SyncException(-1, "同步失败，请重试！\n" + e.getMessage());
        } finally {
            // Logs the elapsed time after both success and failure.
            logger.debug("server execute cost time %dms", System.currentTimeMillis() - time);
        }
    }

    /**
     * Extracts into cache/unZipDir after deleting the entries a previous run left there. It
     * returns the first file in listing order whose name ends in ".json", and deletes any non-JSON
     * entries it meets before that file. A null result means the archive held no such file. Any
     * failure during unzip is taken to mean the reply was not a zip, so the input file is returned
     * to be parsed directly.
     */
    @WorkerThread
    private File unzipServerFile(File serverZip) {
        File outDir = new File(getCacheDir(), "unZipDir");
        if (!outDir.isDirectory()) {
            outDir.mkdirs();
        } else {
            for (File file : outDir.listFiles()) {
                file.delete();
            }
        }
        try {
            ZipUtils.unzip(serverZip, outDir);
            for (File file : outDir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(JSON_SUFFIX)) {
                    return file;
                } else {
                    file.delete();
                }
            }
            logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
            return null;
        } catch (Throwable e) {
            logger.error("not a zip file, just return this file!");
            return serverZip;
        }
    }

    /**
     * Names the export sync_yyyyMMdd_HHmmss.json in the cache dir. The fixed locale keeps the name
     * independent of the device locale. Two calls within the same second return the same path.
     */
    private File createSyncFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String jsonName = "sync_" + dateFormat.format(new Date()) + JSON_SUFFIX;
        return new File(getCacheDir(), jsonName);
    }

    /**
     * Opens a SyncFile for writing as file version 1 and fills it from each data service, passing
     * fromVersion as the lower bound. Users and credit extras are queried with the User object,
     * and every other table with the user id. On an exception the file is closed and the error is
     * rethrown unchecked. endWrite runs in finally in both cases, and its IOException is ignored.
     */
    @WorkerThread
    private File exportLocalData(User user, long fromVersion) {
        DataManager helperWrap = DataManager.getInstance();
        Context ctx = getApplicationContext();

        File toSyncFile = createSyncFile();
        SyncFile syncFile = null;
        try {
            syncFile = new SyncFile(toSyncFile, false);
            syncFile.setFileVersion(1);
            String userId = user.getUserId();
            long nowVersion = fromVersion;
            syncFile.setUsers(helperWrap.getUserService().getUsersSince(ctx, user, nowVersion));
            syncFile.setUserBillTypes(helperWrap.getUserBillTypeService().queryRawBillTypes(ctx, userId, nowVersion));
            syncFile.setFundAccounts(helperWrap.getFundAccountService().getRawFundAccountsSince(ctx, userId, nowVersion));
            syncFile.setUserCharges(helperWrap.getChargeRepository().getChargesForSync(ctx, userId, nowVersion));
            syncFile.setReminds(helperWrap.getRemindService().getRawRemindsSince(ctx, userId, nowVersion));
            syncFile.setUserExtras(helperWrap.getUserExtraService().getRawUserExtrasSince(ctx, userId, nowVersion));
            syncFile.setBooksTypes(helperWrap.getBooksTypeService().getRawBooksTypesUpdatedSince(ctx, userId, nowVersion));
            syncFile.setExpenseCharges(helperWrap.getExpenseChargeService().getRawChargesByUser(ctx, userId, nowVersion));
            syncFile.setMemberCharges(helperWrap.getMemberChargeService().queryMemberChargesSince(ctx, userId, nowVersion));
            syncFile.setChargeRelations(helperWrap.getInstallmentChargeService().getChargeRelationsSince(ctx, userId, nowVersion));
            syncFile.setCreditExtras(helperWrap.getCreditExtraService().listChangedCreditExtras(ctx, user, nowVersion));
            syncFile.setFixedFinanceProducts(helperWrap.getFixedFinanceProductService().queryRawProducts(ctx, userId, nowVersion));
            syncFile.setCreditRepayments(helperWrap.getCreditRepaymentService().getRawCreditRepaymentsSince(ctx, userId, nowVersion));
            syncFile.setLoanOweds(helperWrap.getLoanOwedService().getRawLoanOwedsSince(ctx, userId, nowVersion));
            syncFile.setShareBooks(helperWrap.getShareBooksService().getRawShareBooksSince(ctx, userId, nowVersion));
            syncFile.setBillRelations(helperWrap.getBillRelationService().getRawBillRelations(ctx, userId, nowVersion));
            syncFile.setFundBillTypes(helperWrap.getFundBillService().queryRawFundBillTypesSince(ctx, userId, nowVersion));
            syncFile.setRecycleBins(helperWrap.getRecycleBinService().getRecycleBinRaws(ctx, userId, nowVersion));
            syncFile.setAutoConfigs(helperWrap.getAutoConfigService().getAutoConfigRawSince(ctx, userId, nowVersion));
            syncFile.setAntCashNowLoans(helperWrap.getAntCashNowLoanService().getRawLoans(ctx, userId, nowVersion));
            syncFile.setUserImages(helperWrap.getUserImagesService().getUserImagesRawSince(ctx, userId, nowVersion));
            syncFile.setFfpExtras(helperWrap.getFfpExtraService().getFfpExtraSyncData(ctx, userId, nowVersion));
            syncFile.setAntCashNows(helperWrap.getAntCashNowService().getRawAntCashNowsSince(ctx, userId, nowVersion));
            syncFile.setExpenseProjects(helperWrap.getExpenseProjectService().getExpenseProjectSyncData(ctx, userId, nowVersion));
            syncFile.setMembers(helperWrap.getMemberService().queryRawMembersSince(ctx, userId, nowVersion));
            syncFile.setHouseLoanRepayments(helperWrap.getHouseLoanRepaymentService().getRawHouseLoanRepaymentsSince(ctx, userId, nowVersion));
            syncFile.setParentCategories(helperWrap.getParentCategoryService().queryRawParentCategories(ctx, userId, nowVersion));
            syncFile.setPrivilegeConfigs(helperWrap.getPrivilegeConfigService().queryRawPrivilegeConfigs(ctx, userId, nowVersion));
            syncFile.setTransferCycles(helperWrap.getTransferService().getRawTransferCyclesAfter(ctx, userId, nowVersion));
            syncFile.setWishes(helperWrap.getWishService().getRawWishesSince(ctx, userId, nowVersion));
            syncFile.setBudgets(helperWrap.getBudgetService().getRawBudgetsSince(ctx, userId, nowVersion));
            syncFile.setWishCharges(helperWrap.getWishChargeService().getRawWishChargesSince(ctx, userId, nowVersion));
            syncFile.setHouseLoans(helperWrap.getHouseLoanService().getRawsSince(ctx, userId, nowVersion));
            return toSyncFile;
        } catch (Exception e) {
            if (syncFile != null) {
                syncFile.close();
            }
            throw new RuntimeException(e);
        } finally {
            if (syncFile != null) {
                try {
                    syncFile.endWrite();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Opens the reply for reading. A file that cannot be opened, or whose code and desc cannot be
     * read, is reported as SyncException -1. Server codes other than 1 take special paths before
     * throwing.
     */
    @WorkerThread
    private boolean mergeData(File serverFile, User user, long localVersion, boolean overWrite, long serverVersion) {
        SyncFile syncFile;
        int code;
        String desc;
        try {
            syncFile = new SyncFile(serverFile, true);
            code = syncFile.getCode();
            desc = syncFile.getDesc();
        } catch (Exception e) {
            throw new SyncException(-1, "同步文件格式异常！");
        }

        if (code != 1) {
            logger.error("mergeData failed! server code = %d, desc = %s", code, desc);
            // Codes -2000 and -7777 call forceResync, which may run a whole nested performSync
            // before this method still throws SyncException with the server code. Code -6666
            // re-pulls all data and returns false without throwing. Code -6060 posts
            // LoginExpiredEvent and then throws.
            if (code == -2000 || code == -7777) {
                forceResync(user);
            } else if (code == -6666) {
                rePullAllData(user);
                return false;
            }
            if (code == -6060) {
                JZApp.getEBus().post(new LoginExpiredEvent());
            }
            throw new SyncException(code, desc);
        }
        // All merges run under the database write lock. The lock is released in finally, together
        // with closing the file, also on the early false returns. With overWrite set, the user's
        // rows are dropped first, as rePullAllData and vipDataRestore request.
        DBHelper dbHelper = DBHelper.getInstance(SyncService.this);
        dbHelper.getWriteLock().lock();
        try {
            if (overWrite) {
                dropUserData(user);
            }
            DataManager helper = DataManager.getInstance();
            long userEndVersion = syncFile.getEndVersion();
            Context context = getApplicationContext();
            // Each service receives localVersion and the reply's end version. The results are
            // ANDed, so any false makes the whole merge false, yet every table in this block is
            // still attempted.
            helper.getUserService().mergeUserRaws(context, syncFile.getUsers().iterator());
            boolean isSuccess = helper.getUserBillTypeService().mergeRawBillTypes(context, syncFile.getUserBillTypes(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getBooksTypeService().mergeBooksType(context, user, syncFile.getBooksTypes(), localVersion, userEndVersion);
            boolean baseMerged = helper.getFundAccountService().mergeRawFundAccounts(context, syncFile.getFundAccounts(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= baseMerged;
            isSuccess &= helper.getRemindService().mergeRawReminds(context, syncFile.getReminds(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getUserExtraService().mergeRawUserExtras(context, syncFile.getUserExtras(), localVersion, userEndVersion, user);
            isSuccess &= helper.getExpenseChargeService().mergeRawCharges(context, syncFile.getExpenseCharges(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getInstallmentChargeService().mergeChargeRelations(context, syncFile.getChargeRelations(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getCreditExtraService().mergeCreditExtras(context, syncFile.getCreditExtras(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getFixedFinanceProductService().mergeRawProducts(context, syncFile.getFixedFinanceProducts(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getCreditRepaymentService().mergeRawCreditRepayments(context, syncFile.getCreditRepayments(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getLoanOwedService().mergeRawLoanOweds(context, syncFile.getLoanOweds(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getBillRelationService().mergeBillRelations(context, syncFile.getBillRelations(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getShareBooksService().mergeRawShareBooks(context, user, syncFile.getShareBooks(), syncFile.getShareBooksMembers(), localVersion, userEndVersion);
            isSuccess &= helper.getFundBillService().mergeRawFundBillTypes(context, syncFile.getFundBillTypes(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getRecycleBinService().mergeRecycleBins(context, syncFile.getRecycleBins(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getAutoConfigService().mergeAutoConfig(context, syncFile.getAutoConfigs(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getAntCashNowLoanService().mergeRawLoans(context, syncFile.getAntCashNowLoans(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getUserImagesService().mergeUserImagesRaw(context, syncFile.getUserImages(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getFfpExtraService().mergeFfpExtraSyncData(context, syncFile.getFfpExtras(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getAntCashNowService().mergeRawAntCashNows(context, syncFile.getAntCashNows(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getExpenseProjectService().mergeExpenseProjectSyncData(context, syncFile.getExpenseProjects(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getMemberService().mergeMembers(context, syncFile.getMembers(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getHouseLoanRepaymentService().mergeRawHouseLoanRepayments(context, syncFile.getHouseLoanRepayments(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getParentCategoryService().mergeParentCategories(context, syncFile.getParentCategories(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getPrivilegeConfigService().mergePrivilegeConfigs(context, syncFile.getPrivilegeConfigs(), localVersion, userEndVersion);
            isSuccess &= helper.getWishService().mergeRawWishes(context, syncFile.getWishes(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getTransferService().mergeTransferCycles(context, syncFile.getTransferCycles(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getWishChargeService().mergeRawWishCharges(context, syncFile.getWishCharges(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getBudgetService().mergeRawBudgets(context, syncFile.getBudgets(), user.getUserId(), localVersion, userEndVersion);
            isSuccess &= helper.getHouseLoanService().mergeHouseLoanRaws(context, syncFile.getHouseLoans(), user.getUserId(), localVersion, userEndVersion);
            String userId = user.getUserId();
            // 此项合并失败时，不再合并后两项，直接返回失败
            if (!baseMerged) {
                return false;
            }
            isSuccess &= helper.getChargeRepository().mergeUserCharge(context, userId, syncFile.getUserCharges(), localVersion, userEndVersion);
            isSuccess &= helper.getMemberChargeService().mergeMemberCharges(context, syncFile.getMemberCharges(), user.getUserId(), localVersion, userEndVersion);
            // A false result returns before the versions are advanced, so the stored sync version
            // and the local record stay unchanged.
            if (!isSuccess) {
                return false;
            }
            // On success the sync version becomes serverVersion, and a record with the reply's end
            // version and flag 0 is added next to the flag-1 record that syncWithServer added
            // before the upload.
            helper.getVersionProvider().updateSyncVersion(context, userId, serverVersion);
            helper.getVersionProvider().addSyncRecord(context, userId, userEndVersion, 0);
            DataManager helperWrap = DataManager.getInstance();
            if (JZApp.getCurrentUser().getUserId().equals(userId)) {
                // blockingGet waits for the reload while the lock is still held, so JZApp's
                // current user reflects the merge before the lock is released.
                User toRefresh = helperWrap.getUserService().getUserById(this, userId).blockingGet();
                JZApp.setCurrentUser(toRefresh);
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException("合并异常", e);
        } finally {
            syncFile.close();
            DBHelper.getInstance(SyncService.this).getWriteLock().unlock();
        }
    }

    /**
     * Deletes the user's rows table by table and returns the total count. An SQLException is
     * logged and makes the method return 0, while tables already emptied stay emptied. mergeData
     * calls this with the write lock held when it overwrites; cleanAllData calls it without the
     * lock.
     */
    private int dropUserData(User user) {
        int deleteCount = 0;
        DataManager helper = DataManager.getInstance();
        String userId = user.getUserId();

        try {
            deleteCount += helper.getUserBillTypeService().deleteBillsByUser(getApplicationContext(), userId);
            deleteCount += helper.getUserBillTypeService().deleteBillTypesByUser(getApplicationContext(), userId);
            deleteCount += helper.getBooksTypeService().deleteBooksTypesByUser(getApplicationContext(), userId);
            deleteCount += helper.getFundAccountService().deleteFundAccountsByUser(getApplicationContext(), userId);
            deleteCount += helper.getRemindService().deleteRemindsByUser(getApplicationContext(), userId);
            deleteCount += helper.getUserExtraService().deleteUserExtrasByUser(getApplicationContext(), userId);
            deleteCount += helper.getMemberChargeService().deleteMemberChargesByUser(getApplicationContext(), userId);
            deleteCount += helper.getExpenseChargeService().deleteAllByUser(getApplicationContext(), userId);
            deleteCount += helper.getChargeRepository().deleteUserCharges(getApplicationContext(), userId);
            deleteCount += helper.getInstallmentChargeService().deleteChargeRelations(getApplicationContext(), userId);
            deleteCount += helper.getFixedFinanceProductService().deleteProductsByUser(getApplicationContext(), userId);
            deleteCount += helper.getCreditExtraService().deleteCreditExtrasByUser(getApplicationContext(), user);
            deleteCount += helper.getCreditRepaymentService().deleteCreditRepaymentsByUser(getApplicationContext(), userId);
            deleteCount += helper.getLoanOwedService().deleteLoanOwedsByUser(getApplicationContext(), userId);
            deleteCount += helper.getShareBooksService().deleteShareBooksByUser(getApplicationContext(), userId);
            deleteCount += helper.getImageSaver().deleteImageUploadsByUser(getApplicationContext(), userId);
            deleteCount += helper.getBillRelationService().deleteBillRelations(getApplicationContext(), userId);
            deleteCount += helper.getFundBillService().deleteUserFundBillTypes(getApplicationContext(), userId);
            deleteCount += helper.getRecycleBinService().clearRecycleBin(getApplicationContext(), userId);
            deleteCount += helper.getAutoConfigService().deleteAllAutoConfig(getApplicationContext(), userId);
            deleteCount += helper.getAntCashNowLoanService().deleteUserLoans(getApplicationContext(), userId);
            deleteCount += helper.getUserImagesService().deleteUserImages(getApplicationContext(), userId);
            deleteCount += helper.getFfpExtraService().deleteUserFfpExtras(getApplicationContext(), userId);
            deleteCount += helper.getAntCashNowService().deleteAntCashNowsByUser(getApplicationContext(), userId);
            deleteCount += helper.getExpenseProjectService().deleteUserExpenseProjects(getApplicationContext(), userId);
            deleteCount += helper.getMemberService().deleteMembersByUser(getApplicationContext(), userId);
            deleteCount += helper.getHouseLoanRepaymentService().deleteHouseLoanRepaymentsByUser(getApplicationContext(), userId);
            deleteCount += helper.getWishService().deleteWishesByUser(getApplicationContext(), userId);
            deleteCount += helper.getWishChargeService().deleteWishChargesByUser(getApplicationContext(), userId);
            deleteCount += helper.getBudgetService().deleteBudgetsByUser(getApplicationContext(), userId);
        } catch (SQLException e) {
            logger.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }
        logger.debug("drop dropUserData count->" + deleteCount);
        return deleteCount;
    }

    /**
     * Counts the user's sync records. With none, the filter empties the chain and nothing happens.
     * Otherwise the sync version is reset by a blocking call, and a full performSync follows for
     * the same user.
     */
    @SuppressLint("CheckResult")
    private void forceResync(final User user) {
        final VersionProvider versionProvider = DataManager.getInstance().getVersionProvider();
        versionProvider.countSyncRecords(getApplicationContext(), user.getUserId())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return isPositive(aLong);
                    }

                    public boolean isPositive(Long aLong) throws Exception {
                        return aLong > 0;
                    }
                })
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return dropUserDataCount(aLong);
                    }

                    // The count is discarded. The Integer from resetSyncVersion is what reaches
                    // the subscriber, which does not use it either.
                    public Integer dropUserDataCount(Long count) throws Exception {
                        return versionProvider.resetSyncVersion(getApplicationContext(), user.getUserId()).blockingGet();
                    }
                })
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleCount(integer);
                    }

                    public void handleCount(Integer count) throws Exception {
                        logger.error("强制重新同步所有数据！");
                        SyncService.this.performSync(user);
                    }
                });
    }

    /**
     * Only registered users qualify; others get DataUpdateEvent code 0. The upload carries a sync
     * file holding just the user record with sync version 0, and the reply is merged with
     * overWrite set and versions 0, so the user's local rows are replaced by the server's. The
     * fixers then run, and a DataUpdateEvent reports 1 or 0. A SyncException passes its own code,
     * and any other failure reports 0.
     */
    private void rePullAllData(User user) {
        File localFile;
        final String userId = user.getUserId();
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new DataUpdateEvent(0, "未登录用户无法重新拉取数据！", userId));
            return;
        }
        try {
            localFile = createSyncFile();
            // 只导出用户信息
            try {
                SyncFile syncFile = new SyncFile(localFile, false);
                syncFile.setUsers(Collections.singletonList(user));
                syncFile.endWrite();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // 压缩成zip
            File zipFile = new File(localFile.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
            try {
                ZipUtils.zip(zipFile, "同步文件", localFile);
                localFile.delete();
            } catch (IOException e) {
                logger.error("zip sync file failed!");
                throw new RuntimeException("zip sync file failed!");
            }

            File serverFile = uploadFile(user, 0, zipFile);
            File fromServer = unzipServerFile(serverFile);
            if (fromServer == null || !fromServer.getPath().equals(serverFile.getPath())) {
                serverFile.delete();
            }
            // overWrite true makes mergeData drop the user's rows before merging. On success it
            // also stores 0 as the sync version.
            boolean success = mergeData(fromServer, user, 0, true, 0);
            fromServer.delete();

            fixDataAfterSync(user);

            if (success) {
                logger.debug("rePullAllData success");
                JZApp.getEBus().post(new DataChangedEvent2(user));
                JZApp.getEBus().post(new UserState(user));
            } else {
                logger.debug("rePullAllData failed");
            }
            JZApp.getEBus().post(new DataUpdateEvent(success ? 1 : 0, "", userId));
        } catch (Exception e) {
            logger.error("rePullAllData failed", e);
            if (e instanceof SyncException) {
                JZApp.getEBus().post(new DataUpdateEvent(((SyncException) e).code, e.getMessage(), userId));
            } else {
                JZApp.getEBus().post(new DataUpdateEvent(0, e.getMessage(), userId));
            }
        }
    }

    /**
     * A fresh UUID serves both as the request id for the server-side wipe and as the new id that
     * reassignUserId gives the user. For a registered user the wipe must report success, otherwise
     * a SyncException with the server's code ends the chain. An unregistered user goes straight to
     * the local steps: local rows are dropped, the id is reassigned, default data is added and the
     * user is reloaded.
     */
    @SuppressLint("CheckResult")
    private void cleanAllData(final User old) {
        final String rid = UUID.randomUUID().toString();
        (old.isUserRegistered() ?
                JZApp.getJzNetApi().cleanUserData(old.getUserId(), rid)
                        .map(new io.reactivex.functions.Function<ApiResponse, Boolean>() {
                            @Override
                            public Boolean apply(ApiResponse response) throws Exception {
                                return checkResponse(response);
                            }

                            public Boolean checkResponse(ApiResponse response) {
                                if (!response.isSuccess()) {
                                    throw new SyncException(response.getCode(), response.getDesc());
                                }
                                return true;
                            }
                        }) :
                Single.just(true))
                .map(new io.reactivex.functions.Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) throws Exception {
                        return dropLocalData(aBoolean);
                    }

                    public Boolean dropLocalData(Boolean aBoolean) {
                        int deleteCount = dropUserData(old);
                        logger.debug("cleanAllData delete count -> " + deleteCount);
                        return true;
                    }
                })
                .flatMap(new io.reactivex.functions.Function<Boolean, Single<User>>() {
                    @Override
                    public Single<User> apply(Boolean aBoolean) throws Exception {
                        return createUser(aBoolean);
                    }

                    public Single<User> createUser(Boolean aBoolean) {
                        // reassignUserId moves the old user to the id rid. The following steps use
                        // the id of the user it returns.
                        return DataManager.getInstance().getUserService().reassignUserId(getApplicationContext(), old, rid);
                    }
                })
                .map(new io.reactivex.functions.Function<User, User>() {
                    @Override
                    public User apply(User user) throws Exception {
                        return addDefaults(user);
                    }

                    public User addDefaults(User user) {
                        try {
                            GenerateDefaultUserData.addDefaultData(getApplicationContext(), user.getUserId());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return user;
                    }
                })
                .flatMap(new io.reactivex.functions.Function<User, Single<User>>() {
                    @Override
                    public Single<User> apply(User user) throws Exception {
                        return loadUserById(user);
                    }

                    public Single<User> loadUserById(User user) {
                        return DataManager.getInstance().getUserService().getUserById(getApplicationContext(), user.getUserId());
                    }
                })
                .subscribe(new io.reactivex.functions.Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        handleUser(user);
                    }

                    // Saving the new id lets getUserObservable find this user on the next start.
                    // Events announce the change, a sync runs, and IntStringPair(1, null) reports
                    // success after that sync.
                    public void handleUser(User user) throws Exception {
                        UserPrefs.putString(getApplicationContext(), "userId", user.getUserId());
                        JZApp.setCurrentUser(user);
                        JZApp.getEBus().post(new DataChangedEvent2(user));
                        JZApp.getEBus().post(new UserState(user));
                        SyncService.this.performSync(user);
                        JZApp.getEBus().post(new IntStringPair(1, null));
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    // A failure posts IntStringPair with the server's code when it is a
                    // SyncException, such as a rejected wipe, and 0 otherwise.
                    public void handleError(Throwable t) throws Exception {
                        if (t instanceof SyncService.SyncException) {
                            int code = ((SyncService.SyncException) t).code;
                            JZApp.getEBus().post(new IntStringPair(code, t.getMessage()));
                            logger.error("cleanAllData failed!->code=" + code, t);
                        } else {
                            JZApp.getEBus().post(new IntStringPair(0, t.getMessage()));
                            logger.error("cleanAllData failed!", t);
                        }
                    }
                });
    }

    /**
     * An empty backup id posts IntStringTuple -1. Otherwise the backup is downloaded before the
     * database file is copied aside, so a failed download leaves backup false and nothing to
     * restore. The merge overwrites the user's rows with local version 0 and Long.MAX_VALUE as the
     * server version. Success posts events and deletes the copy. Any failure copies the backup
     * back if one was made and posts the SyncException code, or -2. forceResync runs afterwards in
     * every case.
     */
    private void vipDataRestore(User old, String backupId) {
        if (TextUtils.isEmpty(backupId)) {
            JZApp.getEBus().post(new IntStringTuple(-1, "参数异常"));
        } else {
            boolean backup = false;
            File saveFile;
            try {
                saveFile = downloadVipBackup(backupId);
                backup = backupDatabase();
                if (!backup) {
                    throw new RuntimeException("存储空间不足");
                }
                // Long.MAX_VALUE is stored as the sync version on success. forceResync in finally
                // then resets that version whenever sync records exist.
                boolean isSuccess = mergeData(saveFile, old, 0, true, Long.MAX_VALUE);
                if (isSuccess) {
                    JZApp.getEBus().post(new DataChangedEvent2(old));
                    JZApp.getEBus().post(new IntStringTuple(1, "合并成功"));
                    deleteBackup();
                } else {
                    throw new RuntimeException("合并数据失败");
                }
            } catch (Throwable e) {
                logger.error("vipDataRestore failed!", e);
                // A restore is attempted only when the copy was made. A failed restore is only
                // logged.
                if (backup && !restoreDatabase()) {
                    logger.error("恢复失败！！！！！");
                }
                if (e instanceof SyncException) {
                    JZApp.getEBus().post(new IntStringTuple(((SyncException) e).code, e.getMessage()));
                } else {
                    JZApp.getEBus().post(new IntStringTuple(-2, e.getMessage()));
                }
            } finally {
                forceResync(old);
            }
        }
    }

    /**
     * Copies the live jz.db into the files directory. The boolean from copyFile decides whether
     * the restore goes ahead.
     */
    private boolean backupDatabase() {
        File databaseFile = getDatabasePath("jz.db");
        File backupFile = new File(getFilesDir(), BACKUP_DB_NAME);
        return AppUtils.copyFile(databaseFile.getAbsolutePath(),
                backupFile.getAbsolutePath());
    }

    /**
     * Closes the DBHelper before copying the backup over jz.db, so its database is shut before the
     * file is replaced.
     */
    private boolean restoreDatabase() {
        File databaseFile = getDatabasePath("jz.db");
        File backupFile = new File(getFilesDir(), BACKUP_DB_NAME);
        DBHelper.getInstance(this).close();
        return AppUtils.copyFile(backupFile.getAbsolutePath(),
                databaseFile.getAbsolutePath());
    }

    /**
     * Falls back to deleteOnExit when the immediate delete fails.
     */
    private void deleteBackup() {
        File backupFile = new File(getFilesDir(), BACKUP_DB_NAME);
        if (!backupFile.delete()) {
            backupFile.deleteOnExit();
        }
    }

    /**
     * Downloads the backup with the same error-content check as uploadFile and writes it to
     * cache/server.zip, the path uploadFile also uses; JobIntentService runs jobs one at a time,
     * so the two do not overlap. It returns what unzipServerFile finds: the JSON entry, null, or
     * the file itself when it is not a zip. Network errors are thrown unchanged.
     */
    private File downloadVipBackup(String backupId) throws Throwable {
        Response<okhttp3.ResponseBody> response = JZApp.getJzNetApi().downloadBackup(backupId).execute();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String contentType = response.headers().get("Content-Type");
        if (contentType != null && (contentType.contains("json") || contentType.contains("html"))) {
            throw new SyncException(-1, String.format(Locale.getDefault(), "同步异常code=%d,desc=%s\n%s",
                    response.code(), response.message(), response.body() == null ? "" : response.body().string()));
        }
        inputStream = response.body().byteStream();
        File outFile = new File(getCacheDir(), "server.zip");
        fileOutputStream = new FileOutputStream(outFile, false);
        byte[] buffer = new byte[1024];
        int count;
        while ((count = inputStream.read(buffer, 0, 1024)) != -1) {
            fileOutputStream.write(buffer, 0, count);
        }
        fileOutputStream.flush();
        if (inputStream != null) {
            AppUtils.closeQuietly(inputStream);
        }
        AppUtils.closeQuietly(response.body());
        if (fileOutputStream != null) {
            AppUtils.closeQuietly(fileOutputStream);
        }

        return unzipServerFile(outFile);
    }

    /**
     * Returns null between jobs, and during unregistered or non-sync jobs, unless a caller has set
     * a value through setCurrentSyncUserId.
     */
    public static String getCurrentSyncUserId() {
        return currentSyncUserId;
    }
}
