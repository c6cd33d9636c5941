/*
 * A Where clause for the fast builders in which a condition's value can be left open. Passing the
 * ARG marker instead of a value records the column's FieldType in argFields and hands ORMLite a
 * new SelectArg, which renders as a ? placeholder. The recorded list gives, position by position,
 * the field whose type applies to each placeholder, so values must be supplied in the order the
 * conditions were added. The connector methods are overridden only to keep the chain typed as
 * JZWhere, so build can end it and return the compiled builder that owns this clause.
 */
package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where clause of the fast builders. A value given as {@link #ARG} becomes a "?" placeholder
 * whose value is bound later with bindArgs, in the order the placeholders were added.
 */
public class JZWhere<T, ID> extends Where<T, ID> {

    /**
     * Compared by identity only, so no real value, not even another plain Object, is mistaken for
     * the marker.
     */
    public static final Object ARG = new Object();

    /**
     * One entry per ARG condition, in call order, e.g. eq("cuserid", ARG).and().gt("iversion",
     * ARG) gives [cuserid field, iversion field].
     */
    final List<FieldType> argFields = new ArrayList<>();
    private final TableInfo<T, ID> tableInfo;
    private final StatementBuilder<T, ID> statementBuilder;

    public JZWhere(TableInfo<T, ID> tableInfo, StatementBuilder<T, ID> statementBuilder, DatabaseType databaseType) {
        super(tableInfo, statementBuilder, databaseType);
        this.tableInfo = tableInfo;
        this.statementBuilder = statementBuilder;
    }

    private Object argOrValue(String columnName, Object value) {
        if (value != ARG) {
            return value;
        }
        // Throws for a column the table does not map, before the condition is added.
        argFields.add(tableInfo.getFieldTypeByColumnName(columnName));
        // A new SelectArg each time, since each placeholder carries its own value.
        return new SelectArg();
    }

    @Override
    public JZWhere<T, ID> eq(String columnName, Object value) throws SQLException {
        super.eq(columnName, argOrValue(columnName, value));
        return this;
    }

    @Override
    public JZWhere<T, ID> ne(String columnName, Object value) throws SQLException {
        super.ne(columnName, argOrValue(columnName, value));
        return this;
    }

    @Override
    public JZWhere<T, ID> gt(String columnName, Object value) throws SQLException {
        super.gt(columnName, argOrValue(columnName, value));
        return this;
    }

    @Override
    public JZWhere<T, ID> like(String columnName, Object value) throws SQLException {
        super.like(columnName, argOrValue(columnName, value));
        return this;
    }

    /**
     * Overridden only to return JZWhere, so the chain can continue to build().
     */
    @Override
    public JZWhere<T, ID> and() {
        super.and();
        return this;
    }

    @Override
    public JZWhere<T, ID> or() {
        super.or();
        return this;
    }

    @Override
    public JZWhere<T, ID> and(int numClauses) {
        super.and(numClauses);
        return this;
    }

    @Override
    public JZWhere<T, ID> or(int numClauses) {
        super.or(numClauses);
        return this;
    }

    /**
     * Compiles the builder this clause belongs to and returns it.
     */
    @SuppressWarnings("unchecked")
    public <B> B build() throws SQLException {
        // Tried in this order; any other builder, such as a plain QueryBuilder, reaches the
        // exception.
        if (statementBuilder instanceof JZFastQuery) {
            return (B) ((JZFastQuery<T, ID>) statementBuilder).build();
        } else if (statementBuilder instanceof JZFastUpdate) {
            return (B) ((JZFastUpdate<T, ID>) statementBuilder).build();
        } else if (statementBuilder instanceof JZFastDelete) {
            return (B) ((JZFastDelete<T, ID>) statementBuilder).build();
        }
        throw new IllegalStateException("not a fast builder: " + statementBuilder);
    }
}
