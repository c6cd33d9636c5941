/*
 * Keeps downloaded skin APK files in step with the server's skin list. getSkinSaveDir finds and
 * remembers a folder for the files, and the list moves as JSON between the network
 * (loadSkinListFromNet), the cache file skinList.json (cacheSkinList, readSkinListFromCache) and
 * callers. checkSkinUpdate runs while the stored skin version is not "2.5.0": on an io thread it
 * reads the cached list and finds which skins are on disk, and then clearSkinCache deletes them
 * and stamps the version. reDownloadSkins then fetches a fresh list and queues those skins again.
 * getSkinListObservable serves normal list loading, and autoCheckAndUpdateDownloadedSkins
 * refreshes files already on disk over Wi-Fi.
 */
package com.lormevio.accounting.jz.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SkinBgHelper;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SkinManageHelper {

    /**
     * Preference key for the last resolved save directory path; getSkinSaveDir reuses that path
     * only while it still names an existing directory.
     */
    private final static String spSkinSaveDirKey = "SP_SKIN_SAVE_DIR";

    /**
     * Cache-directory file in which the skin list response is stored as JSON and read back
     * whenever a method here needs the list offline.
     */
    public final static String skinListFileName = "skinList.json";

    //皮肤版本号 key，与version一致说明已更新
    private static final String skinVersionKey = "SKIN_VERSION";

    private static Logger logger = new Logger("SkinManageHelper");


    /**
     * Parses an APK archive without installing it and returns its package name, or null when
     * PackageManager cannot read the file; checkSkinUpdate compares this with the current skin
     * name to find the skin in use.
     */
    private static String getPackageNameFromApk(Context context, File pathName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(pathName.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

        return info != null ? info.packageName : null;
    }

    /**
     * 获取皮肤保存目录，可读可写
     */
    public static File getSkinSaveDir(Context context) {
        String savedPath = UserPrefs.getString(context, spSkinSaveDirKey);
        if (!TextUtils.isEmpty(savedPath)) {
            File saveDir = new File(savedPath);
            if (saveDir.isDirectory() && saveDir.exists())
                return saveDir;
        }

        // The default is a "skins" folder under the app's external files directory; when that
        // cannot be read or written, the internal cache directory is used instead.
        File saveDir = new File(context.getExternalFilesDir(null), "skins");
        if (!saveDir.exists() || !saveDir.isDirectory())
            saveDir.mkdirs();

        if (!saveDir.canRead() || !saveDir.canWrite()) {
            saveDir = context.getCacheDir();
        }

        String path = saveDir.getAbsolutePath();
        // The chosen path is saved even when it is the cache-directory fallback, so later calls
        // keep returning that fallback while it exists.
        UserPrefs.putString(context, spSkinSaveDirKey, path);

        return saveDir;
    }

    /**
     * 检查皮肤版本，
     * <pre>流程：
     *      1、比对皮肤版本号和本地保存的版本号，判断皮肤版本是否已更新
     *      2、皮肤版本已更新，从缓存的皮肤列表获取本地已下载的皮肤id
     *      3、清除所有本地皮肤下载文件
     *      4、重新下载之前已下载的皮肤，当前使用的皮肤下载后重新选用
     * </pre>
     */
    public static void checkSkinUpdate() {
        final Context appContext = JZApp.getAppContext();

        // Both consumers at the end of this method call clearSkinCache, which stores "2.5.0" under
        // this key, so once a run finishes every later call returns here.
        String skinVersion = UserPrefs.getString(appContext, skinVersionKey);
        if ("2.5.0".equals(skinVersion))
            return;

        Log.e("---", "skin version changed, try update them");

        //当前使用的皮肤
        final String skinName = SkinManager.getInstance().getCurrentSkinName();
        SkinManager.getInstance().restoreDefaultSkin();

        // Set by the map stage when the in-use skin's file is found and read by the success
        // consumer; it stays -1 when no file matched, and then no download gets the reload
        // callback.
        final AtomicInteger defaultSkinId = new AtomicInteger(-1);

        Observable.create(new ObservableOnSubscribe<ApiResponse<SkinListData>>() {

            @Override
            public void subscribe(ObservableEmitter<ApiResponse<SkinListData>> e) throws Exception {

                // A built-in skin has no file to fetch, so its background is applied at once.
                if (SkinBgHelper.isDefaultSkin(skinName)) {
                    SkinBgHelper.applySkinBg(appContext, skinName);
                }

                File cacheFile = new File(appContext.getCacheDir(), skinListFileName);

                try {
                    ApiResponse<SkinListData> skinApiResponse = readSkinListFromCache(cacheFile);

                    // A missing or unparsed cache ends in onError; the error consumer still
                    // deletes the files, and the onComplete below has no effect after an error.
                    if (skinApiResponse != null && skinApiResponse.getResult() != null) {
                        e.onNext(skinApiResponse);
                    } else {
                        e.onError(new RuntimeException("no cache skin find.."));
                    }

                } catch (Exception ex) {
                    logger.d("checkApkSkinUpdate failed!", ex);
                    e.onError(ex);
                }

                e.onComplete();
            }
        })
        .map(new Function<ApiResponse<SkinListData>, List<Integer>>() {
            @Override
            public List<Integer> apply(ApiResponse<SkinListData> response) throws Exception {
                return mapSkinListToIds(response);
            }

            // 找出本地已下载皮肤的id，当前使用的皮肤排在首位
            public List<Integer> mapSkinListToIds(ApiResponse<SkinListData> skinList) {
                if (skinList == null)
                    return null;

                //映射文件名->皮肤ID
                HashMap<String, Integer> fileToIdMap = new HashMap<String, Integer>();
                // Keyed by the file name fileNameForUrl builds from each skin URL, which is how
                // files in the save directory are matched back to skin IDs; files with other names
                // are skipped.
                for (SkinDetailData d : skinList.getResult().getSkins()) {
                    fileToIdMap.put(DownloadService.fileNameForUrl(d.getSkinUrl()), d.getSkinId());
                }

                boolean isWifi = AppUtils.isWifiConnected(appContext);

                // 其他已下载的皮肤是否同步
                boolean isSynSkin = true;
                String value = UserPrefs.getString(JZApp.getAppContext(), "SP_KEY_SYNC_ALL_NET");
                // Other skins are fetched again only on Wi-Fi or when the preference is exactly
                // "true"; on mobile data with the preference unset, the list holds at most the
                // in-use skin's ID.
                if (!isWifi && (value == null || !"true".equals(value))) {
                    isSynSkin = false;
                }

                List<Integer> downloadedList;
                File externalDir = getSkinSaveDir(JZApp.getAppContext());
                if (externalDir == null || !externalDir.exists() || !externalDir.isDirectory()) {
                    return null;
                } else {
                    downloadedList = new ArrayList<Integer>(fileToIdMap.size());
                    File[] skinFiles = externalDir.listFiles();
                    for (File skinFile : skinFiles) {
                        if (!fileToIdMap.containsKey(skinFile.getName())) {
                            continue;
                        }
                        // The in-use skin is recognised by its APK package name, put at index 0
                        // and its ID kept in defaultSkinId; reDownloadSkins walks the server list
                        // order, so the reload callback depends on defaultSkinId, not on this
                        // position.
                        if (!TextUtils.isEmpty(skinName) &&
                                skinName.equals(getPackageNameFromApk(appContext, skinFile))) {//当前使用的皮肤
                            downloadedList.add(0, fileToIdMap.get(skinFile.getName()));
                            defaultSkinId.set(fileToIdMap.get(skinFile.getName()));
                        } else if (isSynSkin) {
                            downloadedList.add(fileToIdMap.get(skinFile.getName()));
                        }
                    }
                }

                return downloadedList;
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<List<Integer>>() {
                // Deleting runs first because reDownloadSkins queues new files into the skins
                // folder; in the other order the fresh downloads could be deleted.
                @Override
                public void accept(List<Integer> downloadedSkinIds) throws Exception {
                    // 已下载的皮肤清空
                    clearSkinCache(appContext);

                    // 上述清空缓存后，需要重新下载已下载的皮肤
                    if (downloadedSkinIds != null && downloadedSkinIds.size() > 0)
                        reDownloadSkins(JZApp.getAppContext(), downloadedSkinIds, defaultSkinId.get());
                }
            },
            new Consumer<Throwable>() {
                // If the cache cannot be read, the downloaded skins are still wiped and the
                // version stamped, and none of them is fetched again.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    new Logger().d("checkSkinUpdate failed!", throwable);
                    clearSkinCache(appContext);
                }
            });
    }

    /**
     * 清除已下载的皮肤资源
     */
    private static void clearSkinCache(Context context) {
        // 已下载的皮肤清空
        File externalDir = getSkinSaveDir(JZApp.getAppContext());
        // Every file in the save directory is deleted, not only those named in the skin list; the
        // version is written even when the directory is missing.
        if (externalDir != null && externalDir.exists() && externalDir.isDirectory()) {
            File[] oldSkins = externalDir.listFiles();
            for (File oldSkin : oldSkins) {
                oldSkin.delete();
            }
        }

        // 写入皮肤版本号
        UserPrefs.putString(context, skinVersionKey, "2.5.0");
    }

    /**
     * Fetches a fresh list, rewrites the cache file with it and queues a download with a
     * notification for each skin whose ID is listed; when the skin matching defaultSkinId finishes
     * downloading, it is loaded into SkinManager. Any exception, including a response without a
     * result, is logged and ends the method.
     */
    private static void reDownloadSkins(Context context, List<Integer> downloadedSkinIds, int defaultSkinId) {
        if (downloadedSkinIds == null)
            return;

        // Runs on the scheduler chosen by subscribeOn(Schedulers.io()) after the old files are deleted; without
        // network it returns early and the deleted skins stay gone.
        logger.log("reDownloadAllSkins， 默认皮肤Id=%d, 已下载皮肤Ids=%s",
                defaultSkinId, Arrays.toString(downloadedSkinIds.toArray()));

        try {
            ApiResponse<SkinListData> skinApiResponse = loadSkinListFromNet(context);
            if (skinApiResponse == null) // 没网络
                return;

            File cacheFile = new File(context.getCacheDir(), skinListFileName);
            try {
                // A failed cache write is only logged; the downloads still use the list already in
                // memory.
                cacheSkinList(cacheFile, skinApiResponse);
            } catch (Exception e) {
                logger.d("cacheSkinList failed!", e);
            }

            List<SkinDetailData> allSkins = skinApiResponse.getResult().getSkins();

            // 重新下载已下载的皮肤
            if (downloadedSkinIds.size() > 0) {
                File skinSaveDir = new File(context.getExternalFilesDir(null), "skins");
                skinSaveDir.mkdirs();

                for (SkinDetailData skin : allSkins) {
                    if (downloadedSkinIds.contains(skin.getSkinId())) {//旧皮肤重新下载，默认皮肤选中
                        DownloadService.DownloadTask task = new DownloadService.DownloadTask(skin.getSkinUrl())
                                .setDirectory(skinSaveDir)
                                .setShowNotification(true)
                                .setTitle(skin.getSkinName() + "皮肤");

                        if (skin.getSkinId() == defaultSkinId) {
                            task.setCallback(new DownloadService.DownloadCallback() {
                                @Override
                                public void onComplete(File file) {
                                    SkinManager.getInstance().loadSkin(file.getAbsolutePath(), null);
                                }
                            });
                        }
                        DownloadService.enqueueDownload(context, task);
                    }
                }
            }

        } catch (Exception ex) {
            logger.d("reDownloadOldSkins failed!", ex);
        }
    }

    /**
     * 从本地缓存文件中读取皮肤列表
     * @param cacheFile 读取目标
     * @return 成功读取到对象返回对象，否则返回null
     * @throws Exception 本地读取发生异常
     */
    private static ApiResponse<SkinListData> readSkinListFromCache(File cacheFile) throws Exception {
        // Returns null when the file is absent; read or parse failures reach the caller, and the
        // stream is closed in every case.
        ApiResponse<SkinListData> skinList = null;

        if (cacheFile.exists() && cacheFile.isFile()) {
            InputStream is = null;
            try {
                is = new FileInputStream(cacheFile);
                TypeLiteral<ApiResponse<SkinListData>> typeLiteral = new TypeLiteral<ApiResponse<SkinListData>>() {
                };
                skinList = JsonIterator.deserialize(JZApp.getJsoniterConfig(), AppUtils.readStream(is), typeLiteral);
            } finally {
                AppUtils.closeQuietly(is);
            }
        }

        return skinList;
    }

    private static void cacheSkinList(File cacheFile, ApiResponse<SkinListData> skinApiResponse) throws Exception {
        OutputStream os = null;
        try {
            // Opened with append false, so each write replaces the whole file with the latest
            // response; if serialize throws, the stream is still closed and the exception reaches
            // the caller.
            os = new FileOutputStream(cacheFile, false);
            JsonStream.serialize(skinApiResponse, os);
        } finally {
            okhttp3.internal.Util.closeQuietly(os);
        }
    }

    private static ApiResponse<SkinListData> loadSkinListFromNet(Context context) throws Exception {
        // Returns null without connectivity; otherwise the Retrofit call runs synchronously on the
        // calling thread, and body() is null for an unsuccessful HTTP status.
        if (!AppUtils.isNetworkAvailable(context))
            return null;

        return JZApp.getJzNetApi()
                .getSkinList("4.2.1")
                .execute()
                .body();
    }

    /**
     * Each subscription first emits the cached list if it could be read, then the network list, so
     * a subscriber may receive two items. With a readable cache and no network it gets one item
     * and then completion; a network exception ends the stream with onError and no second item.
     */
    static Observable<ApiResponse<SkinListData>> getSkinListObservable(final Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<ApiResponse<SkinListData>>() {
            @Override
            public void subscribe(ObservableEmitter<ApiResponse<SkinListData>> e) throws Exception {
                File cacheFile = new File(appContext.getCacheDir(), skinListFileName);
                ApiResponse<SkinListData> skinList = null;
                try {
                    skinList = readSkinListFromCache(cacheFile);
                } catch (Exception ex) {
                    logger.d("readSkinListFromCache failed!", ex);
                }

                if (skinList != null) {
                    e.onNext(skinList);
                }

                try {
                    skinList = loadSkinListFromNet(appContext);
                } catch (Exception ex) {
                    e.onError(ex);
                    return;
                }

                if (skinList != null) {
                    // A code other than 1 is reported as an error that carries the server's code
                    // and description.
                    if (skinList.getCode() != 1) {
                        e.onError(new RuntimeException("loadSkinList failed! code=" + skinList.getCode() + "; desc=" + skinList.getDesc()));
                    } else {
                        e.onNext(skinList);
                    }

                    // 保存到缓存文件
                    try {
                        cacheSkinList(cacheFile, skinList);
                    } catch (Exception ex) {
                        logger.d("cacheSkinList failed!", ex);
                    }
                }

                e.onComplete();
            }
        });
    }

    /**
     * 自动检查并下载已下载包的最新版本
     */
    public static void autoCheckAndUpdateDownloadedSkins() {
        // The method makes a blocking network call, so a call from the main thread throws an
        // exception.
        if (Looper.getMainLooper() == Looper.myLooper())
            throw new RuntimeException("不能在UI线程调用此方法");

        // 检查是否 wifi 网络
        if (!AppUtils.isWifiConnected(JZApp.getAppContext())) return;
        try {
            // 获取时间
            long start = System.currentTimeMillis();
            ApiResponse<SkinListData> response = loadSkinListFromNet(JZApp.getAppContext());

            if (response == null || response.getResult() == null) {
                return;
            }
            long time = System.currentTimeMillis() - start;
            // A slow list request is taken as a poor connection: a 3200 ms fetch is logged and
            // nothing is queued, while a 2900 ms fetch carries on.
            if (time >= 3 * 1000) {
                logger.d("网络状态不佳，取消更新皮肤文件->获取皮肤列表耗时%dms", time);
                return;
            }

            List<SkinDetailData> allSkins = response.getResult().getSkins();
            if (allSkins == null) {
                return;
            }
            // Accepts a downloaded file only when it is an existing regular file that
            // PackageManager parses as an archive with a non-empty package name; an exception
            // during the check counts as a rejection.
            DownloadService.FileVerifier verifier = new DownloadService.FileVerifier() {
                @Override
                public boolean verify(File file) {
                    boolean success = false;
                    if (file != null && file.isFile() && file.exists()) {
                        try {
                            final PackageInfo info = JZApp.getAppContext().getPackageManager().
                                    getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (info == null || TextUtils.isEmpty(info.packageName)) {
                                return false;
                            }
                            success = true;
                        } catch (Exception e) {
                            logger.d("check file failed!", e);
                        }
                    }
                    return success;
                }
            };
            for (SkinDetailData skinDetail : allSkins) {
                String fileName = DownloadService.fileNameForUrl(skinDetail.getSkinUrl());
                File rootDir = getSkinSaveDir(JZApp.getAppContext());
                File file = new File(rootDir, fileName);
                // Only skins whose file is already in the save directory are queued, so nothing
                // new is added here; each download is checked with the verifier above.
                if (file.exists() || file.isFile()) {
                    // 只更新已下载的
                    DownloadService.DownloadTask task = new DownloadService.DownloadTask(skinDetail.getSkinUrl(), false)
                            .setDirectory(getSkinSaveDir(JZApp.getAppContext()))
                            .setTitle(skinDetail.getSkinName() + "皮肤")
                            .setShowNotification(true)
                            .setVerifier(verifier);
                    DownloadService.enqueueDownload(JZApp.getAppContext(), task);
                }
            }
        } catch (Exception e) {
            logger.d("autoCheckAndUpdateDownloadedSkins readSkinListFromNet failed!", e);
        }

    }

}
