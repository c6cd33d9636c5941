package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.stmt.QueryBuilder;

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

    /** The shared book with this id, when it is one (absent for an own book or an unknown id). */
    public Single<Optional<ShareBooks>> getShareBooks(final Context context, final String booksId) {
        return Single.fromCallable(new Callable<Optional<ShareBooks>>() {
            @Override
            public Optional<ShareBooks> call() throws Exception {
                return Optional.ofNullable(DBHelper.getInstance(context).getShareBooksDao().queryForId(booksId));
            }
        });
    }
}
