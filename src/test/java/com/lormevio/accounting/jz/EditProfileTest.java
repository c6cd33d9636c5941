/*
 * Exercises the user profile screen, UserCenterActivity, both reached from the mine tab after
 * registering through the MineTab helpers and opened directly for a newly created user. The first
 * test collects anything that reaches RxJava's global error handler while the profile is saved. It
 * then checks the new name and signature on the mine tab and again on a profile screen built after
 * the cached user is cleared. The second test checks that the birthday confirmation dialog quotes
 * the date picked last, after the user backs out of a first confirmation.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.service.DataManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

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

/** The profile of a user with no avatar, opened from the mine tab: a changed name shows there and is kept. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void aChangedNameIsSentShowsOnTheMineTabAndAfterARestart() {
        // Starts logged out. register signs up with the phone number and password, and
        // backFromLogin returns the mine fragment to use from then on.
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        mine = MineTab.backFromLogin(mine, MineTab.register(screens, mine, "13700137002", "abc123"));
        String userId = JZApp.getCurrentUserId();

        mine.getView().findViewById(R.id.user_msg).performClick();
        Intent profile = MineTab.nextScreen(mine.getActivity());
        assertEquals(UserCenterActivity.class.getName(), profile.getComponent().getClassName());
        // what the screen's handlers throw and nobody handles
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that no subscriber handles are collected here instead of being thrown. The
        // handler is reset to null afterwards, and the list must still be empty.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        UserCenterActivity activity = screens.open(UserCenterActivity.class, profile);
        ((EditText) activity.findViewById(R.id.real_name)).setText("小鱼");
        ((EditText) activity.findViewById(R.id.self_signature)).setText("好好记账");
        activity.findViewById(R.id.self_signature_upload).performClick();
        // The signature's upload is done once this toast text shows; the save comes only after
        // that.
        MineTab.idleUntil(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.save_user_info).performClick();
        MineTab.idleUntil(activity::isFinishing);
        RxJavaPlugins.setErrorHandler(null);
        assertEquals("[]", unhandled.toString());
        TextView name = mine.getView().findViewById(R.id.user_name);
        // The mine tab refreshes its name on its own, so this polls until the new name appears.
        MineTab.idleUntil(() -> "小鱼".equals(name.getText().toString()));
        assertEquals("小鱼", name.getText().toString());
        assertEquals("好好记账", ((TextView) mine.getView().findViewById(R.id.self_signature)).getText().toString());

        // a restart reads the user back from the database
        JZApp.setCurrentUser(null);
        assertEquals(userId, JZApp.getCurrentUserId());
        // The profile screen is built without an intent and must load the stored name and
        // signature into its fields.
        try (ActivityController<UserCenterActivity> controller =
                     Robolectric.buildActivity(UserCenterActivity.class).setup()) {
            assertEquals("小鱼", ((EditText) controller.get().findViewById(R.id.real_name)).getText().toString());
            assertEquals("好好记账", ((EditText) controller.get().findViewById(R.id.self_signature)).getText().toString());
        }
    }

    @Test
    public void theBirthdayConfirmationTellsTheDatePickedLast() {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        UserCenterActivity activity = screens.open(UserCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class));
        // picks a birthday, taps save, and thinks again at the confirmation
        activity.findViewById(R.id.tv_birthday).performClick();
        YearMonthDayPickerDialog picker = (YearMonthDayPickerDialog) ShadowDialog.getLatestDialog();
        // Through the picker the first choice is 1990, month index 8, day 1; ok closes the picker
        // and save raises the confirmation.
        picker.setSelectedDate(1990, 8, 1, false);
        picker.findViewById(R.id.ok).performClick();
        activity.findViewById(R.id.save_user_info).performClick();
        // 取消 dismisses the confirmation without saving, so a second pick is still possible.
        MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        // picks another date and saves again: the confirmation tells that date
        activity.findViewById(R.id.tv_birthday).performClick();
        // The picker from the first tap is reused, so the second tap on tv_birthday is expected to
        // show that same dialog again.
        picker.setSelectedDate(1992, 3, 5, false);
        picker.findViewById(R.id.ok).performClick();
        // Month index 3 shows as 4, so the picker's month argument is zero-based, the way Calendar
        // counts months.
        assertEquals("1992-4-5", ((TextView) activity.findViewById(R.id.tv_birthday)).getText().toString());
        activity.findViewById(R.id.save_user_info).performClick();
        assertNotNull(MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "您选择的生日为1992年4月5日一旦确定将无法编辑修改。会员生日当天有福利小惊喜哦〜"));
    }
}
