package com.lormevio.accounting.db;

import android.content.Context;

import com.lormevio.accounting.service.DataManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The data a new user starts with: the account kinds, a few accounts, the daily book with its
 * default categories, and the member standing for the user.
 */
public class GenerateDefaultUserData {

    /**
     * Account kinds: id, name, icon, color. A user's account points at one as its parent.
     */
    private static final String[][] FUND_KINDS = {
            {"1", "现金", "ft_cash", "#fe9a4d"},
            {"2", "储蓄卡", "ft_chuxuka", "#5a98de"},
            {"3", "信用卡", "ft_creditcard", "#ef6161"},
            {"4", "网络账户", "ft_wangluozhanghu", "#2fb0e9"},
            {"9", "应收钱款", "ft_yingshouqian", "#f1658c"},
            {"10", "借出", "ft_jiechu", "#f1658c"},
            {"11", "欠款", "ft_qiankuan", "#7f7fe8"},
            {"16", "蚂蚁花呗", "ft_huabei", "#2fb0e9"},
            {"17", "固定收益理财", "ft_gushou", "#4ea2ff"},
            {"18", "房贷", "ft_fangdai", "#e58e4f"},
            {"19", "报销", "ft_baoxiao", "#d97be5"},
            {"23", "蚂蚁借呗", "ft_jiebei", "#2fb0e9"},
    };

    /**
     * Kinds of the bills the code books itself: id, name, icon, income (0) or expense (1). A
     * balance change up (1) or down (2), a settlement's subsidy (25) and bad debt (26), a
     * transfer's fee (29). Like the other special bills' kinds (ids shorter than four characters)
     * they belong to no user or book, so no category picker, which lists a user's kinds, offers
     * them.
     */
    private static final String[][] BILL_KINDS = {
            {"1", "平账收入", "ic_ffp_pingzhang_in", "0"},
            {"2", "平账支出", "ic_ffp_pingzhang_out", "1"},
            {"25", "补贴", "bt_others", "0"},
            {"26", "坏账损失", "ic_lo_huaizhang", "1"},
            {"29", "转账手续费", "ic_ffp_shouxufei", "1"},
    };

    /**
     * A new user's own accounts: id suffix, name, kind.
     */
    private static final String[][] USER_FUNDS = {
            {"-1", "现金", "1"},
            {"-2", "储蓄卡", "2"},
            {"-3", "信用卡", "3"},
            {"-4", "支付宝", "4"},
    };

