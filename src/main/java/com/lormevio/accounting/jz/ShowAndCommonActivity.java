/*
 * Settings screen for display and common options: a translucent status bar toggle, a thousands
 * separator toggle, a toggle for keeping voice-entry recordings, a text size entry and a
 * home-screen shortcut creator. onCreate binds the views, then initialises each switch from
 * UserPrefs and attaches a listener that writes the choice back and, for two switches, posts an
 * event on the app bus. The voice switch shares the voiceCloseConfirmed field with its
 * confirmation dialog, so turning it off takes two passes through its listener. Clicks on the text
 * size and shortcut rows are handled in onClick.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialogs.MessageConfirmDialog;
import com.lormevio.accounting.event.TransStatusChangeEvent;
import com.lormevio.accounting.event.UserDataChangeEvent;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.StatusBarUtils;
import com.thirdparty.device.DeviceCompat;

public class ShowAndCommonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Action set on the launch intent of the pinned shortcut built in showShortcutDialog.
     */
    private final static String SHORTCUT_ACTION = "ACTION_SHORT_CUT";

    private View showTransStatusView;

    private SwitchCompat transStatusSwitch,thousandsSeparatorSwitch,voiceAccountSwitch;

    /**
     * True only between confirming the voice dialog and the unchecked callback that follows. It is
     * cleared whenever the switch turns back on.
     */
    private boolean voiceCloseConfirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_and_common);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Must run before the init methods, because they use the switch fields this assigns.
        findSwitches();
        initTransStatusSwitch();
        initThousandsSeparatorSwitch();
        initVoiceAccountSwitch();
        setClickListeners(new int[]{R.id.change_text_size, R.id.fast_account});
    }

    private void findSwitches() {
        showTransStatusView = findViewById(R.id.show_tran_status);
        transStatusSwitch = (SwitchCompat) findViewById(R.id.trans_status_switch);
        thousandsSeparatorSwitch = (SwitchCompat) findViewById(R.id.thousands_separator_switch);
        voiceAccountSwitch = (SwitchCompat) findViewById(R.id.voice_account_switch);
    }

     private void initTransStatusSwitch() {
        // The row is offered only on KitKat or later when DeviceCompat does not report blocking.
        // Otherwise the row and its divider are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !DeviceCompat.getInstance().isTransStatusBlocked()) {
            // Stored as the strings "true" or "false". A null value means the user has never
            // chosen.
            final String key = UserPrefs.getString(this, "SP_FORCE_USE_TRANS_STATUS1", null);
            // The row is hidden only when the immersive bar is already in use and no choice is
            // stored. Once the user has saved "false", the key is non-null and the row stays
            // visible.
            if(useImmersiveStatusBar() && key == null){
                showTransStatusView.setVisibility(View.GONE);
                findViewById(R.id.tran_status_div).setVisibility(View.GONE);
            } else {
                showTransStatusView.setVisibility(View.VISIBLE);
                // Both a null key and "false" leave the switch unchecked.
                transStatusSwitch.setChecked("true".equals(key));
                transStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UserPrefs.putString(asContext(),"SP_FORCE_USE_TRANS_STATUS1",isChecked ? "true" : "false");
                        // The choice is stored first, then StatusBarUtils is invalidated, then
                        // TransStatusChangeEvent is posted.
                        StatusBarUtils.invalidate();
                        JZApp.getEBus().post(new TransStatusChangeEvent());
                    }
                });
            }
        }else {
            showTransStatusView.setVisibility(View.GONE);
            findViewById(R.id.tran_status_div).setVisibility(View.GONE);
        }
     }

     private void initThousandsSeparatorSwitch(){
        // Unchecked when the preference has never been set.
        thousandsSeparatorSwitch.setChecked(UserPrefs.getBoolean(asContext(),"SP_THOUSANDS_SEPARATOR",false));
        thousandsSeparatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                UserPrefs.putBoolean(asContext(),"SP_THOUSANDS_SEPARATOR",isChecked);
                // Posted on every toggle, in either direction, carrying the current user. Tracking
                // is recorded only when the separator is enabled.
                JZApp.getEBus().post(new UserDataChangeEvent(JZApp.getCurrentUser()));
                if(isChecked){
                    EventTracker.onEvent(asContext(),"open_thousands_separator","启用千位符");
                }
            }
        });
     }

     private void initVoiceAccountSwitch() {
         // On by default, so recordings are kept until the user turns this off.
         voiceAccountSwitch.setChecked(UserPrefs.getBoolean(activity, "SP_VOICE_ACCOUNT", true));
         voiceAccountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (!isChecked) {
                     if (voiceCloseConfirmed) {
                         UserPrefs.putBoolean(activity, "SP_VOICE_ACCOUNT", false);
                     } else {
                         // keep the switch on until the user confirms in the dialog
                         buttonView.setChecked(true);
                         showVoiceCloseDialog();
                     }
                 } else {
                     // Clearing the flag means the next attempt to turn it off asks again.
                     voiceCloseConfirmed = false;
                     buttonView.setChecked(true);
                     UserPrefs.putBoolean(activity, "SP_VOICE_ACCOUNT", true);
                 }
             }
         });
     }

     private void showVoiceCloseDialog() {
         // Cancel has no listener, so the switch stays on and the preference stays true.
         new MessageConfirmDialog(this)
                 .setTitle("确认关闭保存记账录音？")
                 .setMessage("关闭后，语音记账的首页和流水详情不会显示录音，无法再次回放录音。若开启保留，可长按单独删除流水中的录音，方便回放对账。")
                 .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // This must come before setChecked(false), which runs the switch listener
                         // synchronously and reads the flag.
                         voiceCloseConfirmed = true;
                         voiceAccountSwitch.setChecked(false);
                         dialog.dismiss();
                     }
                 })
                 .setNegativeButton("取消", null)
                 .show();
     }

    private void showShortcutDialog(){
        new ConfirmDialog(this)
                .setTitle("是否创建记一笔桌面快捷图标？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When pinning is unsupported, nothing happens and no toast is shown.
                        if (ShortcutManagerCompat.isRequestPinShortcutSupported(asContext())) {
                            Intent it = new Intent(asContext(), StartActivity.class);
                            it.setAction(SHORTCUT_ACTION);
                            it.setData(AppUtils.getActivityUri(AddRecordActivity.class,null));
                            // The fixed id means each request describes the same shortcut.
                            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(asContext(), "lormevio only id")
                                    .setIcon(IconCompat.createWithResource(asContext(), R.mipmap.ic_launcher)) // 快捷方式的图标
                                    .setShortLabel("记一笔") // 快捷方式的短标题
                                    .setIntent(it).build();
                            ShortcutManagerCompat.requestPinShortcut(asContext(), shortcut, null);
                            // The toast appears as soon as the request is made, because no
                            // callback waits for the launcher's answer.
                            showToast("记一笔快捷方式已添加");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Views with other ids are ignored.
        switch (v.getId()) {
            case R.id.change_text_size:
                startActivity(new Intent(this, ChangeTextSizeActivity.class));
                EventTracker.onEvent(activity,"font_size_set","设置-字体大小");
                break;
            case R.id.fast_account:
                showShortcutDialog();
                break;
            default:
                break;
        }
    }



}
