/*
 * A background job service that handles three kinds of queued work: a normal sign-in, a watering
 * sign-in, and uploading a zipped copy of the local database together with an error message.
 * Static starters put an action, and for uploads the message and database path, into an Intent and
 * enqueue it under one shared job id, and onHandleWork dispatches on that action. Sign-in calls
 * the network API, rewrites the returned tree image URL to suit the screen resolution, stores the
 * tree data, copies the new values onto the current user and then queues the tree image download.
 * Upload copies the database when no usable file is given, zips it, posts it synchronously and
 * deletes the local copies only after a successful response.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountTreeEvent;
import com.lormevio.accounting.event.UploadResultEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UserStatus;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ZipUtils;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class SignatureService extends JobIntentService {

    private static final String ACTION_SIGNATURE = "ACTION_SIGNATURE";
    private static final String ACTION_UPLOAD_LOG = "ACTION_UPLOAD_LOG";
    private static final String ACTION_WATERING = "ACTION_WATERING";

    private static final String USER_ID_KEY = "cuserid";
    private static final String TODAY_KEY = "today";

    private static final String PARAM_ERROR_MSG = "PARAM_ERROR_MSG";
    private static final String PARAM_DB_FILE = "PARAM_DB_FILE";

    private Logger logger = new Logger("SignatureService");

    /**
     * Derived from the class name, so every action is enqueued under this same job id and handled
     * by this one service.
     */
    public static final int JOB_ID = SignatureService.class.getName().hashCode();

    public static void startSignature(Context context) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(ACTION_SIGNATURE);
        startService(context, intent);
    }

    public static void startWatering(final Context context) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(ACTION_WATERING);
        startService(context, intent);
    }

    public static void startUploadLog(Context context, String errorMsg, String dbFile) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(ACTION_UPLOAD_LOG);
        intent.putExtra(PARAM_ERROR_MSG, errorMsg);
        intent.putExtra(PARAM_DB_FILE, dbFile);
        startService(context, intent);
    }

    public static void startService(Context context, Intent intent) {
        enqueueWork(context, SignatureService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An intent with any other action, or a null action, falls through and does nothing; both
        // sign-in actions skip users who are not registered.
        if (ACTION_SIGNATURE.equals(intent.getAction())) {
            User currentUser = JZApp.getCurrentUser();
            if (currentUser.isUserRegistered()) {
                signIn(currentUser, "0");
            }
        } else if (ACTION_UPLOAD_LOG.equals(intent.getAction())) {
            boolean success = uploadLog(intent.getStringExtra(PARAM_ERROR_MSG), intent.getStringExtra(PARAM_DB_FILE));
            // The result event is posted whether the upload succeeded or not, and its message is
            // always empty.
            JZApp.getEBus().post(new UploadResultEvent(success, ""));
        } else if (ACTION_WATERING.equals(intent.getAction())) {
            User currentUser = JZApp.getCurrentUser();
            if (currentUser.isUserRegistered()) {
                signIn(currentUser, "1");//1为浇水签到；0为普通签到
            }
        }
    }

    private void signIn(final User user, String type) {
        // Holds the UserStatus produced inside the flatMap step so the subscribe callback, which
        // only receives the update count, can still read the tree info and user fields.
        final AtomicReference<UserStatus> userStatusRef = new AtomicReference<>();
        final String userId = user.getUserId();
        JZApp.getJzNetApi().signIn(userId, type, "1")
                .map(new Function<ApiResponse<UserStatus>, UserStatus>() {
                    @Override
                    public UserStatus apply(ApiResponse<UserStatus> userStatusApiResponse) throws Exception {
                        // A response counts as usable when isOk is true or its code equals 2; any
                        // other code throws, which ends the chain in the error consumer that only
                        // logs it.
                        if (userStatusApiResponse.isOk() || userStatusApiResponse.getCode() == 2) {
                            return userStatusApiResponse.getResult();
                        } else {
                            throw new RuntimeException("signIn failed!" + userStatusApiResponse);
                        }
                    }
                }).flatMap(new Function<UserStatus, Single<Integer>>() {
            @Override
            public Single<Integer> apply(UserStatus userStatus) throws Exception {
                String resolution = AppUtils.getScreenResolution();
                String treeUrl = userStatus.getTreeInfo().getTreeUrl();

                // The resolution is inserted before the last dot, e.g. "tree/t1.png" with
                // resolution "R" becomes "tree/t1_R.png"; a URL with no dot is left unchanged.
                int dotIndex = treeUrl.lastIndexOf(".");
                if (dotIndex != -1 && dotIndex < treeUrl.length()) {
                    treeUrl = treeUrl.substring(0, dotIndex) + "_" + resolution + treeUrl.substring(dotIndex);
                    userStatus.getTreeInfo().setTreeUrl(treeUrl);
                }
                // Must be set before updateTreeData runs, because the subscribe callback reads
                // this reference once that Single emits.
                userStatusRef.set(userStatus);

                return DataManager.getInstance().getUserExtraService().updateTreeData(getApplicationContext(), userStatus);
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                UserStatus.TreeInfo treeInfo = userStatusRef.get().getTreeInfo();
                //防止过程中更换帐号了
                if (integer > 0 && TextUtils.equals(userId, JZApp.getCurrentUser().getUserId())) {
                    //签到成功后更新TreeInfo
                    UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                    extra.setTreeDays(treeInfo.getTreeDays());
                    extra.setTreeUrl(treeInfo.getTreeUrl());
                    extra.setTreeTime(treeInfo.getTreeTime());
                    extra.setUserLevel(userStatusRef.get().getUserLevel());
                    extra.setTotalDays(userStatusRef.get().getTotalDays());
                    extra.setUserBeans(userStatusRef.get().getUserBeans());
                    JZApp.getEBus().post(new UserState(user));
                }
                // The tree download is queued even when the count is zero or the account has
                // changed in the meantime.
                downloadAccountTree(getApplicationContext(), treeInfo.getTreeUrl());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Failures are only logged; no event is posted, so listeners hear nothing when
                // sign-in fails.
                logger.d("签到失败", throwable);
            }
        });
    }

    /**
     * Directory handed to the download task as the destination for the tree image.
     */
    public static File getAccountTreeFile(Context context) {
        return new File(context.getFilesDir(), "accountTree");
    }

    /**
     * Returns true once a download has been queued, not when it finishes; completion is signalled
     * separately by the AccountTreeEvent posted from onComplete. Empty URLs and no network both
     * return false without queuing anything.
     */
    public static boolean downloadAccountTree(Context context, String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url) && AppUtils.isNetworkAvailable(context)) {
            // A relative URL such as "/img/t.png" becomes the configured base URL followed by
            // "/img/t.png".
            if (!url.startsWith("http")) {
                url = AppConfig.getBaseUrl() + url;
            }
            DownloadService.DownloadTask task = new DownloadService.DownloadTask(url);
            task.setShowNotification(false).setDirectory(getAccountTreeFile(context));
            task.setCallback(new DownloadService.DownloadCallback() {
                @Override
                public void onComplete(File file) {
                    JZApp.getEBus().post(new AccountTreeEvent());
                }
            });
            DownloadService.enqueueDownload(context, task);

            result = true;
        }
        return result;
    }

    /**
     * Also used to derive the zip name, by replacing this text in the backup path.
     */
    static final String BACKUP_DB_NAME = "bak.db";

    /**
     * Returns true only when the server reports success; every failure path, including exceptions,
     * returns false.
     */
    private boolean uploadLog(String message, String dbFile) {
        boolean result;
        try {
            // 如果没连上网络，直接返回
            if (!AppUtils.isNetworkAvailable(this)) {
                // No network gives false, and the caller still posts an UploadResultEvent carrying
                // that false.
                return false;
            }
            File copyDb = null;
            if (!TextUtils.isEmpty(dbFile)) {
                copyDb = new File(dbFile);
            }
            // 数据库还不存在，直接返回
            File dir = new File(getFilesDir().getParent() + "/databases/");
            // The databases directory is found as a sibling of the files directory.
            if (!dir.exists()) {
                logger.d("no dbFile found！");
                return false;
            }

            // The caller's dbFile is used only if it exists and is a regular file; otherwise jz.db
            // is copied to bak.db in the databases directory and that copy is sent.
            if (copyDb == null || !copyDb.exists() || !copyDb.isFile()) {
                // 有数据库，先复制到备份目录
                copyDb = new File(dir, BACKUP_DB_NAME);
                File currentDb = new File(dir, "jz.db");
                try {
                    copyFile(currentDb, copyDb);
                } catch (IOException e) {
                    logger.d("copy file failed!", e);
                    return false;
                }
            }

            // For ".../databases/bak.db" the zip becomes ".../databases/bak.zip" in the same
            // directory.
            File zipFile = new File(copyDb.getAbsolutePath().replace(BACKUP_DB_NAME, "bak.zip"));
            ZipUtils.zip(zipFile, "...", copyDb);

            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Callers that pass no message, such as backupDatabase and uploadExistingBackup, get
            // this default text.
            if (TextUtils.isEmpty(message)) {
                message = "upload in setup";
            }
            MultipartBody.Part logFileBody = MultipartBody.Part.createFormData("file", zipFile.getName(), RequestBody.create(MediaType.parse
                    ("application/zip"), zipFile));
            // execute() runs the request synchronously on the job's worker thread; the flag is "1"
            // when no dbFile was passed and "0" otherwise. A null body throws inside the try and
            // ends as false.
            ApiResponse response = JZApp.getJzNetApi().uploadLogFile(Build.MODEL, Build.FINGERPRINT,
                    currentTime, message, TextUtils.isEmpty(dbFile) ? "1" : "0", logFileBody).execute().body();
            if (!response.isOk()) {
                logger.d("upload log file failed! code=%d, desc=%s", response.getCode(), response.getDesc());
                result = false;
            } else {
                logger.i("upload log file success");
                // The backup and zip are removed only on success; if delete fails, deleteOnExit
                // schedules removal at JVM exit. After a failed upload bak.db stays on disk, so
                // uploadExistingBackup can queue it again.
                if (copyDb.exists() && !copyDb.delete()) {
                    copyDb.deleteOnExit();
                }
                if (zipFile.exists() && !zipFile.delete()) {
                    zipFile.deleteOnExit();
                }
                result = true;
            }
        } catch (Exception e) {
            logger.d("upload log file failed!", e);
            result = false;
        }
        return result;
    }

    /**
     * Maps the whole source read-only and writes it in one call; opening the output stream
     * truncates an existing target, so the copy replaces any earlier backup.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {

        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel dest = new FileOutputStream(targetFile).getChannel();
        dest.write(source.map(FileChannel.MapMode.READ_ONLY, 0, source.size()));
        // Close the channels
        AppUtils.closeQuietly(source);
        AppUtils.closeQuietly(dest);
    }

    /**
     * Copies jz.db to bak.db, then queues an upload of that copy; any exception is swallowed, so a
     * failed copy simply queues nothing.
     */
    public static void backupDatabase() {
        // 备份jz.db，并上传服务器
        try {
            Context appContext = JZApp.getAppContext();
            File dir = new File(appContext.getFilesDir().getParent() + "/databases/");
            File copyDb = new File(dir, BACKUP_DB_NAME);
            File currentDb = new File(dir, "jz.db");
            copyFile(currentDb, copyDb);
            SignatureService.startUploadLog(appContext, null, copyDb.getAbsolutePath());
        } catch (Exception e) {
        }
    }

    /**
     * Queues another upload of a bak.db left over from earlier, doing nothing when that file is
     * absent or not a regular file.
     */
    public static void uploadExistingBackup() {
        Context appContext = JZApp.getAppContext();
        File dir = new File(appContext.getFilesDir().getParent() + "/databases/");
        File copyDb = new File(dir, BACKUP_DB_NAME);
        if (copyDb.exists() && copyDb.isFile()) {
            SignatureService.startUploadLog(appContext, null, copyDb.getAbsolutePath());
        }
    }
}
