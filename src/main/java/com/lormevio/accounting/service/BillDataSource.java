/*
 * Computes the report, curve and account figures with raw SQL over the local charge tables. Every
 * public query is wrapped in Single.fromCallable, so nothing runs until a subscriber arrives, and
 * it then runs on the subscribing thread. Report queries share Filter, which yields the from
 * clause, the where clause and positional args in matching order; methods that add conditions
 * append text to filter.where and args to filter.args in that same order. Fund and credit queries
 * go through AccountCharges, which loads one account's records and splits their money into in and
 * out by the sign FundAccountService gives each bill id. Credit bills are located with billPeriod,
 * which turns any date into the first and last day of the bill closing in its month.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.BillGroupUtils;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeInstallmentItem;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import java.util.HashSet;
import java.util.Set;
import com.lormevio.accounting.data.CurveListResult;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormStatItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The report's queries over the records of the chosen books, members and categories. A record
 * counts for a member with that member's share (bk_member_charge), so the sums over all members
 * are the records' own amounts. With sample set, the sample database is read instead of the
 * user's.
 */
public class BillDataSource {

    /**
     * Picks the sample database when sample is set and the user's otherwise. The methods taking a
     * sample flag reach their tables through here.
     */
    private static DBHelper db(Context context, boolean sample) {
        return sample ? SampleDB.getInstance(context) : DBHelper.getInstance(context);
    }

    /**
     * The user's books the report can cover (the sample's books for the sample).
     */
    public Single<List<AccountBook>> getFormBooks(final Context context, final boolean sample, final String userId) {
        return Single.fromCallable(new Callable<List<AccountBook>>() {
            @Override
            public List<AccountBook> call() throws Exception {
                // The real books come from the books type service. blockingGet waits for its
                // answer on the thread running this callable.
                if (!sample) {
                    return DataManager.getInstance().getBooksTypeService().getAccountBooks(context, userId).blockingGet();
                }
                List<AccountBook> books = new ArrayList<>();
                // Sample books are read straight from the sample's BooksType table in iorder. Rows
                // with operatortype 2 are left out, as the queries in this class treat that value
                // as not live throughout.
                for (BooksType book : db(context, true).getBooksTypeDao().queryBuilder().orderBy("iorder", true)
                        .where().ne("operatortype", 2).query()) {
                    books.add(book);
                }
                return books;
            }
        });
    }

    /**
     * The user's live members, all checked.
     */
    public Single<List<FormMember>> getFormMembers(final Context context, final boolean sample, final String userId) {
        return Single.fromCallable(new Callable<List<FormMember>>() {
            @Override
            public List<FormMember> call() throws Exception {
                List<FormMember> members = new ArrayList<>();
                // Raw rows come back as string arrays in select order: id, name, color.
                for (String[] row : db(context, sample).getMemberDao().queryRaw(
                        "select cmemberid, cname, ccolor from bk_member where cuserid = ? and operatortype != 2 order by iorder",
                        userId).getResults()) {
                    // Colors become ARGB hex without '#'. A null falls back to ffffa223, and a
                    // six-digit RGB gets an opaque ff in front, e.g. '#3a7bd5' becomes 'ff3a7bd5'.
                    // Any other length passes through as it is.
                    String color = row[2] == null ? "ffffa223" : row[2].replace("#", "");
                    // Every member starts checked, so a new report covers all of them.
                    members.add(new FormMember(row[0], true, row[1], color.length() == 6 ? "ff" + color : color));
                }
                return members;
            }
        });
    }

    /**
     * The categories of the user's books, each once (income and expense).
     */
    public Single<List<FormBillType>> getFormBillTypes(final Context context, final boolean sample, final String userId) {
        return Single.fromCallable(new Callable<List<FormBillType>>() {
            @Override
            public List<FormBillType> call() throws Exception {
                List<FormBillType> types = new ArrayList<>();
                // Grouping by cbillid and itype merges a category that appears in several books
                // into one row. min(cname) picks one name when the books differ. Income (itype 0)
                // comes before expense, and each kind is ordered by its lowest iorder.
                for (String[] row : db(context, sample).getUserBillTypeDao().queryRaw(
                        "select cbillid, min(cname), itype from bk_user_bill_type where cuserid = ? and operatortype != 2"
                                + " group by cbillid, itype order by itype, min(iorder)", userId).getResults()) {
                    // itype arrives as text; a non-numeric value would throw and fail the Single.
                    types.add(new FormBillType(row[0], row[1], Integer.parseInt(row[2])));
                }
                return types;
            }
        });
    }

    /**
     * The first bill date of the user's live records.
     */
    public Single<Optional<Date>> queryEarliestDate(final Context context, final boolean sample, final String userId,
                                                    final boolean categorizedOnly) {
        return Single.fromCallable(new Callable<Optional<Date>>() {
            @Override
            public Optional<Date> call() throws Exception {
                // Only the user id narrows the filter. Filter's inner joins still require a
                // category and a live member share, so records without them are not counted.
                return firstDate(context, sample, new Filter(userId, null, null, null, null, null, null));
            }
        });
    }

    /**
     * The first bill date of the records the filters select.
     */
    public Single<Optional<Date>> queryFormEarliestDate(final Context context, final boolean sample, final String userId,
                                                        final List<AccountBook> books, final List<FormMember> members,
                                                        final List<FormBillType> in, final List<FormBillType> out) {
        return Single.fromCallable(new Callable<Optional<Date>>() {
            @Override
            public Optional<Date> call() throws Exception {
                // Books, members and both category lists apply here, with no date range.
                return firstDate(context, sample, new Filter(userId, books, members, in, out, null, null));
            }
        });
    }

