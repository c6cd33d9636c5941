/*
 * Loads the current user's privilege config and shows its three flags on switches. The change
 * listener is attached only after that, so setting the initial states triggers no save. For a
 * non-VIP, each change flips the switch back and opens the VIP centre. For a VIP, it writes all
 * three switch states into the config, saves it through the privilege config service and requests
 * a delayed sync.
 */
package com.lormevio.accounting.jz.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

/**
 * The VIP's own switches: hide the ads, show the voice button, skip the launch page. Only a VIP
 * can turn them; anyone else is sent to the VIP centre.
 */
public class VipManagerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set when the load finishes, before any switch listener is attached, so onCheckedChanged
     * always finds it non-null. When nothing is stored, a new config for the current user is
     * created here and saved on the first change.
     */
    private PrivilegeConfig config;
    private SwitchCompat hideAds;
    private SwitchCompat showMic;
    private SwitchCompat skipLaunch;

    public static Intent createIntent(Context context) {
        return new Intent(context, VipManagerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_manager);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("会员高级功能管理");
        hideAds = (SwitchCompat) findViewById(R.id.vip_hide_ads);
        showMic = (SwitchCompat) findViewById(R.id.vip_show_mic);
        skipLaunch = (SwitchCompat) findViewById(R.id.vip_skip_launch);
        addDisposable(DataManager.getInstance().getPrivilegeConfigService().getPrivilegeConfig(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(optional -> {
                    config = optional.orNull();
                    if (config == null) {
                        config = new PrivilegeConfig();
                        config.setUserId(JZApp.getCurrentUserId());
                    }
                    // Each flag is stored as an int where 1 means on; any other value shows the
                    // switch off.
                    hideAds.setChecked(config.getHideAdvertising() == 1);
                    showMic.setChecked(config.getShowMic() == 1);
                    skipLaunch.setChecked(config.getSkipLaunchPage() == 1);
                    hideAds.setOnCheckedChangeListener(this);
                    showMic.setOnCheckedChangeListener(this);
                    skipLaunch.setOnCheckedChangeListener(this);
                }, throwable -> logger.d("load privilege config failed", throwable)));
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!JZApp.getCurrentUser().isVipUser()) {
            // The listener is detached while the switch is set back; otherwise setChecked would
            // call this method again with the opposite value and bounce back and forth.
            button.setOnCheckedChangeListener(null);
            button.setChecked(!isChecked);
            button.setOnCheckedChangeListener(this);
            showToast("开通会员后才能使用");
            startActivity(VipCenterActivity.newIntent(this));
            return;
        }
        // All three switches are read, not just the changed one, so the saved config always
        // matches the screen. For example, turning on skip launch with the others off saves hide
        // 0, mic 0 and skip 1.
        config.setHideAdvertising(hideAds.isChecked() ? 1 : 0);
        config.setShowMic(showMic.isChecked() ? 1 : 0);
        config.setSkipLaunchPage(skipLaunch.isChecked() ? 1 : 0);
        // A failed save shows a toast but leaves the switch where the user put it.
        addDisposable(DataManager.getInstance().getPrivilegeConfigService()
                .changePrivilegeConfig(this, JZApp.getCurrentUserId(), config)
                .compose(JZApp.workerSThreadChange())
                .subscribe(count -> JZApp.doDelaySync(), throwable -> {
                    logger.d("change privilege config failed", throwable);
                    showToast("保存失败");
                }));
    }
}
