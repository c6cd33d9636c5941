/*
 * Extends ORMLite's QueryBuilder with a mode that reads rows through a raw query and its own row
 * mapper instead of the DAO's normal mapping. Once forceIgnoreForeignAutoRefresh is set, query and
 * iterator build the SQL text with its arguments, run it through dao.queryRaw, and map each row
 * with mapRowWithoutForeignRefresh. That mapper turns each column's text into the field's Java
 * value and gives each foreign field a bare object that holds only its id. Without the flag, both
 * methods behave as in QueryBuilder.
 */
package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The query builder of the app's DAOs. After {@link #forceIgnoreForeignAutoRefresh()} the rows
 * are read without the extra queries that load foreign objects: those hold only their id.
 */
public class JZQueryBuilder<T, ID> extends QueryBuilder<T, ID> {

    /**
     * Never cleared once set; only query and iterator look at it, so other QueryBuilder methods
     * such as queryForFirst keep the normal mapping.
     */
    private boolean ignoreForeignAutoRefresh;

    public JZQueryBuilder(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    public JZQueryBuilder<T, ID> forceIgnoreForeignAutoRefresh() {
        ignoreForeignAutoRefresh = true;
        return this;
    }

    @Override
    public List<T> query() throws SQLException {
        if (!ignoreForeignAutoRefresh) {
            return super.query();
        }
        // Filled in the order buildStatementString met the placeholders, which is the order
        // queryRaw binds them to the ? marks.
        List<String> args = new ArrayList<>();
        String sql = statement(args);
        // getResults reads every row into a list at once.
        return dao.queryRaw(sql, rowMapper(), args.toArray(new String[args.size()])).getResults();
    }

    @Override
    public CloseableIterator<T> iterator() throws SQLException {
        if (!ignoreForeignAutoRefresh) {
            return super.iterator();
        }
        List<String> args = new ArrayList<>();
        String sql = statement(args);
        // The caller must close this iterator to release the cursor.
        return dao.queryRaw(sql, rowMapper(), args.toArray(new String[args.size()])).closeableIterator();
    }

    private String statement(List<String> args) throws SQLException {
        List<ArgumentHolder> holders = new ArrayList<>();
        String sql = buildStatementString(holders);
        for (ArgumentHolder holder : holders) {
            // The value ORMLite would bind for this placeholder is turned into text; a null stays
            // null rather than becoming the word null.
            Object value = holder.getSqlArgValue();
            args.add(value == null ? null : value.toString());
        }
        return sql;
    }

    private RawRowMapper<T> rowMapper() {
        return new RawRowMapper<T>() {
            @Override
            public T mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                return mapRowWithoutForeignRefresh(tableInfo, columnNames, resultColumns);
            }
        };
    }

    /**
     * Builds a row from column texts; a foreign field gets a new object holding only its id.
     */
    static <T, ID> T mapRowWithoutForeignRefresh(TableInfo<T, ID> tableInfo, String[] columnNames,
                                                 String[] values) throws SQLException {
        // Creates the entity through its no-argument constructor; columns missing from the row
        // keep the field defaults.
        T result = tableInfo.createObject();
        for (int i = 0; i < columnNames.length; i++) {
            // Matched by column name, so the SELECT may return only columns the entity maps;
            // ORMLite throws for a name it does not know.
            FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnNames[i]);
            // Parses the text by the field's data type, e.g. cwritedate text with milliseconds
            // becomes a Date; a SQL NULL stays null.
            Object value = values[i] == null ? null : fieldType.convertStringToJavaField(values[i], i);
            // For a foreign field the parsed value is the foreign row's id, e.g. the wishid text
            // of a WishCharge row.
            if (value != null && fieldType.isForeign()) {
                Object foreign;
                try {
                    // The foreign class needs a no-argument constructor; reflection failures are
                    // rethrown as SQLException so callers get the DAO's usual error type.
                    foreign = DatabaseTableConfig.findNoArgConstructor(fieldType.getType()).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new SQLException("cannot create " + fieldType.getType(), e);
                }
                // Only the id is set, so a WishCharge read this way has a Wish whose name, money
                // and dates are all still empty.
                fieldType.getForeignIdField().assignField(foreign, value, false, null);
                value = foreign;
            }
            fieldType.assignField(result, value, true, null);
        }
        return result;
    }
}
