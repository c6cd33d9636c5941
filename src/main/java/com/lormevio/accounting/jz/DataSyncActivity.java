/*
 * Settings screen for cloud sync. It lets the user choose Wi-Fi-only or any-network sync, push all
 * local data, re-pull everything from the server and upload a log, and it shows the last sync
 * time. Button handlers start the work through SyncService or SignatureService and raise a
 * blocking progress dialog. Results come back as events on the app event bus, where the single
 * subscriber registered in onCreate dismisses the dialog and toasts the outcome. The network
 * choice and a group key fetched in the background are both kept in shared preferences.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.DataUpdateEvent;
import com.lormevio.accounting.event.LoginExpiredEvent;
import com.lormevio.accounting.event.SyncErrorEvent;
import com.lormevio.accounting.event.UploadResultEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ToastUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSyncActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Check marks for the two network options; setSyncAllNet keeps exactly one of them visible.
     */
    private View wifiCheckView, allNetCheckView;

    /**
     * Set only when a DataUpdateEvent with result -5555 starts a sync from here; until then this
     * screen ignores LoginExpiredEvent.
     */
    private boolean waitingSyncResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.sync_on_all).setOnClickListener(this);
        findViewById(R.id.sync_on_wifi).setOnClickListener(this);
        findViewById(R.id.sync_upload).setOnClickListener(this);
        findViewById(R.id.sync_pull).setOnClickListener(this);
        findViewById(R.id.upload_log).setOnClickListener(this);

        wifiCheckView = findViewById(R.id.check_wifi);
        allNetCheckView = findViewById(R.id.check_all_net);

        // Boolean.parseBoolean returns true only for "true" in any case, so a missing or different
        // stored value opens the screen on Wi-Fi only. setSyncAllNet then writes the value back.
        setSyncAllNet(Boolean.parseBoolean(AppUtils.getSpString(this, "SP_KEY_SYNC_ALL_NET")));

        loadLastSyncDate();
        fetchQqGroupKey();

        //注册事件监听
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(o -> {
                    // Every branch except an ignored LoginExpiredEvent calls dismissLoading. A
                    // -5555 result dismisses the dialog and then raises it again for the follow-up
                    // sync.
                    if (o instanceof DataUpdateEvent) {
                        dismissLoading();
                        DataUpdateEvent event = (DataUpdateEvent) o;
                        if (event.result == 1) {
                            showToast("数据更新成功");
                            // Re-reads the last sync time so the label shows the value after the
                            // update.
                            loadLastSyncDate();
                        } else if (event.result == -5555) {

                            // 先发起同步，并等待同步结果
                            waitingSyncResult = true;
                            // showBlockingProgress also makes the loading dialog non-cancelable, so the
                            // user stays on this screen until a result event arrives.
                            showBlockingProgress();

                            SyncService.startSyncForUser(getContext(), true, JZApp.getCurrentUser().getUserId());

                        } else {
                            showToast("数据更新失败！");
                        }
                    } else if (o instanceof LoginExpiredEvent) {
                        if (!waitingSyncResult)
                            return;
                        dismissLoading();
                        // Finishing first removes this screen from the back stack, so going back
                        // from the login screen does not return here.
                        finish();
                        startActivity(
                                LoginsActivity.createIntent(getContext(), 0)
                        );
                        showToast("账户信息已过期，请重新登录");
                    } else if (o instanceof UploadResultEvent) {
                        UploadResultEvent event = (UploadResultEvent) o;
                        dismissLoading();
                        showToast(event.success ? "上传成功！" : ("上传失败！" + event.message));
                    } else if (o instanceof DataChangedEvent2) {
                        dismissLoading();
                        showToast("数据同步成功！");
                    } else if (o instanceof SyncErrorEvent) {
                        dismissLoading();
                        SyncErrorEvent errorEvent = ((SyncErrorEvent) o);
                        // Example: code 500 and desc "timeout" toast 数据同步异常->code=500,
                        // desc=timeout.
                        showToast(String.format(Locale.getDefault(), "数据同步异常->code=%d, desc=%s", errorEvent.code, errorEvent.desc));
                    }
                })
        );
    }

    /**
     * Returns at once when there is no network. Otherwise it stores the key from the about-us
     * response under SP_JOIN_QQ_GROUP_KEY. The old value stays when the call errors, is not a
     * success or has a null result.
     */
    private void fetchQqGroupKey() {
        if (!AppUtils.isNetworkAvailable(this))
            return;

        addDisposable(JZApp.getJzNetApi()
                .getAboutUsData("com.lormevio.accounting.savemoney", AppUtils.getSpString(this, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        AboutUsData data = response.getResult();
                        if (data != null) {
                            AppUtils.setSpString(getContext(), "SP_JOIN_QQ_GROUP_KEY", data.getJoinQqGroupKey());
                        }
                    }
                    dismissLoading();
                }, err -> {
                    dismissLoading();
                    logger.error("getDataAboutUs failed->", err);
                })
        );
    }

    /**
     * Every progress dialog on this screen goes through this override: upload, log upload, re-pull
     * and the -5555 follow-up sync.
     */
    @Override
    protected void showBlockingProgress() {
        super.showBlockingProgress();
        setDialogCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_on_wifi:
                setSyncAllNet(false);
                break;
            case R.id.sync_on_all:
                setSyncAllNet(true);
                break;
            // The dialog stays up until one of the events handled in onCreate calls
            // dismissLoading.
            case R.id.sync_upload:
                showBlockingProgress();
                SyncService.startPushAllData(this, JZApp.getCurrentUser().getUserId());
                break;
            case R.id.upload_log:
                showUploadLogDialog();
                break;
            case R.id.sync_pull:
                // Unregistered users are refused before the network is checked; this toast goes
                // through the application context.
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    ToastUtil.makeText(getContext().getApplicationContext(), "登录后才可同步数据哦", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppUtils.isNetworkAvailable(this)) {
                    showPullConfirm();
                } else {
                    showToast("请检查网络连接");
                }
                break;
        }
    }

    /**
     * Saves the choice as "true" or "false", the form that onCreate parses back.
     */
    private void setSyncAllNet(boolean on) {
        if (on) {
            allNetCheckView.setVisibility(View.VISIBLE);
            wifiCheckView.setVisibility(View.GONE);
        } else {
            allNetCheckView.setVisibility(View.GONE);
            wifiCheckView.setVisibility(View.VISIBLE);
        }
        AppUtils.setSpString(this, "SP_KEY_SYNC_ALL_NET", String.valueOf(on));
    }

    /**
     * Warns that data not yet pushed to the cloud will be lost. Only the positive button starts
     * the re-pull and then blocks the screen.
     */
    private void showPullConfirm() {
        new ConfirmDialog2(this)
                .setMessage("请在“将本机数据同步到云端”操作成功后进行，否则未同步的数据将会丢失。\n建议WIFI下操作")
                .setPositiveButton("立即拉取", (d, w) -> {
                    SyncService.startRepullAllData(getContext(), JZApp.getCurrentUser().getUserId());
                    d.dismiss();
                    showBlockingProgress();
                }).setNegativeButton("取消", (dialog, button) -> dialog.dismiss())
                .show();
    }

    /**
     * The positive button uploads the log with both extra arguments null and blocks until an event
     * arrives. The negative button opens the contact service instead.
     */
    private void showUploadLogDialog() {
        new ConfirmDialog2(this)
                .setMessage(String.format("请在工作人员引导下操作\n也可加QQ群%s反馈", "123456789"))
                .setPositiveButton("仍然上传", ((dialog, button) -> {
                    dialog.dismiss();

                    SignatureService.startUploadLog(getContext(), null, null);
                    showBlockingProgress();
                }))
                .setNegativeButton("联系工作人员", (d, w) -> AppUtils.openContactService(getContext(), null)).show();
    }

    /**
     * Reads the current user's last sync time and hands it to showLastSyncDate. It runs on create
     * and after each successful data update.
     */
    private void loadLastSyncDate() {
        addDisposable(DataManager.getInstance().getSyncService()
                .getLastSyncTime(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(this::showLastSyncDate)
        );
    }

    /**
     * Values up to 1000 count as no record, so 0 shows 尚未有同步记录. A larger value is read as epoch
     * milliseconds by Date and shown as a long date with short time in the default locale.
     */
    private void showLastSyncDate(Long lastUpdateTime) throws Exception {
        TextView lastSyncView = (TextView) findViewById(R.id.sync_last_date);
        String text = "尚未有同步记录";
        if (lastUpdateTime > 1000) {
            text = String.format("最后同步日期:%s", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                    .format(new Date(lastUpdateTime)));
        }
        lastSyncView.setText(text);
    }
}
