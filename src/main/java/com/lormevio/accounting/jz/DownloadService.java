/*
 * Runs background work for the app on a JobIntentService: fetching update and start-page settings,
 * downloading files over HTTP with resume and conditional requests, and offering a downloaded APK
 * for install. Static helpers turn calls into intents carrying an action, and all of them are
 * queued under one job id; onHandleWork dispatches on that action. File downloads are handed over
 * through a shared static Vector of tasks. downloadFile reports progress through an event bus, an
 * optional notification and a per-task callback. Each download writes to a .tmp sibling, keeps
 * ETag and Last-Modified in a sibling ending in an underscore, and renames the .tmp to the final
 * name on success.
 */
package com.lormevio.accounting.jz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.StartData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.FeatureGate;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ZipUtils;
import com.jsoniter.output.JsonStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * JobIntentService handles each intent one at a time on a worker thread, so downloadFile may block
 * on the network. The notification fields below belong to the running instance, while the task
 * queue is static and outlives it.
 */
public class DownloadService extends JobIntentService {
    /**
     * Action strings that onHandleWork compares against; an intent with any other action is
     * ignored.
     */
    private static final String ACTION_DOWNLOAD_UPDATE_FORCE = "ACTION_DOWNLOAD_UPDATE_FORCE";
    private static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    private static final String ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE";

    /**
     * Extra keys for the forced-update intent; onHandleWork reads all three but requires only the
     * APK URL to be non-empty.
     */
    private static final String PARAM_APK_URL = "PARAM_APK_URL";
    private static final String PARAM_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String PARAM_VERSION_NAME = "PARAM_VERSION_NAME";

    /**
     * Minimum gap, in milliseconds, between progress events and notification refreshes in the
     * download loop.
     */
    private static final int PROGRESS_THROTTLE_MS = 400;
    private static final String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
    /**
     * Used as the JobIntentService job id for every enqueued intent; the progress notification
     * itself is posted under the hash of the app name string.
     */
    public static final int NOTIFICATION_ID = DownloadService.class.getName().hashCode();

    /**
     * Pending downloads shared between callers and the worker. enqueueDownload creates it lazily,
     * and onHandleWork reads it from index 0 and removes each task after handling it.
     */
    private static Vector<DownloadTask> downloadTasks;

