/*
 * Updates rows through one compiled SQLiteStatement whose SET and WHERE values are bound as
 * strings at run time. A SET value given as JZWhere.ARG adds an entry to argFields, as does each
 * placeholder of an expression passed with its count. where() supplies a JZWhere that holds the
 * WHERE placeholders. update compiles the statement on first use, checks that bindArgs gave one
 * value per SET placeholder plus one per WHERE placeholder, binds them and runs the statement.
 * reset or release drops the compiled statement.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastUpdate<T, ID> extends UpdateBuilder<T, ID> {


    /**
     * One entry per "?" in the SET part, in the order the columns were added.
     */
    private List<FieldType> argFields = new ArrayList<>();
    private List<String> args = new ArrayList<>();

    private SQLiteStatement statement;

    public JZFastUpdate(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    @Override
    public PreparedUpdate<T> prepare() throws SQLException {
        throw new RuntimeException("use build()");
    }


    public JZFastUpdate<T, ID> build() throws SQLException {
        AndroidDatabaseConnection androidDatabaseConnection = (AndroidDatabaseConnection) dao.getConnectionSource().getReadWriteConnection(null);
        SQLiteDatabase db = JZDao.getDb(androidDatabaseConnection);
        this.statement = db.compileStatement(prepareStatementString());
        return this;
    }


    @Override
    public JZFastUpdate<T, ID> updateColumnValue(String columnName, Object value) throws SQLException {
        FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
        // JZWhere.ARG is compared by identity; for a column the table does not know, the value
        // goes to the parent unchanged.
        if (value == JZWhere.ARG && fieldType != null) {
            this.argFields.add(fieldType);
            // the value is bound later: the statement gets a "?" placeholder
            super.updateColumnExpression(columnName, "?");
            return this;
        }
        super.updateColumnValue(columnName, value);
        return this;
    }

    @Override
    public JZFastUpdate<T, ID> updateColumnExpression(String columnName, String value) throws SQLException {
        // Blocked because an expression's placeholders could not be counted into argFields.
        throw new RuntimeException("not support! use updateColumnExpression(String, String, int)!");
    }

    /**
     * count is the number of "?" in the expression. Example: updateColumnExpression("total",
     * "`total` + ?", 1) adds one argFields entry, so update expects one more bound value.
     */
    public JZFastUpdate<T, ID> updateColumnExpression(String columnName, String value, int count) throws SQLException {
        FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
        if (fieldType == null)
            throw new RuntimeException("unknown field!");
        for (int i = 0; i < count; i++) {
            this.argFields.add(fieldType);
        }
        super.updateColumnExpression(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> where() {
        this.where = new JZWhere<T, ID>(this.tableInfo, this, this.dao.getConnectionSource().getDatabaseType());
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

    /**
     * Replaces the stored values rather than adding to them; SET values come first, then WHERE
     * values.
     */
    public JZFastUpdate<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }


    public JZFastUpdate<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public int update() throws SQLException {
        if (statement == null) {
            build();
        }

        if (where != null) {
            List<FieldType> holderFields = ((JZWhere) where).argFields;
            // SET placeholders come before WHERE ones in the SQL. Example: two SET placeholders
            // and one WHERE placeholder need three values, bound at positions 1, 2 and 3.
            if (argFields.size() + holderFields.size() != args.size())
                throw new RuntimeException("args and placeholders not match!");
            List<FieldType> fieldTypes = new ArrayList<>(args.size());
            fieldTypes.addAll(argFields);
            fieldTypes.addAll(holderFields);
            if (fieldTypes.size() > 0)
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
        } else {
            // Without a where, only the SET placeholders need values.
            if (argFields.size() != args.size())
                throw new RuntimeException("args and placeholders not match!");
            if (argFields.size() > 0)
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
        }
        // Returns the number of rows changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public void reset() {
        super.reset();
        release();
        argFields.clear();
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