    public static void addDefaultData(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // One past the user's current version; every row written below shares this value.
        long version = DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1;
        Date now = new Date();

        Dao<FundAccount, String> fundDao = helper.getFundAccountDao();
        // Kinds must exist before the loop below, which reads each account's parent by id. A
        // missing kind would leave the parent null, and the getIcon call would throw.
        addFundKinds(fundDao);
        addBillKinds(helper.getUserBillTypeDao());
        for (int i = 0; i < USER_FUNDS.length; i++) {
            String[] fund = USER_FUNDS[i];
            FundAccount parent = fundDao.queryForId(fund[2]);
            // Ids are the user id plus the suffix, so user u1 gets u1-1 to u1-4, ordered 0 to 3 by
            // position in USER_FUNDS.
            FundAccount account = new FundAccount(userId + fund[0], fund[1], null, parent.getIcon(),
                    parent.getColorIcon(), userId, parent, parent.getColor(), null, String.valueOf(i));
            account.setUpdateTime(now);
            account.setVersion(version);
            account.setOperationType(0);
            // createIfNotExists keeps an existing row with the same id, so a second run for the
            // same user changes none of these accounts.
            fundDao.createIfNotExists(account);
        }
        // The account reimbursements go through; it stays hidden until the first expense.
        FundAccount expenseKind = fundDao.queryForId("19");
        // Order 4 (USER_FUNDS.length) puts it after the four visible accounts; the loan accounts
        // below share that order.
        FundAccount expense = new FundAccount(userId + "-9", expenseKind.getAccountName(), null, expenseKind.getIcon(),
                expenseKind.getColorIcon(), userId, expenseKind, expenseKind.getColor(), null, String.valueOf(USER_FUNDS.length));
        expense.setDisplay(0);
        expense.setUpdateTime(now);
        expense.setVersion(version);
        expense.setOperationType(0);
        fundDao.createIfNotExists(expense);
        // The accounts money lent (-5, kind 10) and owed (-6, kind 11) is kept in, hidden until the
        // first loan or debt is added from the kind chooser.
        for (String[] loan : new String[][]{{"-5", "10"}, {"-6", "11"}}) {
            FundAccount kind = fundDao.queryForId(loan[1]);
            FundAccount account = new FundAccount(userId + loan[0], kind.getAccountName(), null, kind.getIcon(),
                    kind.getColorIcon(), userId, kind, kind.getColor(), null, String.valueOf(USER_FUNDS.length));
            // Both gradient ends take the kind's colour, the same values upgradeV29FixedColorIcon
            // gives older accounts.
            account.setStartColor(kind.getColor());
            account.setEndColor(kind.getColor());
            account.setDisplay(0);
            account.setUpdateTime(now);
            account.setVersion(version);
            account.setOperationType(0);
            fundDao.createIfNotExists(account);
        }

        BooksType book = new BooksType(userId, "日常账本", 0, "#fe9a4d", 0);
        book.setUserId(userId);
        book.setUpdateTime(now);
        book.setVersion(version);
        book.setOperationType(0);
        helper.getBooksTypeDao().createIfNotExists(book);

        // Id userId-0 is the member that upgradeV28FixedBooksTypeMembers names as a book's default
        // member.
        Member self = new Member(userId + "-0", "我", "#fe9a4d", userId, now, version, 0);
        helper.getMemberDao().createIfNotExists(self);

        // The daily book's id is the user id itself.
        addBookUserBill(context, userId, userId, 0, version);
        // the reimbursement categories (see addExpenseVirtualBook)
        addBookUserBill(context, userId, userId + "_expense", 0, version);
    }

    /**
     * Adds the default income and expense categories of a book's parent type to the book.
     */
    public static void addBookUserBill(Context context, String userId, String booksId, int parentType, long version)
            throws SQLException {
        Map<Integer, List<UserBillType>> defaults = DataManager.getInstance().getUserBillTypeService()
                .loadDefaultBillTypes(context);
        // A parent type with no defaults adds nothing.
        List<UserBillType> billTypes = defaults.get(parentType);
        if (billTypes == null) {
            return;
        }
        Dao<UserBillType, Long> dao = DBHelper.getInstance(context).getUserBillTypeDao();
        Date now = new Date();
        // Order restarts at 0 for each book and follows the template list.
        int order = 0;
        for (UserBillType template : billTypes) {
            UserBillType billType = new UserBillType(userId, booksId, template.getBillId());
            billType.setName(template.getName());
            billType.setIcon(template.getIcon());
            billType.setColor(template.getColor());
            billType.setType(template.getType());
            billType.setOrder(order++);
            billType.setUpdateTime(now);
            billType.setVersion(version);
            billType.setOperationType(0);
            // Uses create rather than createIfNotExists, and nothing here checks for existing
            // categories. Callers that may repeat must check first, as the shared-book and
            // expense-book steps do.
            dao.create(billType);
        }
    }

    private static void addFundKinds(Dao<FundAccount, String> fundDao) throws SQLException {
        for (int i = 0; i < FUND_KINDS.length; i++) {
            String[] kind = FUND_KINDS[i];
            // Only missing kinds are added. An existing kind is left as it is, even if its name or
            // colour differs from the table.
            if (fundDao.queryForId(kind[0]) == null) {
                // Order is the index in FUND_KINDS, and the colour icon is "color_" plus the icon,
                // so ft_cash gives color_ft_cash. Kinds get no user, parent, version or write
                // date.
                FundAccount account = new FundAccount(kind[0], kind[1], null, kind[2], "color_" + kind[2],
                        null, null, kind[3], null, String.valueOf(i));
                fundDao.create(account);
            }
        }
    }

