/*
 * Settings "more" screen that sends each row tap to its sub-screen and keeps three pieces of
 * account state in view: the log-out row, the parent-category switch and the account-binding
 * icons. The switch mirrors the user's category flag (-1 not yet opened, 1 on, 0 off); turning it
 * on or off goes through saveUser, which persists the user and posts a UserState on the app event
 * bus. subscribeEventBus listens for those events, and for DataChangedEvent2, to close any
 * progress spinner and then reload binding icons, finish the screen or re-sync the switch. Binding
 * icons are fetched from the network only for registered users, and a failed fetch sets
 * bindFailed, which stops updateBindIcons from drawing them.
 */
package com.lormevio.accounting.jz.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DataManagementActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.ShowAndCommonActivity;
import com.lormevio.accounting.jz.chargeCategory.OpenParentCategoryActivity;
import com.lormevio.accounting.jz.chargeCategory.ParentCategoryListActivity;
import com.lormevio.accounting.jz.remind.RemindListActivity;
import com.lormevio.accounting.jz.vip.VipManagerActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UserBindInfo;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.lang.reflect.Field;

public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to true when the binding query returns a failure code or throws; updateBindIcons draws
     * no icons while it is true.
     */
    private boolean bindFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initViews();
        subscribeEventBus();

        // These rows are handled in onClick; the log-out and category-manager rows get their
        // listener in initViews and initCategorySwitch instead.
        setClickListeners(new int[]{
                R.id.account_remind,
                R.id.vip_manager,
                R.id.ll_user_account,
                R.id.show_and_common,
                R.id.data_management,
                R.id.recycle_bin
        });
    }

    private void initViews() {
        /* Log out */
        View logOut = findViewById(R.id.log_out);
        // Only registered users can log out, so the row is hidden for guests and gets no listener.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            logOut.setVisibility(View.VISIBLE);
            logOut.setOnClickListener(this);
        } else {
            logOut.setVisibility(View.GONE);
        }
        initCategorySwitch();
        initDebugTrigger();
        // The binding query is keyed by the current user's id, so it only runs for a registered
        // user.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            loadUserBindState();
        }
    }

    private void initCategorySwitch() {
        final View categoryManagerView = findViewById(R.id.category_manager);
        categoryManagerView.setOnClickListener(this);
        final SwitchCompat swCategory = (SwitchCompat) findViewById(R.id.switch_category);
        User user = JZApp.getCurrentUser();
        // The switch starts on only when the user is registered and the flag is 1; a flag of -1 or
        // 0, or a guest, starts it off.
        swCategory.setChecked(user.isUserRegistered() ? user.getCategoryFlag() == 1 : false);
        swCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                User user = JZApp.getCurrentUser();
                if (user.isUserRegistered()) { //用户已登录

                    if (isChecked) {//想要打开开关
                        // Flag -1 means parent categories were never set up: the setup screen
                        // opens and the switch snaps back off. That setChecked(false) calls this
                        // listener again with isChecked false, and because the flag is not 1 it
                        // does nothing.
                        if (user.getCategoryFlag() == -1) { //尚未开启大类，跳转到开启页
                            startActivity(new Intent(asContext(), OpenParentCategoryActivity.class));
                            buttonView.setChecked(false);
                        } else {
                            // Flag 0 means set up but turned off, so re-enabling only flips the
                            // flag to 1 and saves; the saved user then goes out as a UserState
                            // event.
                            categoryManagerView.setEnabled(true);
                            user.setCategoryFlag(1);
                            showToast("开启大类成功");
                            saveUser(user);
                        }
                    } else {//想要关闭开关
                        if (user.getCategoryFlag() == 1) {
                            // The switch is forced back on with the listener detached, so the
                            // revert does not call this method again. It stays on until the dialog
                            // confirms. Inside this anonymous class, this is the listener itself,
                            // which is re-attached.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(true);
                            buttonView.setOnCheckedChangeListener(this);
                            confirmCloseCategory();

                        }
                    }
                } else {//如果用户未登录
                    // For a guest the switch is silently reverted to off, with the same detach and
                    // re-attach as above, and a login prompt is shown instead.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(this);
                    new ConfirmDialog(getBaseActivity())
                            .setMessage("亲，登录后才能使用类别管理哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(LoginsActivity.createIntent(asContext(), 0));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
    }

    private void confirmCloseCategory() {
        // Only the positive button changes state, setting the flag to 0 and saving. Cancel leaves
        // the flag at 1, matching the switch that was already forced back on.
        new ConfirmDialog2(this)
                .setTitle("确认要关闭一级分类？")
                .setMessage("关闭后报表中不会显示大类的收支情况哦！若想再次开启，记一笔类别设置和收支分类管理都可打开。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        User user = JZApp.getCurrentUser();
                        user.setCategoryFlag(0);
                        saveUser(user);
                    }
                })
                .setNegativeButton("取消", null).show();
    }


    private void initDebugTrigger() {
        findViewById(R.id.debug_msg).setOnClickListener(new View.OnClickListener() {
            // These counters live in the listener instance, so they persist across taps for as
            // long as the view keeps this listener.
            int clickCount = 0;
            long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long t = System.currentTimeMillis();
                // A tap within 400 ms of the previous one extends the streak; a slower tap
                // restarts it at 1. For example, eight taps 300 ms apart reach a count of 8 and
                // open the build info. Every further quick tap keeps the count at 8 or more and
                // opens it again, while a 500 ms pause resets the count to 1.
                if (t - lastClickTime <= 400l) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = t;

                if (clickCount >= 8) showBuildInfo();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void loadUserBindState() {
        showProgress();
        // The request is composed with JZApp's thread transformer, and the subscription is
        // registered through addDisposable.
        addDisposable(JZApp.getJzNetApi().queryUserBind(JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<UserBindInfo>>() {
                    @Override
                    public void accept(ApiResponse<UserBindInfo> response) throws Exception {
                        // The spinner shown above is dismissed on both the success path and the
                        // error path.
                        dismissProgress();
                        if (response.isSuccess()) {
                            updateBindIcons(response.getData());
                        } else {
                            logger.d("queryUserBind failed ! code = " + response.getCode());
                            showToast(response.getMessage());
                            bindFailed = true;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        bindFailed = true;
                    }
                }));
    }

    private void updateBindIcons(UserBindInfo bindInfo) {
        // Read once here; it decides below whether the icons also get a color tint.
        boolean skinEnabled = SkinManager.getInstance().isSkinEnabled();

        JZImageView weixin = (JZImageView) findViewById(R.id.b_weixin);
        JZImageView qq = (JZImageView) findViewById(R.id.b_qq);
        JZImageView mobi = (JZImageView) findViewById(R.id.b_phone);
        // When HIDE_SOCIAL_ENTRIES is set, only the phone binding is shown.
        if (BuildConfig.HIDE_SOCIAL_ENTRIES) {
            weixin.setVisibility(View.GONE);
            qq.setVisibility(View.GONE);
        }
        SkinResources res = SkinManager.getInstance().getResources();
        // A skin color equal to Color.WHITE is replaced by the app's own color resource of the
        // same name, so a plain white from the skin is never used for either state.
        int boundColor = res.getColor("skin_color_text_third");
        if (boundColor == Color.WHITE) boundColor = ContextCompat.getColor(this, R.color.skin_color_text_third);
        int unboundColor = res.getColor("skin_color_text_second");
        if (unboundColor == Color.WHITE) unboundColor = ContextCompat.getColor(this, R.color.skin_color_text_second);
        // Each of the three bindings picks its own on/off drawable and the bound or unbound color
        // independently.
        if (!bindFailed) {
            int resourceWeixin, resourceQQ, resourceMobi;
            int weixinColor, qqColor, mobiColor;
            if (bindInfo.isWeixinBound()) {
                resourceWeixin = R.drawable.weixin_on;
                weixinColor = boundColor;
            } else {
                resourceWeixin = R.drawable.weixin_off;
                weixinColor = unboundColor;
            }
            if (bindInfo.isQqBound()) {
                resourceQQ = R.drawable.qq_on;
                qqColor = boundColor;
            } else {
                resourceQQ = R.drawable.qq_off;
                qqColor = unboundColor;
            }
            if (bindInfo.isPhoneBound()) {
                resourceMobi = R.drawable.phone_on;
                mobiColor = boundColor;
            } else {
                resourceMobi = R.drawable.phone_off;
                mobiColor = unboundColor;
            }

            // Drawables are always set when drawing proceeds, but the color tint is applied only
            // when skinning is enabled.
            weixin.setImageResource(resourceWeixin);
            qq.setImageResource(resourceQQ);
            mobi.setImageResource(resourceMobi);
            if (skinEnabled) {
                weixin.setImageState(new JZImageView.ImageStateBuilder().withColor(weixinColor));
                qq.setImageState(new JZImageView.ImageStateBuilder().withColor(qqColor));
                mobi.setImageState(new JZImageView.ImageStateBuilder().withColor(mobiColor));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_and_common: {//显示与常用
                startActivity(new Intent(this, ShowAndCommonActivity.class));
                break;
            }
            case R.id.data_management: {//数据管理
                startActivity(new Intent(this, DataManagementActivity.class));
                break;
            }
            case R.id.vip_manager:
                EventTracker.trackEvent(activity, "vip_super_function_manager", "会员高级功能管理");
                startActivity(VipManagerActivity.createIntent(this));
                break;
            // Guests get a login prompt. A registered user with flag -1 goes to the setup screen,
            // and any other flag goes to the category list.
            case R.id.category_manager: {//类别管理
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    new ConfirmDialog(getBaseActivity())
                            .setMessage("亲，登录后才能使用类别管理哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(LoginsActivity.createIntent(asContext(), 0));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    return;
                }
                if (JZApp.getCurrentUser().getCategoryFlag() == -1) {
                    startActivity(new Intent(asContext(), OpenParentCategoryActivity.class));
                } else {
                    startActivity(new Intent(asContext(), ParentCategoryListActivity.class));
                }
                break;
            }
            case R.id.account_remind: {//记账提醒
                startActivity(new Intent(asContext(), RemindListActivity.class));
                EventTracker.trackEvent(JZApp.getAppContext(), "mine_remind", "提醒");
                break;
            }
            case R.id.ll_user_account: {//用户账户
                openUserAccount();
                break;
            }
            case R.id.log_out: {
                showLogoutDialog();
                break;
            }
            case R.id.recycle_bin: {
                EventTracker.trackEvent(asContext(),"Recycle_bin_click","回收站-点击回收站");
                openRecycleBin();
                break;
            }
            default:
                break;
        }
    }

    private void showLogoutDialog() {
        // Registration is checked again here, since this method depends on the row only being
        // visible to registered users.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            new AlertDialog.Builder(asContext())
                    .setTitle("温馨提示")
                    .setMessage("退出登录后,后续记账请登录同个账号哦")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress spinner stays up until the event bus delivers a
                            // DataChangedEvent2 or UserState, or until the activity is destroyed.
                            dialog.dismiss();
                            showProgress();
                            SyncService.startLogout(asContext());
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    private void openUserAccount() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new ConfirmDialog(this).setMessage("您当前未登录账号,是否登录?")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(LoginsActivity.createIntent(asContext(), 0));
                }
            }).setNegativeButton("取消", null).show();
        } else {
            // A registered user needs a network connection before the account screen opens;
            // without one, only a toast is shown.
            if (!AppUtils.isNetworkAvailable(this)) {
                showToast("网络不可用，请检查网络连接");
            } else {
                startActivity(new Intent(this, UserAccountActivity.class));
            }
        }
    }

    private void openRecycleBin() {
        // The recycle bin asks for a login only outside a test build and when the user is a guest.
        // In a test build, even a guest can open it directly.
        if (!BuildFlags.testBuild && !JZApp.getCurrentUser().isUserRegistered()) {
            new ConfirmDialog(getBaseActivity())
                    .setMessage("亲，登录后才能使用回收站功能哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventTracker.trackEvent(asContext(),"recyclebin_tologin","回收站去登陆");
                            startActivity(LoginsActivity.createIntent(asContext(), 0));
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            startActivity(new Intent(asContext(), RecycleBinActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so that a spinner left open by the binding query or by
        // logout does not outlive the activity.
        dismissProgress();
        super.onDestroy();
    }

    private void showBuildInfo() {
        StringBuilder info = new StringBuilder();
        try {
            info.append("--------BaseBuildInfo--------\n");
            // Each public field is read with field.get(null), which works because BuildConfig
            // fields are static. Each one is written as name, full-width colon, value.
            for (Field field : com.lormevio.accounting.BuildConfig.class.getFields()) {
                info.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
            info.append("\n--------BuildInfo--------\n");
            for (Field field : BuildConfig.class.getFields()) {
                info.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
        } catch (Exception ignore) {
            // Any reflection failure drops the whole dialog rather than showing a partial list.
            return;
        }

        new ConfirmDialog(this).setMessage(info).setPositiveButton("确定", null).show();
    }

    private void subscribeEventBus() {
        // Every event on the bus reaches this consumer; everything except DataChangedEvent2 and
        // UserState is ignored.
        addDisposable(JZApp.getEBus()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) {
                        if (object instanceof DataChangedEvent2 || object instanceof UserState) {
                            // Both event types close the spinner, which covers the logout and save
                            // flows started elsewhere in this screen.
                            dismissProgress();
                            if (object instanceof UserState) {

                                UserState state = (UserState) object;
                                // Only a UserState with flag false acts. If checked is set, the
                                // binding icons reload. Otherwise, if the state is enabled, the
                                // screen finishes. Otherwise the category switch is re-synced from
                                // the current user.
                                if (!state.flag) {
                                    if (state.checked) {
                                        loadUserBindState();
                                    } else if (state.isEnabled()) {
                                        finish();
                                    } else {
                                        refreshCategorySwitch();
                                    }
                                }
                            }
                        }
                    }
                }));

    }

    /**
     * Mirrors the switch state built in initCategorySwitch: on only for a registered user whose flag
     * is 1. Calling setChecked here also fires the switch's change listener.
     */
    private void refreshCategorySwitch() {
        final SwitchCompat swCategory = (SwitchCompat) findViewById(R.id.switch_category);
        User user = JZApp.getCurrentUser();
        swCategory.setChecked(user.isUserRegistered() ? user.getCategoryFlag() == 1 : false);
    }

    private void saveUserExtra(UserExtra userExtra) {
        // The update runs through JZApp's worker thread transformer and is subscribed with no
        // callbacks, so its result and any error are dropped.
        DataManager.getInstance().getUserExtraService().updateUserExtra(this, userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    private void saveUser(final User user) {
        // The save runs on JZApp's worker scheduler. When it succeeds, posting UserState feeds
        // subscribeEventBus in this screen and any other listener, and doDelaySync then asks JZApp
        // for a delayed sync.
        DataManager.getInstance().getUserService().saveUser(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        JZApp.getEBus().post(new UserState(user));
                        JZApp.doDelaySync();
                    }
                });
    }
}
