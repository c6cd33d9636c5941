/*
 * Asks a user who has just signed in whether records made while signed out should be merged into
 * the current account. The prompt names the last login method and account from UserPrefs, and
 * masks a mobile number. Confirming shows a loading view and starts the merge in SyncService. The
 * result arrives as a MergeDataEvent on the app event bus, which closes the screen on success, or
 * after the user acknowledges a failure dialog. Declining updates the offline sync version and
 * closes the screen at once.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.MergeDataEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMerger;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.UserPrefs;

public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_user_data);
        // Taps outside the window do not finish the activity, so the user has to pick one of the
        // two buttons.
        setFinishOnTouchOutside(false);
        findViewById(R.id.do_sync).setOnClickListener(this);
        findViewById(R.id.cancel_sync).setOnClickListener(this);
        showMergeMessage();
        // Listens on the app event bus for the merge result and for user-state changes; all other
        // event types are ignored.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof MergeDataEvent) {
                            if (((MergeDataEvent) o).success) {
                                showToast("合并成功！");
                                finish();
                            } else {
                                new ConfirmDialog(asContext())
                                        .setMessage("数据合并失败！建议你手动添加未登录的数据到此账户上")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            }
                        } else if (o instanceof UserState) {
                            // Any UserState event whose current user is not registered closes the
                            // prompt, since there is no registered account to merge into.
                            if (!JZApp.getCurrentUser().isUserRegistered()) {
                                finish();
                            }
                        }
                    }
                }));
    }

    @Override
    protected void onStop() {
        // Finishes whenever the screen stops being visible, so the prompt never returns when the
        // app comes back.
        super.onStop();
        finish();
    }

    private void showMergeMessage() {
        TextView messageTxt = (TextView) findViewById(R.id.message_txt);
        String loginType = UserPrefs.getString(this, "SP_LAST_LOGIN_TYPE");
        String loginName = UserPrefs.getString(this, "SP_LAST_LOGIN_NAME");
        String name = null;
        if ("mobile".equals(loginType)) {
            name = "手机号";
            // Only mobile logins are masked; QQ and wechat names are shown as stored.
            loginName = AppUtils.maskPhoneNumber(loginName);
        } else if ("qq".equals(loginType)) {
            name = "QQ";
        } else if ("wechat".equals(loginType)) {
            name = "微信";
        }
        String message = String.format("是否要将未登录记的账同步到当前登录的%s：%s 账号上？", name, loginName);
        messageTxt.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.do_sync:
                // The warning content goes INVISIBLE rather than GONE, so it keeps its space and
                // the layout does not shift under the loading view.
                findViewById(R.id.merge_loading).setVisibility(View.VISIBLE);
                findViewById(R.id.merge_warning_content).setVisibility(View.INVISIBLE);
                // Starts the merge for the current user id; the outcome comes back only through
                // the MergeDataEvent subscription set up in onCreate.
                SyncService.startMergeNoLoginUser(MergeNoLoginUserDataActivity.this, JZApp.getCurrentUser().getUserId());
                break;
            case R.id.cancel_sync:
                // The sync-version update runs asynchronously while the screen finishes right
                // away; its result is only logged.
                updateSyncVersion();
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Updates the offline sync version for the current user on a worker thread. A result of zero
     * or less is logged as a failure and nothing is shown to the user.
     */
    private void updateSyncVersion() {
        UserAccountMerger.updateOffLineSyncVersion(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer integer) throws Exception {
                        if (integer <= 0) {
                            logger.d("setToCurrentVersion failed!");
                        }
                    }
                });
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }
}