    private static void addBillKinds(Dao<UserBillType, Long> billTypeDao) throws SQLException {
        for (String[] kind : BILL_KINDS) {
            // A kind row is one with this bill id and no user; a user's own categories with the
            // same bill id don't count.
            if (billTypeDao.queryRawValue("select count(*) from bk_user_bill_type where cbillid = ? and cuserid is null", kind[0]) == 0) {
                UserBillType billType = new UserBillType(null, null, kind[0]);
                billType.setName(kind[1]);
                billType.setIcon(kind[2]);
                billType.setColor("#626262");
                billType.setType(Integer.parseInt(kind[3]));
                billType.setUpdateTime(new Date());
                billTypeDao.create(billType);
            }
        }
    }

    /**
     * Adds the account kinds that are missing, the fixed-income product kind among them.
     */
    public static void addFixedFINProductFundAccount(Context context) throws SQLException {
        addFundKinds(DBHelper.getInstance(context).getFundAccountDao());
    }

    /**
     * Gives every user without one the account that advance expenses are posted to (id userId-9,
     * kind 19); it stays hidden until an expense uses it.
     */
    public static void addExpenseFundAccount(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<FundAccount, String> fundDao = helper.getFundAccountDao();
        addFundKinds(fundDao);
        // Runs after addFundKinds, so kind 19 is present.
        FundAccount kind = fundDao.queryForId("19");
        for (User user : helper.getUserDao().queryForAll()) {
            String fundId = user.getUserId() + "-9";
            if (fundDao.queryForId(fundId) != null) {
                continue;
            }
            FundAccount account = new FundAccount(fundId, kind.getAccountName(), null, kind.getIcon(),
                    kind.getColorIcon(), user.getUserId(), kind, kind.getColor(), null, "0");
            // Hidden, at order 0, whereas addDefaultData puts this account at 4.
            account.setIsDisplay(0);
            account.setUpdateTime(new Date());
            // Each user's row takes that user's own version plus one.
            account.setVersion(DataManager.getInstance().getVersionProvider().getVersionSync(context, user.getUserId()) + 1);
            account.setOperationType(0);
            fundDao.create(account);
        }
    }

    /**
     * Adds the default categories to each shared book of the user that has none of the user's.
     */
    public static void checkAndGenerateShareBookUserBill(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // blockingGet waits for the list on the calling thread.
        List<ShareBooks> books = DataManager.getInstance().getShareBooksService().getUserShareBooks(context, userId).blockingGet();
        for (ShareBooks book : books) {
            // Counts only this user's categories in the book; other members' categories don't
            // prevent adding the defaults.
            long count = helper.getUserBillTypeDao().queryBuilder().where().eq("cuserid", userId)
                    .and().eq("cbooksid", book.getBooksId()).countOf();
            if (count == 0) {
                addBookUserBill(context, userId, book.getBooksId(), book.getParentType(), version);
            }
        }
    }

    // ---- Steps run after each sync for data written by older versions of the app. The tables
    // gain the columns of newer versions as nulls (DBHelper.onUpgrade); these steps give such
    // rows the values that newer versions write, and take down rows whose owner is gone.

    private static String now() {
        return com.lormevio.accounting.util.DateUtils.getDateFormat().format(new Date());
    }

    private static void run(DBHelper helper, String sql, String... args) throws SQLException {
        // The user-charge DAO is used only as a handle for raw SQL; the statement may update any
        // table.
        helper.getUserChargeDao().updateRaw(sql, args);
    }

