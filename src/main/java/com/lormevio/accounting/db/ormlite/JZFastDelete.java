/*
 * Deletes rows through one SQLiteStatement that is compiled from the builder's SQL and reused
 * across calls. Callers set conditions through where(), which must yield a JZWhere, and supply the
 * values with bindArgs before calling delete. On first use delete compiles the statement, checks
 * that the number of values equals the JZWhere placeholder count, binds the values as strings in
 * order and runs the statement. reset or release drops the compiled statement, so the next delete
 * compiles it again.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastDelete<T, ID> extends DeleteBuilder<T, ID> {

    private List<String> args = new ArrayList<>();
    private SQLiteStatement statement;

    public JZFastDelete(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    @Override
    public PreparedDelete<T> prepare() throws SQLException {
        // Blocked, so running goes through build and the compiled SQLiteStatement rather than a
        // PreparedDelete.
        throw new RuntimeException("use build()");
    }

    public JZFastDelete<T, ID> build() throws SQLException {
        AndroidDatabaseConnection androidDatabaseConnection = (AndroidDatabaseConnection) dao.getConnectionSource().getReadWriteConnection(null);
        SQLiteDatabase db = JZDao.getDb(androidDatabaseConnection);
        // The SQL is fixed at this point; where changes made afterwards are not in the statement
        // until reset or release clears it.
        this.statement = db.compileStatement(prepareStatementString());
        return this;
    }

    @Override
    public JZWhere<T, ID> where() {
        // Each call replaces any earlier where with a fresh JZWhere, whose argFields delete reads
        // to count placeholders.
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

    /**
     * Replaces the stored values rather than adding to them; their order must match the
     * placeholder order in the where clause.
     */
    public JZFastDelete<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public JZFastDelete<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public int delete() throws SQLException {
        if (statement == null)
            build();

        if (where != null) {
            List<FieldType> holderFields = ((JZWhere) where).argFields;
            // Example: a where with two placeholders needs exactly two bound values, otherwise
            // this throws before anything runs.
            if (holderFields.size() != args.size())
                throw new RuntimeException("args and placeholders not match!");
            if (holderFields.size() > 0)
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
        } else {
            if (args.size() != 0)
                throw new RuntimeException("set arg without set where placeholder!");
        }
        // Returns the number of rows the delete changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public void reset() {
        super.reset();
        release();
        args.clear();
    }

    public void release() {
        if (statement != null) {
            // Setting the field to null makes a later delete compile a fresh statement.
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
