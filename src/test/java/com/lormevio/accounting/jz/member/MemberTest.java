package com.lormevio.accounting.jz.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A member added from the member list with a typed name; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void memberAddedShowsInTheList() {
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUser().getUserId();
        try (ActivityController<MemberManageActivity> manage = Robolectric.buildActivity(MemberManageActivity.class).setup()) {
            RecyclerView list = (RecyclerView) manage.get().findViewById(R.id.member_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            int before = list.getAdapter().getItemCount();
            manage.get().findViewById(R.id.btn_add_member).performClick();
            Intent add = shadowOf(manage.get()).getNextStartedActivity();
            try (ActivityController<AddMemberActivity> screen = Robolectric.buildActivity(AddMemberActivity.class, add).setup()) {
                screen.get().findViewById(R.id.member_ok).performClick();
                assertEquals("请输入成员名称", ShadowToast.getTextOfLatestToast());
                assertFalse(screen.get().isFinishing());
                ((EditText) screen.get().findViewById(R.id.member_name)).setText("小明");
                screen.get().findViewById(R.id.member_ok).performClick();
                waitFor(() -> screen.get().isFinishing());
                assertTrue(screen.get().isFinishing());
            }
            waitFor(() -> list.getAdapter().getItemCount() > before);
            assertEquals(before + 1, list.getAdapter().getItemCount());
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            ArrayList<View> shown = new ArrayList<>();
            list.findViewsWithText(shown, "小明", View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown.isEmpty());
        }
        List<Member> stored = DataManager.getInstance().getMemberService()
                .queryMembers(RuntimeEnvironment.getApplication(), userId).blockingGet();
        boolean found = false;
        for (Member m : stored) {
            found |= "小明".equals(m.getName());
        }
        assertTrue(found);
    }
}
