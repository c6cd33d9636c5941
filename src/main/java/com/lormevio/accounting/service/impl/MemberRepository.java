/*
 * Stores and queries each user's members and keeps book records in step with them, using ORMLite
 * DAOs from a shared DBHelper. Local writes read the user's version from the VersionProvider and
 * stamp version + 1 on each changed row. Writers take the helper's write lock and release it in
 * finally; multi-row changes also run in one transaction. Reads and writes return RxJava Singles,
 * so no database work runs until subscription. mergeMembers folds a batch of incoming raw rows
 * into the table, and queryRawMembersSince reads back rows newer than a given version.
 */
package com.lormevio.accounting.service.impl;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.MemberService;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MemberService on the shared database, using one logger and the injected version
 * source as its only state.
 */
public class MemberRepository implements MemberService {

    private Logger logger = new Logger();

    /**
     * Each local write reads this provider's version for the member's user and stamps version + 1
     * on the rows it changes.
     */
    private VersionProvider versionProvider;

    public MemberRepository(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Returns the raw rows of one user whose version is strictly greater than the given one. For
     * example, version 15 returns rows at 16 and above but not 15. The call runs at once on the
     * caller's thread, not in a Single.
     */
    @Override
    public List<Member.Raw> queryRawMembersSince(Context context, String currentUserId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // and(2) joins the two preceding clauses with AND, so both the version and the user
        // filters apply.
        return dbHelper.getRawDao(Member.Raw.class)
                .queryBuilder()
                .where()
                .gt("iversion", version)
                .eq("cuserid", currentUserId)
                .and(2)
                .query();
    }

    /**
     * Merges an incoming batch of raw rows with the local table and returns true on commit. It
     * returns false when a SQLException escapes the transaction, in which case the transaction's
     * writes are rolled back.
     */
    @Override
    public boolean mergeMembers(final Context context, final Iterator<Member.Raw> rawIterator, final String userId, final long fromVersion, final long toVersion) {
        final  DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // The lock is taken before the transaction starts and is released in finally, so it is
        // freed even if the transaction throws.
        dbHelper.getWriteLock().lock();

        try {
            // Running the version bump and every insert or update in one transaction means a
            // failure part way leaves none of them applied.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<Member.Raw, String> rawDao = dbHelper.getRawDao(Member.Raw.class);

                    UpdateBuilder<Member.Raw, String> updateBuilder = rawDao.updateBuilder();
                    // The user's local rows changed since fromVersion are lifted to toVersion + 1
                    // so they stay newer than the merged batch and a later
                    // queryRawMembersSince(toVersion) still returns them. For example, with
                    // fromVersion 10 and toVersion 15, a row at version 12 becomes 16.
                    updateBuilder.updateColumnValue("iversion", toVersion + 1);
                    updateBuilder.where().eq("cuserid", userId).and().gt("iversion", fromVersion);
                    updateBuilder.update();

                    // Built once before the loop and bound with each incoming member id, so the
                    // lookup is not rebuilt per row; only the id and write time columns are read.
                    JZFastQuery<Member.Raw, String> fastQuery = rawDao.fastQuery()
                            .selectColumns("cmemberid")
                            .selectColumns("cwritedate")
                            .where()
                            .eq("cmemberid", JZWhere.ARG)
                            .build();

                    // The iterator is drained fully. An incoming row whose write time equals or is
                    // older than the local one is skipped, so the newer local edit is kept.
                    while (rawIterator.hasNext()) {
                        Member.Raw member = rawIterator.next();
                        Member.Raw dbRawMember = fastQuery.bindArgs(member.memberId).queryForFirst();

                        // 本地不存在则插入，本地较旧则更新
                        if (dbRawMember == null) {
                            rawDao.create(member);
                        } else if (dbRawMember.updateTime.compareTo(member.updateTime) < 0) {
                            rawDao.update(member);
                        }

                    }
                    // Reached only if no exception escaped the loop, so true means every row was
                    // handled.
                    return true;
                }
            }).booleanValue();
        } catch (SQLException e) {
            // Only SQLException is caught here. Other exceptions from inside the callable
            // propagate to the caller.
            logger.d("mergeMember failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Deletes every member row owned by the user, whatever its state, and returns the number of
     * rows removed; it is not versioned or locked.
     */
    @Override
    public int deleteMembersByUser(Context context, String currentUserId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<Member, String> deleteBuilder = dbHelper.getMemberDao()
                .deleteBuilder();

        deleteBuilder.where().eq("cuserid", currentUserId);
        return deleteBuilder.delete();
    }

    /**
     * Emits all of the user's members, enabled or not, sorted by ascending order value. A
     * SQLException is sent to onError.
     */
    @Override
    public Single<List<Member>> queryMembers(final Context context, final String currentUserId) {
        // The application context is captured so the Single does not hold an activity context
        // until it is subscribed.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> em) {

                try {
                    QueryBuilder<Member, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getMemberDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", currentUserId);
                    queryBuilder.orderBy("iorder", true);
                    em.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    em.onError(e);
                }
            }
        });
    }

    /**
     * Same as queryMembers but keeps only rows whose state is 1, the value this class writes for
     * an active member.
     */
    @Override
    public Single<List<Member>> queryEnabledMembers(final Context context, final String currentUserId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> em) {

                try {
                    QueryBuilder<Member, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getMemberDao()
                            .queryBuilder();
                    // and(2) joins the user and state clauses with AND.
                    queryBuilder.where()
                            .eq("cuserid", currentUserId)
                            .eq("istate", 1)
                            .and(2);
                    queryBuilder.orderBy("iorder", true);
                    em.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    em.onError(e);
                }
            }
        });
    }

    /**
     * Emits an Optional holding the row with this id, or an empty Optional when no row matches.
     */
    @Override
    public Single<Optional<Member>> queryMemberById(final Context context, final String memberId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<Member>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<Member>> em) {
                try {
                    if (TextUtils.isEmpty(memberId)) {
                        // An empty or null id emits an empty Optional without querying.
                        em.onSuccess(Optional.ofNullable((Member) null));
                    } else {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Member member = dbHelper.getMemberDao().queryForId(memberId);
                        em.onSuccess(Optional.ofNullable(member));
                    }
                } catch (SQLException e) {
                    em.onError(e);
                }
            }
        });
    }

    /**
     * Marks a member as removed and strips it from each given book's default member list. It emits
     * the number of rows written, or -1 on a SQLException. Removing is soft: the row stays with
     * state 0, so addMember can restore it later.
     */
    @Override
    public Single<Integer> removeMemberFromBooks(Context context, final Member member, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        Single<Integer> result;

        // A null member and the user's default member, whose id is the user id followed by "-0",
        // are never removed; the Single emits 0 and nothing is written.
        if (member == null || member.getMemberId().equals(member.getUserId() + "-0")) {
            logger.d("移除默认成员");
            result = Single.just(0);
        } else {
            // The write runs only when the version Single emits, so it happens on whatever thread
            // that Single delivers on.
            result = versionProvider.getVersion(appContext, member.getUserId())
                    .map(new Function<Long, Integer>() {
                        @Override
                        public Integer apply(final Long version) {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);

                            // The lock is held for the whole transaction and released in finally,
                            // even when the commit fails.
                            dbHelper.getWriteLock().lock();

                            int writeCount;
                            try {
                                // The member update and all book updates commit or roll back
                                // together.
                                writeCount = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {

                                            // One new version and one timestamp are shared by the
                                            // member row and every book row changed in this call.
                                            long newVersion = version + 1;
                                            member.setState(0);
                                            Date date = new Date();
                                            member.setUpdateTime(date);
                                            member.setOperationType(1);
                                            member.setVersion(newVersion);
                                            Dao<Member, String> memberDao = dbHelper.getMemberDao();
                                            Dao<BooksType, String> booksTypesDao = dbHelper.getBooksTypeDao();
                                            // Counts the member update; each book update adds its
                                            // own count below.
                                            int successCount = memberDao.update(member);
                                            String memberId = member.getMemberId();

                                            List<String> memberIds = new ArrayList<>();
                                            // A null or empty book list leaves only the member row
                                            // updated.
                                            if (booksTypes != null && booksTypes.size() > 0) {

                                                for (BooksType booksType : booksTypes) {
                                                    String defMember = booksType.getDefMember();
                                                    // The list is cleared for each book so ids from the
                                                    // previous book do not carry over.
                                                    memberIds.clear();
                                                    // The book's default members are stored as one
                                                    // comma-separated string of ids.
                                                    memberIds.addAll(Arrays.asList(defMember.split(",")));
                                                    // Removes only the first occurrence of the id, so a
                                                    // repeated id would keep its later copies.
                                                    memberIds.remove(memberId);
                                                    // Rejoins the remaining ids with commas. For
                                                    // example, "a,b,c" without "b" becomes "a,c" once
                                                    // the trailing comma from the loop is cut off.
                                                    if (memberIds.size() > 0) {
                                                        StringBuffer sb = new StringBuffer();
                                                        for (String id : memberIds) {
                                                            sb.append(id).append(",");
                                                        }
                                                        booksType.setDefMember(sb.substring(0, sb.length() - 1));
                                                    } else {
                                                        // When the removed member was the only default, the
                                                        // book falls back to its user's default member id,
                                                        // such as "u1-0" for user "u1".
                                                        booksType.setDefMember(booksType.getUserId() + "-0");
                                                    }

                                                    booksType.setVersion(newVersion);
                                                    booksType.setOperationType(1);
                                                    booksType.setUpdateTime(date);
                                                    successCount += booksTypesDao.update(booksType);

                                                    // If the changed book is the one the current user
                                                    // has open, that in-memory copy is replaced so it
                                                    // shows the new default list without a reload.
                                                    if (JZApp.getCurrentUser().getBooksType().getBooksId().equals(booksType.getBooksId())) {
                                                        JZApp.getCurrentUser().setBooksType(booksType);
                                                    }
                                                }

                                            }
                                            return successCount;
                                    }
                                });
                            } catch (SQLException e) {
                                e.printStackTrace();
                                // A failed transaction is reported as -1 rather than as an error
                                // on the Single.
                                writeCount = -1;
                            } finally {
                                dbHelper.getWriteLock().unlock();
                            }
                            return writeCount;
                        }
                    });
        }
        return result;
    }

    /**
     * Adds a member, or re-enables a removed member with the same name. It emits the rows written.
     * Adding a name that an enabled member already has fails the Single with an error.
     */
    @Override
    public Single<Integer> addMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, member.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) {
                        long newVersion = version + 1;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        // 添加
                        try {
                            Dao<Member, String> memberDao = dbHelper.getMemberDao();
                            QueryBuilder<Member, String> queryBuilder = memberDao.queryBuilder();
                            // Looks for any row of this user with the same name, enabled or not,
                            // so a removed member is reused instead of duplicated.
                            queryBuilder.where()
                                    .eq("cuserid", member.getUserId())
                                    .eq("cname", member.getName())
                                    .and(2);
                            Member m = queryBuilder.queryForFirst();

                            // No row has this name, so a new member is inserted and placed before
                            // all enabled members.
                            if (m == null) {
                                // reset() clears the name filter so the same builder can be reused
                                // for the order query.
                                queryBuilder.reset();
                                QueryBuilder<Member, String> orderBuilder = queryBuilder.orderBy("iorder", true);
                                orderBuilder.where()
                                        .eq("istate", 1)
                                        .and()
                                        .eq("cuserid", member.getUserId());
                                // Fetches the enabled member with the smallest order value for
                                // this user.
                                Member first = orderBuilder.queryForFirst();
                                if (first != null) {
                                    // For example, if the smallest enabled order is 3, the new
                                    // member gets 2 and sorts first in ascending order. With no
                                    // enabled member, the order already on the member is kept.
                                    member.setOrder(first.getOrder() - 1);
                                }
                                member.setVersion(newVersion);
                                // 插入到第一条 order - 1
                                member.setUpdateTime(new Date());
                                member.setOperationType(0);
                                // Returns the count from create, which is 1 for one inserted row.
                                return memberDao.create(member);
                            }
                            // 添加的成员已存在
                            else {
                                // Only an enabled row with this name blocks the add; a row in any
                                // other state is turned back on below.
                                if (m.getState() == 1) {
                                    throw new RuntimeException("不能添加同名成员");
                                } else {
                                    m.setState(1);
                                    m.setVersion(newVersion);
                                    m.setUpdateTime(new Date());
                                    m.setOperationType(1);
                                    // 把被删除的成员改为正常
                                    return memberDao.update(m);
                                }
                            }

                        } catch (SQLException e) {
                            // Thrown inside map, so the Single ends with onError wrapping the
                            // SQLException; the lock is still released in finally.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Saves edits to a member after checking that no other member of the same user already has the
     * new name. It emits the number of rows updated.
     */
    @Override
    public Single<Integer> updateMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, member.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) {
                        long newVersion = version + 1;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            Dao<Member, String> memberDao = dbHelper.getMemberDao();
                            QueryBuilder<Member, String> queryBuilder = memberDao.queryBuilder();
                            // The ne clause on the id excludes the member itself, so saving
                            // without renaming does not clash with its own row.
                            queryBuilder.where()
                                    .eq("cuserid", member.getUserId())
                                    .eq("cname", member.getName())
                                    .ne("cmemberid", member.getMemberId())
                                    .and(3);
                            // A clash with either an enabled or a removed member fails the Single,
                            // with a different message for each case.
                            Member m = queryBuilder.queryForFirst();

                            // 成员名字修改 如果名字重复就代表修改失败了
                            if (m != null) {
                                if (m.getState() == 1) {
                                    throw new RuntimeException("已存在同名成员");
                                } else {
                                    throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                                }
                            } else {
                                member.setUpdateTime(new Date());
                                member.setOperationType(1);
                                member.setVersion(newVersion);
                                // Writes every field of the passed member, not just the name,
                                // under the new version and time.
                                return memberDao.update(member);
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Writes new order values for the given members in one transaction, all with the same version
     * and time. It emits the size of the input list.
     */
    @Override
    public Single<Integer> updateMemberOrders(Context context, final List<Member> members) {
        final Context appContext = context.getApplicationContext();
        // An empty or null list emits 0 without reading a version.
        if (members == null || members.size() == 0) {
            return Single.just(0);
        }
        // The version is read for the first member's user only, and is applied to every member in
        // the list.
        return versionProvider.getVersion(appContext, members.get(0).getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            // All order updates commit together, so a failure leaves the old
                            // ordering intact.
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    final Date date = new Date();
                                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                                    for (Member member : members) {
                                        // Re-reads each row and copies over only the order, so
                                        // other stale fields on the passed objects are not written
                                        // back. Ids with no row are skipped.
                                        Member m = memberDao.queryForId(member.getMemberId());
                                        if (m != null) {
                                            m.setUpdateTime(date);
                                            m.setOperationType(1);
                                            m.setVersion(version + 1);
                                            m.setOrder(member.getOrder());
                                            memberDao.update(m);
                                        }
                                    }
                                    // Counts the input list, including ids that had no row, not
                                    // the rows actually updated.
                                    return members.size();
                                }
                            });
                        } catch (SQLException e) {
                            // A SQLException from the transaction becomes a RuntimeException,
                            // which the Single delivers to onError.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });

    }

    /**
     * Emits the names of the user's enabled members whose operation type is not 2. The query order
     * is not set, so it is left to the database.
     */
    @Override
    public Single<String[]> queryMemberNames(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String[]>() {
            @Override
            public void subscribe(SingleEmitter<String[]> em) throws Exception {
                QueryBuilder<Member, String> builder = DBHelper.getInstance(appContext)
                        .getMemberDao()
                        .queryBuilder();

                // Only the name column is selected, so other fields of these objects are not
                // filled.
                List<Member> members = builder.selectColumns("cname").where()
                        .eq("cuserid", userId)
                        .eq("istate", 1)
                        .ne("operatortype", 2)
                        .and(3)
                        .query();

                String[] memberNames;

                // With no matching rows the array holds one fixed default name instead of being
                // empty, so callers always get at least one entry.
                if (members.size() == 0) {
                    memberNames = new String[]{"我"};
                } else {
                    memberNames = new String[members.size()];

                    int index = 0;
                    for (Member member : members) {
                        memberNames[index] = member.getName();
                        index++;
                    }
                }
                em.onSuccess(memberNames);
            }
        });
    }

    /**
     * Looks up the user's enabled members by name, one query per name, and emits them. Names that
     * match no row are dropped. If none match, the book's default members are used instead.
     */
    @Override
    public Single<List<Member>> queryMembersByNames(final Context context, final String userId, final String booksId, final String[] names) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Member>>() {
            @Override
            public void subscribe(SingleEmitter<List<Member>> em) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);

                Dao<Member, String> memberDao = dbHelper.getMemberDao();
                List<Member> members = new ArrayList<Member>();
                if (names != null) {
                    for (String name : names) {
                        // queryForFirst takes one row per name, so repeated names in the input add
                        // the same member more than once.
                        Member m = memberDao.queryBuilder()
                                .where()
                                .eq("cname", name)
                                .eq("cuserid", userId)
                                .ne("operatortype", 2)
                                .eq("istate", 1)
                                .and(4)
                                .queryForFirst();
                        if (m != null) {
                            members.add(m);
                        }
                    }
                }
                // When no name matched, the book's default member is used, or userId + "-0" if the
                // book or its field is missing. The list then holds one element per id, which is
                // null if that id has no row.
                if (members.size() == 0) {
                    BooksType booksType = dbHelper.getBooksTypeDao().queryForId(booksId);
                    // The book's field is a comma-separated id list, and each id is looked up.
                    String defIds = booksType == null || TextUtils.isEmpty(booksType.getDefMember()) ? userId + "-0" : booksType.getDefMember();
                    // For example, a default value of "a,b" yields two lookups, for "a" and for
                    // "b", in that order.
                    for (String id : defIds.split(",")) {
                        members.add(memberDao.queryForId(id));
                    }
                }

                em.onSuccess(members);
            }
        });
    }
}
