package com.lormevio.accounting.service;

import java.util.Iterator;
import java.sql.SQLException;
import com.lormevio.accounting.db.RawSync;
import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * A user's fund accounts and what is in them. A balance is the account's live records added up:
 * categories of type 0 (income) in, type 1 (expense) out, and the built-in bills that move money
 * between accounts by their direction (balance adjustments 1/2, transfers 3/4 and a transfer fee
 * 29, instalment fees 12/36, loans 5-10, fixed-term products 15-22, reimbursements 23/24 and their extra 25/26, house-loan
 * repayments 32 and settling 33 that lower the loan balance its account holds, cash-loan payments 37-43).
 */
public class FundAccountService {

    /** Built-in bills that bring money into the account they are on. */
    static final Set<String> IN_BILLS = new HashSet<>(Arrays.asList("1", "3", "5", "7", "9", "15", "17", "18", "19", "21", "23", "25", "37", "40"));
    /** Built-in bills that take money out of the account they are on. */
    static final Set<String> OUT_BILLS = new HashSet<>(Arrays.asList("2", "4", "6", "8", "10", "16", "20", "22", "24", "26", "29", "32", "33", "38", "41", "42", "43", "12", "36"));

    private final VersionProvider versionProvider;

    public FundAccountService(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * The user's live accounts in their display order.
     */
    public Single<List<FundAccount>> getFundAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FundAccount>>() {
            @Override
            public List<FundAccount> call() throws Exception {
                return DBHelper.getInstance(appContext).getFundAccountDao().queryBuilder().orderBy("iorder", true)
                        .where().eq("cuserid", userId).and().ne("operatortype", 2).query();
            }
        });
    }

    /**
     * The user's live account of that id, or given a kind's id the user's account of that kind (as
     * the loan form looks up the user's own account of the kind "10" or "11" it is opened with).
     */
    public Single<Optional<FundAccount>> getFundAccount(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<FundAccount>>() {
            @Override
            public Optional<FundAccount> call() throws Exception {
                Where<FundAccount, String> where = DBHelper.getInstance(appContext).getFundAccountDao().queryBuilder().where();
                return Optional.ofNullable(where.or(where.eq("cfundid", fundId), where.eq("cparent", fundId))
                        .and().eq("cuserid", userId).and().ne("operatortype", 2)
                        .queryForFirst());
            }
        });
    }

    public Single<Optional<FundAccount>> getFundAccountById(Context context, String userId, String fundId) {
        return getFundAccount(context, userId, fundId);
    }

    /**
     * The user's first live account of a kind.
     */
    public Single<Optional<FundAccount>> getFundAccountByParentId(Context context, final String userId, final String parentId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Optional<FundAccount>>() {
            @Override
            public Optional<FundAccount> call() throws Exception {
                return Optional.ofNullable(DBHelper.getInstance(appContext).getFundAccountDao().queryBuilder()
                        .orderBy("iorder", true).where().eq("cparent", parentId).and().eq("cuserid", userId)
                        .and().ne("operatortype", 2).queryForFirst());
            }
        });
    }

    static double sign(String billId, Set<String> incomeBills, Set<String> expenseBills) {
        if (IN_BILLS.contains(billId) || incomeBills.contains(billId)) {
            return 1;
        }
        if (OUT_BILLS.contains(billId) || expenseBills.contains(billId)) {
            return -1;
        }
        return 0;
    }

    static Set<String> billIdsOfType(DBHelper helper, String userId, int type) throws Exception {
        Set<String> ids = new HashSet<>();
        for (String[] row : helper.getUserChargeDao().queryRaw(
                "select distinct cbillid from bk_user_bill_type where cuserid = ? and itype = ?", userId, String.valueOf(type))) {
            ids.add(row[0]);
        }
        return ids;
    }

    /**
     * The balance of an account from its live records before {@code before} (all of them when
     * null): those of an earlier day, and those of its day whose moment, built as a record's
     * detail builds it (day, detail time, the seconds and millis it was added), is earlier.
     */
    static double balanceOf(DBHelper helper, String userId, String fundId, Date before) throws Exception {
        Set<String> income = billIdsOfType(helper, userId, 0);
        Set<String> expense = billIdsOfType(helper, userId, 1);
        Where<UserCharge, String> where = helper.getUserChargeDao().queryBuilder().where()
                .eq("ifunsid", fundId).and().ne("operatortype", 2);
        if (before != null) {
            where.and().raw("(cbilldate < ? or cbilldate || ' ' || cdetaildate || substr(clientadddate, 17) < ?)",
                    new SelectArg("cbilldate", before), new SelectArg("clientadddate", before));
        }
        double balance = 0;
        for (UserCharge charge : where.query()) {
            balance += sign(charge.getBillId(), income, expense) * charge.getMoney();
        }
        return Math.round(balance * 100) / 100d;
    }

    public Single<Double> getFundBalance(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                return balanceOf(DBHelper.getInstance(appContext), userId, fundId, null);
            }
        });
    }

    public Single<Double> getBalanceBefore(Context context, final String userId, final String fundId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                return balanceOf(DBHelper.getInstance(appContext), userId, fundId, date);
            }
        });
    }

    /**
     * [0] what the user's accounts hold (the positive balances), [1] what they owe (the negative
     * balances, as a positive amount). A kind id limits it to accounts of that kind.
     */
    public Single<double[]> getBalanceSummary(Context context, final String userId, final String kindId) {
        final Context appContext = context.getApplicationContext();
        return getFundAccounts(appContext, userId).map(new io.reactivex.functions.Function<List<FundAccount>, double[]>() {
            @Override
            public double[] apply(List<FundAccount> accounts) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                double assets = 0;
                double debts = 0;
                for (FundAccount account : accounts) {
                    if (kindId != null && (account.getParent() == null || !kindId.equals(account.getParent().getFundId()))) {
                        continue;
                    }
                    double balance = balanceOf(helper, userId, account.getFundId(), null);
                    if (balance >= 0) {
                        assets += balance;
                    } else {
                        debts -= balance;
                    }
                }
                return new double[]{assets, debts};
            }
        });
    }

    /**
     * For a credit account: [0] what the bill closing on {@code billDate} leaves owed (the debt
     * the records before that day add up to), [1] the account's balance now.
     */
    public Single<double[]> getCreditBillMoney(Context context, final String fundId, final Date billDate, Date dueDate) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                FundAccount account = helper.getFundAccountDao().queryForId(fundId);
                String userId = account.getUserId();
                double atBill = balanceOf(helper, userId, fundId, DateUtils.parseDate(DateUtils.formatDate(billDate)));
                return new double[]{Math.max(0, -atBill), balanceOf(helper, userId, fundId, null)};
            }
        });
    }

    /**
     * The rows of the assets tab: each live account with its balance, grouped by kind through
     * its kind code. Name is the account id, code its name, symbol its memo, label and tag its
     * icons, tip/topic/subtopic its colours, parent name its bank.
     */
    public Single<List<CategoryItem>> getFundAccountList(Context context, final String userId) {
        return getFundAccountList(context, userId, false);
    }

    private Single<List<CategoryItem>> getFundAccountList(Context context, final String userId, final boolean hidden) {
        final Context appContext = context.getApplicationContext();
        return getFundAccounts(appContext, userId).map(new io.reactivex.functions.Function<List<FundAccount>, List<CategoryItem>>() {
            @Override
            public List<CategoryItem> apply(List<FundAccount> accounts) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                List<CategoryItem> items = new ArrayList<>();
                for (FundAccount account : accounts) {
                    if (!hidden && account.getDisplay() == 0) {
                        continue;
                    }
                    FundAccount kind = account.getParent();
                    CategoryItem item = new CategoryItem(account.getFundId(), account.getAccountName(),
                            account.getAccountMemo(), account.getIcon(), account.getColorIcon(), account.getBankId(),
                            account.getColor(), balanceOf(helper, userId, account.getFundId(), null), account.getOrder(),
                            kind == null ? "" : kind.getFundId(),
                            account.getStartColor() == null ? account.getColor() : account.getStartColor(),
                            account.getEndColor() == null ? account.getColor() : account.getEndColor());
                    item.setVisible(true);
                    items.add(item);
                }
                return items;
            }
        });
    }

    /**
     * The same rows for picking an account when recording; with {@code hidden} the hidden
     * accounts are listed too.
     */
    public Single<List<CategoryItem>> getFundItems(Context context, String userId, boolean hidden) {
        return getFundAccountList(context, userId, hidden);
    }

    /**
     * The user's live accounts that hold at least one live record, in their order.
     */
    public Single<List<FundAccount>> getHasChargeFundAccount(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FundAccount>>() {
            @Override
            public List<FundAccount> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> charges = helper.getUserChargeDao().queryBuilder();
                charges.selectColumns("ifunsid").where().eq("cuserid", userId).and().ne("operatortype", 2);
                return helper.getFundAccountDao().queryBuilder().orderBy("iorder", true)
                        .where().eq("cuserid", userId).and().ne("operatortype", 2)
                        .and().in("cfundid", charges).query();
            }
        });
    }

    /**
     * Whether the account has any live record.
     */
    public Single<Boolean> checkAccountData(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder().where()
                        .eq("ifunsid", fundId).and().eq("cuserid", userId).and().ne("operatortype", 2)
                        .countOf() > 0;
            }
        });
    }

    /**
     * Whether another live account of the user has the same name.
     */
    public Single<Boolean> isAccountNameExists(Context context, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return DBHelper.getInstance(appContext).getFundAccountDao().queryBuilder().where()
                        .eq("cacctname", account.getAccountName()).and().eq("cuserid", account.getUserId())
                        .and().ne("cfundid", account.getFundId()).and().ne("operatortype", 2).countOf() > 0;
            }
        });
    }


    private static int markDeleted(Dao<UserCharge, String> dao, UserCharge charge, long version, Date now) throws Exception {
        charge.setOperationType(2);
        charge.setVersion(version);
        charge.setUpdateTime(now);
        return dao.update(charge);
    }

    /**
     * Deletes the account and its records (kept as deleted rows for sync).
     */
    public Single<Integer> deleteFundAccount(Context context, final FundAccount account) {
        return versionProvider.write(context, account.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                int result = 0;
                for (UserCharge charge : dao.queryBuilder().where().eq("ifunsid", account.getFundId())
                        .and().ne("operatortype", 2).query()) {
                    result += markDeleted(dao, charge, version, now);
                }
                account.setOperationType(2);
                account.setVersion(version);
                account.setUpdateTime(now);
                return result + helper.getFundAccountDao().update(account);
            }
        });
    }

    /**
     * Stores the account as it is (a new one goes last in the order).
     */
    public Single<Integer> saveFundAccount(Context context, final FundAccount account, final boolean isNew) {
        return versionProvider.write(context, account.getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                Dao<FundAccount, String> dao = helper.getFundAccountDao();
                FundAccount old = dao.queryForId(account.getFundId());
                if (old == null) {
                    long max = dao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", account.getUserId());
                    account.setOrder((int) (max + 1));
                }
                account.setOperationType(old == null ? 0 : 1);
                account.setVersion(version);
                account.setUpdateTime(now);
                return dao.createOrUpdate(account).getNumLinesChanged();
            }
        });
    }

    /**
     * Stores the order the accounts are listed in: of each account given (its id and order) only
     * the order is written, with what a write stamps; its other fields stay as stored.
     */
    public Single<Integer> saveFundAccountsOrder(Context context, final List<FundAccount> accounts) {
        if (accounts.isEmpty()) {
            return Single.just(0);
        }
        return versionProvider.write(context, accounts.get(0).getUserId(), new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                int result = 0;
                for (FundAccount account : accounts) {
                    UpdateBuilder<FundAccount, String> update = helper.getFundAccountDao().updateBuilder();
                    update.updateColumnValue("iorder", account.getOrder()).updateColumnValue("iversion", version)
                            .updateColumnValue("cwritedate", now).updateColumnValue("operatortype", 1)
                            .where().eq("cfundid", account.getFundId());
                    result += update.update();
                }
                return result;
            }
        });
    }

    /**
     * Moves the records of {@code from} to {@code to}; with {@code deleteFrom} the emptied account
     * is deleted too.
     */
    public Single<Integer> mergeFundAccount(Context context, String userId, final FundAccount from,
                                            final FundAccount to, final boolean deleteFrom) {
        return versionProvider.write(context, userId, new VersionProvider.Work() {
            @Override
            public int run(DBHelper helper, long version, Date now) throws Exception {
                Dao<UserCharge, String> dao = helper.getUserChargeDao();
                int result = 0;
                for (UserCharge charge : dao.queryBuilder().where().eq("ifunsid", from.getFundId())
                        .and().ne("operatortype", 2).query()) {
                    charge.setFundAccount(to);
                    charge.setVersion(version);
                    charge.setUpdateTime(now);
                    charge.setOperationType(1);
                    result += dao.update(charge);
                }
                if (deleteFrom) {
                    from.setOperationType(2);
                    from.setVersion(version);
                    from.setUpdateTime(now);
                    result += helper.getFundAccountDao().update(from);
                }
                return result;
            }
        });
    }

    public List<FundAccount.Raw> getRawFundAccountsSince(Context context, String userId, long version) throws SQLException {
        return RawSync.since(context, FundAccount.Raw.class, userId, version);
    }

    public boolean mergeRawFundAccounts(Context context, Iterator<FundAccount.Raw> rows, String userId, long localVersion, long serverVersion) {
        return RawSync.merge(context, FundAccount.Raw.class, rows, userId, localVersion, serverVersion);
    }

    public int deleteFundAccountsByUser(Context context, String userId) throws SQLException {
        return RawSync.deleteByUser(context, FundAccount.class, userId);
    }
}
