/*
 * Settings screen for the gesture lock, where one switch turns the lock on or off, another
 * controls whether the gesture path is shown, and a row opens the password-change screen.
 * initViews copies the current user's UserExtra flags into the switches. onCheckedChanged writes
 * user toggles back into that UserExtra and persists it through saveUserExtra. A
 * GestureSettingEvent on the app bus reruns initViews so the switches follow settings changed
 * elsewhere.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.GestureSettingEvent;
import com.lormevio.accounting.service.DataManager;

public class GestureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        initViews();
        // Re-running initViews also reassigns the toolbar and the click listener, and each of
        // these replaces the previous one rather than adding another.
        addDisposable(JZApp.getEBus().toObservable(GestureSettingEvent.class).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                onSettingEvent((GestureSettingEvent) o);
            }

            public void onSettingEvent(GestureSettingEvent settingEvent) {
                initViews();
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Switch lockPwdSwitch = (Switch) findViewById(R.id.lock_pwd_switch);
        // The listener is detached while stored state is applied so this programmatic change does
        // not reach onCheckedChanged and trigger a save; it is reattached afterwards.
        lockPwdSwitch.setOnCheckedChangeListener(null);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // The lock shows as on only when the stored state is nonzero and a password exists; state
        // 1 with an empty password still shows off.
        boolean closePwdState = userExtra.getLockPwdState() == 0 || TextUtils.isEmpty(userExtra.getLockPwd());
        lockPwdSwitch.setChecked(closePwdState
                ? false
                : true);
        lockPwdSwitch.setOnCheckedChangeListener(this);

        Switch showGesturePathSwitch = (Switch) findViewById(R.id.show_gesture_path);
        showGesturePathSwitch.setOnCheckedChangeListener(null);
        // A stored value of 1 shows the path; any other value, 0 included, shows the switch off.
        showGesturePathSwitch.setChecked(userExtra.getLockPwdShowPath() == 1
                ? true
                : false, false);
        showGesturePathSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.change_gesture_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.getChangePwdIntent(GestureActivity.this));
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();

        switch (buttonView.getId()) {
            case R.id.lock_pwd_switch:
                // Turning the lock on without a saved password flips the switch back and opens the
                // set-password screen, and no lock state is stored.
                if (TextUtils.isEmpty(userExtra.getLockPwd())) {
                    buttonView.setChecked(false);
                    startActivity(LockPwdActivity.getSetPwdIntent(this));
                } else {
                    // Flags are stored as 1 for on and 0 for off, the same encoding initViews
                    // reads back.
                    userExtra.setLockPwdState(isChecked ? 1 : 0);
                    saveUserExtra(userExtra);
                }
                break;
            case R.id.show_gesture_path:
                userExtra.setLockPwdShowPath(isChecked ? 1 : 0);
                saveUserExtra(userExtra);
                break;
            default:
                break;
        }

    }

    private void saveUserExtra(UserExtra userExtra) {
        // The update is subscribed on the worker scheduler, so the write happens off the main
        // thread.
        DataManager.getInstance().getUserExtraService().updateUserExtra(getApplicationContext(), userExtra).subscribeOn(JZApp.workerScheduler()).toObservable().subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {
                onSaved(integer);
            }

            public void onSaved(Integer integer) {

            }
        });
    }
}
