package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** A search by a word of the memo finds the one record that has it, with its total. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsTheRecordByItsMemo() {
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        record(user, 32, "和同事午饭");
        record(user, 20, "打车回家");

        SearchActivity screen = screens.open(SearchActivity.class, null);
        ((EditText) screen.findViewById(R.id.search_input)).setText("午饭");
        screen.findViewById(R.id.search_btn).performClick();
        TextView count = screen.findViewById(R.id.search_result_count_text);
        waitFor(() -> count.getText().toString().startsWith("搜索到"));
        assertEquals("搜索到1条相关流水", count.getText().toString());
        assertEquals("总支出：-32.00元", ((TextView) screen.findViewById(R.id.search_result_total_one)).getText().toString());
    }

    private void record(User user, double money, String memo) {
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        UserBillType type = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet().get(1);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), type.getBillId(), booksId);
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setMemo(memo);
        List<MemberCharge> shares = new ArrayList<>();
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), money));
        charge.setMemberCharges(shares);
        DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, charge, false).blockingGet();
    }
}
