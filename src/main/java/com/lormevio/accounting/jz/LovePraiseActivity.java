/*
 * Shows an encouragement screen with entries for a store rating, sharing, an update check, release
 * notes, a support page, about-us and a public account name. On open it fetches about-us data to
 * fill that account name, and the update check calls the same endpoint to compare the server's app
 * version with "4.2.1". A rating, or a share for which shareRewarded was set, posts a reward
 * through uploadReward. A share reward is announced at once. A rating reward sets pendingReward,
 * and onResume shows its toast once the user returns from the store. Every network request is
 * registered through addDisposable.
 */
package com.lormevio.accounting.jz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.ShareDialog3;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.belnorex.yysharelib.ShareHelper;

public class LovePraiseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only type openWechat builds a message and a launch action for.
     */
    public static final String TYPE_WXGZH = "TYPE_WXGZH";
    private View container;
    /**
     * Set only by a successful type "3" reward and cleared in onResume after its toast is shown,
     * so the toast appears once.
     */
    private boolean pendingReward;
    /**
     * Set by the share dialog's choice and read when the share result returns; each new choice
     * overwrites it.
     */
    private boolean shareRewarded;
    /**
     * Stays null until loadAboutUs succeeds, and is passed as it stands to AboutUsActivity when
     * about-us is tapped.
     */
    private AboutUsData aboutUsData;

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingReward) {
            showToast("好评成功 +2天");
            pendingReward = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_praise);
        EventTracker.onEvent(asContext(), "belnorex_love", "爱的鼓励");
        initViews();
        loadAboutUs();
    }

    private void initViews() {
        container = findViewById(R.id.container);
        setSupportActionBar((Toolbar) ViewFinder.find(container, R.id.toolbar));
        ViewFinder.find(container, R.id.check_version).setOnClickListener(this);
        ViewFinder.find(container, R.id.about_us).setOnClickListener(this);
        ViewFinder.find(container, R.id.tv_update_introduce).setOnClickListener(this);
        ViewFinder.find(container, R.id.five_star_comment).setOnClickListener(this);
        ViewFinder.find(container, R.id.share_app).setOnClickListener(this);
        ViewFinder.find(container, R.id.btn_next).setOnClickListener(this);
        ViewFinder.find(container, R.id.wxgzh).setOnClickListener(this);
        TextView appVersion = ViewFinder.find(container, R.id.app_version);
        appVersion.setText(String.format("版本：%s", "4.2.1"));
        // A build flag that hides the share entry; when it hides the entry, the share path and its
        // reward cannot be reached.
        final boolean noShare = BuildConfig.HIDE_SOCIAL_ENTRIES;

        ViewFinder.find(container, R.id.share_app).setVisibility(noShare ? View.GONE : View.VISIBLE);
        // 连续快速点击图标 6 次后复制用户 ID
        ViewFinder.find(container, R.id.app_icon).setOnClickListener(new View.OnClickListener() {


            // The counter and timestamp live in this listener instance, so the streak lasts as
            // long as the listener does.
            int clickCount = 0;
            long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // A tap less than 200 ms after the previous one extends the streak, and a slower
                // tap restarts it at 1. For example, six taps 150 ms apart reach 6 on the sixth
                // tap, and each further quick tap copies again.
                if (currentTime - lastClickTime < 200) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = currentTime;
                if (clickCount >= 6) {

                    showToast("用户ID：" + JZApp.getCurrentUserId() + "\n已复制到粘贴板");
                    ClipboardManager clipboardManager = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService can return null, so the copy is skipped in that case while
                    // the toast has already shown.
                    if (clipboardManager != null)
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("用户ID", JZApp.getCurrentUserId()));
                }
            }
        });

    }

    private void loadAboutUs() {

        if (!AppUtils.isNetworkAvailable(LovePraiseActivity.this)) {
            showToastResource(R.string.network_not_connected);
        } else {
            showProgress();
            String accessToken = UserPrefs.getString(this, "accessToken");
            // Uses raw Consumers, so each accept casts its argument to the type the nested handler
            // expects.
            addDisposable(JZApp.getJzNetApi().getAboutUsData("com.lormevio.accounting.savemoney", accessToken)
                    .compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onResponse((ApiResponse) o);
                        }

                        public void onResponse(ApiResponse<AboutUsData> aboutUsDataApiResponse) throws Exception {
                            // A failed response leaves aboutUsData and the account label
                            // unchanged, but the progress indicator is still dismissed.
                            if (aboutUsDataApiResponse.isSuccess()) {
                                aboutUsData = aboutUsDataApiResponse.getData();
                                showAboutUsData(aboutUsData);
                            }
                            dismissProgress();
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onError((Throwable) o);
                        }

                        // Load errors only dismiss progress and log; the user sees no message.
                        public void onError(Throwable throwable) throws Exception {
                            dismissProgress();
                            logger.d("getDataAboutUs failed->", throwable);
                        }
                    }));

        }
    }

    private void showAboutUsData(AboutUsData data) {
        // Null data from a successful response leaves the label with its current text.
        if (data != null) {
            ((TextView) ViewFinder.find(container, R.id.wxgzh_text)).setText(data.getWechatAccount());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.check_version:
                String text = ((TextView) ViewFinder.find(container, R.id.check_version)).getText().toString();
                // The update check runs only while the label holds exactly this text; with any
                // other text the tap does nothing.
                if ("检查更新".equals(text)) {
                    checkForUpdate();
                }
                break;
            case R.id.about_us:
                startActivity(AboutUsActivity.createIntent(LovePraiseActivity.this, aboutUsData));
                break;
            case R.id.five_star_comment:
                EventTracker.onEvent(asContext(), "love_good", "爱的鼓励-五星好评");
                // If no app handles the market URI, startActivity throws before uploadReward, so a
                // reward is posted only once the store opens, not when a rating is confirmed.
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.lormevio.accounting.savemoney"));
                    startActivity(intent);
                    uploadReward("3");
                } catch (Exception e) {
                    ToastUtil.makeText(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_app:
                EventTracker.onEvent(asContext(), "love_share_to_friends", "爱的鼓励-分享给好友");
                new ShareDialog3(asContext(), new ShareDialog3.ShareListener() {
                    @Override
                    public void onShare(int shareType) {
                        // Only share type 2 marks the share as rewarded; every other type clears
                        // the flag.
                        shareRewarded = shareType == 2;
                    }
                }).showShare(this);

                break;
            case R.id.wxgzh:
                EventTracker.onEvent(asContext(), "aboutus_weixin", "关于我们-微信公众号");
                openWechat(TYPE_WXGZH);
                break;
            case R.id.tv_update_introduce:
                intent = new Intent(this, UpdateIntroduceActivity.class);
                startActivity(intent);
                EventTracker.onEvent(activity, "encourage_release_notes", "爱的鼓励-更新说明");
                break;
            case R.id.btn_next:
                EventTracker.onEvent(asContext(), "support_us_click", "打赏-点击打赏");
                startActivity(new Intent(this, SupportUsActivity.class));
                break;
            default:
                break;

        }
    }


    private void checkForUpdate() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResource(R.string.network_not_connected);
            return;
        }
        showProgress();
        addDisposable(JZApp.getJzNetApi().getAboutUsData("com.lormevio.accounting.savemoney", UserPrefs.getString(this, "accessToken"))
                .compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onResponse((ApiResponse) o);
            }

            // Progress is dismissed before any check, so it also closes on the early returns
            // below.
            public void onResponse(ApiResponse<AboutUsData> startDataApiResponse) throws Exception {
                dismissProgress();
                if (!startDataApiResponse.isSuccess()) {
                    logger.d("get start data failed!->" + startDataApiResponse);
                    return;
                }
                AboutUsData aboutUsData = startDataApiResponse.getData();
                if (aboutUsData == null) {
                    logger.d("get start data failed!->" + startDataApiResponse);
                    return;
                }
                // A response without app info is treated as already up to date.
                if (aboutUsData.getApp() == null) {
                    showToast("您当前正在使用最新版本~");
                    return;
                }
                AboutUsData.App app = aboutUsData.getApp();
                final String version = app.getVersion();
                final String downloadUrl = app.getDownloadUrl();
                String apkUrl = app.getApkUrl();
                // Only a positive comparison offers the update; zero or a negative result shows
                // the up-to-date toast.
                if (AppUtils.compareVersion(version, "4.2.1") > 0) {
                    showUpdateDialog(version, downloadUrl, apkUrl);
                } else {
                    showToast("您当前正在使用最新版本~");
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onError((Throwable) o);
            }

            // Any request error is reported as no new version found, and the error is only logged.
            public void onError(Throwable throwable) throws Exception {
                dismissProgress();
                showToast("未发现新版本~");
                logger.d("checkForUpdate failed!", throwable);
            }
        }));
    }

    private void showUpdateDialog(final String appVer, final String downloadUrl, final String apkUrl) {
        new ConfirmDialog(this).setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the version and both URLs to DownloadService and closes the
                        // dialog; the download continues in the background.
                        DownloadService.startForceUpdate(asContext(), appVer, downloadUrl, apkUrl);
                        showToast("后台下载中，稍后请点击安装新版本");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 shows success or posts a share reward, 1 shows cancelled, 2 shows an
        // error, and any other code is only logged.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int shareType, int resultCode) {
                if (resultCode == 0) {
                    if (shareRewarded)
                        uploadReward("2");
                    else
                        ToastUtil.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2) {
                    ToastUtil.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {
                    ToastUtil.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    logger.d("share", "???????");
                }
            }
        });
        // super runs after the share helper, so results that are not shares still reach the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Type "3" is the store rating and "2" a share. Errors from the call are only logged.
     */
    private void uploadReward(final String type) {
        // Reads the user id from JZApp.getCurrentUser() when the call is made.
        addDisposable(JZApp.getJzNetApi()
                .addReward(JZApp.getCurrentUser().getUserId(), type)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResponse((ApiResponse) o);
                    }

                    public void onResponse(ApiResponse apiResponse) throws Exception {
                        if (apiResponse.isSuccess()) {
                            // Type "2" shows its toast at once, because the user is already back
                            // on this screen; any other type defers the toast to onResume through
                            // pendingReward. SignatureService starts after every successful
                            // reward.
                            if ("2".equals(type)) {
                                showToast("分享成功 +2天");
                            } else {
                                pendingReward = true;
                            }
                            SignatureService.startSignature(LovePraiseActivity.this.asContext());
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Failures are only logged, so no toast is shown and pendingReward stays
                        // false.
                        logger.d("uploadReward failed->", (Throwable) o);
                    }
                }));
    }


    /**
     * Copies the current text of the account label to the clipboard, then shows a confirm dialog
     * whose positive button launches another app by package name.
     */
    private void openWechat(final String type) {
        // 将微信公众号名称复制到剪贴板，并弹出对话框
        TextView wxTitle = (TextView) findViewById(R.id.wxgzh_text);
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String positive = null, title = null;
        if (type.equals(TYPE_WXGZH)) {
            myClipboard.setPrimaryClip(ClipData.newPlainText("公众号", wxTitle.getText()));
            positive = "打开微信";
            title = "已复制微信公众号\n有鱼记账，帮你打理好你的小家！";
        }
        // Swaps a fixed name inside the message for the app_name string resource, so the text
        // follows the build's app name.
        title = title.replace("有鱼记账", getResources().getString(R.string.app_name));

        new ConfirmDialog(this).setMessage(title)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The catch turns any failure to launch the app into a not-installed
                        // toast.
                        try {
                            if (type.equals(TYPE_WXGZH)) {
                                startActivity(getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                            }
                        } catch (Exception e) {
                            showToast("未安装微信");
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

}
