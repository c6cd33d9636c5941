/*
 * Stores each user's search texts through ORMLite. Reads return the newest rows by cdate, up to a
 * limit. Adding a text first deletes any row with the same user and text, so each text is kept
 * once. Clearing removes all of a user's rows.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * The search texts a user entered, newest first; a text searched again moves to the top.
 */
public class SearchHistoryService {

    private static Dao<SearchHistory, ?> dao(Context context) throws SQLException {
        return DBHelper.getInstance(context).getDao(SearchHistory.class);
    }

    public Single<List<SearchHistory>> getSearchHistories(final Context context, final String userId, final long limit) {
        return Single.fromCallable(new Callable<List<SearchHistory>>() {
            @Override
            public List<SearchHistory> call() throws Exception {
                // Sorting by cdate descending before applying the limit means the limit keeps the
                // most recent entries.
                return dao(context).queryBuilder().orderBy("cdate", false).limit(limit)
                        .where().eq("cuserid", userId).query();
            }
        });
    }

    public Single<Integer> addSearchHistory(final Context context, final SearchHistory history) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DeleteBuilder<SearchHistory, ?> delete = dao(context).deleteBuilder();
                // Deleting any row with the same user and text first leaves a single row per text,
                // so the new row then sorts by its own cdate.
                delete.where().eq("cuserid", history.getUserId()).and().eq("csearchstr", history.getSearchStr());
                delete.delete();
                // Returns the count reported by create, not the number of rows deleted.
                return dao(context).create(history);
            }
        });
    }

    public Single<Integer> clearSearchHistories(final Context context, final String userId) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DeleteBuilder<SearchHistory, ?> delete = dao(context).deleteBuilder();
                delete.where().eq("cuserid", userId);
                // Returns the number of rows removed, which is 0 when the user has none.
                return delete.delete();
            }
        });
    }
}