    /** An account's column left empty takes its kind's (parent's) value. */
    private static void fundFromParent(Context context, String column) throws SQLException {
        // The column name is pasted into the SQL, so only fixed column names may be passed. Kinds
        // (cparent null) are skipped, and a row whose parent also lacks the value stays null. For
        // example, cicoin copies the parent's icon into each account that has none.
        run(DBHelper.getInstance(context), "update bk_fund_info set " + column + " = (select p." + column
                + " from bk_fund_info p where p.cfundid = bk_fund_info.cparent) where " + column + " is null and cparent is not null");
    }

    /** Loans written before rate kinds existed count interest by year on the principal (0). */
    public static void updateV8LoanOwedCharge(DBHelper helper, long version) throws SQLException {
        // Each statement only touches nulls, so running it again changes nothing.
        run(helper, "update bk_loan set iratetype = 0 where iratetype is null");
        run(helper, "update bk_loan set iinteresttype = 0 where iinteresttype is null");
    }

    /** Loan accounts (all users' when userId is null) without a colour take their kind's. */
    public static void updateV8LoanOwedAccountColor(DBHelper helper, String userId, long version) throws SQLException {
        // A null userId matches every user through the "? is null" test. The id is bound twice,
        // once per placeholder.
        run(helper, "update bk_fund_info set ccolor = (select p.ccolor from bk_fund_info p where p.cfundid = bk_fund_info.cparent)"
                + " where ccolor is null and cparent is not null and (? is null or cuserid = ?)", userId, userId);
    }

    /** Loan records (ichargetype 2) whose loan no longer exists are deleted. */
    public static void updateV8LoanOwedChargeItem(DBHelper helper, String userId, long version) throws SQLException {
        // Rows are flagged rather than removed: operatortype 2 marks them deleted, and the version
        // and write date are bumped for sync. The operatortype != 2 test skips rows already
        // deleted, so a rerun changes nothing.
        run(helper, "update bk_user_charge set operatortype = 2, iversion = ?, cwritedate = ? where ichargetype = 2"
                + " and operatortype != 2 and (? is null or cuserid = ?) and cid not in (select loanid from bk_loan)",
                String.valueOf(version), now(), userId, userId);
    }

    /** Member shares of deleted records are deleted. */
    public static void fixOldBkAaDelete(Context context, long version) throws SQLException {
        // Only shares not yet deleted are touched, so a rerun does not bump their version again.
        run(DBHelper.getInstance(context), "update bk_member_charge set operatortype = 2, iversion = ?, cwritedate = ?"
                + " where operatortype != 2 and ichargeid in (select ichargeid from bk_user_charge where operatortype = 2)",
                String.valueOf(version), now());
    }

    /** Records of deleted loans are deleted. */
    public static void fixLownChargeDelete(Context context, long version) throws SQLException {
        DataManager.getInstance().getLoanOwedService().fixLoanOwedCharges(context, null, version);
    }

    public static void upgradeV12FundAccountData(Context context) throws SQLException {
        fundFromParent(context, "ctype");
    }

    public static void upgradeV15FundAccountData(Context context) throws SQLException {
        fundFromParent(context, "cicoin");
    }

    /** Accounts from before hiding existed are shown. */
    public static void updateV17FundAccount(Context context) throws SQLException {
        run(DBHelper.getInstance(context), "update bk_fund_info set idisplay = 1 where idisplay is null");
    }

    public static void upgradeV25FundAccountData(Context context) throws SQLException {
        fundFromParent(context, "ccoloricon");
    }

    /** Gradient colours of accounts from before them start and end at the account's colour. */
    public static void upgradeV29FixedColorIcon(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // Copies ccolor as it is now, so an account without a colour keeps null gradient ends.
        run(helper, "update bk_fund_info set cstartcolor = ccolor where cstartcolor is null");
        run(helper, "update bk_fund_info set cendcolor = ccolor where cendcolor is null");
    }

