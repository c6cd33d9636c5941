/*
 * Exercises the charge repository and its services against the database of a freshly set current
 * user, without any screens. Records are built by newCharge, with the whole amount given to the
 * user's own member share. They are saved, edited and deleted through the repository, and the
 * month's income and expense are then read back. Repeating records are stored straight into the
 * AutoConfig table and expanded by AutoRecordGenerator. A sync test merges received copies and
 * checks which one wins by its update time. billType picks the first bill type of a kind in the
 * user's default book.
 */
package com.lormevio.accounting.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.AutoRecordGenerator;
import com.lormevio.accounting.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A new user records an expense and an income; the main list reads them back and shows the
 * month's income and expense.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthRecordsTest {

    private Context context;
    private DataManager dataManager;
    private User user;
    private String booksId;

    @Before
    public void newUser() {
        context = RuntimeEnvironment.getApplication();
        dataManager = DataManager.getInstance();
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        // The default book's id is kept for the later queries. The first test shows it equals the
        // user id.
        booksId = user.getUserExtra().getAccountBook().getBooksId();
    }

    @Test
    public void savesAnExpenseAndAnIncomeAndShowsTheMonthTotals() throws Exception {
        // A new user's default book shares the user's id.
        assertEquals(user.getUserId(), booksId);
        assertEquals("日常账本", user.getUserExtra().getAccountBook().getName());
        FundAccount cash = DBHelper.getInstance(context).getFundAccountDao().queryForId(user.getUserId() + "-1");
        assertEquals("现金", cash.getAccountName());

        UserCharge expense = newCharge(billType(1), 25.5, new Date());
        UserCharge income = newCharge(billType(0), 3000, new Date());
        // The same count is returned for an expense and for an income record.
        assertEquals(2, (int) dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet());
        assertEquals(2, (int) dataManager.getChargeRepository().addOrModifyChargeRecord(context, income, false).blockingGet());

        Optional<UserCharge> read = dataManager.getChargeRepository().getChargeDetail(context, expense.getChargeId()).blockingGet();
        assertTrue(read.isPresent());
        assertEquals(25.5, read.get().getMoney(), 0.001);
        assertEquals("早餐", read.get().getUserBillType().getName());
        // The single member share set by newCharge is read back with the record.
        assertEquals(1, read.get().getMemberCharges().size());
        assertEquals("现金", read.get().getFundAccount().getAccountName());
        assertEquals(0, read.get().getOperationType());

        // Income comes back at index 0 (3000) and expense at index 1 (25.5).
        double[] inOut = dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet();
        assertEquals(3000, inOut[0], 0.001);
        assertEquals(25.5, inOut[1], 0.001);
    }

    @Test
    public void deletedRecordLeavesTheTotalsButStaysForSync() throws Exception {
        UserCharge expense = newCharge(billType(1), 40, new Date());
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();

        // Deleting is expected to leave the row in place, only changing its operation type to 2.
        dataManager.getChargeRepository().deleteChargeRecord(context, expense).blockingGet();

        double[] inOut = dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet();
        // The deleted 40 is no longer part of the month's expense.
        assertEquals(0, inOut[1], 0.001);
        UserCharge row = DBHelper.getInstance(context).getUserChargeDao().queryForId(expense.getChargeId());
        // The row is still found by its id after the delete.
        assertEquals(2, row.getOperationType());
    }

    @Test
    public void batchDeletedRecordTakesItsMemberShareAlong() throws Exception {
        UserCharge expense = newCharge(billType(1), 40, new Date());
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();

        // the account's batch manage screen deletes the chosen records together
        assertEquals(1, (int) dataManager.getChargeRepository().deleteChargeRecords(context, user.getUserId(),
                java.util.Collections.singleton(expense.getChargeId())).blockingGet());

        // as with a single delete, the member's share goes to sync as deleted too
        List<MemberCharge.Raw> shares = dataManager.getMemberChargeService().queryMemberChargesSince(context, user.getUserId(), 0);
        assertEquals(1, shares.size());
        // The share is read by the sync query from time 0, and it carries operation type 2, the
        // same as the deleted record.
        assertEquals(2, shares.get(0).operationType);
    }

    @Test
    public void savingAgainEditsTheSameRecord() throws Exception {
        UserCharge expense = newCharge(billType(1), 12, new Date());
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();
        expense.setMoney(15);
        // Saving with the same chargeId updates the existing row instead of adding one.
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();

        // One row with operation type 1, and an expense of 15 rather than 12 + 15 = 27.
        assertEquals(1, DBHelper.getInstance(context).getUserChargeDao().countOf());
        UserCharge row = DBHelper.getInstance(context).getUserChargeDao().queryForId(expense.getChargeId());
        assertEquals(1, row.getOperationType());
        double[] inOut = dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet();
        assertEquals(15, inOut[1], 0.001);
    }

    @Test
    public void recordOfAnotherMonthIsNotInThisMonth() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        // A record dated a month back must not count in this month's totals; it is counted when
        // that month is queried.
        lastMonth.add(Calendar.MONTH, -1);
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, newCharge(billType(1), 99, lastMonth.getTime()), false).blockingGet();

        double[] inOut = dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet();
        assertEquals(0, inOut[1], 0.001);
        inOut = dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, lastMonth.getTime()).blockingGet();
        assertEquals(99, inOut[1], 0.001);
    }

    @Test
    public void recordWithoutMemberSharesIsRefused() {
        UserCharge expense = newCharge(billType(1), 8, new Date());
        // Without member shares the save fails, and blockingGet rethrows the error as a
        // RuntimeException.
        expense.setMemberCharges(null);
        boolean failed = false;
        try {
            dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();
        } catch (RuntimeException e) {
            failed = true;
        }
        assertTrue(failed);
    }

    @Test
    public void movingABooksDataMovesItsRecordsToTheOtherBook() throws Exception {
        BooksType shop = new BooksType(UUID.randomUUID().toString(), "生意账本", 0, "#5a98de", 0);
        shop.setUserId(user.getUserId());
        // The pair returned by saveBooksType has 1 as its second value for the new book.
        assertEquals(1, (int) dataManager.getBooksTypeService().saveBooksType(context, shop, 0).blockingGet().second);
        UserCharge expense = newCharge(billType(1), 25.5, new Date());
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();

        // Moving the data gives the record the shop book's id and takes it out of the default
        // book's totals.
        assertTrue(dataManager.getBooksTypeService().moveBooksData(context, user.getUserId(), booksId, shop.getBooksId()).blockingGet());

        UserCharge row = DBHelper.getInstance(context).getUserChargeDao().queryForId(expense.getChargeId());
        assertEquals(shop.getBooksId(), row.getBooksId());
        assertEquals(0, dataManager.getChargeService().getMonthInOut(context, user.getUserId(), booksId, new Date()).blockingGet()[1], 0.001);
        assertEquals(25.5, dataManager.getChargeService().getMonthInOut(context, user.getUserId(), shop.getBooksId(), new Date()).blockingGet()[1], 0.001);
    }

    @Test
    public void dailyRepeatingRecordFillsTheDaysUpToTodayOnce() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -2);
        // Starting two days back, the generator has three days to fill: the day before yesterday,
        // yesterday and today.
        AutoConfig.Raw config = createRepeatingConfig(0, start.getTime(), 6.0);

        new AutoRecordGenerator().generateRecords(context, user.getUserId());
        // The second run must add nothing, because the days are filled only once.
        new AutoRecordGenerator().generateRecords(context, user.getUserId());

        List<UserCharge> generated = DBHelper.getInstance(context).getUserChargeDao().queryForEq("cid", config.configId);
        // 3 records × 6.0 = 18, and each record has the expense type 1.
        assertEquals(3, generated.size());
        double total = 0;
        for (UserCharge charge : generated) {
            assertEquals(1, charge.getType());
            total += charge.getMoney();
        }
        assertEquals(18, total, 0.001);
    }

    @Test
    public void everyTwoMonthsRecordKeepsComingAfterItsFirst() throws Exception {
        Calendar start = Calendar.getInstance();
        // The start is set to the 1st before going back four months, so the day stays valid in
        // every month.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -4);
        AutoConfig.Raw config = createRepeatingConfig(3002, start.getTime(), 50.0);

        new AutoRecordGenerator().generateRecords(context, user.getUserId());

        // Four and two months ago, and this month.
        assertEquals(3, DBHelper.getInstance(context).getUserChargeDao().queryForEq("cid", config.configId).size());
    }

    @Test
    public void monthlyRecordFromThe31stIsDatedOnFebruarysLastDay() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -1);
        start.set(Calendar.MONTH, Calendar.JANUARY);
        start.set(Calendar.DAY_OF_MONTH, 31);
        AutoConfig.Raw config = createRepeatingConfig(4, start.getTime(), 30.0);

        new AutoRecordGenerator().generateRecords(context, user.getUserId());

        // The day is set to 1 before the month changes, because January 31 moved straight to
        // February would roll over into March.
        Calendar february = (Calendar) start.clone();
        february.set(Calendar.DAY_OF_MONTH, 1);
        february.set(Calendar.MONTH, Calendar.FEBRUARY);
        february.set(Calendar.DAY_OF_MONTH, february.getActualMaximum(Calendar.DAY_OF_MONTH));
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(february.getTime());
        // Generated records are keyed by the config id, "_" and the date as yyyyMMdd, so
        // February's last day identifies the record.
        UserCharge charge = DBHelper.getInstance(context).getUserChargeDao().queryForId(config.configId + "_" + day);
        assertNotNull(charge);
        assertEquals(30, charge.getMoney(), 0.001);
    }

    @Test
    public void syncedCopyReplacesTheRecordOnlyWhenWrittenLater() throws Exception {
        UserCharge expense = newCharge(billType(1), 10, new Date());
        dataManager.getChargeRepository().addOrModifyChargeRecord(context, expense, false).blockingGet();
        List<UserCharge.Raw> sent = dataManager.getChargeRepository().getChargesForSync(context, user.getUserId(), 0);
        assertEquals(1, sent.size());

        UserCharge.Raw newer = sent.get(0);
        newer.money = 20;
        // newer is written a minute after the stored row and older a minute before it.
        newer.updateTime = new Date(newer.updateTime.getTime() + 60000);
        UserCharge.Raw older = dataManager.getChargeRepository().getChargesForSync(context, user.getUserId(), 0).get(0);
        older.money = 30;
        older.updateTime = new Date(older.updateTime.getTime() - 60000);
        UserCharge.Raw added = dataManager.getChargeRepository().getChargesForSync(context, user.getUserId(), 0).get(0);
        added.chargeId = UUID.randomUUID().toString();
        List<UserCharge.Raw> received = new ArrayList<>();
        received.add(newer);
        received.add(older);
        received.add(added);

        // The received list holds the later copy, the earlier copy and a copy under a new
        // chargeId.
        assertTrue(dataManager.getChargeRepository().mergeUserCharge(context, user.getUserId(), received.iterator(), 1, 5));

        // The later copy's 20 replaces the stored 10, and the earlier copy's 30, though it comes
        // after it in the list, does not replace it.
        assertEquals(20, DBHelper.getInstance(context).getUserChargeDao().queryForId(expense.getChargeId()).getMoney(), 0.001);
        // The copy with an unknown chargeId is added as a new row.
        assertNotNull(DBHelper.getInstance(context).getUserChargeDao().queryForId(added.chargeId));
    }

    @Test
    public void theSameLocalUserIsFoundAgain() {
        String userId = user.getUserId();
        // After clearing, getCurrentUser finds the same stored user again rather than making a new
        // one, and that user is still not registered.
        JZApp.setCurrentUser(null);
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }

    /**
     * Stores an active repeating record of {@code money} on the user's first fund account,
     * repeating by {@code cycle} from {@code start}.
     */
    private AutoConfig.Raw createRepeatingConfig(int cycle, Date start, double money) throws Exception {
        // The config is written through the raw DAO, so the generator finds it without any screen
        // or service having stored it.
        AutoConfig.Raw config = new AutoConfig.Raw();
        config.configId = UUID.randomUUID().toString();
        config.userId = user.getUserId();
        config.booksId = booksId;
        // The bill type is the first expense type, which is why the generated records have type 1.
        config.billId = billType(1).getBillId();
        config.fundAccount = user.getUserId() + "-1";
        config.cycle = cycle;
        config.date = start;
        config.money = money;
        // The repeating record is stored with state 1, the active state.
        config.state = 1;
        DBHelper.getInstance(context).getRawDao(AutoConfig.Raw.class).create(config);
        return config;
    }

    private UserBillType billType(int type) {
        List<UserBillType> types = dataManager.getUserBillTypeService()
                .queryBillTypes(context, user.getUserId(), booksId, type).blockingGet();
        // The first bill type of the given type in the user's default book is used, so the book
        // must have at least one.
        assertFalse(types.isEmpty());
        return types.get(0);
    }

    /**
     * A record as the add screen builds it: the whole amount on the user's own member.
     */
    private UserCharge newCharge(UserBillType billType, double money, Date date) {
        // The record goes on the user's cash account (the user id plus "-1") in the default book,
        // with a random id.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                new FundAccount(user.getUserId() + "-1"), billType.getBillId(), booksId);
        charge.setMoney(money);
        charge.setDate(date);
        List<MemberCharge> shares = new ArrayList<>();
        // The user's own member, the user id plus "-0", takes the whole amount as its single
        // share.
        shares.add(new MemberCharge(charge, new Member(user.getUserId() + "-0"), money));
        charge.setMemberCharges(shares);
        assertNotNull(charge.getChargeId());
        return charge;
    }
}
