/*
 * Checks that the account page's monthly expense total counts only this month's records, and that
 * its month-out entry opens a screen listing them. The test writes two expense records straight
 * into the local store, one dated today and one dated in the previous month. It then starts the
 * main screen, follows the intent its tap produces into the month screen, and steps that screen
 * back one month. The list is read through `amounts`, which forces a layout before collecting each
 * row's type name and amount.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The month's expense on the account page opens the month's expense records, and the screen
 * steps back to the month before.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthChargesTest {

    @Test
    public void monthExpenseRecordsByMonth() {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the current user before reading it back; the next lines dereference the user, its
        // extra data and its account book, so `getCurrentUser` must yield a user here.
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // `blockingGet` waits for the query to finish. The list must hold at least two bill types,
        // because one record goes under each of the first two.
        List<UserBillType> types = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet();
        Calendar lastMonth = Calendar.getInstance();
        // Sets the date to the first of the month before stepping back one month, so the second
        // record's date lies in the previous month.
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        // The two records differ in type and amount (300 now, 80 last month), so each month's list
        // can be told apart by its single row.
        record(user, booksId, types.get(0), 300, new Date());
        record(user, booksId, types.get(1), 80, lastMonth.getTime());

        // `setup()` takes the activity through create, start and resume before its views are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        TextView spent = (TextView) main.findViewById(R.id.spend_money);
        // Only this month's record counts, shown with two decimals. The local `waitFor` never
        // fails by itself, so a timeout here shows up only in the assertions that follow.
        waitFor(() -> spent.getText().toString().equals("300.00"));
        main.findViewById(R.id.month_out).performClick();
        // Robolectric records the started intent but does not launch the activity; the intent is
        // replayed into a controller of its own below.
        Intent month = shadowOf(main).getNextStartedActivity();
        // Closing the controller at the end of the block tears the month screen down.
        try (ActivityController<Form2BookMonthChargesActivity> screen =
                     Robolectric.buildActivity(Form2BookMonthChargesActivity.class, month).setup()) {
            RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.detail_list);
            waitFor(() -> amounts(list).size() == 1);
            // An expense row shows its type name followed by a negated amount, so 300 becomes
            // "-300.00".
            assertEquals("[" + types.get(0).getName() + " -300.00]", amounts(list).toString());
            // The month_dec view steps the screen back one month; the wait then looks for the
            // second type's name.
            screen.get().findViewById(R.id.month_dec).performClick();
            waitFor(() -> amounts(list).toString().contains(types.get(1).getName()));
            assertEquals("[" + types.get(1).getName() + " -80.00]", amounts(list).toString());
        }
    }

    /**
     * A RecyclerView creates its child rows only during layout, so the list is measured at exactly
     * 1080 wide and at most 4000 high, then laid out, before its children are read. Rows without a
     * type_name view are skipped.
     */
    private static List<String> amounts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            View row = list.getChildAt(c);
            if (row.findViewById(R.id.type_name) != null) {
                rows.add(((TextView) row.findViewById(R.id.type_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.money)).getText());
            }
        }
        return rows;
    }

    /**
     * Builds a charge with a random id, on a fund account and a member whose ids are the user id
     * plus "-1" and "-0". One member share carries the whole amount. `blockingGet` waits until the
     * charge is stored, so it is there before any screen loads.
     */
    static void record(User user, String booksId, UserBillType billType, double money, Date date) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), billType.getBillId(), booksId);
        charge.setMoney(money);
        charge.setDate(date);
        List<MemberCharge> shares = new ArrayList<>();
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), money));
        charge.setMemberCharges(shares);
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecordWithImages(
                RuntimeEnvironment.getApplication(), charge, true, new ArrayList<UserImages>()).blockingGet();
    }

    /**
     * Sleeps 20 ms and runs the main looper, for up to 300 rounds, stopping early once the
     * condition holds. An interrupt restores the thread's flag and the loop goes on.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
