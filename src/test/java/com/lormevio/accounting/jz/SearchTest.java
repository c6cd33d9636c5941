/*
 * Writes three charge records for a fresh user straight through DataManager's services, opens the
 * main screen, taps its search icon and builds the search screen from the intent that tap started.
 * Each test then types a word, taps search and waits until the result count text changes, because
 * the search answers asynchronously. Totals are read from their text views, and row amounts come
 * from the result list's adapter, rendering every position and skipping day headers. Both servers
 * are started once for the whole class before any screen opens.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import adservice.AdServer;
import server.ApiServer;

/**
 * A search typed on the screen the main list's search button opens finds the records whose memo
 * holds the word, each row signed by its side, with the totals; an empty word is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test in the class, so both servers are up before the first screen
     * opens.
     */
    @BeforeClass
    public static void servers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void findsTheRecordsByTheirMemoSignedByTheirSide() {
        SearchActivity screen = openSearchOverThreeRecords();
        // Tapped while the input is still empty, so the refusal toast must come before any word is
        // typed.
        screen.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.search_input)).setText("聚餐");
        screen.findViewById(R.id.search_btn).performClick();
        TextView count = screen.findViewById(R.id.search_result_count_text);
        // The count is filled in later, so this polls until it carries its prefix; reading it at
        // once would see the text from before the search.
        waitFor(() -> count.getText().toString().startsWith("搜索到"));
        assertEquals("搜索到2条相关流水", count.getText().toString());
        // Only the two records whose memo holds the word count: income 200 and expense 35, while
        // the 20 expense is left out, so the totals are +200.00 and -35.00.
        assertEquals("总收入：+200.00元", ((TextView) screen.findViewById(R.id.search_result_total_in)).getText().toString());
        assertEquals("总支出：-35.00元", ((TextView) screen.findViewById(R.id.search_result_total_out)).getText().toString());
        List<String> amounts = resultAmounts(screen);
        // The adapter's order is not part of the check, so the amounts are sorted; as strings "+"
        // sorts before "-", giving [+200.00, -35.00].
        Collections.sort(amounts);
        assertEquals("[+200.00, -35.00]", amounts.toString());
    }

    /** A second search on the same screen lists only its own records, under its own day. */
    @Test
    public void aSecondSearchListsOnlyItsOwnRecords() {
        SearchActivity screen = openSearchOverThreeRecords();
        TextView count = screen.findViewById(R.id.search_result_count_text);
        ((EditText) screen.findViewById(R.id.search_input)).setText("聚餐");
        screen.findViewById(R.id.search_btn).performClick();
        // Waiting for the first result before typing again keeps the second wait from matching
        // text left by the first search.
        waitFor(() -> "搜索到2条相关流水".contentEquals(count.getText()));
        ((EditText) screen.findViewById(R.id.search_input)).setText("打车");
        screen.findViewById(R.id.search_btn).performClick();
        waitFor(() -> "搜索到1条相关流水".contentEquals(count.getText()));
        List<String> amounts = resultAmounts(screen);
        // A single amount proves the first search's two rows were dropped; if they were kept,
        // three amounts would be listed.
        assertEquals("[-20.00]", amounts.toString());
    }

    /**
     * A new user with two records whose memo holds 聚餐 (an expense of 35, an income of 200) and
     * one that holds 打车 (an expense of 20); the search screen opened from the main list.
     */
    private SearchActivity openSearchOverThreeRecords() {
        // Resets the current user so the records below go to the user getCurrentUser returns after
        // the reset.
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        // Side 1 is written as an expense and side 0 as an income, as the signed totals in the
        // tests show.
        record(user, 1, 35, "聚餐零食");
        record(user, 0, 200, "聚餐礼金");
        record(user, 1, 20, "打车回家");

        MainActivity main = screens.open(MainActivity.class, null);
        // Gives the main screen about twenty 10 ms rounds to load before its account page is
        // searched for the icon.
        AddRecordTest.idle(20);
        AddRecordTest.accountPage(main).findViewById(R.id.iv_search).performClick();
        // The search screen is built from the intent the icon tap started, so it gets whatever
        // extras the main screen put there.
        return screens.open(SearchActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The amounts of the record rows (not the day headers) of the screen's result list. */
    private static List<String> resultAmounts(SearchActivity screen) {
        ListView rows = screen.findViewById(R.id.list_search_result);
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Only record rows have a type_name view, so day headers are skipped; getView with a
            // null convertView builds each row anew.
            if (row.findViewById(R.id.type_name) != null) {
                amounts.add(((TextView) row.findViewById(R.id.money)).getText().toString());
            }
        }
        return amounts;
    }

    private void record(User user, int side, double money, String memo) {
        // Every record goes into the user's current account book, the same book the search screen
        // reads.
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        UserBillType type = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, side).blockingGet().get(1);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), type.getBillId(), booksId);
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setMemo(memo);
        List<MemberCharge> shares = new ArrayList<>();
        // One member share carries the whole amount, so the shares add up to the charge's money.
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), money));
        charge.setMemberCharges(shares);
        // blockingGet waits until the save completes, so the records exist before the search
        // screen opens.
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
    }
}
