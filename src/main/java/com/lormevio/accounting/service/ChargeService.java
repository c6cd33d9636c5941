package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.data.BookTotals;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.util.Optional;
import android.support.v4.util.Pair;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Sums of a book's records as the main list shows them.
 */
public class ChargeService {

    /**
     * Income (categories of type 0) and expense (type 1) of the user's live records in the book,
     * over the calendar month of the date; the built-in special bills (transfers and the like)
     * have no category and are not counted.
     */
    public Single<double[]> getMonthInOut(final Context context, final String userId, final String booksId, final Date date) {
        // Nothing is read until the Single is subscribed. The month range is worked out then, on
        // the subscribing thread.
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                String[] month = monthRange(date);
                // A record whose category has the other type gives null in each case expression,
                // and sum skips nulls. ifnull turns the null sum of an empty month into 0, so both
                // columns always parse. The inner join drops records that have no category row of
                // the same user and book, which is how the special bills fall out. Bill dates are
                // compared as text, which keeps date order only while all of them share one
                // fixed-width format.
                return sumInOut(context, "select ifnull(sum(case when ub.itype = 0 then uc.imoney end), 0),"
                                + " ifnull(sum(case when ub.itype = 1 then uc.imoney end), 0)"
                                + " from bk_user_charge uc inner join bk_user_bill_type ub"
                                + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                                + " where uc.cuserid = ? and uc.cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate < ?"
                                + " and uc.operatortype != 2",
                        userId, booksId, month[0], month[1]);
            }
        });
    }

    /**
     * The same sums for a shared book, over the records of all its members.
     */
    public Single<double[]> getShareBookMonthInOut(final Context context, final String booksId, final Date date) {
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                String[] month = monthRange(date);
                // There is no user filter here. Each member's record is joined to that member's
                // own category row, because the join also matches on the user.
                return sumInOut(context, "select ifnull(sum(case when ub.itype = 0 then uc.imoney end), 0),"
                                + " ifnull(sum(case when ub.itype = 1 then uc.imoney end), 0)"
                                + " from bk_user_charge uc inner join bk_user_bill_type ub"
                                + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                                + " where uc.cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate < ?"
                                + " and uc.operatortype != 2",
                        booksId, month[0], month[1]);
            }
        });
    }

    private static double[] sumInOut(Context context, String sql, String... args) throws Exception {
        // An aggregate with no group by always gives exactly one row, even when no record matches.
        String[] row = DBHelper.getInstance(context).getUserChargeDao().queryRaw(sql, args).getFirstResult();
        // Income is at index 0 and expense at index 1; callers read the sums in this order.
        return new double[]{Double.parseDouble(row[0]), Double.parseDouble(row[1])};
    }

    /**
     * First day of the date's month and first day of the next one, as bill dates.
     */
    private static String[] monthRange(Date date) {
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(date);
        // Moving to the 1st before adding a month keeps the end from being clamped. From the 31st
        // of a 31-day month, adding first would land on the last day of the next month and cut the
        // range short. The end is exclusive, and December rolls over into January of the next
        // year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String start = DateUtils.formatDate(calendar.getTime());
        calendar.add(Calendar.MONTH, 1);
        return new String[]{start, DateUtils.formatDate(calendar.getTime())};
    }

    /**
     * Number of the user's live records dated from startDate to endDate (inclusive, yyyy-MM-dd),
     * across all books: whether a date range has anything to analyse.
     */
    public Single<Integer> getDateRangeAnalyseChargeCount(final Context context, final String userId, final String startDate, final String endDate) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                String[] row = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select count(*) from bk_user_charge where cuserid = ? and cbilldate >= ? and cbilldate <= ?"
                                + " and operatortype != 2", userId, startDate, endDate).getFirstResult();
                // count(*) always yields one row, so row is not null here.
                return Integer.parseInt(row[0]);
            }
        });
    }

    /**
     * Number of the user's live records in a book (what moving the book's records would move).
     */
    public Single<Integer> countBookCharges(final Context context, final String userId, final String booksId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // countOf answers a long, which is narrowed here to int.
                return (int) DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where().eq("cuserid", userId)
                        .and().eq("cbooksid", booksId).and().ne("operatortype", 2).countOf();
            }
        });
    }

    /**
     * Share (0 to 1) of the days from startDate to endDate (inclusive, yyyy-MM-dd) on which the
     * user kept at least one record: how completely the range can be analysed.
     */
    public Single<Float> getDateRangeAnalysedPercent(final Context context, final String userId, final String startDate, final String endDate) {
        return Single.fromCallable(new Callable<Float>() {
            @Override
            public Float call() throws Exception {
                // Both ends count, so the same start and end give 1 day. An end before the start
                // gives 0 or less.
                int days = DateUtils.daysBetween(DateUtils.parseDate(startDate), DateUtils.parseDate(endDate)) + 1;
                // Returning early keeps the division below from dividing by zero or giving a
                // negative share.
                if (days <= 0) {
                    return 0f;
                }
                String[] row = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select count(distinct cbilldate) from bk_user_charge where cuserid = ? and cbilldate >= ?"
                                + " and cbilldate <= ? and operatortype != 2", userId, startDate, endDate).getFirstResult();
                // Distinct bill dates count days, not records: 12 days with records in a 30-day
                // range give 0.4. The result is capped at 1.
                return Math.min(1f, Integer.parseInt(row[0]) / (float) days);
            }
        });
    }

    /**
     * Expense (categories of type 1) of the user's live records in the book dated from start to
     * end (inclusive days), on the given categories: their ids comma separated, or "all".
     */
    public Single<Double> getBudgetOutMoney(final Context context, final String userId, final BooksType booksType,
                                            final Date start, final Date end, final String billType) {
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                // Only expense categories (type 1) count toward the budget. The end date is
                // inclusive here, unlike in the month sums.
                StringBuilder sql = new StringBuilder("select ifnull(sum(uc.imoney), 0)"
                        + " from bk_user_charge uc inner join bk_user_bill_type ub"
                        + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                        + " where uc.cuserid = ? and uc.cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?"
                        + " and uc.operatortype != 2 and ub.itype = 1");
                List<String> args = new ArrayList<>();
                args.add(userId);
                args.add(booksType.getBooksId());
                args.add(DateUtils.formatDate(start));
                args.add(DateUtils.formatDate(end));
                // Each id gets its own placeholder and argument, added in the same order: "a,b"
                // yields "in (?,?)" with a and b bound. Spaces around an id are kept as part of
                // the id.
                if (!"all".equals(billType)) {
                    String[] ids = billType.split(",");
                    sql.append(" and uc.ibillid in (");
                    for (int i = 0; i < ids.length; i++) {
                        sql.append(i == 0 ? "?" : ",?");
                        args.add(ids[i]);
                    }
                    sql.append(")");
                }
                String[] row = DBHelper.getInstance(context).getUserChargeDao()
                        .queryRaw(sql.toString(), args.toArray(new String[0])).getFirstResult();
                return Double.parseDouble(row[0]);
            }
        });
    }

    /**
     * The user's live records in the book (in a shared book every member's, as its month sums count
     * them) on the most recent days that have records, at most
     * days of them, before the date (all days when the date is null), newest first. The next
     * page starts before the oldest day of this one.
     */
    public Single<List<ChargeItemData>> getChargeItems(final Context context, final String userId, final Date date,
                                                       final int days, final String booksId) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // Arguments are bound in placeholder order: user and book for the outer filter,
                // the same two again for the subquery, then the optional date, which only the
                // subquery uses.
                List<String> args = new ArrayList<>();
                args.add(userId);
                args.add(booksId);
                args.add(userId);
                args.add(booksId);
                String before = "";
                if (date != null) {
                    // The comparison is strictly before, so passing the oldest day of a page does
                    // not repeat that day on the next page.
                    before = " and cbilldate < ?";
                    args.add(DateUtils.formatDate(date));
                }
                // Paging is by days, not records. The subquery picks the newest days that have
                // records, at most days of them, and the outer query returns every record on those
                // days. days is written into the text as a number, and in SQLite a negative limit
                // sets no bound. The image count leaves out the record's own cimgurl. The
                // instalment count counts live relations of type 1, the links a transaction
                // instalment makes.
                String sql = "select uc.ichargeid, uc.ibillid, ub.cname, ub.ccolor, ub.cicoin, uc.cid, uc.cbilldate,"
                        + " uc.imoney, uc.cmemo, uc.cimgurl, uc.ifunsid, fi.cacctname, uc.cuserid, uc.cbooksid,"
                        + " uc.ichargetype, ub.itype, uc.caddress, uc.caudiourl,"
                        + " (select count(1) from bk_user_images ui where ui.pid = uc.ichargeid and ui.imgurl != uc.cimgurl"
                        + " and ui.operatortype != 2) as iimagecount,"
                        + " (select count(1) from bk_user_charge_relation r where r.chargeid = uc.ichargeid and r.type = 1"
                        + " and r.operatortype != 2) as installment"
                        + " from bk_user_charge uc inner join bk_user_bill_type ub"
                        + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                        + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid"
                        + " where (uc.cuserid = ? or uc.cbooksid in (select cbooksid from bk_share_books))"
                        + " and uc.cbooksid = ? and uc.operatortype != 2"
                        + " and uc.cbilldate in (select distinct cbilldate from bk_user_charge"
                        + " where (cuserid = ? or cbooksid in (select cbooksid from bk_share_books))"
                        + " and cbooksid = ? and operatortype != 2" + before
                        + " order by cbilldate desc limit " + days + ")"
                        + " order by uc.cbilldate desc, uc.cwritedate desc";
                return DBHelper.getInstance(context).getUserChargeDao()
                        .queryRaw(sql, ChargeItemData.getRowMapper(context), args.toArray(new String[0]))
                        .getResults();
            }
        });
    }

    /**
     * These are the columns and joins of getChargeItems without the image and instalment counts.
     * The search methods append their where clause to this text.
     */
    private static final String ITEM_COLUMNS = "select uc.ichargeid, uc.ibillid, ub.cname, ub.ccolor, ub.cicoin, uc.cid,"
            + " uc.cbilldate, uc.imoney, uc.cmemo, uc.cimgurl, uc.ifunsid, fi.cacctname, uc.cuserid, uc.cbooksid,"
            + " uc.ichargetype, ub.itype, uc.caddress, uc.caudiourl"
            + " from bk_user_charge uc inner join bk_user_bill_type ub"
            + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
            + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid";

    /**
     * The user's live records in the book whose memo or category name holds the keyword, in the
     * order of the sorts (bill date or money, ascending or not, the first one first).
     */
    public Single<List<ChargeItemData>> searchChargesInBook(final Context context, final String userId, final String booksId,
                                                            final String keyword, final List<Pair<String, Boolean>> sorts) {
        // Passing the single book as the last argument, with no book list, keeps only the records
        // of that one book.
        return searchCharges(context, userId, keyword, (List<String>) null, null, null, null, sorts, booksId);
    }

    /**
     * The same search over the chosen books and accounts (all of them when none is chosen) and
     * the bill dates from start to end (either may be null).
     */
    public Single<List<ChargeItemData>> searchCharges(final Context context, final String userId, final String keyword,
                                                      final List<AccountBook> books, final List<FundAccount> funds,
                                                      final Date start, final Date end, final List<Pair<String, Boolean>> sorts) {
        List<String> booksIds = null;
        // An empty list is treated as no filter, meaning all books, not as an in () that matches
        // nothing.
        if (books != null && !books.isEmpty()) {
            booksIds = new ArrayList<>();
            for (AccountBook book : books) {
                booksIds.add(book.getBooksId());
            }
        }
        return searchCharges(context, userId, keyword, booksIds, funds, start, end, sorts, null);
    }

    private Single<List<ChargeItemData>> searchCharges(final Context context, final String userId, final String keyword,
                                                       final List<String> booksIds, final List<FundAccount> funds,
                                                       final Date start, final Date end,
                                                       final List<Pair<String, Boolean>> sorts, final String booksId) {
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                StringBuilder sql = new StringBuilder(ITEM_COLUMNS)
                        .append(" where uc.cuserid = ? and uc.operatortype != 2 and (uc.cmemo like ? or ub.cname like ?)");
                List<String> args = new ArrayList<>();
                args.add(userId);
                // The keyword is matched as a substring. A % or _ inside it acts as a wildcard,
                // and SQLite's like ignores case only for ASCII letters.
                args.add("%" + keyword + "%");
                args.add("%" + keyword + "%");
                // The single book and the book list can both apply, and a record must then satisfy
                // both.
                if (booksId != null) {
                    sql.append(" and uc.cbooksid = ?");
                    args.add(booksId);
                }
                if (booksIds != null) {
                    appendIn(sql, args, "uc.cbooksid", booksIds);
                }
                // As with books, an empty account list means all accounts.
                if (funds != null && !funds.isEmpty()) {
                    List<String> fundIds = new ArrayList<>();
                    for (FundAccount fund : funds) {
                        fundIds.add(fund.getFundId());
                    }
                    appendIn(sql, args, "uc.ifunsid", fundIds);
                }
                if (start != null) {
                    sql.append(" and uc.cbilldate >= ?");
                    args.add(DateUtils.formatDate(start));
                }
                if (end != null) {
                    sql.append(" and uc.cbilldate <= ?");
                    args.add(DateUtils.formatDate(end));
                }
                String order = "";
                if (sorts != null) {
                    for (Pair<String, Boolean> sort : sorts) {
                        // Only the two sortable columns are written into the statement.
                        if ("cbilldate".equals(sort.first) || "imoney".equals(sort.first)) {
                            order += (order.isEmpty() ? " order by " : ", ") + "uc." + sort.first
                                    + (Boolean.TRUE.equals(sort.second) ? " asc" : " desc");
                        }
                    }
                }
                // Without a usable sort, the newest bill date comes first. The write time is
                // always added last, so records with equal keys show the most recently written
                // first.
                sql.append(order.isEmpty() ? " order by uc.cbilldate desc" : order).append(", uc.cwritedate desc");
                return DBHelper.getInstance(context).getUserChargeDao()
                        .queryRaw(sql.toString(), ChargeItemData.getRowMapper(context), args.toArray(new String[0]))
                        .getResults();
            }
        });
    }

    /**
     * Callers pass only non-empty lists; an empty one would give in (), which matches nothing.
     * Placeholders and arguments are added together, so this call must come in the same order as
     * its text within the statement.
     */
    private static void appendIn(StringBuilder sql, List<String> args, String column, List<String> values) {
        sql.append(" and ").append(column).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            args.add(values.get(i));
        }
        sql.append(")");
    }

    /**
     * The first bill date of the user's live records in the books and accounts (all when none is
     * given); empty when there is none.
     */
    public Single<Optional<Date>> getFirstChargeDateInBooksFunds(final Context context, final String userId,
                                                                 final List<AccountBook> books, final List<FundAccount> funds) {
        return Single.fromCallable(new Callable<Optional<Date>>() {
            @Override
            public Optional<Date> call() throws Exception {
                StringBuilder sql = new StringBuilder("select min(uc.cbilldate) from bk_user_charge uc"
                        + " where uc.cuserid = ? and uc.operatortype != 2");
                List<String> args = new ArrayList<>();
                args.add(userId);
                if (books != null && !books.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (AccountBook book : books) {
                        ids.add(book.getBooksId());
                    }
                    appendIn(sql, args, "uc.cbooksid", ids);
                }
                if (funds != null && !funds.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (FundAccount fund : funds) {
                        ids.add(fund.getFundId());
                    }
                    appendIn(sql, args, "uc.ifunsid", ids);
                }
                String[] row = DBHelper.getInstance(context).getUserChargeDao()
                        .queryRaw(sql.toString(), args.toArray(new String[0])).getFirstResult();
                // min over no records comes back as a null column rather than as no row; either
                // case gives an empty result.
                return row == null || row[0] == null ? Optional.<Date>empty() : Optional.ofNullable(DateUtils.parseDate(row[0]));
            }
        });
    }

    /**
     * Income and expense of the user's live records in the book (all books when null), dated
     * from start to end when given. Only the all-time sums (cycle 3, with no dates) are asked
     * for, so cycle only names the span; flag is not used by the sums.
     */
    public Single<BookTotals> queryBookTotals(final Context context, final String booksId, final int cycle,
                                              final String userId, final Date start, final Date end, final boolean flag) {
        return Single.fromCallable(new Callable<BookTotals>() {
            @Override
            public BookTotals call() throws Exception {
                StringBuilder sql = new StringBuilder("select ifnull(sum(case when ub.itype = 0 then uc.imoney end), 0),"
                        + " ifnull(sum(case when ub.itype = 1 then uc.imoney end), 0)"
                        + " from bk_user_charge uc inner join bk_user_bill_type ub"
                        + " on ub.cbillid = uc.ibillid and ub.cbooksid = uc.cbooksid and ub.cuserid = uc.cuserid"
                        + " where uc.cuserid = ? and uc.operatortype != 2");
                List<String> args = new ArrayList<>();
                args.add(userId);
                // A null book sums over all of the user's books.
                if (booksId != null) {
                    sql.append(" and uc.cbooksid = ?");
                    args.add(booksId);
                }
                if (start != null) {
                    sql.append(" and uc.cbilldate >= ?");
                    args.add(DateUtils.formatDate(start));
                }
                if (end != null) {
                    sql.append(" and uc.cbilldate <= ?");
                    args.add(DateUtils.formatDate(end));
                }
                // Parsing is the same as for the month sums; ifnull keeps both columns numeric
                // even when no record matches.
                double[] sums = sumInOut(context, sql.toString(), args.toArray(new String[0]));
                return new BookTotals(sums[0], sums[1]);
            }
        });
    }

    /**
     * Whether the user takes part in any live shared book, whose records the account picker then
     * also serves.
     */
    public Single<Boolean> hasShareBooks(final Context context, final String userId) {
        return DataManager.getInstance().getShareBooksService().getUserShareBooks(context, userId)
                .map(new Function<List<ShareBooks>, Boolean>() {
                    @Override
                    public Boolean apply(List<ShareBooks> books) {
                        // Only emptiness matters; nothing about the members or the books is read.
                        return !books.isEmpty();
                    }
                });
    }

    /**
     * What the user has repaid on a house loan account: its live monthly repayments (bill 32).
     */
    public Single<Double> getRepaidMoney(final Context context, final String userId, final String fundId) {
        return Single.fromCallable(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                // total() gives 0.0 rather than null over no records, so the parse always has a
                // number. The bill id is bound as the text 32.
                String[] row = DBHelper.getInstance(context).getUserChargeDao().queryRaw(
                        "select total(imoney) from bk_user_charge where cuserid = ? and ifunsid = ? and ibillid = ?"
                                + " and operatortype != 2", userId, fundId, "32").getFirstResult();
                return Double.valueOf(row[0]);
            }
        });
    }
}
