package com.lormevio.accounting.db.ormlite;

import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins that ORMLite's own join (through one foreign field or one column pair) cannot express:
 * the outer query keeps the rows that have at least one matching row of the inner query.
 */
public class JoinHelper {

    /**
     * A join condition between two SQL expressions, with their table names written out.
     */
    public static class JoinPair {
        final String left;
        final String right;

        public JoinPair(String left, String right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Starts the outer query's where clause with the join on several columns. Each pair is
     * (outer column, inner column).
     */
    public static <T, ID> Where<T, ID> whereJoined(QueryBuilder<T, ID> outer, Dao<T, ID> outerDao,
                                                  List<Pair<String, String>> columns,
                                                  QueryBuilder<?, ?> inner, Dao<?, ?> innerDao) throws SQLException {
        List<JoinPair> pairs = new ArrayList<>();
        for (Pair<String, String> pair : columns) {
            pairs.add(new JoinPair("`" + outerDao.getTableName() + "`.`" + pair.first + "`",
                    "`" + innerDao.getTableName() + "`.`" + pair.second + "`"));
        }
        return customJoin(outer, pairs, inner);
    }

    /**
     * Starts the outer query's where clause with the join on the given expressions.
     */
    public static <T, ID> Where<T, ID> customJoin(QueryBuilder<T, ID> outer, List<JoinPair> pairs,
                                                 QueryBuilder<?, ?> inner) throws SQLException {
        StringBuilder sql = new StringBuilder(inner.prepareStatementString());
        sql.append(sql.indexOf(" WHERE ") >= 0 ? " AND " : " WHERE ");
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(pairs.get(i).left).append(" = ").append(pairs.get(i).right);
        }
        return outer.where().raw("EXISTS (" + sql + ")");
    }
}
