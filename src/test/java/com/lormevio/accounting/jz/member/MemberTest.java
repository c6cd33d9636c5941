/*
 * Adds a member and sets it as a book's default, through the member manager and the screens it
 * opens, with MineTab.waitFor polling each asynchronous step. The test first counts the existing
 * members. It submits the add form empty and checks that the screen stays open with a toast, then
 * types a name and checks that the list grows by exactly one. From the set-default button it opens
 * the first book's member picker, selects the new member and saves. Finally, it queries the
 * services directly and checks that the member is stored and that the first book's default member
 * is its id.
 */
package com.lormevio.accounting.jz.member;

import static com.lormevio.accounting.jz.MineTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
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

/**
 * A member added from the member list with a typed name (an empty name is refused), then picked as
 * the book's default member.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    @Test
    public void memberAddedShowsInTheList() {
        // After the current user is cleared, getCurrentUser returns a user; its id is kept for the
        // service queries at the end.
        JZApp.setCurrentUser(null);
        String userId = JZApp.getCurrentUser().getUserId();
        try (ActivityController<MemberManageActivity> manage = Robolectric.buildActivity(MemberManageActivity.class).setup()) {
            RecyclerView list = (RecyclerView) manage.get().findViewById(R.id.member_list);
            // Waits for at least one existing member, so `before` is a real count and not a list
            // that has not loaded yet.
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            int before = list.getAdapter().getItemCount();
            manage.get().findViewById(R.id.btn_add_member).performClick();
            Intent add = shadowOf(manage.get()).getNextStartedActivity();
            try (ActivityController<AddMemberActivity> screen = Robolectric.buildActivity(AddMemberActivity.class, add).setup()) {
                // Submitting with no name first must show the toast and leave the screen open;
                // only the second submit, after the name is typed, may finish it.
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
            // An unlaid RecyclerView has no child views, so findViewsWithText would find nothing
            // without this measure and layout.
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            ArrayList<View> shown = new ArrayList<>();
            list.findViewsWithText(shown, "小明", View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown.isEmpty());

            // Picked as the book's default member, the one its new records are for.
            manage.get().findViewById(R.id.btn_set_def).performClick();
            Intent books = shadowOf(manage.get()).getNextStartedActivity();
            try (ActivityController<BooksTypeMemberActivity> bookList = Robolectric.buildActivity(BooksTypeMemberActivity.class, books).setup()) {
                RecyclerView rows = (RecyclerView) bookList.get().findViewById(R.id.rv_books);
                waitFor(() -> rows.getAdapter().getItemCount() > 0);
                layout(rows);
                rows.getChildAt(0).performClick();
                // The book row starts the picker for a result, so the intent comes from the
                // for-result record, not the plain started-activity queue.
                Intent pick = shadowOf(bookList.get()).getNextStartedActivityForResult().intent;
                try (ActivityController<SetDefaultMemberActivity> screen = Robolectric.buildActivity(SetDefaultMemberActivity.class, pick).setup()) {
                    RecyclerView members = (RecyclerView) screen.get().findViewById(R.id.rv_member);
                    // Waiting for exactly before + 1 rows ensures that the picker shows the new
                    // member as well as the old ones.
                    waitFor(() -> members.getAdapter().getItemCount() == before + 1);
                    layout(members);
                    View me = null;
                    View ming = null;
                    // Keeps the row named 小明 and the first row with any other name; both must be
                    // laid out, or a null view fails the taps below.
                    for (int i = 0; i < members.getChildCount(); i++) {
                        View row = members.getChildAt(i);
                        String name = ((TextView) row.findViewById(R.id.member_name)).getText().toString();
                        if ("小明".equals(name)) {
                            ming = row;
                        } else if (me == null) {
                            me = row;
                        }
                    }
                    // Taps the new member, then the other row; the check at the end expects the
                    // new member's id as the stored default.
                    ming.performClick();
                    me.performClick();
                    screen.get().findViewById(R.id.btn_set_def).performClick();
                    waitFor(() -> screen.get().isFinishing());
                    assertTrue(screen.get().isFinishing());
                }
            }
        }
        List<Member> stored = DataManager.getInstance().getMemberService()
                .queryMembers(RuntimeEnvironment.getApplication(), userId).blockingGet();
        boolean found = false;
        for (Member m : stored) {
            found |= "小明".equals(m.getName());
        }
        assertTrue(found);
        // If several stored members share the name, the last one in the query order gives the id.
        String mingId = null;
        for (Member m : stored) {
            if ("小明".equals(m.getName())) {
                mingId = m.getMemberId();
            }
        }
        // The first book in the service's order is taken to be the one the first row showed in the
        // books list.
        BooksType book = DataManager.getInstance().getBooksTypeService()
                .getBooksTypes(RuntimeEnvironment.getApplication(), userId).blockingGet().get(0);
        assertEquals(mingId, book.getDefMember());
    }

    /**
     * Exact 480 width and at most 4000 height, so that every row fits and getChildAt reaches all
     * of them.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
    }
}
