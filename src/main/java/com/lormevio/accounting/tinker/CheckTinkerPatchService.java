/*
 * Checks the server in the background for a Tinker patch and, when one is offered, downloads and
 * installs it. Work arrives through enqueue as a JobIntentService job. onHandleWork skips when
 * offline, or when the last check is under three minutes old outside test builds. Otherwise it
 * records the check time, asks fetchPatchUrl for a download address and hands it to
 * DownloadService, whose completion callback passes the file to TinkerInstaller.
 */
package com.lormevio.accounting.tinker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.TinkerPatchInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

/**
 * 检查Tinker补丁更新
 */

public class CheckTinkerPatchService extends JobIntentService {
    private Logger logger = new Logger("CheckTinkerPatchService");
    private static final String lastCheckTimeKey = "LAST_CHECK_PATCH_TIME";
    /**
     * Derived from the class name, so every enqueue reuses the same job id, as JobIntentService
     * expects for work sent to one service.
     */
    public static final int jobId = CheckTinkerPatchService.class.getName().hashCode();

    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, CheckTinkerPatchService.class, jobId, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }
        String lastCheckTimeVal = UserPrefs.getString(this, lastCheckTimeKey);
        // A missing or empty stored value means no earlier check, so 0 makes the throttle below
        // always pass on the first run.
        long lastCheckTime = TextUtils.isEmpty(lastCheckTimeVal) ? 0 : Long.valueOf(lastCheckTimeVal);
        long currTime = System.currentTimeMillis();
        //保证每隔3分钟才尝试检测一遍(测试环境除外)
        if (!AppConfig.testBuild && currTime - lastCheckTime < 3 * 60 * 1000) {
            return;
        }
        // The time is saved before the request, so a failed or empty fetch also starts a new
        // three-minute wait.
        UserPrefs.putString(this, lastCheckTimeKey, String.valueOf(currTime));
        String patchUrl = fetchPatchUrl();
        if (!TextUtils.isEmpty(patchUrl)) {
            if (AppConfig.testBuild) {
                // onHandleWork runs on a worker thread, so the toast is posted to the UI handler.
                JZApp.getDefaultUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "检测到更新补丁包，更新中...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            logger.info("获取到tinker补丁包,地址: %s", patchUrl);
            // The API host is prepended to the returned patch path, and the file is saved under
            // tinker_patch in the app's private files directory; a download notification appears
            // only in test builds.
            DownloadService.enqueueDownload(this, new DownloadService.DownloadTask(AppUtils.prependApiHost(patchUrl))
                    .setDirectory(new File(getFilesDir(), "tinker_patch"))
                    .setCallback(new DownloadService.DownloadCallback() {
                        @Override
                        public void onComplete(File file) {
                            // Hands the downloaded file's absolute path to Tinker for
                            // installation, using the application context.
                            TinkerInstaller.onReceiveUpgradePatch(JZApp.getAppContext(), file.getAbsolutePath());
                        }
                    }).setShowNotification(AppConfig.testBuild)
            );
        }
    }

    /**
     * 检查是否有补丁更新
     * @return 补丁包下载地址
     */
    private String fetchPatchUrl() {
        String patchUrl = null;
        try {
            // blockingGet waits for the response, which the worker thread allows. Any failure,
            // including a network error, is swallowed and leaves the result null, so no download
            // starts.
            ApiResponse<TinkerPatchInfo> resp = JZApp.getJzNetApi().
                    checkTinkerPatch(BaseBuildInfo.appName, BaseBuildInfo.versionName, AppConfig.libTinkerVersion, BaseBuildInfo.channel).blockingGet();
            if (resp.isSuccess() && resp.getResult() != null) {
                patchUrl = resp.getResult().getPatchUrl();
            }
        } catch (Throwable ignore) {

        }
        return patchUrl;
    }
}
