package com.lormevio.accounting.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The record detail of a shared record names its maker and, for the user's own record, lets it be
 * changed only while the user is still a member of the book.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRecordMemberTest {

    @Test
    @SuppressWarnings("unchecked")
    public void namesTheMakerAndTellsTheMembershipState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Member u2 of book sb1 is written straight through the raw DAO with state 1.
        ShareBooksMember.Raw left = new ShareBooksMember.Raw();
        left.booksId = "sb1";
        left.memberId = "u2";
        left.name = "小王";
        left.state = 1;
        DBHelper.getInstance(context).getRawDao(ShareBooksMember.Raw.class).create(left);

        ShareBooksService service = DataManager.getInstance().getShareBooksService();
        // Another user sees the stored name. The member asking about itself gets the fixed
        // own-name label instead.
        assertEquals("小王", service.getMemberName(context, "u1", "u2", "sb1").blockingGet());
        assertEquals("我", service.getMemberName(context, "u2", "u2", "sb1").blockingGet());
        assertEquals(1, (int) service.getMemberStatus(context, "sb1", "u2").blockingGet());
        // A user with no row in the book reports -1 rather than failing.
        assertEquals(-1, (int) service.getMemberStatus(context, "sb1", "u3").blockingGet());
    }
}
