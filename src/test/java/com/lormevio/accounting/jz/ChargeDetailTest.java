/*
 * Each test starts from one expense record stored by aRecord. The record is 32 in the first
 * expense category whose bill id has at least four characters, with a memo, and is shared in full
 * by one member. One test opens the record's detail screen and edits it on the record form, then
 * reads back amount 45 and the new memo. The other deletes it through the confirm dialog and
 * checks the month totals and the recycle bin. The text and click helpers read a view's text and
 * click a view found by its label.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** A record opened from its detail screen: edited on the record form, or deleted (into the recycle bin). */
@RunWith(RobolectricTestRunner.class)
public class ChargeDetailTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This record is rebuilt before every test; the screens load it by its charge id.
     */
    private UserCharge charge;

    @Before
    public void aRecord() {
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Only the first category with a bill id of four or more characters is taken; if none
        // matches, lunch stays null and building the charge throws.
        UserBillType lunch = null;
        for (UserBillType type : DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet()) {
            if (lunch == null && type.getBillId().length() >= 4) {
                lunch = type;
            }
        }
        charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), lunch.getBillId(), booksId);
        charge.setMoney(32);
        charge.setDate(new Date());
        charge.setMemo("午饭");
        List<MemberCharge> shares = new ArrayList<>();
        // The single member share covers the whole 32.
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), 32));
        charge.setMemberCharges(shares);
        // blockingGet waits for the store to finish, so the record exists before any screen opens.
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
    }

    @Test
    public void editedOnTheRecordForm() {
        ChargeDetailActivity detail = screens.open(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(context, charge.getChargeId()));
        // The detail screen loads asynchronously, so the test waits until the memo shows.
        waitFor(() -> "午饭".equals(text(detail, R.id.memo)));
        assertEquals("午饭", text(detail, R.id.memo));
        detail.findViewById(R.id.modify).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        AddRecordActivity form = screens.open(AddRecordActivity.class, edit);
        EditText memo = form.findViewById(R.id.account_memo);
        waitFor(() -> "午饭".equals(memo.getText().toString()));
        // The amount check below expects 45, not a value appended to 32, so the long press must
        // clear the old amount before 4 and 5 are typed.
        form.findViewById(R.id.account_kb_delete).performLongClick();
        form.findViewById(R.id.account_kb_4).performClick();
        form.findViewById(R.id.account_kb_5).performClick();
        memo.setText("晚饭");
        // OK saves the change and closes the form; the stored record is then read back by id.
        form.findViewById(R.id.account_kb_OK).performClick();
        waitFor(form::isFinishing);
        assertTrue(form.isFinishing());

        UserCharge stored = DataManager.getInstance().getChargeRepository().getChargeDetail(context, charge.getChargeId()).blockingGet().get();
        assertEquals(45, stored.getMoney(), 0.001);
        assertEquals("晚饭", stored.getMemo());
    }

    @Test
    public void deletedIntoTheRecycleBin() {
        ChargeDetailActivity detail = screens.open(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(context, charge.getChargeId()));
        waitFor(() -> "午饭".equals(text(detail, R.id.memo)));
        detail.findViewById(R.id.delete).performClick();
        // The confirm button is found by its label inside the dialog's view tree.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitFor(detail::isFinishing);
        assertTrue(detail.isFinishing());
        // With the only record gone, element 1 of the month totals must fall to 0.
        assertEquals(0, DataManager.getInstance().getChargeService().getMonthInOut(context, JZApp.getCurrentUserId(),
                charge.getBooksId(), new Date()).blockingGet()[1], 0.001);
        // Deleting moves the record into the recycle bin, which must then hold exactly one entry.
        assertEquals(1, DataManager.getInstance().getRecycleBinService()
                .getRecycleBinDetails(context, JZApp.getCurrentUserId()).blockingGet().size());
    }

    private static String text(ChargeDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first, children in order, and clicks the first TextView whose text matches.
     * If that click returns false the search goes on to later views; with no match at all the
     * method returns false.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
