/*
 * Fetches a single row as an entity through one compiled SQLiteStatement, without opening a
 * cursor. appendSelects turns the chosen columns into one concatenated expression: each value is
 * wrapped with ifnull and followed by RES_DIVIDER. prepareStatementString then adds a union all
 * row holding only RES_NULL, so the statement always yields at least one value. queryRawFirst
 * compiles on first use, binds the where values, reads that single string, and splitResult cuts it
 * back into columns. queryForFirst then maps those columns onto T; the list, count, iterator and
 * raw-results paths all throw.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastQuery<T, ID> extends QueryBuilder<T, ID> {

    /**
     * Stands for SQL NULL inside the concatenated result and, as the union all row, for the case
     * where no row matched; splitResult turns it back into null.
     */
    private static final String RES_NULL = "";
    private static final char RES_DIVIDER = 7;
    /**
     * The order of this list is the order of values in the result string and of the names handed
     * to the row mapper.
     */
    private List<String> queryColumns = new ArrayList<>();
    private List<String> args = new ArrayList<>();
    private SQLiteStatement statement;
    /**
     * Set by forceIgnoreForeignAutoRefresh; it switches queryForFirst to
     * JZQueryBuilder.mapRowWithoutForeignRefresh.
     */
    private boolean ignoreForeignAutoRefresh;

    public JZFastQuery(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    @Override
    public JZWhere<T, ID> where() {
        this.where = new JZWhere<>(this.tableInfo, this, this.dao.getConnectionSource().getDatabaseType());
        return (JZWhere) this.where;
    }

    @Override
    public void setWhere(Where<T, ID> where) {
        if (where instanceof JZWhere) {
            super.setWhere(where);
        } else {
            throw new IllegalArgumentException("must use JZWhere!");
        }
    }

    @Override
    public JZFastQuery<T, ID> selectColumns(String... columns) {
        return selectColumns(Arrays.asList(columns));
    }

    @Override
    public JZFastQuery<T, ID> selectColumns(Iterable<String> iterable) {
        // Recorded here because appendStatementStart builds the select list only from
        // queryColumns.
        for (String col : iterable) {
            queryColumns.add(col);
        }
        super.selectColumns(iterable);
        return this;
    }

    @Override
    public QueryBuilder<T, ID> selectRaw(String... columns) {
        // Raw select text is refused because the select list is built only from queryColumns,
        // through the ifnull and divider wrapping that splitResult relies on.
        throw new IllegalArgumentException("not support!");
    }

    public JZFastQuery<T, ID> build() throws SQLException {
        AndroidDatabaseConnection androidDatabaseConnection = (AndroidDatabaseConnection) dao.getConnectionSource().getReadWriteConnection(null);
        SQLiteDatabase db = JZDao.getDb(androidDatabaseConnection);
        // The SQL is fixed at this point; a later change to the where clause or columns needs
        // reset before it takes effect.
        this.statement = db.compileStatement(prepareStatementString());
        return this;
    }

    public JZFastQuery<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public JZFastQuery<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public PreparedQuery<T> prepare() throws SQLException {
        throw new RuntimeException("use build()");
    }

    @Override
    public List<T> query() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public GenericRawResults<String[]> queryRaw() throws SQLException {
        throw new SQLException("not support!");
    }

    /**
     * Foreign fields of the rows read get an object holding only the id, without the query that
     * loads the rest.
     */
    public JZFastQuery<T, ID> forceIgnoreForeignAutoRefresh() {
        ignoreForeignAutoRefresh = true;
        return this;
    }

    @Override
    public T queryForFirst() throws SQLException {
        // This runs first so that build has filled queryColumns (appendSelects adds every table
        // column when none were chosen) before the names are read below.
        String[] rawResult = queryRawFirst();
        T result = null;
        if (rawResult != null) {
            String[] columnNames = queryColumns.toArray(new String[queryColumns.size()]);
            if (ignoreForeignAutoRefresh) {
                result = JZQueryBuilder.mapRowWithoutForeignRefresh(tableInfo, columnNames, rawResult);
            } else {
                result = dao.getRawRowMapper().mapRow(columnNames, rawResult);
            }
        }
        return result;
    }

    @Override
    public String[] queryRawFirst() throws SQLException {
        if (statement == null)
            build();
        if (statement == null || queryColumns.size() == 0)
            throw new RuntimeException("can't do query!!");
        if (where != null) {
            List<FieldType> holderFields = ((JZWhere) where).argFields;
            // Example: a where with one placeholder needs exactly one value from bindArgs,
            // otherwise this throws before the query runs.
            if (holderFields.size() != args.size())
                throw new RuntimeException("args and placeholders not match!");
            if (holderFields.size() > 0)
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
        } else {
            if (args.size() != 0)
                throw new RuntimeException("set arg without set where placeholder!");
        }
        // Returns the first column of the first row; the union all row means a query with no match
        // still returns RES_NULL instead of failing for lack of rows.
        String res = statement.simpleQueryForString();
        if (RES_NULL.equals(res))
            return null;
        // Example: for columns a and b, where a is 'x' and b is NULL, the row string is x,
        // divider, RES_NULL, divider, which splits into {"x", null}.
        return splitResult(res, RES_DIVIDER, queryColumns.size());
    }

    /**
     * Every column ends with a divider, so each divider closes one value and nothing after the
     * last divider is kept.
     */
    private static String[] splitResult(String result, char divider, int count) {
        String[] res = new String[count];
        char[] chars = result.toCharArray();
        int currentIndex = 0;
        int lastDividerIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == divider) {
                String column = new String(chars, lastDividerIndex, i - lastDividerIndex);
                lastDividerIndex = i + 1;
                // A column whose text equals RES_NULL cannot be told apart from SQL NULL and comes
                // back as null.
                if (RES_NULL.equals(column)) {
                    column = null;
                }
                res[currentIndex++] = column;
                if (currentIndex > res.length)
                    break;
            }
        }
        return res;
    }


    @Override
    public CloseableIterator<T> iterator() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    protected MappedPreparedStmt<T, ID> prepareStatement(Long limit, boolean forCountQuery) throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public long countOf() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public long countOf(String countColumn) throws SQLException {
        throw new SQLException("not support!");
    }

    /**
     * Selects the chosen columns joined into one string (see appendSelects), so that the single
     * row comes back through simpleQueryForString.
     */
    @Override
    protected void appendStatementStart(StringBuilder sb, List<ArgumentHolder> argList) {
        sb.append("SELECT ");
        appendSelects(sb);
        sb.append("FROM ");
        databaseType.appendEscapedEntityName(sb, getTableName());
        sb.append(' ');
    }

    protected void appendSelects(StringBuilder sb) {
        // Marks the statement as a raw select for the parent builder.
        this.type = StatementBuilder.StatementType.SELECT_RAW;
        // When no columns were chosen, every table column is selected, and queryColumns keeps them
        // so that the mapper gets matching names.
        if (queryColumns.size() == 0) {
            FieldType[] fieldTypes = tableInfo.getFieldTypes();
            for (FieldType fieldType : fieldTypes) {
                String columnName = fieldType.getColumnName();
                queryColumns.add(columnName);
            }
        }
        int size = queryColumns.size();
        for (int i = 0; i < size; i++) {
            String column = queryColumns.get(i);
            if (i > 0)
                sb.append("||");
            // Each column becomes ifnull(`col`, RES_NULL) || divider, and the columns are joined
            // with ||, so the whole row is one string value.
            sb.append("ifnull(`")
                    .append(column).append("`, '").append(RES_NULL).append("')")
                    .append("||")
                    .append("'").append(RES_DIVIDER).append("'");
        }
        sb.append(' ');
    }

    @Override
    public String prepareStatementString() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append(super.prepareStatementString())
                .append(" union all select '").append(RES_NULL).append("'");
        return sb.toString();
    }

    @Override
    public void reset() {
        super.reset();
        // Releasing here forces recompilation, since the cleared columns and where change the SQL.
        release();
        queryColumns.clear();
        args.clear();
    }

    public void release() {
        if (statement != null) {
            statement.releaseReference();
            statement = null;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