    /** Each user gets a daily bookkeeping reminder (type 1), switched off, unless the user has one. */
    public static void add260ExtraRemindForAllUser(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        for (User user : helper.getUserDao().queryForAll()) {
            String userId = user.getUserId();
            if (helper.getRemindDao().queryBuilder().where().eq("cuserid", userId).and().eq("itype", 1).countOf() > 0) {
                continue;
            }
            // Today at 20:00, with seconds and milliseconds kept from the current time; a run at
            // 09:14:33.250 gives 20:00:33.250.
            java.util.Calendar at = java.util.Calendar.getInstance();
            at.set(java.util.Calendar.HOUR_OF_DAY, 20);
            at.set(java.util.Calendar.MINUTE, 0);
            Remind remind = new Remind(java.util.UUID.randomUUID().toString());
            remind.setName("记账提醒");
            remind.setType(1);
            remind.setCycle(0);
            remind.setStartDate(at.getTime());
            remind.setState(0);
            remind.setUserId(userId);
            remind.setUpdateTime(new Date());
            remind.setVersion(DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1);
            remind.setOperationType(0);
            helper.getRemindDao().create(remind);
        }
    }

    /**
     * Each user's reimbursement categories live in the book userId_expense; a user without them gets the defaults.
     * The kinds of the bills the code books itself (BILL_KINDS) that are missing are added.
     */
    public static void addExpenseVirtualBook(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        addBillKinds(helper.getUserBillTypeDao());
        for (User user : helper.getUserDao().queryForAll()) {
            String booksId = user.getUserId() + "_expense";
            // Any category in the book counts, whoever owns it.
            if (helper.getUserBillTypeDao().queryBuilder().where().eq("cbooksid", booksId).countOf() == 0) {
                addBookUserBill(context, user.getUserId(), booksId, 0,
                        DataManager.getInstance().getVersionProvider().getVersionSync(context, user.getUserId()) + 1);
            }
        }
    }

    /** Records (credit refunds among them) from before the add date existed take their write date. */
    public static void addCreditRefundClientAddDate(Context context) {
        com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade.setupUserChargeClientDate(DBHelper.getInstance(context));
    }

    /** A repayment without a month is for the month it was applied in. */
    public static void fixCreditRepaymentMonth(Context context) throws SQLException {
        // Keeps the first 8 characters, "yyyy-MM-" for an apply date in that form, and appends 01
        // to give the first day of that month. Rows whose apply date is still null are left
        // unchanged here.
        run(DBHelper.getInstance(context), "update bk_credit_repayment set crepaymentmonth = substr(capplydate, 1, 8) || '01'"
                + " where crepaymentmonth is null and capplydate is not null");
    }

    /** A repayment without an apply date was applied when written. */
    public static void fixCreditRepaymentApplyDate(Context context) throws SQLException {
        // Copies the whole write-date text, time included.
        run(DBHelper.getInstance(context), "update bk_credit_repayment set capplydate = cwritedate"
                + " where capplydate is null");
    }

    /** Repayments from before their types were plain repayments (0). */
    public static void upgradeV28updateCreditRepaymentType(Context context) throws SQLException {
        run(DBHelper.getInstance(context), "update bk_credit_repayment set crepaymenttype = 0 where crepaymenttype is null");
    }

    /** Fixed-term products from before settling were running (isend 0). */
    public static void upgradeV27FixedFINProductData(Context context) throws SQLException {
        run(DBHelper.getInstance(context), "update bk_fixed_finance_product set isend = 0 where isend is null");
    }

    /** Books from before default members record for their owner's own member (userId-0). */
    public static void upgradeV28FixedBooksTypeMembers(Context context) throws SQLException {
        // Owner u1 gives u1-0, the member that addDefaultData creates for the owner.
        run(DBHelper.getInstance(context), "update bk_books_type set defaultmemberids = cuserid || '-0'"
                + " where defaultmemberids is null and cuserid is not null");
    }
}
