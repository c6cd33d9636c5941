/*
 * Handles the outcome of applying a Tinker patch: it stops the patch service process, tells the
 * user on success, deletes the raw patch file and restarts the app process so that the patch takes
 * effect. The restart happens at once when TinkerUtils reports the app in the background.
 * Otherwise a ScreenOffWaiter defers it until the next screen-off broadcast. Failures are only
 * logged, and the raw file stays in place.
 */
package com.lormevio.accounting.tinker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.lormevio.accounting.jz.JZApp;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

/**
 * 补丁处理结果回调
 */

public class TinkerResultService extends DefaultTinkerResultService {

    private static final String TAG = "Tinker.TinkerResultService";
    @Override
    public void onPatchResult(PatchResult result) {
        // With a null result only this log runs, so the patch service process is not killed
        // either.
        if (result == null) {
            TinkerLog.e(TAG, "TinkerResultService received null result!!!!");
            return;
        }

        // 杀死TinkerPatchService进程
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        if (result.isSuccess) {
            TinkerLog.i(TAG, "apply tinker patch OK: %s", result.toString());
            // The toast is posted through JZApp's default UI handler instead of being shown
            // directly from this callback.
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "已修复bug，建议重启app", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.e("tinker", "apply tinker patch failed!->" + result.toString());
        }

        if (result.isSuccess) {
            // Deleting the raw patch and the restart logic below both run only after a successful
            // patch.
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            // Restart right away in background, otherwise once the screen turns off
            if (checkIfNeedKill(result)) {
                if (TinkerUtils.isInBackground()) {
                    TinkerUtils.restartProcess(this);
                } else {
                    TinkerLog.i(TAG, "tinker wait restart!");
                    new ScreenOffWaiter(getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            TinkerUtils.restartProcess(getApplicationContext());
                        }
                    });
                    ForegroundTracker.onRestartPending();
                }
            } else {
                TinkerLog.i(TAG, "I have already install the newly patch version!");
            }
        }
    }

    /**
     * Registers a one-shot receiver when constructed, and the object holds no state, so it need
     * not be kept.
     */
    private static class ScreenOffWaiter {

        ScreenOffWaiter(Context context, final Runnable callback) {
            BroadcastReceiver screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent is treated as an empty action, so the screen-off check fails
                    // without throwing.
                    String action = intent == null ? "" : intent.getAction();
                    TinkerLog.i(TAG, "ScreenReceiver action [%s] ", action);
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (null != callback) {
                            callback.run();
                        }
                    }

                    // Unregisters after the first broadcast it receives, whatever its action, so
                    // the callback runs at most once.
                    context.unregisterReceiver(this);
                }
            };
            // The receiver is registered on the context passed in and unregistered through the
            // context that onReceive gets.
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }
}