    /**
     * Queues a job that refreshes update info, start-page settings and the user record through
     * fetchUpdateInfo.
     */
    public static void checkUpdate(Context ctx) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        startDownloadService(ctx, intent);
    }

    private Logger logger = new Logger("DownloadService");

    /**
     * Queues a blocking APK download; the worker skips it with an error log when apkUrl is empty.
     */
    public static void startForceUpdate(Context ctx, String versionName, String updateDesc, String apkUrl) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_UPDATE_FORCE);
        intent.putExtra(PARAM_APK_URL, apkUrl);
        intent.putExtra(PARAM_UPDATE_DESC, updateDesc);
        intent.putExtra(PARAM_VERSION_NAME, versionName);
        startDownloadService(ctx, intent);
    }

    /**
     * DownloadTask equality is by URL, so remove-then-add moves a queued task for the same URL to
     * the tail, replacing the old object. Each call queues one intent, and each intent handles at
     * most the current head task.
     */
    public static void enqueueDownload(Context ctx, DownloadTask task) {
        synchronized (DownloadService.class) {
            if (downloadTasks == null) {
                downloadTasks = new Vector<DownloadTask>(2);
            }
        }
        downloadTasks.remove(task);
        downloadTasks.add(task);

        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        startDownloadService(ctx, intent);
    }

    /**
     * Returns a read-only view of the live queue, or null before the first enqueue; the view
     * reflects later changes to the queue.
     */
    public static List<DownloadTask> getDownloadTasks() {
        return downloadTasks == null ? null : Collections.unmodifiableList(downloadTasks);
    }

    /**
     * Flags only the first task whose URL matches; the download loop notices the flag after its
     * next chunk. Returns true only when the flag went from false to true, and false when no task
     * matches or the task was already cancelled.
     */
    public static boolean cancelDownload(String url) {
        synchronized (DownloadService.class) {
            if (downloadTasks != null) for (DownloadTask task : downloadTasks) {
                if (task.url.equals(url)) {
                    if (task.cancelled) {
                        return false;
                    } else {
                        task.cancelled = true;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Flags a queued task with the same URL as cancelled, then deletes the final file and its .tmp
     * partial. The directory is the task's own, else the external cache, else the internal cache,
     * and the name comes from fileNameForUrl, so it targets what downloadFile writes in that
     * directory. The tag file ending in an underscore is left in place.
     */
    public static void deleteDownloadFiles(Context ctx, DownloadTask t) {
        synchronized (DownloadService.class) {
            if (downloadTasks != null) for (DownloadTask task : downloadTasks) {
                if (task.url.equals(t.url)) {
                    task.cancelled = true;
                    break;
                }
            }

            File dir = t.getDirectory() == null ? ctx.getExternalCacheDir() : t.getDirectory();
            if (dir == null) {
                dir = ctx.getCacheDir();
            }

            File file = new File(dir, fileNameForUrl(t.url));
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            file.delete();
            tmp.delete();
        }
    }

    /**
     * Every intent uses NOTIFICATION_ID as its job id, because JobIntentService expects a single
     * id per service class.
     */
    public static void startDownloadService(Context ctx, Intent intent) {
        enqueueWork(ctx, DownloadService.class, NOTIFICATION_ID, intent);
    }

    /**
     * Dispatches on the intent action. For ACTION_DOWNLOAD_FILE only the head of the queue is
     * taken; a cancelled head is dropped without any request. The head is removed whether or not
     * its download succeeded.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHECK_UPDATE.equals(action)) {
            fetchUpdateInfo();
        } else if (ACTION_DOWNLOAD_UPDATE_FORCE.equals(action)) {
            String url = intent.getStringExtra(PARAM_APK_URL);
            String desc = intent.getStringExtra(PARAM_UPDATE_DESC);
            String ver = intent.getStringExtra(PARAM_VERSION_NAME);
            if (TextUtils.isEmpty(url)) {
                new Logger().error("null apk url!");
            } else {
                downloadAndShowApk(url, ver, desc, true);
            }
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            if (downloadTasks != null && downloadTasks.size() > 0) {
                DownloadTask task = downloadTasks.get(0);
                if (!task.cancelled) {
                    downloadFile(task);
                }
                downloadTasks.remove(task);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes any progress notification left by this instance before the service goes away.
        dismissNotification();
        super.onDestroy();
    }

    /**
     * Progress notification and its custom view. showDownloadNotification sets them and
     * dismissNotification clears them; updateNotificationProgress does nothing while either is
     * null.
     */
    private Notification notification;
    private RemoteViews notificationViews;

    /**
     * Builds or refreshes the progress notification for a task whose total size is known. For a
     * task without showNotification, any existing notification is dismissed instead.
     */
    private void showDownloadNotification(DownloadTask task, long downSize) {
        if (task.showNotification) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and later the channel is created with high importance but no lights,
            // vibration or sound; creating an existing channel id again does not add a second
            // channel.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights (false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            // When the user has turned notifications off on API 24 or later, no notification is
            // built for this download.
            if (Build.VERSION.SDK_INT >= 24 && manager != null && !manager.areNotificationsEnabled()) {
                dismissNotification();
                return;
            }

            // An existing notification is reused and reset. With all sizes 0 and elapsed 1, the
            // speed is 0 and the remaining time computes as NaN, which casts to 0, so it shows 0%
            // and 0 seconds.
            if (notification != null && notificationViews != null) {
                updateNotificationProgress(0, 0, 0, 1);
            } else {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_download_notification);
                String name = task.title;
                if (TextUtils.isEmpty(name)) {
                    name = task.url;
                    int idx = name.lastIndexOf("/");
                    if (idx != -1 && idx < name.length() - 1) {
                        name = name.substring(idx + 1);
                    }
                }
                remoteViews.setTextViewText(R.id.file_name, name);
                // downSize here is the expected total size passed in by downloadFile, not the
                // bytes received so far.
                remoteViews.setTextViewText(R.id.file_size, AppUtils.formatFileSize(downSize, "0.00"));

                notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.logo_white)
                        .setChannelId(CHANNEL_ID)
                        .setDefaults(8)
                        .setVibrate(new long[]{0L})
                        .setSound(null)
                        .setContentIntent(task.pendingIntent)
                        .build();

                // The same custom view serves as the expanded layout on API 16 and later, and as
                // the collapsed layout on every version.
                if (Build.VERSION.SDK_INT >= 16) {
                    notification.bigContentView = remoteViews;
                }

                notification.contentView = remoteViews;
                notificationViews = remoteViews;
                // Posted under the app-name hash, the same id that dismissNotification cancels and
                // updateNotificationProgress re-posts.
                manager.notify(getString(R.string.app_name).hashCode(), notification);
            }
        } else {
            dismissNotification();
        }
    }

    /**
     * Cancels only when this instance posted a notification, then clears both fields so the next
     * download builds a fresh one.
     */
    private void dismissNotification() {
        if (this.notification != null) {
            NotificationManagerCompat.from(this).cancel(getString(R.string.app_name).hashCode());
            this.notification = null;
            this.notificationViews = null;
        }
    }

    /**
     * progress is a 0..1 fraction, total and downSize are byte counts for this request only, and
     * elapsed is milliseconds since it started. Example: 2,048,000 bytes in 2000 ms gives
     * 1,024,000 bytes/s. With a total of 10,240,000, the remaining 8,192,000 bytes take 8 seconds,
     * and the speed falls in the K/s branch as 1000.00K/s.
     */
    private void updateNotificationProgress(float progress, long total, long downSize, long elapsed) {
        if (notification != null && notificationViews != null) {
            notificationViews.setProgressBar(R.id.progress, 100, (int) (progress * 100.0f), false);
            // The percentage text uses one decimal, so 0.4567 gives 45.7%.
            notificationViews.setTextViewText(R.id.progress_text, String.format(Locale.CHINA, "%.1f", progress * 100) + "%");
            double speed = downSize * 1000.0 / elapsed;
            int time = (int) (0.5 + (total - downSize) / speed);
            StringBuilder sb = new StringBuilder();
            sb.append("剩余");
            // Times over 60 seconds are shown in whole minutes by integer division, so 119 seconds
            // shows as 1 minute; 60 seconds or less stays in seconds.
            if (time > 60) {
                sb.append(time / 60).append("分钟");
            } else {
                sb.append(time).append("秒");
            }
            sb.append(" 下载速度：");
            // Speed units step by 1024: below 1024 bytes/s the value is a whole number, then K, M
            // and G with two decimals each.
            if (speed < 1024) {
                sb.append((int) speed).append("bytes/s");
            } else if (speed < 1024 * 1024) {
                sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024)).append("K/s");
            } else if (speed < 1024 * 1024 * 1024) {
                sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024)).append("M/s");
            } else {
                sb.append(String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024 / 1024)).append("G/s");
            }
            notificationViews.setTextViewText(R.id.status, sb);
            NotificationManagerCompat.from(this).notify(getString(R.string.app_name).hashCode(), notification);
        }
    }

    /**
     * Fires three independent requests whose results arrive through callbacks: update info,
     * start-page settings and a user sync. Each one only logs its failures, and none depends on
     * another. The success consumers are raw types, so each casts the payload to the expected
     * ApiResponse type before handling it.
     */
    @SuppressWarnings("unchecked")
    private void fetchUpdateInfo() {
        JZApp.getJzNetApi().getAboutUs("com.lormevio.accounting.savemoney", UserPrefs.getString(this, "accessToken")).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleResponse((ApiResponse<AboutUsData>) o);
            }

            public void handleResponse(ApiResponse<AboutUsData> response) throws Exception {
                if (!response.isSuccess()) {
                    logger.error("get Update data failed!->" + response);
                } else {
                    applyUpdateInfo(response.getResult());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("get Update data failed!", throwable);
            }
        });

        // Sends the last stored start-page version, which applyStartConfig writes back after each
        // successful response.
        JZApp.getJzNetApi().getStartData(UserPrefs.getInt(this, "SP_START_VERSION", 0)).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleResponse((ApiResponse<StartData>) o);
            }

            public void handleResponse(ApiResponse<StartData> response) throws Exception {
                if (!response.isSuccess() || response.getResult() == null) {
                    logger.error("get start data failed!->" + response);
                } else {
                    applyStartConfig(response.getResult());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("get start data failed!", throwable);
            }
        });

        // The sync's completion needs no action; only its errors are logged.
        String uid = JZApp.getCurrentUser().getUserId();
        DataManager.getInstance().getUserService().syncUser(this, uid).subscribe(new Action() {
            @Override
            public void run() throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("syncUser failed!", throwable);
            }
        });
    }

    /**
     * Stores contact fields from the response, then decides how to offer an update. An update
     * exists only when the server version compares greater than the literal 4.2.1. Update type 1
     * is treated as forced: its details are persisted under the forceUpdate keys and, in the
     * foreground, the update screen opens in forced mode. Any other type clears those keys.
     */
    private void applyUpdateInfo(AboutUsData data) {
        UserPrefs.putString(getApplicationContext(), "mqgid", data.getMqgid());
        UserPrefs.putString(getApplicationContext(), "telephone", data.getTelephone());
        UserPrefs.putString(getApplicationContext(), "SP_ANNUAL_BILL", data.getAnnualBill());

        AboutUsData.App app = data.getApp();
        boolean hasUpdate = app != null && AppUtils.compareVersion(app.getVersionName(), "4.2.1") > 0;
        if (hasUpdate) {
            if ("1".equals(app.getUpdateType())) {
                UserPrefs.putBoolean(JZApp.getAppContext(), "forceUpdate", true);
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateUrl", app.getUrl());
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateMsg", app.getMessage());
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateVer", app.getVersionName());

                if (FeatureGate.isInForeground()) {
                    Intent intent = NotifyUpdateApkActivity.createIntent(this, app.getVersionName(), app.getMessage(), app.getUrl(), true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                UserPrefs.putBoolean(JZApp.getAppContext(), "forceUpdate", false);
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateUrl", "");
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateMsg", "");
                UserPrefs.putString(JZApp.getAppContext(), "forceUpdateVer", "");

                // Looks for an APK already fetched for this URL, in the apk subfolder of the
                // external cache and named by fileNameForUrl. This is the same path
                // downloadAndShowApk gives to downloadFile.
                File file = new File(new File(getExternalCacheDir(), "apk"), fileNameForUrl(app.getUrl()));
                boolean exists = file.exists() && file.isFile();
                // In the foreground the update screen opens with the local file when it exists,
                // otherwise with the URL. In the background a download starts only on Wi-Fi when
                // no file exists yet. It goes through the forced-update action, which passes force
                // to downloadAndShowApk and so bypasses the once-a-day hint limit.
                if (FeatureGate.isInForeground()) {
                    if (exists) {
                        Intent intent = NotifyUpdateApkActivity.createIntent(this, app.getVersionName(), app.getMessage(), file.getAbsolutePath());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = NotifyUpdateApkActivity.createIntent(this, app.getVersionName(), app.getMessage(), app.getUrl(), false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else if (!exists && AppUtils.isWifiConnected(this)) {
                    DownloadService.startForceUpdate(this, app.getVersionName(), app.getMessage(), app.getUrl());
                }
            }
        }
    }

    /**
     * Persists start-up settings; each block runs only when the response carries that section. The
     * invitation prefs are set to null when that section is absent.
     */
    private void applyStartConfig(StartData data) {
        if (data.getAmapWebKeys() != null) {
            HashSet<String> set = new HashSet<>(data.getAmapWebKeys());
            UserPrefs.putStringSet(getApplicationContext(), "SP_AMAP_WEB_KEYS", set);
        }

        StartData.Invitation s = data.getInvitation();
        if (s != null) {
            UserPrefs.putString(getApplicationContext(), "SP_INVITATION_STATE", "" + s.getState());
            UserPrefs.putString(getApplicationContext(), "SP_INVITATION_URL", s.getUrl());
        } else {
            UserPrefs.putString(getApplicationContext(), "SP_INVITATION_STATE", null);
            UserPrefs.putString(getApplicationContext(), "SP_INVITATION_URL", null);
        }

        StartData.StartPage start = data.getStartPage();
        if (start != null) {
            // 清空原有启动页数据
            UserPrefs.putString(this, "SP_START_BG1", "");
            UserPrefs.putString(this, "SP_START_LOTTIE", "");
            UserPrefs.putString(this, "SP_START_TEXTIMG", "");
            UserPrefs.putString(this, "SP_START_URI", "");
            UserPrefs.putString(this, "SP_START_VIDEO", "");
            // The version stored at the end is what fetchUpdateInfo sends next time. When a start
            // video exists but there is no Wi-Fi, the stored version is lowered by one, so the
            // next request reports an older version than the server's. With a status other than 1
            // the cleared values stay empty and the version is still stored.
            int version = start.getVersion();
            if (start.getStatus() == 1) {
                UserPrefs.putString(this, "SP_START_URI", start.getUri());
                String url = start.getVideoUrl();
                if (!TextUtils.isEmpty(url)) {
                    if (AppUtils.isWifiConnected(JZApp.getAppContext())) {
                        // The video downloads later on the worker queue; SP_START_VIDEO is set
                        // only when the callback receives an existing file.
                        DownloadTask task = new DownloadTask(AppUtils.prependApiHost(url));
                        task.setDirectory(getFilesDir()).setCallback(new DownloadService.DownloadCallback() {
                            @Override
                            public void onComplete(File file) {
                                if (file != null && file.exists()) {
                                    UserPrefs.putString(JZApp.getAppContext(), "SP_START_VIDEO", file.getAbsolutePath());
                                }
                            }
                        });
                        DownloadService.enqueueDownload(getApplicationContext(), task);
                    } else { // 非wifi时不下载，版本号减一
                        --version;
                    }
                } else {
                    UserPrefs.putString(JZApp.getAppContext(), "SP_START_VIDEO", null);
                }
                // Queues the page asset for the configured type after any video download.
                applyStartImage(start);
            }
            UserPrefs.putInt(this, "SP_START_VERSION", version);
        }
    }

    /**
     * Type 0 downloads a screen-sized variant of the background image, type 1 a zipped Lottie
     * animation, and type 2 an image plus a text description; any other type does nothing. Every
     * download goes through enqueueDownload, so these callbacks run later on the worker thread
     * inside downloadFile.
     */
    private void applyStartImage(StartData.StartPage info) {
        switch (info.getType()) {
            case 0:
                DownloadTask task = new DownloadTask(buildTempFileName(AppUtils.prependApiHost(info.getImageUrl())));
                task.setDirectory(getFilesDir()).setCallback(new DownloadService.DownloadCallback() {
                    @Override
                    public void onComplete(File file) {
                        if (file != null && file.exists()) {
                            // The image is downscaled in place before its path is stored as the
                            // start background.
                            scaleImageToScreen(file);
                            UserPrefs.putString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                        }
                    }
                });
                DownloadService.enqueueDownload(getApplicationContext(), task);
                break;
            case 1:
                if (info.getLottie() != null) {
                    DownloadTask task1 = new DownloadTask(AppUtils.prependApiHost(info.getLottie().getUrl()));
                    task1.setDirectory(getFilesDir()).setCallback(new DownloadService.DownloadCallback() {
                        @Override
                        public void onComplete(File file) {
                            unzipLottieAnimation(file);
                        }
                    });

                    DownloadService.enqueueDownload(getApplicationContext(), task1);
                }
                break;
            case 2:
                StartData.StartPage.TextImage extra = info.getTextImage();
                if (extra != null) {
                    if (!TextUtils.isEmpty(extra.imageUrl())) {
                        DownloadTask task2 = new DownloadTask(buildTempFileName(extra.imageUrl()));
                        task2.setDirectory(getFilesDir()).setCallback(new DownloadService.DownloadCallback() {
                            @Override
                            public void onComplete(File file) {
                                if (file != null && file.exists()) {
                                    scaleImageToScreen(file);
                                    UserPrefs.putString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                                }
                            }
                        });
                        DownloadService.enqueueDownload(getApplicationContext(), task2);
                    }

                    // The text-image description is saved as JSON in textimg.json. The pref is set
                    // in finally, so it points to the file even when serialization failed.
                    File dir = getFilesDir();
                    File file = new File(dir, "textimg.json");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        JsonStream.serialize(extra, fos);
                    } catch (Exception e) {
                        logger.error("save textimgfile failed", e);
                    } finally {
                        UserPrefs.putString(JZApp.getAppContext(), "SP_START_TEXTIMG", file.getAbsolutePath());
                        okhttp3.internal.Util.closeQuietly(fos);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inserts the screen resolution string before the last dot of the host-prefixed URL. Example:
     * with resolution R, .../bg.jpg becomes .../bg_R.jpg. A URL without a dot comes back with only
     * the host prefix applied.
     */
    @NonNull
    private String buildTempFileName(String url) {
        String size = AppUtils.getScreenResolution();
        String apiHostUrl = AppUtils.prependApiHost(url);
        int idx = apiHostUrl.lastIndexOf(".");
        if (idx != -1 && idx < apiHostUrl.length()) {
            apiHostUrl = apiHostUrl.substring(0, idx) + "_" + size + apiHostUrl.substring(idx);
        }
        return apiHostUrl;
    }

    /**
     * Empties the lottie folder in internal files, unzips the archive into it, and stores the file
     * URI of the first .json entry found as the start background. The zip is deleted only after a
     * successful unzip; on IOException it is kept and the error is logged.
     */
    private void unzipLottieAnimation(File file) {
        if (file != null && file.exists()) {
            File lottie = new File(getFilesDir(), "lottie");
            if (!lottie.exists() || !lottie.isDirectory()) {
                lottie.mkdirs();
            }
            File[] files = lottie.listFiles();
            for (File f : files) {
                f.delete();
            }

            try {
                ZipUtils.unzip(file, lottie);
                files = lottie.listFiles();
                File jsonFile = null;
                for (File f : files) {
                    if (f.getName().endsWith(".json")) {
                        jsonFile = f;
                        break;
                    }
                }
                if (jsonFile != null) {
                    UserPrefs.putString(JZApp.getAppContext(), "SP_START_BG1", Uri.fromFile(jsonFile).toString()); // 这里把背景换成了lottie json
                }
                file.delete();
            } catch (IOException e) {
                logger.error("unzip lottie anim failed!", e);
            }
        }
    }

    /**
     * Reads only the image bounds first. When the image is much larger than the screen, it decodes
     * at a reduced sample size and overwrites the file as a JPEG at quality 100. The ratio is the
     * larger of the height and width factors, and its fraction rounds up from 0.3. Example:
     * 1600x2400 on a 1080x1920 screen gives factors 1.25 and 1.48, ratio 1.48, sample size 2.
     * Images under 1.3 times the screen are left untouched and the method returns true.
     */
    private boolean scaleImageToScreen(File file) {
        boolean result = true;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int width = options.outWidth;
            int height = options.outHeight;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            float ratio = Math.max(height / (screenHeight * 1.0f), width / (screenWidth * 1.0f));
            int samplerSize = (int) ratio;
            if (ratio - samplerSize >= 0.3f) {
                ++samplerSize;
            }
            if (samplerSize > 1) {
                options.inSampleSize = samplerSize;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                FileOutputStream os = new FileOutputStream(file);
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
        } catch (Exception e) {
            logger.error("setImgToScreenSize failed!", e);
            result = false;
        }
        return result;
    }

    /**
     * Downloads the APK synchronously on the worker thread into the apk folder of the external
     * cache, with a visible notification titled by the URL's last segment. A resulting file is
     * installed directly when the app is in the foreground, otherwise it is offered through an
     * install notification; failures are logged.
     */
    private void downloadAndShowApk(String url, String ver, String desc, boolean foreUpdate) {
        try {
            String filename = url;
            int index = url.lastIndexOf("/");
            if (index != -1 && index < url.length() - 1) {
                filename = url.substring(index + 1);
            }
            File apk = downloadFile(new DownloadTask(url).setDirectory(new File(getExternalCacheDir(), "apk")).setShowNotification(true).setTitle(filename));
            if (apk != null && apk.isFile()) {
                if (FeatureGate.isInForeground()) {
                    AppUtils.installApk(getApplicationContext(), apk);
                } else {
                    showInstallNotification(apk, desc, foreUpdate);
                }
            }
        } catch (Exception e) {
            logger.error("downloadAndShowApk failed!", e);
        }
    }

    /**
     * Shows the install notification at most once per calendar day, tracked by storing today's
     * yyyy-MM-dd string, unless forceUpdate is set. The view intent carries a URI from
     * ImageUtils.getFileUri and grants read permission. The notification uses the file path as its
     * tag and id 1, separate from the progress notification.
     */
    private void showInstallNotification(File file, String desc, boolean forceUpdate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String curDateStr = sdf.format(new Date());
        // 一天只需要提醒一次
        if (forceUpdate || !curDateStr.equals(UserPrefs.getString(this, "SP_KEY_UPDATE_HINT_TIME"))) {
            UserPrefs.putString(this, "SP_KEY_UPDATE_HINT_TIME", curDateStr);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(ImageUtils.getFileUri(this, file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Notification notification = AppUtils.buildNotification(this, PendingIntent.getActivity(this, 0, intent, 0), "已准备好安装包,点击安装", desc);
            NotificationManagerCompat.from(this).notify(file.getPath(), 1, notification);
        }
    }

    /**
     * Builds a local name from the MD5 of the full host-prefixed URL plus its last path segment,
     * so equal segments from different URLs do not collide. Example: .../x/app.apk becomes
     * <md5>_app.apk. A URL ending in a slash, or with no slash, gives the bare hash.
     */
    public static String fileNameForUrl(String url) {
        String apiHostUrl = AppUtils.prependApiHost(url);
        String filename = apiHostUrl;
        int index = apiHostUrl.lastIndexOf("/");
        if (index != -1 && index < apiHostUrl.length() - 1) {
            String md5 = AppUtils.md5(apiHostUrl, false);
            filename = md5 + "_" + apiHostUrl.substring(index + 1);
        } else {
            filename = AppUtils.md5(apiHostUrl, false);
        }
        return filename;
    }

    /**
     * Prefers the external cache and falls back to the internal cache when the external one is
     * unavailable or does not exist.
     */
    public static File getDownloadDir(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir == null || !dir.exists()) {
            dir = ctx.getCacheDir();
        }
        return dir;
    }

    /**
     * Blocking download of one task. Bytes go into a .tmp sibling of the fileNameForUrl name, and
     * a tag file keeps ETag and Last-Modified. Returns the file on success or on an unchanged 304,
     * and null in any other case. Events posted use state 0 while progressing, 1 when done, 2 on
     * an error or failed verification, and 3 when cancelled.
     */
    private File downloadFile(DownloadTask task) {
        String url = AppUtils.prependApiHost(task.url);
        File dir = task.directory == null ? getDownloadDir(this) : task.directory;
        File file = new File(dir, fileNameForUrl(url));

        boolean fileExists = file.exists() && file.isFile();
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        // A missing .tmp has length 0, so a fresh download asks for bytes=0-.
        long downedSize = tmp.length();

        //检查缓存
        String[] cacheTag = readCacheTags(file);
        Request.Builder builder = new Request.Builder();
        // Conditional and range headers are sent only when a tag file exists from an earlier
        // response. With a finished file present, If-None-Match and If-Modified-Since let the
        // server answer 304. The Range header resumes the partial, so 300 bytes already in .tmp
        // sends bytes=300-.
        if (cacheTag != null) {
            try {
                if (fileExists) { // 缓存文件存在，发送dynamic head
                    if (!TextUtils.isEmpty(cacheTag[0])) {
                        builder.header("If-None-Match", cacheTag[0]);
                    }
                    if (!TextUtils.isEmpty(cacheTag[1])) {
                        builder.header("If-Modified-Since", cacheTag[1]);
                    }
                }
                // 设置断点续传
                builder.header("Range", "bytes=" + downedSize + "-");
                // Without a finished file, If-Range carries the ETag, or Last-Modified when there
                // is no ETag, so a changed resource is sent whole with 200 instead of a mismatched
                // range.
                if (!fileExists && (!TextUtils.isEmpty(cacheTag[0]) || !TextUtils.isEmpty(cacheTag[1]))) {
                    builder.header("If-Range", TextUtils.isEmpty(cacheTag[0]) ? cacheTag[1] : cacheTag[0]);
                }
            } catch (Exception ignore) {
            }
        }

        InputStream in = null;
        FileOutputStream fos = null;
        Response resp = null;
        try {
            // FORCE_NETWORK bypasses OkHttp's cache, so reuse is decided only by the conditional
            // headers built here.
            Request request = builder.get().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            resp = JZApp.getOkHttpClient().newCall(request).execute();
            if (!resp.isSuccessful()) {
                // A 416 response means the server cannot satisfy the requested range. The .tmp is
                // deleted and, if that succeeds, the download restarts by recursion from byte 0.
                if (resp.code() == 416) { // 删除temp文件，删除成功则重新下载
                    if (tmp.delete()) {
                        downloadFile(task);
                    }
                    return null;
                } else if (resp.code() == 304 && fileExists) { // 服务端文件未改变
                    logger.info("文件未改变，不下载->(%s)", url);
                    if (task.isResumable()) {
                        JZApp.getEBus().post(new DownloadEvent(task, 1, 1.0f));
                    }
                    if (task.callback != null) {
                        task.callback.onComplete(file);
                    }
                    return file;
                } else {
                    // Other status codes go to the catch below, which posts a failure event.
                    throw new RuntimeException("unknown response code->" + resp.code());
                }
            } else {
                in = resp.body().byteStream();
                // A 206 means the server honoured the range, so the body is appended to the
                // partial and the total is the bytes already held plus Content-Length. Example:
                // 300 bytes held and a Content-Length of 700 give 1000. On 200 the .tmp is
                // overwritten and the total is Content-Length alone.
                boolean rangeSupport = resp.code() == 206;
                long contentLen;
                boolean hasSize = !TextUtils.isEmpty(resp.header("Content-Length"));
                if (hasSize) {
                    contentLen = Long.valueOf(resp.header("Content-Length"));
                } else {
                    // Without Content-Length the size stays unknown: no notification is shown,
                    // progress is reported as 0, and any final length is accepted.
                    contentLen = Long.MAX_VALUE >> 1;
                }
                long totalSize = rangeSupport ? downedSize + contentLen : contentLen;

                // Tags are written as soon as the headers arrive, so an interrupted transfer can
                // later send If-Range. When the response has neither header, the tag file is
                // deleted.
                writeCacheTags(file, resp.header("ETag"), resp.header("Last-Modified"));

                if (hasSize) {
                    logger.info("下载文件->%s,大小:%s(%s),支持断点续传%b", url, AppUtils.formatFileSize(contentLen, "0.00"), AppUtils.formatFileSize(totalSize, "0.00"), rangeSupport);
                } else {
                    logger.info("下载文件->%s,大小:未知", url);
                }

                // The parent folder is created only when it is absent; failing to create it ends
                // the download with null.
                if (!tmp.exists()) {
                    File parent = tmp.getParentFile();
                    if (parent == null || !parent.exists()) {
                        if (!tmp.getParentFile().mkdirs()) {
                            logger.error("下载文件无法创建相关文件夹！");
                            return null;
                        }
                    }
                }

                fos = new FileOutputStream(tmp, rangeSupport);
                int len;
                float p;
                long t = System.currentTimeMillis();
                long last = t;
                long downloadedTotalSize = downedSize;
                // The notification starts only for a known size, and showDownloadNotification
                // still checks the task's showNotification flag.
                if (hasSize) {
                    showDownloadNotification(task, totalSize);
                }
                byte[] buff = new byte[4096];
                while ((len = in.read(buff, 0, buff.length)) != -1) {
                    fos.write(buff, 0, len);
                    downloadedTotalSize += len;
                    if (hasSize) {
                        p = downloadedTotalSize / (totalSize * 1.0f);
                    } else {
                        p = 0.0f;
                    }
                    // Cancellation is checked after each chunk of up to 4096 bytes has been
                    // written, so bytes read before the check stay in .tmp.
                    if (task.cancelled) {
                        JZApp.getEBus().post(new DownloadEvent(task, 3, p));
                        break;
                    }
                    long cur = System.currentTimeMillis();
                    // Progress is throttled to one event per 400 ms. The notification gets sizes
                    // for this request only, meaning totals minus the bytes held before it, plus
                    // the elapsed time, so the speed reflects the current transfer.
                    if (cur - last >= PROGRESS_THROTTLE_MS) {
                        last = cur;
                        if (hasSize) {
                            if (notification != null) {
                                updateNotificationProgress(p, totalSize - downedSize, downloadedTotalSize - downedSize, last - t);
                            }
                        }
                        JZApp.getEBus().post(new DownloadEvent(task, 0, p));
                    }
                }
                fos.flush();

                boolean downloadSuccess = false;
                // Success requires the .tmp length to equal the expected total when that total is
                // known; the optional verifier then checks the content before the swap.
                if (tmp.exists() && (!hasSize || tmp.length() == totalSize)) {
                    boolean verified;
                    if (task.verifier != null) {
                        verified = task.verifier.verify(tmp);
                    } else {
                        verified = true;
                    }

                    if (verified) {
                        // The old file is removed before the rename. If renaming fails, the .tmp
                        // itself is returned and passed to the callback.
                        if (fileExists) {
                            //删除旧文件
                            if (!file.delete()) {
                                file.deleteOnExit();
                            }
                        }
                        //重命名tmp文件为正式文件
                        if (!tmp.renameTo(file)) {
                            file = tmp;
                        }
                        downloadSuccess = true;
                        // Completion events are posted only for resumable tasks, while the
                        // callback runs for every verified download.
                        if (task.isResumable()) {
                            JZApp.getEBus().post(new DownloadEvent(task, 1, 1.0f));
                        }
                        if (task.callback != null) {
                            task.callback.onComplete(file);
                        }
                        logger.debug("文件下载完成，大小%s, url=%s", AppUtils.formatFileSize(file.length(), "0.00"), url);
                    } else {
                        JZApp.getEBus().post(new DownloadEvent(task, 2, 1.0f));
                        logger.error("下载文件校验失败！%s", url);
                    }
                }
                if (downloadSuccess) {
                    return file;
                }
            }
        } catch (Exception e) {
            // Any exception, including an unexpected status code, posts state 2 and returns null.
            JZApp.getEBus().post(new DownloadEvent(task, 2, 1.0f));
            new Logger().error("download file failed, url->" + url, e);
        } finally {
            // The progress notification is removed after every attempt, and the stream, file and
            // response are closed even on failure.
            if (notification != null) {
                dismissNotification();
            }
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(fos);
            AppUtils.closeQuietly(resp);
        }
        return null;
    }

    /**
     * Reads the tag file, which is the final path plus an underscore: line one holds the ETag and
     * line two Last-Modified, and either may be empty. Returns null when the file is absent or
     * unreadable, which disables the conditional and range headers. A missing second line reads as
     * null.
     */
    private String[] readCacheTags(File file) {
        FileReader fr = null;
        try {
            File cache = new File(file.getAbsolutePath() + "_");
            if (cache.exists()) {
                fr = new FileReader(cache);
                BufferedReader reader = new BufferedReader(fr);
                String etag = reader.readLine();
                String lastModify = reader.readLine();
                return new String[]{etag, lastModify};
            }
        } catch (Exception ignore) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fr);
        }
        return null;
    }

    /**
     * Rewrites the tag file with ETag and Last-Modified on separate lines, writing an empty line
     * for an absent value. When both values are absent, the file is deleted instead. Returns
     * whether the write or delete succeeded.
     */
    private boolean writeCacheTags(File file, String etag, String lastModify) {
        boolean result = false;
        FileWriter fw = null;
        BufferedWriter writer = null;
        try {
            File cache = new File(file.getAbsolutePath() + "_");
            if (TextUtils.isEmpty(etag) && TextUtils.isEmpty(lastModify)) {
                result = cache.delete();
            } else {
                fw = new FileWriter(cache, false);
                writer = new BufferedWriter(fw);
                writer.write(etag == null ? "" : etag);
                writer.write('\n');
                writer.write(lastModify == null ? "" : lastModify);
                writer.flush();
                result = true;
            }
        } catch (Exception ignore) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fw);
        }
        return result;
    }

    /**
     * Posted on the app event bus from downloadFile. state is 0 for throttled progress, 1 on
     * completion or 304, 2 on an error or failed verification, and 3 on cancel. progress is a 0..1
     * fraction, and it is 0 when the size is unknown.
     */
    public static class DownloadEvent {
        public final int state;
        public final float progress;
        public final DownloadTask task;

        public DownloadEvent(DownloadTask task, int state, float progress) {
            this.task = task;
            this.state = state;
            this.progress = progress;
        }
    }

    /**
     * Called on the worker thread inside downloadFile with the final file, or with the .tmp if
     * renaming failed.
     */
    public interface DownloadCallback {
        void onComplete(File file);
    }

    /**
     * Checked on the complete .tmp before it replaces the final file; returning false posts state
     * 2 and leaves the existing final file untouched.
     */
    public interface FileVerifier {
        boolean verify(File file);
    }

    /**
     * One download request. Queue replacement, cancellation lookup and equality all key on the
     * URL, and the setters return this so calls can be chained.
     */
    public static class DownloadTask implements Serializable {
        private final String url;
        private File directory;
        private boolean showNotification;
        private DownloadCallback callback;
        private String title;
        private PendingIntent pendingIntent;
        private FileVerifier verifier;
        /**
         * In the shown code this flag only decides whether state 1 events are posted; Range
         * headers are sent regardless of it.
         */
        private boolean resumable;
        /**
         * cancelDownload or deleteDownloadFiles write this from the callers' threads, and the
         * worker's download loop reads it; volatile makes that write visible to the worker.
         */
        volatile boolean cancelled;

        public DownloadTask(String url) {
            this.url = url;
            // Tasks built with only a URL are resumable by default.
            this.resumable = true;
        }

        public DownloadTask(String url, boolean resumable) {
            this.url = url;
            this.resumable = resumable;
        }

        public DownloadTask setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        public DownloadTask setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public DownloadTask setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadTask setVerifier(FileVerifier verifier) {
            this.verifier = verifier;
            return this;
        }

        public DownloadTask setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public DownloadTask setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public File getDirectory() {
            return directory;
        }

        public boolean isShowNotification() {
            return showNotification;
        }

        public boolean isResumable() {
            return resumable;
        }

        /**
         * Equality by URL is what lets enqueueDownload's remove find and replace a queued task for
         * the same address.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DownloadTask && url.equals(((DownloadTask) obj).url);
        }
    }
}
