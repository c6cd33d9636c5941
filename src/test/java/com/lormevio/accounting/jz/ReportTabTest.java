/*
 * Exercises the report tab of MainActivity on records written straight through the charge
 * repository instead of through the record screen. Before each test the cached user is resolved
 * afresh, and the book's expense categories, queried with 1, are loaded into types; tests record
 * amounts against types.get(0), types.get(1), an income category queried with 0, and optional
 * members. openReportTab opens the main screen and taps the last view titled 报表; each check then
 * lays the list out by hand and polls until the rows or totals it wants appear. Screens reached by
 * taps are built from the recorded intents, and their results are handed back with receiveResult.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.jz.chargeCategory.FormCategoryActivity;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.service.DataManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import adservice.AdServer;
import server.ApiServer;

/**
 * The report tab, opened from the main screen's first tab, on records stored as the record screen
 * stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTabTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * user, booksId and types are set again before every test, so each test works on the current
     * user's own book.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private User user;
    private String booksId;
    private List<UserBillType> types;

    @BeforeClass
    public static void servers() {
        ApiServer.start();
        AdServer.start();
    }

    @Before
    public void records() {
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Categories queried with 1; the totals below treat these as expenses. Tests need at least
        // two of them.
        types = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 1).blockingGet();
    }

    /** The month's expense split by category, with amounts and shares that match the records. */
    @Test
    public void monthExpenseByCategory() {
        // 300 + 100 = 400, so the shares are 300 / 400 = 75.0% and 100 / 400 = 25.0%, with money
        // shown to two decimals.
        record(types.get(0), 300, new Date());
        record(types.get(1), 100, new Date());
        RecyclerView list = openReportTab();

        Map<String, String[]> rows = new HashMap<>();
        // Each round lays the list out so rows bind, then rebuilds the map from scratch. Only rows
        // holding type_percent count, and the wait ends at exactly two category rows.
        waitFor(() -> {
            layout(list);
            rows.clear();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (row.findViewById(R.id.type_percent) != null) {
                    rows.put(text(row, R.id.type_name), new String[]{text(row, R.id.type_money), text(row, R.id.type_percent)});
                }
            }
            return rows.size() == 2;
        });
        assertEquals("300.00", rows.get(types.get(0).getName())[0]);
        assertEquals("75.0%", rows.get(types.get(0).getName())[1]);
        assertEquals("100.00", rows.get(types.get(1).getName())[0]);
        assertEquals("25.0%", rows.get(types.get(1).getName())[1]);
    }

    /** The curve, day by day: each day's group row holds that day's expense. */
    @Test
    public void curveByDay() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // The two records go on the 1st and the 2nd of the current month, one category each.
        record(types.get(0), 300, day.getTime());
        day.set(Calendar.DAY_OF_MONTH, 2);
        record(types.get(1), 100, day.getTime());
        RecyclerView list = openReportTab();
        waitFor(() -> {
            layout(list);
            return list.findViewById(R.id.sel_line) != null;
        });
        // sel_line switches the report from the pie to the curve.
        list.findViewById(R.id.sel_line).performClick();

        Map<String, String> days = new HashMap<>();
        waitFor(() -> {
            layout(list);
            days.clear();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // A day's group row has a date but no name; the category rows under a day carry
                // form_curve_list_name and are skipped.
                if (row.findViewById(R.id.form_curve_list_date) != null && row.findViewById(R.id.form_curve_list_name) == null) {
                    days.put(text(row, R.id.form_curve_list_date), text(row, R.id.form_curve_list_out));
                }
            }
            return days.size() >= 2;
        });
        // Row keys are built as the two-digit month with 月, the two-digit day with 日, a line
        // break, then the year with 年; for month 03 and day 1 the key starts 03月01日.
        String month = new SimpleDateFormat("MM月", Locale.getDefault()).format(day.getTime());


        assertEquals("300.00", days.get(month + "01日\n" + day.get(Calendar.YEAR) + "年"));
        assertEquals("100.00", days.get(month + "02日\n" + day.get(Calendar.YEAR) + "年"));
    }

    /** Picking one member on the member filter leaves only that member's share in the totals. */
    @Test
    public void filterByMember() {
        Member ming = new Member(UUID.randomUUID().toString());
        ming.setUserId(user.getUserId());
        // Stored with state 1 under the user's id, so the member can appear on the member filter.
        ming.setState(1);
        ming.setName("小明");
        ming.setColor("#3366CC");
        DataManager.getInstance().getMemberService().addMember(context, ming).blockingGet();
        record(types.get(0), 300, new Date());
        // 300 goes to the default member and 100 to 小明, so the unfiltered expense is 400.00.
        record(types.get(1), 100, new Date(), ming);
        RecyclerView list = openReportTab();
        // The total sits outside the list, so it is looked up from the root view.
        TextView out = (TextView) list.getRootView().findViewById(R.id.form_type_out_money);
        waitFor(() -> out.getText().toString().equals("400.00"));
        assertEquals("400.00", out.getText().toString());

        list.getRootView().findViewById(R.id.form_members).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<View> me = new ArrayList<>();
        // The tap is expected to untick 我 on the popup, so after OK only 小明 is left: 400 − 300 =
        // 100.00, and the filter's label shows 小明.
        popup.findViewsWithText(me, "我", View.FIND_VIEWS_WITH_TEXT);
        ((View) me.get(0).getParent()).performClick();
        popup.findViewById(R.id.multi_select_ok).performClick();
        waitFor(() -> out.getText().toString().equals("100.00"));
        assertEquals("100.00", out.getText().toString());
        assertEquals("小明", ((TextView) list.getRootView().findViewById(R.id.form_members)).getText().toString());
    }

    /** A range picked on the custom date screen comes back to the report and sets its totals. */
    @Test
    public void customDateRange() {
        Calendar earlier = Calendar.getInstance();
        // Forty days back always falls in an earlier month, since no month has more than 31 days,
        // so the opening month view shows only the 300.
        earlier.add(Calendar.DAY_OF_MONTH, -40);
        record(types.get(0), 300, new Date());
        record(types.get(1), 100, earlier.getTime());
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        TextView out = (TextView) main.findViewById(R.id.form_type_out_money);
        waitFor(() -> out.getText().toString().equals("300.00"));
        assertEquals("300.00", out.getText().toString());

        main.findViewById(R.id.form_date_range_sel).performClick();
        // Keeps the intent MainActivity started for a result, so the answer can be paired with
        // that request below.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        DataExportSegmentPickActivity screen = screens.open(DataExportSegmentPickActivity.class, pick.intent);
        screen.findViewById(R.id.segment_start).performClick();
        YearMonthDayPickerDialog dialog = (YearMonthDayPickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's own fields, month included, go to the picker unchanged; only the start is
        // set, and the range then covers both records.
        dialog.setSelectedDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.get(Calendar.DAY_OF_MONTH), false);
        dialog.findViewById(R.id.ok).performClick();
        // Lets the picker's ok land on the screen before segment_ok reads the chosen start.
        idle();
        screen.findViewById(R.id.segment_ok).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // With the range now reaching 40 days back, both records count: 300 + 100 = 400.00, and
        // the range title shows.
        waitFor(() -> out.getText().toString().equals("400.00"));
        assertEquals("400.00", out.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.form_date_range_title).getVisibility());

        // 清除 brings back the month strip and the month it marks, this one
        main.findViewById(R.id.form_date_range_del).performClick();
        waitFor(() -> out.getText().toString().equals("300.00"));
        assertEquals("300.00", out.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.form_date_range).getVisibility());
        // The strip labels months as the number plus 月; for example Calendar.MONTH 4 gives "5月".
        assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", markedMonth(main));
    }

    /**
     * Before any record the tab tries the sample book and, as that holds no records, shows the
     * user's own: this month marked on the strip, 0.00.
     */
    @Test
    public void beforeAnyRecord() {
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        TextView out = (TextView) main.findViewById(R.id.form_type_out_money);
        String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月";
        // Polls until all three hold together: the sample pie mark is hidden, the current month is
        // marked, and the expense total reads 0.00.
        waitFor(() -> {
            layout(list);
            View mark = list.findViewById(R.id.sample_data_pie_mark);
            return mark != null && mark.getVisibility() == View.GONE && month.equals(markedMonth(main))
                    && "0.00".equals(out.getText().toString());
        });
        assertEquals(View.GONE, list.findViewById(R.id.sample_data_pie_mark).getVisibility());
        assertEquals(month, markedMonth(main));
        assertEquals("0.00", out.getText().toString());
    }

    /**
     * A category's row on the pie opens the list of that category's records, over the month the
     * report shows first.
     */
    @Test
    public void categoryRowOpensItsRecords() {
        record(types.get(0), 200, new Date());
        record(types.get(0), 100, new Date());
        record(types.get(1), 50, new Date());
        // Two records on types.get(0) and one on types.get(1); the opened list must hold only the
        // first category's two records.
        Form2BillFlowActivity screen = openCategoryRecords(types.get(0));
        RecyclerView records = (RecyclerView) screen.findViewById(R.id.detail_list);
        List<String> amounts = new ArrayList<>();
        waitFor(() -> {
            layout(records);
            amounts.clear();
            for (int c = 0; c < records.getChildCount(); c++) {
                View row = records.getChildAt(c);
                // Only rows holding type_name count as record rows; any other row in the list is
                // skipped.
                if (row.findViewById(R.id.type_name) != null) {
                    amounts.add(text(row, R.id.type_name) + " " + text(row, R.id.money));
                }
            }
            return amounts.size() >= 2;
        });
        assertEquals(types.get(0).getName(), screen.getSupportActionBar().getTitle().toString());
        // the range is the month the report's time axis shows first, this one
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        String first = day.format(month.getTime());
        // getActualMaximum gives the month's last day, between 28 and 31, so the expected range
        // runs from the 1st to that day, both in yyyy.MM.dd, joined with "-".
        month.set(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(first + "-" + day.format(month.getTime()),
                ((TextView) screen.findViewById(R.id.form_date_range)).getText().toString());
        assertEquals(2, amounts.size());
        // Records in this list show as negative amounts, so 200 shows as -200.00.
        assertTrue(amounts.contains(types.get(0).getName() + " -200.00"));
        assertTrue(amounts.contains(types.get(0).getName() + " -100.00"));
    }

    /** A category's record list keeps following data changes (a sync) after its first reload. */
    @Test
    public void categoryRecordsFollowEveryDataChange() {
        record(types.get(0), 200, new Date());
        Form2BillFlowActivity screen = openCategoryRecords(types.get(0));
        RecyclerView records = (RecyclerView) screen.findViewById(R.id.detail_list);
        // For n = 2 and 3 a record of 20 and then 30 is added and DataChangedEvent2 is posted.
        // Each amount must appear, so the list reloads on the second event as well as the first.
        for (int n = 2; n <= 3; n++) {
            record(types.get(0), 10 * n, new Date());
            JZApp.getEBus().post(new DataChangedEvent2(user));
            // n changes with the loop, so it is copied into an effectively final local that the
            // lambda can capture.
            int expected = n;
            waitFor(() -> {
                layout(records);
                return findText(records, "-" + (10 * expected) + ".00") != null;
            });
            assertTrue("record " + n, findText(records, "-" + (10 * n) + ".00") != null);
        }
    }

    /** A category under a day of the curve opens its own curve, with that day's total. */
    @Test
    public void curveCategoryOpensItsDetail() {
        record(types.get(0), 300, new Date());
        record(types.get(1), 100, new Date());
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        waitFor(() -> {
            layout(list);
            return list.findViewById(R.id.sel_line) != null;
        });
        list.findViewById(R.id.sel_line).performClick();
        waitFor(() -> {
            layout(list);
            return list.findViewById(R.id.form_curve_list_date) != null;
        });
        ((View) list.findViewById(R.id.form_curve_list_date).getParent()).performClick();
        waitFor(() -> {
            layout(list);
            return findText(list, types.get(0).getName()) != null;
        });
        ((View) findText(list, types.get(0).getName()).getParent()).performClick();

        // The category's row starts Form2CurveItemDetailActivity; built from that intent, it must
        // total 300.00, that category's amount for the day.
        Intent detail = shadowOf(main).getNextStartedActivity();
        Form2CurveItemDetailActivity screen = screens.open(Form2CurveItemDetailActivity.class, detail);
        TextView total = (TextView) screen.findViewById(R.id.form_total_money);
        waitFor(() -> "300.00".equals(total.getText().toString()));
        assertEquals("300.00", total.getText().toString());
        assertEquals(types.get(0).getName(), screen.getSupportActionBar().getTitle().toString());
    }

    /** With parent categories on, the report's parent row opens the categories under it. */
    @Test
    public void parentCategoryOpensItsCategories() {
        // Sets up the parent categories and saves the user with category flag 1, so the report
        // offers the parent view through iv_exchange.
        DataManager.getInstance().getParentCategoryService().initParentCategories(context, user.getUserId()).blockingGet();
        user.setCategoryFlag(1);
        DataManager.getInstance().getUserService().saveUser(context, user).blockingGet();
        record(types.get(0), 300, new Date());
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        waitFor(() -> {
            layout(list);
            View exchange = list.findViewById(R.id.iv_exchange);
            return exchange != null && exchange.getVisibility() == View.VISIBLE;
        });
        list.findViewById(R.id.iv_exchange).performClick();
        waitFor(() -> {
            layout(list);
            // After the switch the pie's caption reads 支出大类, and the first type_name row holds a
            // parent category, whose name is kept for the title check.
            return "支出大类".equals(((TextView) list.findViewById(R.id.form_pie_total_money_desc)).getText().toString())
                    && list.findViewById(R.id.type_name) != null;
        });
        String parent = ((TextView) list.findViewById(R.id.type_name)).getText().toString();
        ((View) list.findViewById(R.id.type_name).getParent()).performClick();

        Intent category = shadowOf(main).getNextStartedActivity();
        FormCategoryActivity screen = screens.open(FormCategoryActivity.class, category);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.form_list);
        waitFor(() -> {
            layout(rows);
            return findText(rows, types.get(0).getName()) != null;
        });
        // The title joins the caption and the parent's name with "-". The only record makes
        // types.get(0) 300.00 and 100.0% of it.
        assertEquals("支出大类-" + parent, screen.getSupportActionBar().getTitle().toString());
        View row = (View) findText(rows, types.get(0).getName()).getParent();
        assertEquals("300.00", text(row, R.id.type_money));
        assertEquals("100.0%", text(row, R.id.type_percent));
    }

    /**
     * A category taken out on the filter screen leaves the report's totals, while the other kind,
     * not narrowed, keeps all its records; a kind with every category taken out keeps none; a
     * filter with no book is refused.
     */
    @Test
    public void filterScreenDropsACategory() {
        // Entry 0 of the categories queried with 0, used as an income.
        UserBillType salary = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 0).blockingGet().get(0);
        record(types.get(0), 120, new Date());
        record(types.get(1), 30.5, new Date());
        record(salary, 2000, new Date());
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        TextView out = (TextView) main.findViewById(R.id.form_type_out_money);
        // Expense starts at 120 + 30.5 = 150.50; the 2000 income is counted separately.
        waitFor(() -> out.getText().toString().equals("150.50"));

        main.findViewById(R.id.ll_form_filter).performClick();
        ShadowActivity.IntentForResult filter = shadowOf(main).getNextStartedActivityForResult();
        FormFilterActivity screen = screens.open(FormFilterActivity.class, filter.intent);
        View page = screen.findViewById(R.id.fl);
        layout(page);
        String book = user.getUserExtra().getAccountBook().getName();
        ((View) findText(screen.findViewById(R.id.rv_book), book).getParent()).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("请至少选择一个账本", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Laid out again so the book and category lists have their rows before the next taps.
        layout(page);
        ((View) findText(screen.findViewById(R.id.rv_book), book).getParent()).performClick();
        ((View) findText(screen.findViewById(R.id.rv_bill_out), types.get(0).getName()).getParent()).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(filter.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> out.getText().toString().equals("30.50"));
        assertEquals("30.50", out.getText().toString());
        // every income category is still ticked: income is whole
        assertEquals("2000.00", ((TextView) main.findViewById(R.id.form_type_in_money)).getText().toString());
        assertEquals("1969.50", ((TextView) main.findViewById(R.id.form_type_all_money)).getText().toString());

        // 早餐 ticked again and every income category unticked: no income is left
        main.findViewById(R.id.ll_form_filter).performClick();
        filter = shadowOf(main).getNextStartedActivityForResult();
        screen = screens.open(FormFilterActivity.class, filter.intent);
        layout(screen.findViewById(R.id.fl));
        ((View) findText(screen.findViewById(R.id.rv_bill_out), types.get(0).getName()).getParent()).performClick();
        ViewGroup incomes = (ViewGroup) screen.findViewById(R.id.rv_bill_in);
        for (int c = 0; c < incomes.getChildCount(); c++) {
            incomes.getChildAt(c).performClick();
        }
        screen.findViewById(R.id.btn_ok).performClick();
        shadowOf(main).receiveResult(filter.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> out.getText().toString().equals("150.50"));
        assertEquals("150.50", out.getText().toString());
        assertEquals("0.00", ((TextView) main.findViewById(R.id.form_type_in_money)).getText().toString());
        assertEquals("-150.50", ((TextView) main.findViewById(R.id.form_type_all_money)).getText().toString());
    }

    /** The balance by member: each member's expense, income and what is left. */
    @Test
    public void balanceByMember() {
        Member ming = new Member(UUID.randomUUID().toString());
        ming.setUserId(user.getUserId());
        ming.setState(1);
        ming.setName("小明");
        ming.setColor("#3366CC");
        DataManager.getInstance().getMemberService().addMember(context, ming).blockingGet();
        UserBillType salary = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, 0).blockingGet().get(0);
        record(types.get(0), 300, new Date());
        record(salary, 50, new Date());
        record(types.get(1), 100, new Date(), ming);
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        TextView out = (TextView) main.findViewById(R.id.form_type_out_money);
        waitFor(() -> out.getText().toString().equals("400.00"));
        // The member popup is confirmed without changes, then form_type_all switches to the view
        // that shows income and expense together, where the member breakdown button appears.
        main.findViewById(R.id.form_members).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.multi_select_ok).performClick();
        main.findViewById(R.id.form_type_all).performClick();
        layout(list);
        assertEquals(View.VISIBLE, list.findViewById(R.id.form_pie_st_member).getVisibility());
        list.findViewById(R.id.form_pie_st_member).performClick();

        Map<String, String> rows = new HashMap<>();
        waitFor(() -> {
            layout(list);
            rows.clear();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // Only rows holding type_in_money are member rows. Each is keyed by name as out,
                // in and balance, and the wait ends at exactly two.
                if (row.findViewById(R.id.type_in_money) != null) {
                    rows.put(text(row, R.id.type_name), text(row, R.id.type_out_money) + " "
                            + text(row, R.id.type_in_money) + " " + text(row, R.id.type_money));
                }
            }
            return rows.size() == 2;
        });
        // 我 spent 300 and earned 50, so 50 − 300 = -250.00; 小明 spent 100 and earned nothing, so
        // -100.00.
        assertEquals("300.00 50.00 -250.00", rows.get("我"));
        assertEquals("100.00 0.00 -100.00", rows.get("小明"));
    }

    /** The entry the report's month strip marks as picked. */
    private static String markedMonth(MainActivity main) {
        // The strip is the first child of form_date_range. The first selected entry's text is
        // returned, or null if none is selected.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.form_date_range)).getChildAt(0);
        for (int c = 0; c < strip.getChildCount(); c++) {
            if (strip.getChildAt(c).isSelected()) {
                return ((TextView) strip.getChildAt(c)).getText().toString();
            }
        }
        return null;
    }

    private static TextView findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text containing the string, ignoring case, so the loop
        // keeps only an exact match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                return (TextView) v;
            }
        }
        return null;
    }

    private RecyclerView openReportTab() {
        MainActivity main = screens.open(MainActivity.class, new Intent(context, MainActivity.class));
        idle();
        List<View> titles = new ArrayList<>();
        // Every view whose text contains 报表 is collected; the last one in tree order is taken as
        // the tab to tap.
        main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) titles, "报表", View.FIND_VIEWS_WITH_TEXT);
        titles.get(titles.size() - 1).performClick();
        idle();
        // The report's list is looked up on the main screen, so its context is MainActivity, which
        // the tests cast back to.
        return (RecyclerView) main.findViewById(R.id.form_list);
    }

    /** Opens the report tab and, from the category's row on the pie, the list of its records. */
    private Form2BillFlowActivity openCategoryRecords(UserBillType category) {
        RecyclerView list = openReportTab();
        MainActivity main = (MainActivity) list.getContext();
        waitFor(() -> {
            layout(list);
            // Waits until the category's row is bound on the pie, then taps that row's parent to
            // open the record list.
            return findText(list, category.getName()) != null;
        });
        ((View) findText(list, category.getName()).getParent()).performClick();

        Intent flow = shadowOf(main).getNextStartedActivity();
        return screens.open(Form2BillFlowActivity.class, flow);
    }

    private void record(UserBillType billType, double money, Date date) {
        // Records without a member go to the member whose id is the user's id plus "-0".
        record(billType, money, date, new Member(user.getUserId() + "-0"));
    }

    private void record(UserBillType billType, double money, Date date, Member member) {
        // Every record uses the fund account whose id is the user's id plus "-1", and the book
        // read in records().
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), billType.getBillId(), booksId);
        charge.setMoney(money);
        charge.setDate(date);
        List<MemberCharge> shares = new ArrayList<>();
        // One member share carrying the whole amount.
        shares.add(new MemberCharge(charge, member, money));
        charge.setMemberCharges(shares);
        // Waits until the record is stored before returning, so the screen opened afterwards reads
        // it.
        DataManager.getInstance().getChargeRepository()
                .addOrModifyChargeRecordWithImages(context, charge, true, new ArrayList<UserImages>()).blockingGet();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Lays the view out at 1080 wide and up to 4000 tall, taller than a phone screen, so a long
     * list binds more rows; requestLayout asks for a fresh pass next time.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 4000);
        view.requestLayout();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 300 rounds of idle, about six seconds. It returns quietly on timeout, so callers
        // assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    private static void idle() {
        try {
            // Sleeps about 20 ms, then runs every task queued on the main looper; an interrupt
            // during the sleep is restored on the thread.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
