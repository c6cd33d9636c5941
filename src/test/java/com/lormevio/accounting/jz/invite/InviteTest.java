/*
 * Tests the invite flow in Robolectric against a local ApiServer, with JZApp's current user as the
 * shared state that each step switches. In the first test, the inviter's page shows a code. A
 * second, phone-less user then registers with that code through the register fragment, and a fresh
 * invite page for the restored inviter counts one friend and the beans. In the second test, a user
 * without a phone who taps invite is sent to LoginsActivity. In the third test, sharing the invite
 * card starts an activity in an installed package and passes a path to a card image file that
 * exists. Every wait is a loop of at most 100 idle rounds on a visible condition.
 */
package com.lormevio.accounting.jz.invite;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Blocks on the user service's single result for a new user, sets the given phone (the sign-in
     * test passes null), and makes that user current so the screens opened next read it.
     */
    private static User newUser(String phone) {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        user.setMobileNo(phone);
        JZApp.setCurrentUser(user);
        return user;
    }

    @Rule
    public final Screens screens = new Screens();

    /** The invite page once it has loaded: the code, friends and beans it shows, and its top three's first beans (none shown: null). */
    private String[] invitePage() {
        // Each call opens a new activity, so the second call, made after the friend registers,
        // loads the counts again instead of reusing the first page's text.
        InviteUserActivity page = screens.open(InviteUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InviteUserActivity.class));
        TextView code = page.findViewById(R.id.invite_code);
        TextView friends = page.findViewById(R.id.tv_user_num);
        // The friends count ends with the 人 suffix only once the server reply is shown; if that
        // never happens within 100 rounds, the caller's assertions fail on the old text.
        for (int i = 0; i < 100 && !friends.getText().toString().endsWith("人"); i++) {
            idle();
        }
        TextView firstBeans = page.findViewById(R.id.bean1);
        // The fourth entry is null when the first-place bean view is hidden, which is how an empty
        // top list shows up (asserted before any friend registers).
        return new String[]{code.getText().toString(), friends.getText().toString(),
                ((TextView) page.findViewById(R.id.tv_gain_bean)).getText().toString(),
                firstBeans.isShown() ? firstBeans.getText().toString() : null};
    }

    @Test
    public void theInviteCodeShowsAndAFriendRegisteringWithItIsCounted() {
        // Started before any screen opens, so the server can answer the user and invite calls and
        // record the verification codes that lastCode reads back.
        ApiServer.start();
        User inviter = newUser("13900000001");
        String[] before = invitePage();
        assertEquals("0人", before[1]);
        assertNull(before[3]);
        String code = before[0];

        // The inviter object is kept in a local variable, so a new phone-less user can become
        // current for registration and the inviter can be restored afterwards.
        newUser(null);
        String phone = "13900000002";
        try (ActivityController<LoginsActivity> controller = Robolectric.buildActivity(LoginsActivity.class,
                LoginsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup()) {
            // The register form is the view of the fragment tagged RegisterFragment, inside the
            // LoginsActivity built from the intent with argument 0.
            View register = controller.get().getSupportFragmentManager().findFragmentByTag("RegisterFragment").getView();
            ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
            register.findViewById(R.id.btn_get_code).performClick();
            // Waits until the server has recorded a code for this phone; the code typed into the
            // form is the one read back here.
            for (int i = 0; i < 100 && ApiServer.lastCode(phone) == null; i++) {
                idle();
            }
            ((EditText) register.findViewById(R.id.et_yzm)).setText(ApiServer.lastCode(phone));
            ((EditText) register.findViewById(R.id.et_pwd)).setText("abc123");
            ((CompoundButton) register.findViewById(R.id.switch_invite)).setChecked(true);
            ((EditText) register.findViewById(R.id.et_invite)).setText(code);
            ((CheckBox) register.findViewById(R.id.cb_protocol)).setChecked(true);
            register.findViewById(R.id.btn_register).performClick();
            // Registration counts as done once the current user carries the new phone; the loop
            // stops there or after 100 rounds, and the assertion below reports a timeout.
            for (int i = 0; i < 100 && !phone.equals(JZApp.getCurrentUser().getMobileNo()); i++) {
                idle();
            }
        }
        assertEquals(phone, JZApp.getCurrentUser().getMobileNo());

        // Restores the inviter kept from the start, so the page opened next loads the inviter's
        // counts.
        JZApp.setCurrentUser(inviter);
        String[] after = invitePage();
        assertEquals(code, after[0]);
        assertEquals("1人", after[1]);
        // The third entry is the beans gained text; one friend's registration gives 50 here.
        assertEquals("50个", after[2]);
        // the page's top three: the inviter first, with the friend's beans
        assertEquals("50豆", after[3]);

        // The separate top-list screen must agree with the page's first place; its first bean text
        // matches digits plus 豆 only after loading.
        try (ActivityController<InviteTopListActivity> controller =
                     Robolectric.buildActivity(InviteTopListActivity.class).setup()) {
            TextView firstBeans = controller.get().findViewById(R.id.bean1);
            for (int i = 0; i < 100 && !firstBeans.getText().toString().matches("\\d+豆"); i++) {
                idle();
            }
            assertEquals("50豆", firstBeans.getText().toString());
        }
    }

    @Test
    public void inviteWithoutSigningInOpensSignInInsteadOfSharing() {
        ApiServer.start();
        newUser(null);
        try (ActivityController<InviteUserActivity> controller =
                     Robolectric.buildActivity(InviteUserActivity.class).setup()) {
            InviteUserActivity activity = controller.get();
            // Idles a fixed 40 rounds because a signed-out page has no text to wait for; the code
            // view must still be hidden afterwards.
            for (int i = 0; i < 40; i++) {
                idle();
            }
            assertFalse(activity.findViewById(R.id.invite_code).getVisibility() == View.VISIBLE);
            activity.findViewById(R.id.btn_invite).performClick();
            // The tap must start the sign-in activity; a share intent would fail the class-name
            // check.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(LoginsActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The device gallery: the saved card is not copied into it (the host has no image decoder for it). */
    @Implements(MediaStore.Images.Media.class)
    public static class NoGallery {
        /**
         * Returns null for every image insert, so the test never writes into the host's media
         * store.
         */
        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoGallery.class)
    public void theInviteCardGoesToWeChatAsAnImage() {
        ApiServer.start();
        newUser("13900000003");
        // the card's background the user chose on an earlier visit (with none, the host's content
        // resolver opens the empty address a device refuses)
        UserPrefs.putString(RuntimeEnvironment.getApplication(), "SP_CUSTOM_INVITE_URI", AppUtils.getDrawableUri(
                RuntimeEnvironment.getApplication(), R.drawable.bg_invite1).toString());
        // Registers a fake installed package so that the app's check finds the share target and
        // starts an activity in it.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        try (ActivityController<InviteUserActivity> controller =
                     Robolectric.buildActivity(InviteUserActivity.class).setup()) {
            InviteUserActivity activity = controller.get();
            TextView code = activity.findViewById(R.id.invite_code);
            // The card's code is copied from this view, so the loop waits until it is all digits.
            for (int i = 0; i < 100 && !code.getText().toString().matches("\\d+"); i++) {
                idle();
            }
            activity.findViewById(R.id.btn_invite).performClick();
            idle();
            // The invite tap shows the card as a dialog, which must repeat the page's code.
            Dialog card = ShadowDialog.getLatestDialog();
            assertEquals(code.getText().toString(), ((TextView) card.findViewById(R.id.tv_code)).getText().toString());
            card.findViewById(R.id.share_weixin).performClick();
        }
        // Read from the application's shadow after the controller is closed; the check needs the
        // component's package and the image path extra.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The path must name an existing file, so the card must have been written to disk before
        // the intent was sent.
        assertTrue(new File(toWeChat.getStringExtra("_wximageobject_imagePath")).isFile());
    }
}
