/*
 * Robolectric tests of buying VIP. A registered user goes from the mine tab's member row to the
 * VIP centre, then to the recharge screen, picks a plan and is sent to a web payment page.
 * Membership appears only after the local API server marks the order paid and a forced sync runs;
 * then both the VIP centre and the mine tab row report it. The other test picks the plan with an
 * empty id and expects a toast and no new order. Both tests rely on the three plans seeded once
 * for the class.
 */
package com.lormevio.accounting.jz.vip;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.MineTab;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.jz.UpdateCheckTest;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adservice.AdServer;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {

    /**
     * The servers start once for the whole class. Plans are added in this order, so rows 0, 1 and
     * 2 of the fee list are g-month, g-year and the plan with an empty id. The shown price is the
     * first price argument, as the ¥12 and ¥98 assertions check.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.start();
        AdServer.start();
        ApiServer.addVipPlan("g-month", "月卡", "12", "15");
        ApiServer.addVipPlan("g-year", "年卡", "98", "120");
        ApiServer.addVipPlan("", "连续包月", "10", "12");
    }

    /**
     * The rule is handed to MineTab and used to open the VIP centre, so those screens are opened
     * through it.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theMineTabOpensTheVipCentrePricesShowAndOnlyAPaidPurchaseMakesTheUserAMember() throws Exception {
        JZApp.setCurrentUser(null);
        MineFragment mine = MineTab.open(screens);
        // Registers a new account and returns to the mine tab. The user captured next is the one
        // the order and the sync are checked against.
        mine = MineTab.backFromLogin(mine, MineTab.register(screens, mine, "13700137003", "abc123"));
        User user = JZApp.getCurrentUser();
        MineTab.row(mine, MineMenuAdapter.MEMBER_CENTER_TITLE).performClick();
        Intent vip = MineTab.nextScreen(mine.getActivity());
        assertEquals(VipCenterActivity.class.getName(), vip.getComponent().getClassName());
        VipCenterActivity center = screens.open(VipCenterActivity.class, vip);
        assertEquals("你还不是会员", ((TextView) center.findViewById(R.id.tv_vip_state)).getText().toString());
        center.findViewById(R.id.tv_open_vip).performClick();
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(VipRechargeActivity.class.getName(), next.getComponent().getClassName());

        // The recharge screen is built without the intent captured above; the assertion on that
        // intent already showed where the button leads.
        try (ActivityController<VipRechargeActivity> controller =
                     Robolectric.buildActivity(VipRechargeActivity.class).setup()) {
            VipRechargeActivity activity = controller.get();
            RecyclerView plans = activity.findViewById(R.id.rv_vip_fee);
            waitForPlans(plans);
            assertEquals("月卡", ((TextView) plans.getChildAt(0).findViewById(R.id.tv_comboName)).getText().toString());
            assertEquals("¥12", ((TextView) plans.getChildAt(0).findViewById(R.id.tv_now_price)).getText().toString());
            assertEquals("¥98", ((TextView) plans.getChildAt(1).findViewById(R.id.tv_now_price)).getText().toString());
            assertEquals("当前未开通VIP", ((TextView) activity.findViewById(R.id.tv_state)).getText().toString());

            // Row 1 selects g-year. Creating the order is asynchronous, so the loop idles up to
            // 100 times until the payment page has been started.
            plans.getChildAt(1).performClick();
            activity.findViewById(R.id.tv_open_vip).performClick();
            Intent pay = null;
            for (int i = 0; i < 100 && pay == null; i++) {
                idle();
                pay = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(pay);
            assertEquals(WebActivity.class.getName(), pay.getComponent().getClassName());
            // A trade number in the page URL shows that an order was created on the server.
            assertTrue(pay.getStringExtra("WEBPAGE_URL").contains("tradeNo="));
        }

        // the payment page was left without paying: the order stays open and nobody is VIP
        assertEquals(1, ApiServer.orders().size());
        // Both the server and the local user row must still show no membership: the stored VIP
        // value reads 0.
        assertFalse(ApiServer.isVip(user.getUserId()));
        User stored = DataManager.getInstance().getUserService()
                .getUserById(RuntimeEnvironment.getApplication(), user.getUserId()).blockingGet();
        assertEquals(0, stored.getUser_vip());

        // the payment provider reports the order paid; the app learns it with its next sync (云同步)
        assertTrue(ApiServer.setOrderPaid(ApiServer.orders().get(0)));
        // The tap only changes the row's text here. The sync itself runs on the next line, through
        // UpdateCheckTest.runJob with the service's job id and a forced-sync intent for this user.
        mine.getView().findViewById(R.id.sync_data).performClick();
        assertEquals("同步中...", ((TextView) mine.getView().findViewById(R.id.sync_desc)).getText().toString());
        UpdateCheckTest.runJob(SyncService.class, SyncService.SERVICE_JOB_ID, new Intent("ACTION_FORCE_SYNC").putExtra("PARAM_USER_ID", user.getUserId()));
        MineTab.row(mine, MineMenuAdapter.MEMBER_CENTER_TITLE).performClick();
        // The pause pairs with the resume after the centre is closed. The tab's member row is then
        // waited for rather than read at once.
        new Instrumentation().callActivityOnPause(mine.getActivity());
        VipCenterActivity member = screens.open(VipCenterActivity.class, MineTab.nextScreen(mine.getActivity()));
        assertEquals("你已是会员", ((TextView) member.findViewById(R.id.tv_vip_state)).getText().toString());
        // back on the mine tab, its row tells of the membership
        member.finish();
        new Instrumentation().callActivityOnResume(mine.getActivity());
        // The lambda needs an effectively final variable, hence this copy of mine. The wait ends
        // once the row shows the member text.
        MineFragment tab = mine;
        MineTab.waitFor(() -> "已开通".equals(memberState(tab)));
        assertEquals("已开通", memberState(mine));
    }

    /** What the mine tab's 会员中心 row says of the membership. */
    private static String memberState(MineFragment mine) {
        return ((TextView) MineTab.row(mine, MineMenuAdapter.MEMBER_CENTER_TITLE).findViewById(R.id.tv_param)).getText().toString();
    }

    @Test
    public void aPlanThatCannotBeOrderedNowOpensNoOrder() {
        // Uses a freshly created local user rather than a registered one.
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        // Compares against the order count from before instead of zero, since the first test may
        // already have left an order on the shared server.
        int ordersBefore = ApiServer.orders().size();
        try (ActivityController<VipRechargeActivity> controller =
                     Robolectric.buildActivity(VipRechargeActivity.class).setup()) {
            VipRechargeActivity activity = controller.get();
            RecyclerView plans = activity.findViewById(R.id.rv_vip_fee);
            waitForPlans(plans);
            // Row 2 is the plan added with an empty id. The screen must refuse it with a toast,
            // before any order or payment page.
            plans.getChildAt(2).performClick();
            activity.findViewById(R.id.tv_open_vip).performClick();
            idle();
            assertEquals("此订单暂时无法生成，系统维护中....", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertEquals(ordersBefore, ApiServer.orders().size());
    }

    /**
     * Idles the main looper up to 100 times until the list holds three rows, then fails if it
     * still does not. Three is the number of plans seeded in startServer.
     */
    private static void waitForPlans(RecyclerView plans) {
        for (int i = 0; i < 100 && plans.getChildCount() < 3; i++) {
            idle();
        }
        assertEquals(3, plans.getChildCount());
    }
}
