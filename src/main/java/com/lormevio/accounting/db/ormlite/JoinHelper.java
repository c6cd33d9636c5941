package com.lormevio.accounting.db.ormlite;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Joins on several column pairs, which ORMLite's own join (through one foreign field) cannot
 * express: the outer query keeps the rows that have at least one matching row of the inner
 * query.
 */
public class JoinHelper {

    /**
     * Starts the outer query's where clause with the join condition. Each pair is (outer column,
     * inner column).
     */
    public static <T, ID> Where<T, ID> whereJoined(QueryBuilder<T, ID> outer, Dao<T, ID> outerDao,
                                                  List<Pair<String, String>> columns,
                                                  QueryBuilder<?, ?> inner, Dao<?, ?> innerDao) throws SQLException {
        inner.selectRaw("1");
        StringBuilder sql = new StringBuilder(inner.prepareStatementString());
        sql.append(sql.indexOf(" WHERE ") >= 0 ? " AND " : " WHERE ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            Pair<String, String> pair = columns.get(i);
            sql.append('`').append(innerDao.getTableName()).append("`.`").append(pair.second).append("` = `")
                    .append(outerDao.getTableName()).append("`.`").append(pair.first).append('`');
        }
        return outer.where().raw("EXISTS (" + sql + ")");
    }
}
