/*
 * Makes every DAO built on it use the JZ builders and executor: once the base initialize has set
 * up the table info, initialize swaps in a JZStatementExecutor, and each builder method checks
 * initialization and returns a new builder bound to the same table info and DAO. getDb reaches the
 * SQLiteDatabase inside an ORMLite Android connection through reflection, looking the Field up
 * once and keeping it in a static.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * The app's DAO: creates and updates rows through {@link JZStatementExecutor}'s compiled
 * statements, and hands out the fast builders that bind their placeholders by position.
 */
public class JZDao<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Looked up on the first getDb call and reused on every later call, from any DAO.
     */
    private static Field dbField;

    public JZDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public JZDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public void initialize() throws SQLException {
        // Must run first: it builds tableInfo and databaseType, which the replacement executor
        // needs.
        super.initialize();
        statementExecutor = new JZStatementExecutor<>(databaseType, tableInfo, this);
    }

    @Override
    public JZQueryBuilder<T, ID> queryBuilder() {
        // Throws if initialize has not run yet, while tableInfo is still unset.
        checkForInitialized();
        return new JZQueryBuilder<>(databaseType, tableInfo, this);
    }

    public JZFastQuery<T, ID> fastQuery() {
        checkForInitialized();
        return new JZFastQuery<>(databaseType, tableInfo, this);
    }

    public JZFastUpdate<T, ID> fastUpdate() {
        checkForInitialized();
        return new JZFastUpdate<>(databaseType, tableInfo, this);
    }

    public JZFastDelete<T, ID> fastDelete() {
        checkForInitialized();
        return new JZFastDelete<>(databaseType, tableInfo, this);
    }

    /**
     * The SQLiteDatabase behind an ORMLite Android connection, which ORMLite keeps in a private
     * field.
     */
    public static SQLiteDatabase getDb(AndroidDatabaseConnection connection) {
        try {
            if (dbField == null) {
                Field field = AndroidDatabaseConnection.class.getDeclaredField("db");
                field.setAccessible(true);
                dbField = field;
            }
            return (SQLiteDatabase) dbField.get(connection);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field surfaces as an unchecked error, never as a null database.
            throw new IllegalStateException("no database in connection", e);
        }
    }
}
