/*
 * Robolectric test of the account life cycle on the mine tab. A phone is registered with a code
 * read from the local API server, and the tab shows the masked number while the sync job is
 * scheduled. The user then logs out through settings and logs in with a wrong and then the right
 * password. The static helpers drive the login screens and the sync service as a user and the
 * system would. register and logIn idle the main looper until the result of background work shows
 * up.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.data.BannerItem;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adservice.AdServer;
import server.ApiServer;

/**
 * Register with a phone and its code on the mine tab: it shows the account and the sync starts;
 * log out, log in again; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Checked on the tab with its middle digits masked, as 138****8000.
     */
    private static final String PHONE = "13800138000";

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void registerLogOutAndLogInAgainAWrongPasswordIsRefused() {
        JZApp.setCurrentUser(null);
        // The local user's id from before registering. Both registering and the later login must
        // keep this same id.
        String localUserId = JZApp.getCurrentUserId();
        MineFragment mine = MineTab.open(screens);
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Jobs are cancelled after the tab opens, so the check below sees only a job scheduled by
        // the registration.
        jobs.cancelAll();

        LoginsActivity login = MineTab.register(screens, mine, PHONE, "abc123");
        assertEquals(localUserId, JZApp.getCurrentUserId());
        // the tab that was open shows the account; its sync went to the system's job scheduler
        assertEquals("138****8000", ((TextView) mine.getView().findViewById(R.id.user_name)).getText().toString());
        assertEquals(localUserId, SyncService.getCurrentSyncUserId());
        boolean syncJob = false;
        // The |= keeps true once any pending job targets SyncService, whatever order the scheduler
        // lists them in.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            syncJob |= SyncService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(syncJob);
        // back on the mine tab, its menu leads with the VIP centre and the wallet
        mine = MineTab.backFromLogin(mine, login);
        ListView menu = mine.getView().findViewById(R.id.list_mine_menu);
        // Positions 1 and 2 must hold the member centre and wallet titles. The row call then must
        // find the wallet's view.
        assertEquals(MineMenuAdapter.MEMBER_CENTER_TITLE, ((BannerItem) menu.getItemAtPosition(1)).getTitle());
        assertEquals(MineMenuAdapter.MY_WALLET_TITLE, ((BannerItem) menu.getItemAtPosition(2)).getTitle());
        MineTab.row(mine, MineMenuAdapter.MY_WALLET_TITLE);

        // log out on the settings screen; its job then runs as the system would run it
        try (ActivityController<SetupMoreActivity> setup = Robolectric.buildActivity(SetupMoreActivity.class).setup()) {
            setup.get().findViewById(R.id.log_out).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runSync(new Intent("ACTION_DO_LOGOUT"));
        }
        assertFalse(JZApp.getCurrentUser().isUserRegistered());

        // A password one character off must be refused with a toast and leave the user
        // unregistered.
        logIn(PHONE, "abc124");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());

        // The right password must bring back the same local id with the registered phone.
        logIn(PHONE, "abc123");
        assertEquals(localUserId, JZApp.getCurrentUserId());
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
    }

    /** Registers the phone on the register tab, as a user types it. */
    static void register(String phone, String password) {
        try (ActivityController<LoginsActivity> controller = Robolectric.buildActivity(LoginsActivity.class,
                LoginsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup()) {
            // The register tab is chosen by clicking its button, and its fragment is then found by
            // tag.
            controller.get().findViewById(R.id.register).performClick();
            View register = fragmentView(controller.get(), "RegisterFragment");
            ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
            register.findViewById(R.id.btn_get_code).performClick();
            // The code is recorded on the server only after the request completes. Up to 100 idle
            // rounds wait for it, and then it is typed in as the user would.
            for (int i = 0; i < 100 && ApiServer.lastCode(phone) == null; i++) {
                idle();
            }
            assertNotNull(ApiServer.lastCode(phone));
            ((EditText) register.findViewById(R.id.et_yzm)).setText(ApiServer.lastCode(phone));
            ((EditText) register.findViewById(R.id.et_pwd)).setText(password);
            ((CheckBox) register.findViewById(R.id.cb_protocol)).setChecked(true);
            register.findViewById(R.id.btn_register).performClick();
            // the login's last steps (on a worker) keep the number it logged in with
            for (int i = 0; i < 100 && !phone.equals(UserPrefs.getString(controller.get(), "SP_LAST_LOGIN_NUMBER")); i++) {
                idle();
            }
        }
        assertEquals(phone, JZApp.getCurrentUser().getMobileNo());
    }

    static void runSync(Intent intent) {
        // Builds and creates the service, then calls onHandleWork directly on the test thread. The
        // single idle afterwards runs anything the work posted to the main looper.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.onHandleWork(intent);
        idle();
    }

    /** Logs in on the login tab, as a user types it. */
    static void logIn(String phone, String password) {
        // A login counts as finished when the current user id changes from this value. A refused
        // login never changes it, so the loop then runs all 60 rounds.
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

    /**
     * Returns the view of the fragment with this tag; the callers pass "LoginFragment" or
     * "RegisterFragment". If no fragment has the tag, the call fails with a NullPointerException.
     */
    static View fragmentView(LoginsActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
