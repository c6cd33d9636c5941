package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The shared books a user takes part in.
 */
public class ShareBooksService {

    /**
     * The live shared books in which the user is a current member (istate 0), in book order.
     */
    public Single<List<ShareBooks>> getUserShareBooks(final Context context, final String userId) {
        return Single.fromCallable(new Callable<List<ShareBooks>>() {
            @Override
            public List<ShareBooks> call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                QueryBuilder<ShareBooksMember, Long> members = helper.getShareBooksMemberDao().queryBuilder();
                members.selectColumns("cbooksid").where().eq("cmemberid", userId).and().eq("istate", 0);
                QueryBuilder<ShareBooks, String> books = helper.getShareBooksDao().queryBuilder();
                books.where().in("cbooksid", members).and().ne("operatortype", 2);
                books.orderBy("iorder", true);
                return books.query();
            }
        });
    }

    /**
     * How many current members (istate 0) the shared book has.
     */
    public Single<Integer> getMemberCount(final Context context, final String booksId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return (int) DBHelper.getInstance(context).getShareBooksMemberDao().queryBuilder()
                        .where().eq("cbooksid", booksId).and().eq("istate", 0).countOf();
            }
        });
    }

    /** The shared book with this id, when it is one (absent for an own book or an unknown id). */
    public Single<Optional<ShareBooks>> getShareBooks(final Context context, final String booksId) {
        return Single.fromCallable(new Callable<Optional<ShareBooks>>() {
            @Override
            public Optional<ShareBooks> call() throws Exception {
                return Optional.ofNullable(DBHelper.getInstance(context).getShareBooksDao().queryForId(booksId));
            }
        });
    }

    /**
     * Saves the order of the user's shared books as listed, marking each changed for the next sync.
     */
    public Single<Integer> updateShareBooksOrder(final Context context, final List<ShareBooks> books, final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                long version = DataManager.getInstance().getVersionProvider().getVersionSync(context, userId) + 1;
                int count = 0;
                for (ShareBooks book : books) {
                    UpdateBuilder<ShareBooks, String> update = DBHelper.getInstance(context).getShareBooksDao().updateBuilder();
                    update.updateColumnValue("iorder", book.getOrder()).updateColumnValue("iversion", version)
                            .updateColumnValue("cwritedate", new Date()).updateColumnValue("operatortype", 1);
                    update.where().eq("cbooksid", book.getBooksId());
                    count += update.update();
                }
                return count;
            }
        });
    }

    /**
     * The shared books the user takes part in that changed after the version.
     */
    @SuppressWarnings("unchecked")
    public List<ShareBooks.Raw> getRawShareBooksSince(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        QueryBuilder<ShareBooksMember, Long> members = helper.getShareBooksMemberDao().queryBuilder();
        members.selectColumns("cbooksid").where().eq("cmemberid", userId);
        QueryBuilder<ShareBooks.Raw, String> books = helper.getRawDao(ShareBooks.Raw.class).queryBuilder();
        books.where().in("cbooksid", members).and().gt("iversion", version);
        return books.query();
    }

    /**
     * Merges the server's shared books like the other tables; a member row replaces the local
     * row of the same book and member.
     */
    @SuppressWarnings("unchecked")
    public boolean mergeRawShareBooks(Context context, User user, Iterator<ShareBooks.Raw> books,
                                      Iterator<ShareBooksMember.Raw> members, long localVersion, long serverVersion) {
        if (!RawSync.merge(context, ShareBooks.Raw.class, books, null, localVersion, serverVersion)) {
            return false;
        }
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            JZDao<ShareBooksMember.Raw, Long> dao = helper.getRawDao(ShareBooksMember.Raw.class);
            while (members.hasNext()) {
                ShareBooksMember.Raw member = members.next();
                DeleteBuilder<ShareBooksMember.Raw, Long> delete = dao.deleteBuilder();
                delete.where().eq("cbooksid", member.booksId).and().eq("cmemberid", member.memberId);
                delete.delete();
                dao.create(member);
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    /**
     * Removes the user's memberships and the shared books the user runs.
     */
    public int deleteShareBooksByUser(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<ShareBooks, String> books = helper.getShareBooksDao().deleteBuilder();
        books.where().eq("cadminid", userId);
        DeleteBuilder<ShareBooksMember, Long> members = helper.getShareBooksMemberDao().deleteBuilder();
        members.where().eq("cmemberid", userId);
        return books.delete() + members.delete();
    }

    /**
     * The shared book a shared record (type 6) was made in; such a record keeps the book's id in cid.
     */
    public Single<ShareBooks> getChargeShareBooks(final Context context, final String chargeId) {
        return Single.fromCallable(new Callable<ShareBooks>() {
            @Override
            public ShareBooks call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context);
                QueryBuilder<UserCharge, String> charge = helper.getUserChargeDao().queryBuilder();
                charge.selectColumns("cid").where().eq("ichargeid", chargeId);
                return helper.getShareBooksDao().queryBuilder().where().in("cbooksid", charge).queryForFirst();
            }
        });
    }

    /**
     * The name a shared record's maker shows under: "我" for the current user, otherwise the
     * maker's nickname in the shared book.
     */
    public Single<String> getMemberName(final Context context, final String currentUserId, final String memberId,
                                        final String booksId) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (memberId.equals(currentUserId)) {
                    return "我";
                }
                ShareBooksMember member = DBHelper.getInstance(context).getShareBooksMemberDao().queryBuilder()
                        .where().eq("cbooksid", booksId).and().eq("cmemberid", memberId).queryForFirst();
                return member == null || member.getName() == null ? "" : member.getName();
            }
        });
    }

    /**
     * The user's membership state in the shared book (0 current, 1 taken out); -1 when the user
     * has no membership there.
     */
    public Single<Integer> getMemberStatus(final Context context, final String booksId, final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                ShareBooksMember member = DBHelper.getInstance(context).getShareBooksMemberDao().queryBuilder()
                        .where().eq("cbooksid", booksId).and().eq("cmemberid", userId).queryForFirst();
                return member == null ? -1 : member.getState();
            }
        });
    }
}
