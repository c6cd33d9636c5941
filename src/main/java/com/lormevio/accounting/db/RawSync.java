package com.lormevio.accounting.db;

import android.content.Context;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The three sync steps of a table, done the same way for every table: the user's rows changed
 * since a version, merging the server's rows, and dropping the user's rows.
 */
public class RawSync {

    /**
     * The user's rows (X.Raw) with a version above the given one.
     */
    @SuppressWarnings("unchecked")
    public static <R> List<R> since(Context context, Class<R> rawClass, String userId, long version) throws SQLException {
        JZDao<R, Object> dao = DBHelper.getInstance(context).getRawDao(rawClass);
        return dao.queryBuilder().where().eq("cuserid", userId).and().gt("iversion", version).query();
    }

    /**
     * The user's local rows changed after localVersion are first lifted above serverVersion, so
     * they are sent again (a null user lifts every row, for a table without a user column). Then
     * each incoming row is added, or replaces the local one with the same id when it was written
     * later. Returns false when the merge failed and nothing was kept.
     */
    @SuppressWarnings("unchecked")
    public static <R> boolean merge(Context context, Class<R> rawClass, final Iterator<R> rows, final String userId,
                                    final long localVersion, final long serverVersion) {
        final DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            final JZDao<R, Object> dao = helper.getRawDao(rawClass);
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    UpdateBuilder<R, Object> lift = dao.updateBuilder();
                    lift.updateColumnValue("iversion", serverVersion + 1);
                    Where<R, Object> lifted = lift.where().gt("iversion", localVersion);
                    if (userId != null) {
                        lifted.and().eq("cuserid", userId);
                    }
                    lift.update();
                    FieldType writeDate = dao.getTableInfo().getFieldTypeByColumnName("cwritedate");
                    while (rows.hasNext()) {
                        R row = rows.next();
                        R local = dao.queryForId(dao.extractId(row));
                        if (local == null) {
                            dao.create(row);
                            continue;
                        }
                        Date localTime = (Date) writeDate.extractJavaFieldValue(local);
                        Date rowTime = (Date) writeDate.extractJavaFieldValue(row);
                        if (localTime == null || (rowTime != null && localTime.compareTo(rowTime) < 0)) {
                            dao.update(row);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    /**
     * Removes all the user's rows of the table, deleted ones included.
     */
    public static <T> int deleteByUser(Context context, Class<T> entityClass, String userId) throws SQLException {
        DeleteBuilder<T, ?> delete = DBHelper.getInstance(context).getDao(entityClass).deleteBuilder();
        delete.where().eq("cuserid", userId);
        return delete.delete();
    }
}
