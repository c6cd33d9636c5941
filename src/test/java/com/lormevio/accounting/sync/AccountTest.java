package com.lormevio.accounting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Register with a phone and its code, log out, log in again; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PHONE = "13800138000";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void registerLogOutAndLogInAgainAWrongPasswordIsRefused() {
        JZApp.setCurrentUser(null);
        String localUserId = JZApp.getCurrentUserId();

        register(PHONE, "abc123");
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
        assertEquals(localUserId, JZApp.getCurrentUserId());

        // log out on the settings screen; its job then runs as the system would run it
        try (ActivityController<SetupMoreActivity> setup = Robolectric.buildActivity(SetupMoreActivity.class).setup()) {
            setup.get().findViewById(R.id.log_out).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runSync(new Intent("ACTION_DO_LOGOUT"));
        }
        assertFalse(JZApp.getCurrentUser().isUserRegistered());

        logIn(PHONE, "abc124");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());

        logIn(PHONE, "abc123");
        assertEquals(localUserId, JZApp.getCurrentUserId());
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
    }

    /** Registers the phone on the register tab, as a user types it. */
    static void register(String phone, String password) {
        try (ActivityController<LoginsActivity> controller = Robolectric.buildActivity(LoginsActivity.class,
                LoginsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup()) {
            controller.get().findViewById(R.id.register).performClick();
            View register = fragmentView(controller.get(), "RegisterFragment");
            ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
            register.findViewById(R.id.btn_get_code).performClick();
            for (int i = 0; i < 100 && ApiServer.lastCode(phone) == null; i++) {
                idle();
            }
            assertNotNull(ApiServer.lastCode(phone));
            ((EditText) register.findViewById(R.id.et_yzm)).setText(ApiServer.lastCode(phone));
            ((EditText) register.findViewById(R.id.et_pwd)).setText(password);
            ((CheckBox) register.findViewById(R.id.cb_protocol)).setChecked(true);
            register.findViewById(R.id.btn_register).performClick();
            for (int i = 0; i < 100 && !phone.equals(JZApp.getCurrentUser().getMobileNo()); i++) {
                idle();
            }
        }
        assertEquals(phone, JZApp.getCurrentUser().getMobileNo());
    }

    static void runSync(Intent intent) {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.onHandleWork(intent);
        idle();
    }

    /** Logs in on the login tab, as a user types it. */
    static void logIn(String phone, String password) {
        String before = JZApp.getCurrentUserId();
        try (ActivityController<LoginsActivity> controller = Robolectric.buildActivity(LoginsActivity.class,
                LoginsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup()) {
            View login = fragmentView(controller.get(), "LoginFragment");
            ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
            ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
            login.findViewById(R.id.btn_login).performClick();
            for (int i = 0; i < 60 && before.equals(JZApp.getCurrentUserId()); i++) {
                idle();
            }
        }
    }

    static View fragmentView(LoginsActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
