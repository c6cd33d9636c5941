package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * A DAO of an entity class on another table of the same shape, such as the tmp_* copies used
 * while merging the data of two users.
 */
public class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Builds the DAO on the entity's own field mapping with only the table name swapped, so the
     * copy table must have the same columns as the entity's table.
     */
    public TmpTableDao(ConnectionSource connectionSource, Class<T> clazz, String tableName) throws SQLException {
        super(connectionSource, tableConfig(connectionSource, clazz, tableName));
    }

    private static <T> DatabaseTableConfig<T> tableConfig(ConnectionSource connectionSource, Class<T> clazz,
                                                          String tableName) throws SQLException {
        // Reads the table layout from the entity class's annotations.
        DatabaseTableConfig<T> config = DatabaseTableConfig.fromClass(connectionSource, clazz);
        config.setTableName(tableName);
        return config;
    }

    /**
     * ORMLite registers each DAO it initializes as the DAO of its entity class; a copy's DAO is
     * taken out again, so the entity's own table keeps its DAO.
     */
    @Override
    public void initialize() throws SQLException {
        // Registration happens inside super.initialize(), so the DAO can only be unregistered
        // after that call.
        super.initialize();
        DaoManager.unregisterDao(connectionSource, this);
    }

    @Override
    public JZQueryBuilder<T, ID> queryBuilder() {
        // Fails, as the base query builder does, when the DAO has not been initialized.
        checkForInitialized();
        return new JZQueryBuilder<>(databaseType, tableInfo, this);
    }
}