    /**
     * Expense, income and balance of the selected records from start to end.
     */
    public Single<double[]> getFormTotals(final Context context, final boolean sample, final String userId,
                                          final List<AccountBook> books, final List<FormMember> members,
                                          final List<FormBillType> in, final List<FormBillType> out,
                                          final Date start, final Date end) {
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                Filter filter = new Filter(userId, books, members, in, out, start, end);
                // Money is summed over member shares (mc.imoney). An aggregate with no group by
                // always returns one row, and ifnull turns an empty selection's null sums into 0,
                // so parseDouble below always gets a number.
                String[] row = db(context, sample).getUserChargeDao().queryRaw(
                        "select ifnull(sum(case when ub.itype = 1 then mc.imoney end), 0),"
                                + " ifnull(sum(case when ub.itype = 0 then mc.imoney end), 0)"
                                + filter.from() + filter.where(), filter.args()).getFirstResult();
                double expense = Double.parseDouble(row[0]);
                double income = Double.parseDouble(row[1]);
                // itype 1 is expense and 0 is income, so 300 spent and 1000 earned give {300,
                // 1000, 700}. A negative balance means more went out than came in.
                return new double[]{expense, income, income - expense};
            }
        });
    }

    /**
     * The pie: for the report type 0 expense or 1 income, by category (group) or by member; for type 2 the
     * balance, whose items carry income and expense apart. Largest first.
     */
    public Single<List<FormStatItem>> getPieStats(final Context context, final boolean sample, final String userId,
                                                  final List<AccountBook> books, final List<FormMember> members,
                                                  final List<FormBillType> in, final List<FormBillType> out,
                                                  final Date start, final Date end, final int type, final boolean group) {
        return Single.fromCallable(new Callable<List<FormStatItem>>() {
            @Override
            public List<FormStatItem> call() throws Exception {
                Filter filter = new Filter(userId, books, members, in, out, start, end);
                DBHelper helper = db(context, sample);
                List<FormStatItem> items = new ArrayList<>();
                if (group) {
                    // Report type 0 (expense) maps to itype 1, and type 1 (income) maps to itype
                    // 0. Type 2 adds no condition, so income and expense categories both appear,
                    // each kind as its own slice.
                    String kind = type == 2 ? "" : " and ub.itype = " + (type == 0 ? 1 : 0);
                    // Rows group by category and kind. Each row gives kind, name, total, icon and
                    // color, with min() choosing one icon and one color per group.
                    for (String[] row : helper.getUserChargeDao().queryRaw(
                            "select ub.itype, min(ub.cname), sum(mc.imoney), min(ub.cicoin), min(ub.ccolor)"
                                    + filter.from() + filter.where() + kind
                                    + " group by ub.cbillid, ub.itype order by sum(mc.imoney) desc", filter.args()).getResults()) {
                        items.add(new FormStatItem(Integer.parseInt(row[0]), row[1], Double.parseDouble(row[2]),
                                row[3], AppUtils.parseColor(row[4])));
                    }
                } else {
                    // One pass sums each member's income and expense side by side. The left join
                    // keeps shares whose member row is missing; their name and color come back
                    // null and go to the item as they are.
                    for (String[] row : helper.getUserChargeDao().queryRaw(
                            "select mc.cmemberid, min(m.cname), min(m.ccolor),"
                                    + " ifnull(sum(case when ub.itype = 0 then mc.imoney end), 0),"
                                    + " ifnull(sum(case when ub.itype = 1 then mc.imoney end), 0)"
                                    + filter.from() + " left join bk_member m on m.cmemberid = mc.cmemberid"
                                    + filter.where() + " group by mc.cmemberid", filter.args()).getResults()) {
                        double income = Double.parseDouble(row[3]);
                        double expense = Double.parseDouble(row[4]);
                        // Type 2 is the balance, e.g. income 500 and expense 800 give -300.
                        double money = type == 0 ? expense : type == 1 ? income : income - expense;
                        // For types 0 and 1, a member with nothing of that kind is dropped. For
                        // the balance every member stays, even at 0.
                        if (type != 2 && money == 0) {
                            continue;
                        }
                        items.add(FormStatItem.forMember(row[0], row[1], AppUtils.parseColor(row[2]), money, income, expense));
                    }
                }
                // Shares are worked out once the list is complete, against all its items.
                FormStatItem.computePercents(items);
                return items;
            }
        });
    }

    /**
     * The pie by parent category: for the report type 0 expense or 1 income, the records of the kind summed
     * over the parent category their category belongs to (a category in no parent counts under its
     * own name). Largest first.
     */
    public Single<List<FormStatItem>> getParentTypeStats(final Context context, final String userId,
                                                         final List<AccountBook> books, final List<FormMember> members,
                                                         final List<FormBillType> in, final List<FormBillType> out,
                                                         final Date start, final Date end, final int type) {
        return Single.fromCallable(new Callable<List<FormStatItem>>() {
            @Override
            public List<FormStatItem> call() throws Exception {
                Filter filter = new Filter(userId, books, members, in, out, start, end);
                // The filter's args go first and the kind arg last, because its '?' follows
                // filter.where() in the SQL. A condition added in between would need its arg in
                // the matching place.
                List<String> args = new ArrayList<>(java.util.Arrays.asList(filter.args()));
                // Type 0 asks for itype 1 (expense), and type 1 asks for itype 0.
                args.add(String.valueOf(type == 0 ? 1 : 0));
                List<FormStatItem> items = new ArrayList<>();
                // Always reads the user's database, whatever the report's sample state. Grouping
                // by pname puts every category of one parent into a single slice, and a category
                // with no live parent relation falls back to its own name. Grouping is by name, so
                // same-named parents across books form one slice.
                for (String[] row : DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select ub.itype, ifnull(pc.cname, ub.cname) as pname, sum(mc.imoney), min(ub.cicoin), min(ub.ccolor)"
                                + filter.from() + PARENT_JOIN + filter.where() + " and ub.itype = ?"
                                + " group by pname order by sum(mc.imoney) desc", args.toArray(new String[0])).getResults()) {
                    items.add(new FormStatItem(Integer.parseInt(row[0]), row[1], Double.parseDouble(row[2]),
                            row[3], AppUtils.parseColor(row[4])));
                }
                FormStatItem.computePercents(items);
                return items;
            }
        });
    }

    /**
     * The pie inside one parent category: the categories of the kind (0 income, 1 expense) under
     * the parent named parentName (or the category of that name when it has no parent), largest
     * first.
     */
    public Single<List<FormStatItem>> loadPieList(final Context context, final String userId,
                                                  final List<AccountBook> books, final List<FormMember> members,
                                                  final List<FormBillType> in, final List<FormBillType> out,
                                                  final Date start, final Date end, final int type, final String parentName) {
        return Single.fromCallable(new Callable<List<FormStatItem>>() {
            @Override
            public List<FormStatItem> call() throws Exception {
                Filter filter = new Filter(userId, books, members, in, out, start, end);
                // Two args follow the filter's, matching the two trailing '?': the kind, then the
                // parent name.
                List<String> args = new ArrayList<>(java.util.Arrays.asList(filter.args()));
                args.add(String.valueOf(type == 0 ? 0 : 1));
                args.add(parentName);
                List<FormStatItem> items = new ArrayList<>();
                // Inside the parent the rows group by cbillid, so each child category is its own
                // slice. The ifnull test also matches a category with no parent whose own name
                // equals parentName.
                for (String[] row : DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select ub.itype, min(ub.cname), sum(mc.imoney), min(ub.cicoin), min(ub.ccolor)"
                                + filter.from() + PARENT_JOIN + filter.where() + " and ub.itype = ?"
                                + " and ifnull(pc.cname, ub.cname) = ?"
                                + " group by ub.cbillid order by sum(mc.imoney) desc", args.toArray(new String[0])).getResults()) {
                    items.add(new FormStatItem(Integer.parseInt(row[0]), row[1], Double.parseDouble(row[2]),
                            row[3], AppUtils.parseColor(row[4])));
                }
                FormStatItem.computePercents(items);
                return items;
            }
        });
    }

    /**
     * The selected records of one category (kind 0 income / 1 expense and name), newest first.
     */
    public Single<List<ChargeItemData>> queryBillTypeCharges(final Context context, final boolean sample, final String userId,
                                                             final List<AccountBook> books, final List<FormMember> members,
                                                             final Date start, final Date end, final int billType, final String billName) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // Null category lists keep Filter from adding any category clause. The kind and
                // name conditions are appended here instead, each arg added in the order of its
                // '?'.
                Filter filter = new Filter(userId, books, members, null, null, start, end);
                filter.where.append(" and ub.itype = ? and ub.cname = ?");
                filter.args.add(String.valueOf(billType));
                filter.args.add(billName);
                // Empty join: the record query needs no parent columns here.
                return queryCharges(context, sample, filter, "");
            }
        });
    }

    /**
     * The selected records of one category (kind and name) inside the parent category named
     * parentName, newest first.
     */
    public Single<List<ChargeItemData>> queryBillTypeChargesByParent(final Context context, final String userId,
                                                                     final List<AccountBook> books, final List<FormMember> members,
                                                                     final Date start, final Date end, final int billType,
                                                                     final String billName, final String parentName) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                Filter filter = new Filter(userId, books, members, null, null, start, end);
                // pc is the alias PARENT_JOIN defines. That join is handed to queryCharges below;
                // without it, this condition would name a table the query lacks.
                filter.where.append(" and ub.itype = ? and ub.cname = ? and ifnull(pc.cname, ub.cname) = ?");
                filter.args.add(String.valueOf(billType));
                filter.args.add(billName);
                filter.args.add(parentName);
                // Always the user's database, since sample is passed as false.
                return queryCharges(context, false, filter, PARENT_JOIN);
            }
        });
    }

    /**
     * The selected records of one member (none: all members) of a kind (0 income, 1 expense,
     * other: both), newest first.
     */
    public Single<List<ChargeItemData>> queryBillInOutCharges(final Context context, final boolean sample, final String userId,
                                                              final List<AccountBook> books, final List<FormBillType> in,
                                                              final List<FormBillType> out, final Date start, final Date end,
                                                              final String memberId, final int inOutType) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // Members stay out of the filter so a single member can be added below. With a
                // null memberId no member condition is added, and every member's share is read.
                Filter filter = new Filter(userId, books, null, in, out, start, end);
                if (memberId != null) {
                    // filter.in adds the column test and its arg together, so placeholders and
                    // args stay aligned.
                    filter.in("mc.cmemberid", java.util.Collections.singletonList(memberId));
                }
                // Any other inOutType, e.g. 2, adds no kind test and returns both kinds.
                if (inOutType == 0 || inOutType == 1) {
                    filter.where.append(" and ub.itype = ?");
                    filter.args.add(String.valueOf(inOutType));
                }
                return queryCharges(context, sample, filter, "");
            }
        });
    }

    /**
     * The shared record query behind the category and member lists; it selects the columns, in
     * order, that ChargeItemData's row mapper reads. Grouping by ichargeid shows a record split
     * among several members once rather than once per share, and imoney is the record's own
     * amount, not a share. join sits between the filter's from clause and the fund join, and must
     * supply any alias the filter's where uses beyond uc, ub and mc. Ties on bill date go to the
     * later cwritedate first.
     */
    private static List<ChargeItemData> queryCharges(Context context, boolean sample, Filter filter, String join) throws Exception {
        return db(context, sample).getUserChargeDao().queryRaw(
                "select uc.ichargeid, uc.ibillid, ub.cname, ub.ccolor, ub.cicoin, uc.cid, uc.cbilldate,"
                        + " uc.imoney, uc.cmemo, uc.cimgurl, uc.ifunsid, fi.cacctname, uc.cuserid, uc.cbooksid,"
                        + " uc.ichargetype, ub.itype, uc.caddress, uc.caudiourl"
                        + filter.from() + join + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid"
                        + filter.where() + " group by uc.ichargeid order by uc.cbilldate desc, uc.cwritedate desc",
                ChargeItemData.getRowMapper(context), filter.args()).getResults();
    }

    /** Each record's parent category, through the book's category relations (none: null columns). */
    private static final String PARENT_JOIN = " left join bk_bill_relation br on br.cbillid = uc.ibillid"
            + " and br.cbooksid = uc.cbooksid and br.cuserid = uc.cuserid and br.operatortype != 2"
            + " left join bk_parent_category pc on pc.categoryid = br.categoryid and pc.operatortype != 2";

    /**
     * The user's live records in the book from start to end (days) whose category is of the
     * kind (0 income, 1 expense), newest first.
     */
    public Single<List<ChargeItemData>> queryMonthCharges(final Context context, final String userId, final AccountBook book,
                                                          final Date start, final Date end, final int inOutType) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // Unlike the Filter queries, this joins no member shares, so a record without
                // member rows still appears, and only once. inOutType is used directly as itype,
                // and the dates compare as formatted text, so records on both end days are
                // included.
                return DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select uc.ichargeid, uc.ibillid, ub.cname, ub.ccolor, ub.cicoin, uc.cid, uc.cbilldate,"
                                + " uc.imoney, uc.cmemo, uc.cimgurl, uc.ifunsid, fi.cacctname, uc.cuserid, uc.cbooksid,"
                                + " uc.ichargetype, ub.itype, uc.caddress, uc.caudiourl"
                                + " from bk_user_charge uc inner join bk_user_bill_type ub"
                                + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                                + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid"
                                + " where uc.cuserid = ? and uc.cbooksid = ? and uc.operatortype != 2 and ub.itype = ?"
                                + " and uc.cbilldate >= ? and uc.cbilldate <= ?"
                                + " order by uc.cbilldate desc, uc.cwritedate desc",
                        ChargeItemData.getRowMapper(context),
                        userId, book.getBooksId(), String.valueOf(inOutType),
                        DateUtils.formatDate(start), DateUtils.formatDate(end)).getResults();
            }
        });
    }

    /**
     * The curve's records by period (cycle 1 day, 2 week from Monday, 3 month, 4 year), newest
     * first. By period (byPeriod) a group holds the period's income and expense and its items are
     * the period's categories; otherwise a group is a member's period and the items are the
     * period's members. Items are keyed by the period's key (cycle and first day).
     */
    public Single<CurveListResult> getCurveList(final Context context, final boolean sample, final String userId,
                                                final List<AccountBook> books, final List<FormMember> members,
                                                final List<FormBillType> in, final List<FormBillType> out,
                                                final Date start, final Date end, final boolean byPeriod,
                                                final int cycle, final int type) {
        return Single.fromCallable(new Callable<CurveListResult>() {
            @Override
            public CurveListResult call() throws Exception {
                Filter filter = new Filter(userId, books, members, in, out, start, end);
                // One row per member share, newest first. The columns are date, kind, category id,
                // name, icon and color, then member id, name and color, and the share's amount;
                // the code below reads them by these indexes.
                List<String[]> rows = db(context, sample).getUserChargeDao().queryRaw(
                        "select uc.cbilldate, ub.itype, ub.cbillid, ub.cname, ub.cicoin, ub.ccolor,"
                                + " mc.cmemberid, m.cname, m.ccolor, mc.imoney"
                                + filter.from() + " left join bk_member m on m.cmemberid = mc.cmemberid"
                                + filter.where() + " order by uc.cbilldate desc", filter.args()).getResults();
                CurveListResult result = new CurveListResult();
                Map<String, CurveListResult.CurveGroup> groups = new HashMap<>();
                Map<String, CurveListResult.CurveItem> items = new HashMap<>();
                Map<String, double[]> totals = new HashMap<>();
                // One Calendar serves every row. periodStart clears and moves it, so it is reset
                // from each row's own date first.
                Calendar calendar = Calendar.getInstance();
                for (String[] row : rows) {
                    calendar.setTime(DateUtils.parseDate(row[0]));
                    Date date = periodStart(calendar, cycle);
                    // The period key is the cycle digit followed by the formatted first day of the
                    // period, e.g. cycle 3 with a mid-month record gives '3' plus that month's
                    // first day. Equal keys mean the same period.
                    String key = cycle + DateUtils.getDateFormat().format(date);
                    int itype = Integer.parseInt(row[1]);
                    double money = Double.parseDouble(row[9]);
                    // itype 0 counts as income and 1 as expense. Any other value adds to neither,
                    // but still adds to item.money below.
                    double income = itype == 0 ? money : 0;
                    double expense = itype == 1 ? money : 0;
                    // By period, a group is the whole period. Otherwise the member id is appended,
                    // giving one group per member and period.
                    String groupKey = byPeriod ? key : key + row[6];
                    CurveListResult.CurveGroup group = groups.get(groupKey);
                    if (group == null) {
                        // Groups enter the result as first met, so with rows sorted newest first
                        // the group list is newest first as well.
                        group = new CurveListResult.CurveGroup(key, date, 0, 0);
                        group.memberId = byPeriod ? null : row[6];
                        groups.put(groupKey, group);
                        result.getGroups().add(group);
                    }
                    group.income += income;
                    group.expense += expense;

                    // totals keeps each period's overall income [0] and expense [1], shared by all
                    // of that period's items. The period's item list is created alongside, so
                    // every key in getItems has a totals entry.
                    double[] total = totals.get(key);
                    if (total == null) {
                        total = new double[2];
                        totals.put(key, total);
                        result.getItems().put(key, new ArrayList<CurveListResult.CurveItem>());
                    }
                    total[0] += income;
                    total[1] += expense;

                    // By period, an item is one category of one kind in the period; the kind digit
                    // keeps an income and an expense category with the same id apart. Otherwise an
                    // item is one member in the period.
                    String itemKey = byPeriod ? key + itype + row[2] : key + row[6];
                    CurveListResult.CurveItem item = items.get(itemKey);
                    if (item == null) {
                        item = new CurveListResult.CurveItem();
                        item.isBillType = byPeriod;
                        item.id = byPeriod ? row[2] : row[6];
                        item.name = byPeriod ? row[3] : row[7];
                        item.iconName = byPeriod ? row[4] : null;
                        // Color comes from the category in period mode and from the member
                        // otherwise. Member items carry no icon.
                        item.color = AppUtils.parseColor(byPeriod ? row[5] : row[8]);
                        item.type = itype;
                        items.put(itemKey, item);
                        result.getItems().get(key).add(item);
                    }
                    // money adds every share whatever its kind, so a member item with 100 income
                    // and 40 expense has money 140, income 100 and expense 40.
                    item.money += money;
                    item.income += income;
                    item.expense += expense;
                }
                // A second pass is needed because a period's totals are complete only after every
                // row. Each item then gets its period's totals, and each list is sorted by money,
                // largest first. Groups are not sorted here and keep their newest-first order.
                for (Map.Entry<String, List<CurveListResult.CurveItem>> entry : result.getItems().entrySet()) {
                    double[] total = totals.get(entry.getKey());
                    for (CurveListResult.CurveItem item : entry.getValue()) {
                        item.totalIncome = total[0];
                        item.totalExpense = total[1];
                    }
                    Collections.sort(entry.getValue(), new Comparator<CurveListResult.CurveItem>() {
                        @Override
                        public int compare(CurveListResult.CurveItem a, CurveListResult.CurveItem b) {
                            return Double.compare(b.money, a.money);
                        }
                    });
                }
                return result;
            }
        });
    }

    /**
     * One category's records (kind 0 income / 1 expense and name) by period (cycle 1 day, 2 week,
     * 3 month, 4 year), newest first: each period's sum, share of the whole and largest record,
     * with the period's records under its id.
     */
    public Single<BillGroupUtils> getSingleCurveBills(final Context context, final boolean sample, final String userId,
                                                      final List<AccountBook> books, final List<FormMember> members,
                                                      final Date start, final Date end, final int cycle,
                                                      final int billType, final String billName) {
        return Single.fromCallable(new Callable<BillGroupUtils>() {
            @Override
            public BillGroupUtils call() throws Exception {
                Filter filter = new Filter(userId, books, members, null, null, start, end);
                filter.where.append(" and ub.itype = ? and ub.cname = ?");
                filter.args.add(String.valueOf(billType));
                filter.args.add(billName);
                BillGroupUtils result = new BillGroupUtils();
                Map<String, BillGroupUtils.BillGroup> groups = new HashMap<>();
                double total = 0;
                Calendar calendar = Calendar.getInstance();
                // queryCharges already returns one entry per record, newest first, with the
                // record's own amount, so groups come out newest first too.
                for (ChargeItemData charge : queryCharges(context, sample, filter, "")) {
                    calendar.setTime(charge.getDate());
                    Date date = periodStart(calendar, cycle);
                    // Same key form as the curve: the cycle digit plus the period's first day.
                    String id = cycle + DateUtils.getDateFormat().format(date);
                    BillGroupUtils.BillGroup group = groups.get(id);
                    if (group == null) {
                        group = new BillGroupUtils.BillGroup();
                        group.id = id;
                        group.date = date;
                        group.startDate = date;
                        groups.put(id, group);
                        result.getGroups().add(group);
                        result.getItems().put(id, new ArrayList<ChargeItemData>());
                    }
                    group.money += charge.getMoney();
                    // amount follows money after each record.
                    group.amount = group.money;
                    // maxMoney keeps the largest single record of the period.
                    group.maxMoney = Math.max(group.maxMoney, charge.getMoney());
                    result.getItems().get(id).add(charge);
                    // total sums all periods. The shares need it, so they are set after the loop.
                    total += charge.getMoney();
                }
                for (BillGroupUtils.BillGroup group : result.getGroups()) {
                    // percent is a fraction, not a percentage: 250 of 1000 gives 0.25. When the
                    // total is 0, every group gets 0 instead of a division by zero.
                    group.percent = total == 0 ? 0 : (float) (group.money / total);
                }
                return result;
            }
        });
    }

    /**
     * The first day of the calendar's period (cycle 1 day, 2 week from Monday, 3 month, 4 year).
     */
    private static Date periodStart(Calendar calendar, int cycle) {
        // Time is cleared first, so every record of a period maps to the same instant and, through
        // it, to the same key. The passed calendar is changed in place.
        DateUtils.clearTime(calendar);
        if (cycle == 2) {
            // Weeks start on Monday. DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7
            // is the number of days since Monday, e.g. Monday 2 gives 0, Wednesday 4 gives 2 and
            // Sunday 1 gives 6.
            calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (cycle == 3) {
            // Month: the first day of the same month.
            calendar.set(Calendar.DATE, 1);
        } else if (cycle == 4) {
            // Year: the first day of the first month of the same year. Cycle 1, or any other
            // value, keeps the day itself.
            calendar.set(calendar.get(Calendar.YEAR), 0, 1);
        }
        return calendar.getTime();
    }

    // ---- Fund and credit accounts: totals, months and bills ----

    /**
     * [0] the money that came into the account, [1] the money that went out, over its live records
     * dated before {@code before} (all of them when null).
     */
    public Single<double[]> getFundTotals(Context context, final String fundId, final Date before) {
        // Only the application context is kept in the callable, so a pending Single does not hold
        // on to an activity.
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The account is read only for its user id. An unknown fundId returns {0, 0}
                // without touching the records.
                FundAccount account = helper.getFundAccountDao().queryForId(fundId);
                double[] sums = new double[2];
                if (account != null) {
                    // No start bound. before is exclusive, and a null before takes every live
                    // record of the account.
                    AccountCharges charges = new AccountCharges(helper, account.getUserId(), fundId, null, before);
                    sums[0] = charges.in;
                    sums[1] = charges.out;
                }
                return sums;
            }
        });
    }

    /**
     * The account's months ("yyyy-MM") that hold live records, newest first, with the money in and
     * out, the balance carried over from before and the number of records and days.
     */
    public Single<List<MonthTotalData>> getMonthTotals(Context context, final FundAccount account, final Date before) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<MonthTotalData>>() {
            @Override
            public List<MonthTotalData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // A TreeMap in reverse order puts the 'yyyy-MM' keys newest first, because that
                // format sorts as text the same way it sorts in time.
                Map<String, List<UserCharge>> byMonth = new java.util.TreeMap<>(Collections.<String>reverseOrder());
                AccountCharges all = new AccountCharges(helper, account.getUserId(), account.getFundId(), null, before);
                for (UserCharge charge : all.charges) {
                    String month = DateUtils.formatDate(charge.getDate(), "yyyy-MM");
                    List<UserCharge> list = byMonth.get(month);
                    if (list == null) {
                        list = new ArrayList<>();
                        byMonth.put(month, list);
                    }
                    list.add(charge);
                }
                List<MonthTotalData> months = new ArrayList<>();
                for (Map.Entry<String, List<UserCharge>> entry : byMonth.entrySet()) {
                    MonthTotalData data = new MonthTotalData(entry.getKey());
                    // fill works from this month's records alone, setting income, expense, record
                    // count and distinct day count.
                    all.fill(data, entry.getValue());
                    // carryOver is FundAccountService.balanceOf at the first day of the month,
                    // parsed back from the key. One balance query runs per month.
                    data.carryOver = FundAccountService.balanceOf(helper, account.getUserId(), account.getFundId(),
                            DateUtils.parseDate(entry.getKey(), "yyyy-MM"));
                    months.add(data);
                }
                return months;
            }
        });
    }

    /**
     * The number of live records of the account.
     */
    public Single<Integer> countCharges(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // countOf returns a long, which is narrowed to int for the Single.
                return (int) DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder().where()
                        .eq("cuserid", userId).and().eq("ifunsid", fundId).and().ne("operatortype", 2).countOf();
            }
        });
    }

    /**
     * The bills of a credit card that hold live records, newest first. A bill is keyed by its bill
     * day ("yyyy-MM-dd") and covers the bill period closing in that month (see
     * {@link #billPeriod}). Money in and out is that of the period (the card side of a
     * repayment counts as repaid for the bill it was made for, not in the period it is dated in),
     * repaid the plain repayments made for the bill and instalment what was put into instalments
     * of it; a bill stands alone, so there is no carry-over from earlier bills.
     */
    public Single<List<MonthTotalData>> getCreditMonthStatistics(Context context, final CreditExtra creditExtra, final Date before) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<MonthTotalData>>() {
            @Override
            public List<MonthTotalData> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                String userId = creditExtra.getUserId();
                String fundId = creditExtra.getFundAccount().getFundId();
                List<MonthTotalData> months = new ArrayList<>();
                // Bills mode: a repayment's card-side record (bill 3, type 3) counts as neither in
                // nor out of a period.
                AccountCharges all = new AccountCharges(helper, userId, fundId, null, before, true);
                // No records gives an empty list, and the month walk below never starts.
                if (all.charges.isEmpty()) {
                    return months;
                }
                // charges are newest first, so the last entry is the oldest. The walk starts on
                // day 1 of the month before the oldest record's month, so the first bill period
                // that can hold that record is not skipped. Periods with no records are passed
                // over.
                Calendar month = Calendar.getInstance();
                month.setTime(all.charges.get(all.charges.size() - 1).getDate());
                month.set(Calendar.DAY_OF_MONTH, 1);
                month.add(Calendar.MONTH, -1);
                // last is the newest record's date; the walk stops at the first period that begins
                // after it.
                Date last = all.charges.get(0).getDate();
                while (true) {
                    Date[] period = billPeriod(creditExtra, month.getTime());
                    if (period[0].after(last)) {
                        break;
                    }
                    List<UserCharge> inPeriod = new ArrayList<>();
                    for (UserCharge charge : all.charges) {
                        // Both period ends are included: a record counts unless it is before the
                        // first day or after the last.
                        if (!charge.getDate().before(period[0]) && !charge.getDate().after(period[1])) {
                            inPeriod.add(charge);
                        }
                    }
                    if (!inPeriod.isEmpty()) {
                        // A clone is used so month stays on day 1 for the next step. The key is
                        // the bill day of that month, formatted yyyy-MM-dd.
                        Calendar billDay = (Calendar) month.clone();
                        billDay.set(Calendar.DAY_OF_MONTH, creditExtra.getBillDate());
                        MonthTotalData data = new MonthTotalData(DateUtils.formatDate(billDay.getTime()));
                        all.fill(data, inPeriod);
                        // Repayments match by the bill's month. Type "0" counts as repaid, and any
                        // other type as instalment.
                        for (CreditRepayment repayment : repaymentsOf(helper, userId, fundId, month.getTime())) {
                            if ("0".equals(repayment.getRepaymentType())) {
                                data.repaidMoney += repayment.getRepaymentMoney();
                            } else {
                                data.installmentMoney += repayment.getRepaymentMoney();
                            }
                        }
                        // Inserted at the front because months are walked oldest first, so the
                        // list ends newest first.
                        months.add(0, data);
                    }
                    month.add(Calendar.MONTH, 1);
                }
                return months;
            }
        });
    }

    /**
     * Of the bill on the given bill day: [0] the money in and [1] the money out of its period.
     */
    public Single<double[]> getBillAmounts(Context context, String userId, FundAccount account, CreditExtra creditExtra, Date billDay) {
        return billMoney(context, userId, account, creditExtra, billDay, new BillResult() {
            @Override
            public double[] of(double in, double out, double repaid, double installed) {
                return new double[]{in, out};
            }
        });
    }

    /**
     * Of the bill on the given bill day: [0] what its period spent less what was repaid for it
     * (what it still asks to pay), [1] what its period spent.
     */
    public Single<double[]> getCreditMonthAmounts(Context context, String userId, FundAccount account, CreditExtra creditExtra, Date billDay) {
        return billMoney(context, userId, account, creditExtra, billDay, new BillResult() {
            @Override
            public double[] of(double in, double out, double repaid, double installed) {
                // e.g. 800 spent and 300 repaid give {500, 800}.
                return new double[]{out - repaid, out};
            }
        });
    }

    /**
     * Of the bill on the given bill day, as amounts the bill takes: [0] the money out of its period
     * and [1] the money in with the bill's repayments, both negative, so [0] - [1] is what the bill
     * still leaves owed (negative while owed).
     */
    public Single<double[]> getMonthMoney(Context context, String userId, FundAccount account, CreditExtra creditExtra, Date billDay) {
        return billMoney(context, userId, account, creditExtra, billDay, new BillResult() {
            @Override
            public double[] of(double in, double out, double repaid, double installed) {
                // e.g. out 800, in 100 and repaid 300 give {-800, -400}, and -800 - (-400) = -400
                // is still owed. In bills mode, in leaves out repayment card sides, so a repayment
                // is not counted twice.
                return new double[]{-out, -(in + repaid)};
            }
        });
    }

    /**
     * Of the bill of the given month: [0] the money out of its period, [1] the money of its records
     * already put into transaction instalments (no longer part of what the bill asks).
     */
    public Single<double[]> getCreditMonthMoney(Context context, String userId, FundAccount account, CreditExtra creditExtra, Date month) {
        // month plays the role of the bill day. billPeriod uses only its month and, for types 0
        // and 2, replaces its day with the bill day.
        return billMoney(context, userId, account, creditExtra, month, new BillResult() {
            @Override
            public double[] of(double in, double out, double repaid, double installed) {
                return new double[]{out, installed};
            }
        });
    }

    /**
     * The net of the account's live records from start to end (money in less money out); transfers
     * (bills 3 and 4, repayments among them) count only when withTransfers is set.
     */
    public Single<Double> sumCharges(Context context, final String userId, final Date start, final Date end,
                                     final String fundId, final boolean withTransfers) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                // dayAfter(end) turns the inclusive end day into the exclusive bound
                // AccountCharges takes. Bills mode is off, so a repayment's card side counts here.
                AccountCharges charges = new AccountCharges(DBHelper.getInstance(appContext), userId, fundId, start, dayAfter(end));
                double net = 0;
                for (UserCharge charge : charges.charges) {
                    // With withTransfers false, records of bills "3" and "4" are skipped, and only
                    // the other flows add up.
                    if (withTransfers || !("3".equals(charge.getBillId()) || "4".equals(charge.getBillId()))) {
                        // signOf picks the direction of each amount. A sign of 0 adds nothing,
                        // whatever withTransfers says.
                        net += charges.signOf(charge) * charge.getMoney();
                    }
                }
                return AppUtils.round2(net);
            }
        });
    }

    /**
     * The rows to pick records for a transaction instalment from: a select-all row, then per day
     * (newest first) a date row and the day's expense records of the card in the period that are
     * plain records and not yet in an instalment.
     */
    public Single<List<ChargeInstallmentItem>> getInstallmentItems(Context context, final String userId, final String fundId,
                                                                   final String month, final Date start, final Date end) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeInstallmentItem>>() {
            @Override
            public List<ChargeInstallmentItem> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // Eligible records are plain (ichargetype 0) expense records of this card, within
                // the inclusive date range, with no live type-1 relation. They are sorted by day,
                // newest first, with the later-added record first within a day.
                List<InstallmentCharge> charges = helper.getUserChargeDao().queryRaw(
                        "select uc.ichargeid, uc.cbilldate, uc.imoney, uc.cmemo, uc.cimgurl, ub.cname, ub.ccolor, ub.cicoin"
                                + " from bk_user_charge uc inner join bk_user_bill_type ub on ub.cbillid = uc.ibillid"
                                + " and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                                + " where uc.cuserid = ? and uc.ifunsid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?"
                                + " and uc.operatortype != 2 and uc.ichargetype = 0 and ub.itype = 1"
                                + " and not exists (select 1 from bk_user_charge_relation r where r.chargeid = uc.ichargeid"
                                + " and r.type = 1 and r.operatortype != 2)"
                                + " order by uc.cbilldate desc, uc.clientadddate desc",
                        InstallmentCharge.getRowMapper(appContext), userId, fundId,
                        DateUtils.formatDate(start), DateUtils.formatDate(end)).getResults();
                List<ChargeInstallmentItem> items = new ArrayList<>();
                // No eligible records gives an empty list, without even the select-all row.
                if (charges.isEmpty()) {
                    return items;
                }
                items.add(new ChargeInstallmentItem(month, "selAll", null, null));
                // day holds the last date row written. Because records arrive sorted by date, each
                // day gets one date row, e.g. three records on two days give select-all, date,
                // record, record, date, record.
                String day = null;
                for (InstallmentCharge charge : charges) {
                    String date = DateUtils.formatDate(charge.getDate());
                    if (!date.equals(day)) {
                        day = date;
                        items.add(new ChargeInstallmentItem(month, null, date, null));
                    }
                    items.add(new ChargeInstallmentItem(month, null, null, charge));
                }
                return items;
            }
        });
    }

    /**
     * The bill period {first day, last day} of the bill closing in the month of the date: for types
     * 0 and 2 it ends on the bill day (or the day before it when the bill day is not in the bill)
     * and starts a month earlier; other types take the whole previous calendar month.
     */
    static Date[] billPeriod(CreditExtra creditExtra, Date month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month);
        // Time is cleared, so both ends fall at midnight.
        DateUtils.clearTime(calendar);
        Date start;
        Date end;
        if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
            // Types 0 and 2, with bill day 15 in the bill: the period ends on day 15 of the date's
            // month and starts on day 16 of the month before. With the bill day not in the bill,
            // it ends on day 14 and starts on day 15. The date's own day does not matter.
            calendar.set(Calendar.DAY_OF_MONTH, creditExtra.getBillDate());
            if (creditExtra.getBillDateInBill() != 1) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            end = calendar.getTime();
            calendar.add(Calendar.MONTH, -1);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            start = calendar.getTime();
        } else {
            // Other types take the whole previous calendar month, from day 1 through the day
            // before day 1 of the date's month, so the period's length follows that month.
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            start = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            end = calendar.getTime();
        }
        return new Date[]{start, end};
    }

    /**
     * Midnight of the next day, used as an exclusive bound so records on the given day count
     * whatever their time.
     */
    private static Date dayAfter(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        DateUtils.clearTime(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The live repayments and instalments of the card for the bill of the month of the date. */
    private static List<CreditRepayment> repaymentsOf(DBHelper helper, String userId, String fundId, Date month) throws Exception {
        // The date is cut to its month and parsed back from 'yyyy-MM', so any date in that month
        // gives the same value to compare crepaymentmonth with.
        return helper.getCreditRepaymentDao().queryBuilder().where().eq("cuserid", userId).and().eq("ccardid", fundId)
                .and().eq("crepaymentmonth", DateUtils.parseDate(DateUtils.formatDate(month, "yyyy-MM"), "yyyy-MM"))
                .and().ne("operatortype", 2).query();
    }

    /**
     * Chooses which of in, out, repaid and installed a public bill method returns, so billMoney
     * runs the queries once for all four.
     */
    private interface BillResult {
        double[] of(double in, double out, double repaid, double installed);
    }

    private Single<double[]> billMoney(Context context, final String userId, final FundAccount account,
                                       final CreditExtra creditExtra, final Date month, final BillResult result) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // month may be any date in the bill's closing month.
                Date[] period = billPeriod(creditExtra, month);
                // Bills mode, from the period's first day up to, but not including, the day after
                // its last.
                AccountCharges charges = new AccountCharges(helper, userId, account.getFundId(), period[0], dayAfter(period[1]), true);
                double repaid = 0;
                for (CreditRepayment repayment : repaymentsOf(helper, userId, account.getFundId(), month)) {
                    // Only repayment type "0" counts as repaid; instalments are not added here.
                    if ("0".equals(repayment.getRepaymentType())) {
                        repaid += repayment.getRepaymentMoney();
                    }
                }
                // installed is the full amount of the period's live records that have a live
                // type-1 relation. SQLite's total() gives 0.0 when nothing matches, where sum()
                // would give null. The null checks below still cover a missing row or column.
                String[] row = helper.getUserChargeDao().queryRaw("select total(uc.imoney) from bk_user_charge uc"
                                + " where uc.cuserid = ? and uc.ifunsid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?"
                                + " and uc.operatortype != 2 and exists (select 1 from bk_user_charge_relation r"
                                + " where r.chargeid = uc.ichargeid and r.type = 1 and r.operatortype != 2)",
                        userId, account.getFundId(), DateUtils.formatDate(period[0]), DateUtils.formatDate(period[1])).getFirstResult();
                double installed = row == null || row[0] == null ? 0 : Double.parseDouble(row[0]);
                // in and out are rounded; repaid and installed are passed on as summed.
                return result.of(AppUtils.round2(charges.in), AppUtils.round2(charges.out), repaid, installed);
            }
        });
    }

    /**
     * The live records of an account dated from start (inclusive) to before (exclusive), either
     * open when null, newest first, with the money in and out they add up to; for a card's bills
     * the card side of a repayment (bill 3 made by a repayment, type 3) adds to neither.
     */
    private static final class AccountCharges {
        /**
         * The loaded records, newest bill date first, with ties going to the newest clientadddate.
         */
        final List<UserCharge> charges;
        /**
         * The user's income (0) and expense (1) category ids, loaded once and reused by every
         * signOf call.
         */
        final Set<String> incomeBills;
        final Set<String> expenseBills;
        /**
         * When set, signOf gives 0 to a repayment's card-side record.
         */
        final boolean bills;
        /**
         * Sums of money in and out over charges, filled once by the constructor.
         */
        double in;
        double out;

        AccountCharges(DBHelper helper, String userId, String fundId, Date start, Date before) throws Exception {
            this(helper, userId, fundId, start, before, false);
        }

        AccountCharges(DBHelper helper, String userId, String fundId, Date start, Date before, boolean bills) throws Exception {
            this.bills = bills;
            incomeBills = FundAccountService.billIdsOfType(helper, userId, 0);
            expenseBills = FundAccountService.billIdsOfType(helper, userId, 1);
            // Records are picked by fund account and live state. The user id is used only by the
            // category lookups above.
            com.j256.ormlite.stmt.Where<UserCharge, String> where = helper.getUserChargeDao().queryBuilder()
                    .orderBy("cbilldate", false).orderBy("clientadddate", false).where()
                    .eq("ifunsid", fundId).and().ne("operatortype", 2);
            // start is inclusive (ge) and before is exclusive (lt); a null one leaves that end
            // open.
            if (start != null) {
                where.and().ge("cbilldate", start);
            }
            if (before != null) {
                where.and().lt("cbilldate", before);
            }
            charges = where.query();
            for (UserCharge charge : charges) {
                double sign = signOf(charge);
                // A sign of 0 adds to neither sum, e.g. a card-side repayment in bills mode.
                if (sign > 0) {
                    in += charge.getMoney();
                } else if (sign < 0) {
                    out += charge.getMoney();
                }
            }
        }

        double signOf(UserCharge charge) {
            // Bill 3 with type 3 is a repayment's card side. In bills mode it is left out, so a
            // repayment shows only through the bill it was made for.
            if (bills && "3".equals(charge.getBillId()) && charge.getType() == 3) {
                return 0;
            }
            return FundAccountService.sign(charge.getBillId(), incomeBills, expenseBills);
        }

        /**
         * Recomputes from the given list rather than reusing in and out, so one AccountCharges can
         * fill many months. dayCount counts distinct days, e.g. five records on three days give
         * recordCount 5 and dayCount 3.
         */
        void fill(MonthTotalData data, List<UserCharge> list) {
            Set<String> days = new HashSet<>();
            double income = 0;
            double expense = 0;
            for (UserCharge charge : list) {
                double sign = signOf(charge);
                if (sign > 0) {
                    income += charge.getMoney();
                } else if (sign < 0) {
                    expense += charge.getMoney();
                }
                days.add(DateUtils.formatDate(charge.getDate()));
            }
            data.setIncome(AppUtils.round2(income));
            data.setExpense(AppUtils.round2(expense));
            data.recordCount = list.size();
            data.dayCount = days.size();
        }
    }

    private static Optional<Date> firstDate(Context context, boolean sample, Filter filter) throws Exception {
        // min() over no rows yields one row with a null column, which is returned as empty. If
        // parseDate gives null, ofNullable also returns empty.
        String[] row = db(context, sample).getUserChargeDao().queryRaw(
                "select min(uc.cbilldate)" + filter.from() + filter.where(), filter.args()).getFirstResult();
        return row == null || row[0] == null ? Optional.<Date>empty() : Optional.ofNullable(DateUtils.parseDate(row[0]));
    }

    /**
     * An account's live records of a month ("yyyy-MM"; all months when null), newest first, in
     * one book when booksId is given. Built-in bills (transfers, loans ...) have no category in a
     * book: their kind comes from the direction the money moves.
     */
    public Single<List<ChargeItemData>> getAccountCharges(final Context context, final FundAccount account,
                                                          final String month, final String booksId) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // A month becomes the string bounds month-01 and month-31, so a month of any
                // length falls inside them. A null month sets no date bounds at all.
                return queryAccountCharges(context, account.getFundId(), month == null ? null : month + "-01",
                        month == null ? null : month + "-31", booksId);
            }
        });
    }

    /**
     * Each day of an account's month with the day's total (money in positive, out negative, as the
     * balance and the month totals count it) and record count.
     */
    public Single<List<DayTotalData>> getAccountDayTotals(Context context, FundAccount account, String month, String booksId) {
        // Days come out in record order, newest first, because dayTotals collects them in a
        // LinkedHashMap.
        return getAccountCharges(context, account, month, booksId).map(dayTotals(context, account.getUserId()));
    }

    /**
     * A credit card's records of the bill keyed by {@code billDay} (yyyy-MM-dd), over the bill's
     * period (see {@link #billPeriod}).
     */
    public Single<List<ChargeItemData>> getCreditBillCharges(final Context context, final CreditExtra extra,
                                                             final String billDay, final String booksId) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                Date[] period = billPeriod(extra, DateUtils.parseDate(billDay));
                return queryAccountCharges(context, extra.getFundAccount().getFundId(),
                        DateUtils.formatDate(period[0]), DateUtils.formatDate(period[1]), booksId);
            }
        });
    }

    /**
     * Day totals of one credit bill, built the same way over the records of the bill's period.
     */
    public Single<List<DayTotalData>> getCreditBillDayTotals(Context context, CreditExtra extra, String billDay, String booksId) {
        return getCreditBillCharges(context, extra, billDay, booksId).map(dayTotals(context, extra.getUserId()));
    }

    /**
     * Loads the income and expense category ids on every apply. For each record it then adds the
     * record's sign times its money to the day's total, and 1 to the day's count. A record whose
     * bill id has sign 0 still counts toward the day's records.
     */
    private static io.reactivex.functions.Function<List<ChargeItemData>, List<DayTotalData>> dayTotals(final Context context,
                                                                                                     final String userId) {
        return new io.reactivex.functions.Function<List<ChargeItemData>, List<DayTotalData>>() {
                @Override
                public List<DayTotalData> apply(List<ChargeItemData> charges) throws Exception {
                    DBHelper helper = DBHelper.getInstance(context);
                    Set<String> income = FundAccountService.billIdsOfType(helper, userId, 0);
                    Set<String> expense = FundAccountService.billIdsOfType(helper, userId, 1);
                    Map<String, DayTotalData> days = new java.util.LinkedHashMap<>();
                    for (ChargeItemData charge : charges) {
                        String day = DateUtils.formatDate(charge.getDate());
                        DayTotalData total = days.get(day);
                        if (total == null) {
                            total = new DayTotalData(day, 0, 0);
                            days.put(day, total);
                        }
                        total.setTotal(total.getTotal() + FundAccountService.sign(charge.getBillId(), income, expense) * charge.getMoney());
                        total.setCount(total.getCount() + 1);
                    }
                    return new ArrayList<>(days.values());
                }
            };
    }

    private static List<ChargeItemData> queryAccountCharges(Context context, String fundId, String from, String to,
                                                            String booksId) throws Exception {
        // args must follow the '?' in the final SQL. The IN_BILLS placeholders sit in the select
        // list, before the where clause, so they are added first. The left join keeps records with
        // no matching category; their itype then falls back to 0 for IN_BILLS ids and 1 for any
        // other.
        List<String> args = new ArrayList<>();
        StringBuilder inBills = new StringBuilder();
        for (String billId : FundAccountService.IN_BILLS) {
            inBills.append(inBills.length() == 0 ? "?" : ",?");
            args.add(billId);
        }
        StringBuilder where = new StringBuilder(" where uc.ifunsid = ? and uc.operatortype != 2");
        args.add(fundId);
        // from and to go together, but only from is tested, so a non-null from needs a non-null
        // to.
        if (from != null) {
            where.append(" and uc.cbilldate >= ? and uc.cbilldate <= ?");
            args.add(from);
            args.add(to);
        }
        if (booksId != null) {
            where.append(" and uc.cbooksid = ?");
            args.add(booksId);
        }
        // A special bill's kind (an id shorter than four characters) belongs to no user or book.
        return DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                "select uc.ichargeid, uc.ibillid, ub.cname, ub.ccolor, ub.cicoin, uc.cid, uc.cbilldate,"
                        + " uc.imoney, uc.cmemo, uc.cimgurl, uc.ifunsid, fi.cacctname, uc.cuserid, uc.cbooksid,"
                        + " uc.ichargetype, coalesce(ub.itype, case when uc.ibillid in (" + inBills + ") then 0 else 1 end) as itype,"
                        + " uc.caddress, uc.caudiourl, bt.cbooksname, exists (select 1 from bk_user_charge_relation cr"
                        + " where cr.chargeid = uc.ichargeid and cr.operatortype != 2) as installment"
                        + " from bk_user_charge uc left join bk_user_bill_type ub"
                        + " on ub.cbillid = uc.ibillid and (length(uc.ibillid) < 4 and ub.cuserid is null"
                        + " or ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid)"
                        + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid"
                        + " left join bk_books_type bt on bt.cbooksid = uc.cbooksid"
                        + where + " order by uc.cbilldate desc, uc.cwritedate desc",
                ChargeItemData.getRowMapper(context), args.toArray(new String[0])).getResults();
    }

    /**
     * The selection of records: the user's live records with their categories and member shares,
     * narrowed to the chosen books and members (none chosen: all), categories (each kind apart,
     * below) and dates.
     */
    private static final class Filter {
        /**
         * Grows as conditions are added. from() is fixed, so a condition may use only uc, ub and
         * mc unless the caller passes an extra join.
         */
        private final StringBuilder where = new StringBuilder();
        /**
         * Positional args, in the same order as the '?' in where.
         */
        private final List<String> args = new ArrayList<>();

        Filter(String userId, List<AccountBook> books, List<FormMember> members, List<FormBillType> in,
               List<FormBillType> out, Date start, Date end) {
            where.append(" where uc.cuserid = ? and uc.operatortype != 2 and mc.operatortype != 2");
            args.add(userId);
            // A null or empty list adds no condition, so choosing none means all.
            if (books != null && !books.isEmpty()) {
                List<String> ids = new ArrayList<>();
                for (AccountBook book : books) {
                    ids.add(book.getBooksId());
                }
                in("uc.cbooksid", ids);
            }
            if (members != null && !members.isEmpty()) {
                List<String> ids = new ArrayList<>();
                for (FormMember member : members) {
                    ids.add(member.id);
                }
                in("mc.cmemberid", ids);
            }
            // Each kind (0 income, 1 expense) is narrowed on its own: one with a list keeps only the
            // categories listed (an empty list: none of its records), one with no list keeps all.
            for (int kind = 0; kind < 2; kind++) {
                List<FormBillType> types = kind == 0 ? in : out;
                if (types != null) {
                    List<String> ids = new ArrayList<>();
                    for (FormBillType t : types) {
                        ids.add(t.billId);
                    }
                    where.append(" and (ub.itype = ?");
                    // e.g. in = [a, b] adds ' and (ub.itype = ? and uc.ibillid in (?,?) or
                    // ub.itype != ?)' with args 0, a, b, 0. As and binds tighter than or, income
                    // records must be a or b, while expense records pass untouched.
                    args.add(String.valueOf(kind));
                    in("uc.ibillid", ids);
                    where.append(" or ub.itype != ?)");
                    args.add(String.valueOf(kind));
                }
            }
            // Dates compare as formatted text, with both ends inclusive.
            if (start != null) {
                where.append(" and uc.cbilldate >= ?");
                args.add(DateUtils.formatDate(start));
            }
            if (end != null) {
                where.append(" and uc.cbilldate <= ?");
                args.add(DateUtils.formatDate(end));
            }
        }

        /**
         * Adds ' and column in (?,...)' and the values as args in one step, so placeholders and
         * args cannot drift apart. An empty list gives 'in ()', which matches nothing.
         */
        private void in(String column, List<String> values) {
            where.append(" and ").append(column).append(" in (");
            for (int i = 0; i < values.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(values.get(i));
            }
            where.append(")");
        }

        /**
         * Inner joins mean a record without a category in its own book for its user, or without a
         * member share, never appears in a Filter query.
         */
        String from() {
            return " from bk_user_charge uc inner join bk_user_bill_type ub"
                    + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                    + " inner join bk_member_charge mc on mc.ichargeid = uc.ichargeid";
        }

        String where() {
            return where.toString();
        }

        /**
         * A new array on every call.
         */
        String[] args() {
            return args.toArray(new String[0]);
        }
    }
}
