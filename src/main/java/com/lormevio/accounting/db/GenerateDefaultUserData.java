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
        long version = DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1;
        Date now = new Date();

        Dao<FundAccount, String> fundDao = helper.getFundAccountDao();
        addFundKinds(fundDao);
        for (int i = 0; i < USER_FUNDS.length; i++) {
            String[] fund = USER_FUNDS[i];
            FundAccount parent = fundDao.queryForId(fund[2]);
            FundAccount account = new FundAccount(userId + fund[0], fund[1], null, parent.getIcon(),
                    parent.getColorIcon(), userId, parent, parent.getColor(), null, String.valueOf(i));
            account.setUpdateTime(now);
            account.setVersion(version);
            account.setOperationType(0);
            fundDao.createIfNotExists(account);
        }
        // The account reimbursements go through; it stays hidden until the first expense.
        FundAccount expenseKind = fundDao.queryForId("19");
        FundAccount expense = new FundAccount(userId + "-9", expenseKind.getAccountName(), null, expenseKind.getIcon(),
                expenseKind.getColorIcon(), userId, expenseKind, expenseKind.getColor(), null, String.valueOf(USER_FUNDS.length));
        expense.setDisplay(0);
        expense.setUpdateTime(now);
        expense.setVersion(version);
        expense.setOperationType(0);
        fundDao.createIfNotExists(expense);

        BooksType book = new BooksType(userId, "日常账本", 0, "#fe9a4d", 0);
        book.setUserId(userId);
        book.setUpdateTime(now);
        book.setVersion(version);
        book.setOperationType(0);
        helper.getBooksTypeDao().createIfNotExists(book);

        Member self = new Member(userId + "-0", "我", "#fe9a4d", userId, now, version, 0);
        helper.getMemberDao().createIfNotExists(self);

        addBookUserBill(context, userId, userId, 0, version);
    }

    /**
     * Adds the default income and expense categories of a book's parent type to the book.
     */
    public static void addBookUserBill(Context context, String userId, String booksId, int parentType, long version)
            throws SQLException {
        Map<Integer, List<UserBillType>> defaults = DataManager.getInstance().getUserBillTypeService()
                .loadDefaultBillTypes(context);
        List<UserBillType> billTypes = defaults.get(parentType);
        if (billTypes == null) {
            return;
        }
        Dao<UserBillType, Long> dao = DBHelper.getInstance(context).getUserBillTypeDao();
        Date now = new Date();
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
            dao.create(billType);
        }
    }

    private static void addFundKinds(Dao<FundAccount, String> fundDao) throws SQLException {
        for (int i = 0; i < FUND_KINDS.length; i++) {
            String[] kind = FUND_KINDS[i];
            if (fundDao.queryForId(kind[0]) == null) {
                FundAccount account = new FundAccount(kind[0], kind[1], null, kind[2], "color_" + kind[2],
                        null, null, kind[3], null, String.valueOf(i));
                fundDao.create(account);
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
        FundAccount kind = fundDao.queryForId("19");
        for (User user : helper.getUserDao().queryForAll()) {
            String fundId = user.getUserId() + "-9";
            if (fundDao.queryForId(fundId) != null) {
                continue;
            }
            FundAccount account = new FundAccount(fundId, kind.getAccountName(), null, kind.getIcon(),
                    kind.getColorIcon(), user.getUserId(), kind, kind.getColor(), null, "0");
            account.setIsDisplay(0);
            account.setUpdateTime(new Date());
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
        List<ShareBooks> books = DataManager.getInstance().getShareBooksService().getUserShareBooks(context, userId).blockingGet();
        for (ShareBooks book : books) {
            long count = helper.getUserBillTypeDao().queryBuilder().where().eq("cuserid", userId)
                    .and().eq("cbooksid", book.getBooksId()).countOf();
            if (count == 0) {
                addBookUserBill(context, userId, book.getBooksId(), book.getParentType(), version);
            }
        }
    }
}
