/*
 * Replaces the library's per-call insert and update with one compiled INSERT and one compiled
 * UPDATE per executor, reused for every object of the table. init builds both on the first create
 * or update: it picks the creatable and updatable fields, writes the SQL from those lists and
 * compiles it on the read-write connection's database. create binds each creatable field, runs the
 * insert and writes a database-generated id back into the object. update binds each updatable
 * field with the id last, matching the WHERE clause.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 插入更新Sql集中执行
 *
 * @param <T>
 * @param <ID>
 */
public class JZStatementExecutor<T, ID> extends StatementExecutor<T, ID> {

    /**
     * Guards init; it is checked once outside and once inside the lock, so later calls skip the
     * lock.
     */
    private boolean hasInit = false;

    private final DatabaseType databaseType;
    private final BaseDaoImpl<T, ID> dao;

    /**
     * These field lists are fixed by init, and their order is the placeholder order of the
     * compiled SQL.
     */
    private List<FieldType> createFields;
    private List<FieldType> updateFields;

    private SQLiteStatement createStatement;
    private SQLiteStatement updateStatement;

    public JZStatementExecutor(DatabaseType databaseType, TableInfo<T, ID> tableInfo,
                               BaseDaoImpl<T, ID> classDao) {
        super(databaseType, tableInfo, classDao);
        this.dao = classDao;
        this.databaseType = databaseType;
    }

    private void init() throws SQLException {
        if (!hasInit) {
            synchronized (this) {
                if (!hasInit) {
                    FieldType idField = dao.getTableInfo().getIdField();
                    // A primary key is required because the UPDATE matches rows by id.
                    if (idField == null)
                        throw new RuntimeException("dao class " + dao.getDataClass() + ", table " + dao.getTableName() + " does not have primary key!");
                    FieldType[] fieldTypes = this.dao.getTableInfo().getFieldTypes();

                    List<FieldType> createFields = new ArrayList<>();
                    List<FieldType> updateFields = new ArrayList<>();

                    for (FieldType fieldType : fieldTypes) {
                        if (isFieldCreatable(this.databaseType, fieldType)) {
                            createFields.add(fieldType);
                        }
                        if (!fieldType.isId() && isFieldUpdatable(fieldType, idField)) {
                            updateFields.add(fieldType);
                        }
                    }
                    // The id must be the last entry: getUpdateSqlString writes SET for every entry
                    // but the last, which binds to the WHERE clause.
                    updateFields.add(idField);
                    this.createFields = Collections.unmodifiableList(createFields);
                    this.updateFields = Collections.unmodifiableList(updateFields);


                    AndroidDatabaseConnection androidDatabaseConnection = (AndroidDatabaseConnection) dao.getConnectionSource().getReadWriteConnection(null);
                    SQLiteDatabase db = JZDao.getDb(androidDatabaseConnection);
                    createStatement = db.compileStatement(getCreateSqlString());
                    updateStatement = db.compileStatement(getUpdateSqlString());
                    hasInit = true;
                }
            }
        }
    }


    // create and update are synchronized: the compiled statements are shared by every thread
    // using this dao, so one call's binding and running must not interleave with another's.
    @Override
    public synchronized int create(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {
        init();
        SQLiteStatement statement = createStatement;
        // bindCreateArgs returns true only when the database generates the id and the object had
        // no id of its own.
        boolean isUpdate = bindCreateArgs(statement, data, objectCache);
        long id = statement.executeInsert();
        // Example: a generated-id field left at its default receives the new row id, say 42, in
        // data; a self-generated or caller-supplied id is left as it is.
        if (isUpdate && id != 0) {
            dao.getTableInfo().getIdField().assignIdValue(data, id, objectCache);
        }
        // The object is cached by id only when a cache is given and every foreign collection field
        // is non-null.
        if (objectCache != null
                && foreignCollectionsAreAssigned(dao.getTableInfo().getForeignCollections(), data)) {
            Object idValue = dao.getTableInfo().getIdField().extractJavaFieldValue(data);
            objectCache.put(dao.getTableInfo().getDataClass(), idValue, data);
        }
        // Reports one row created whatever executeInsert returned.
        return 1;
    }

    @Override
    public synchronized int update(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {
        init();
        SQLiteStatement statement = updateStatement;
        // Values come in updateFields order, ending with the id, which matches SET ... WHERE `id`
        // = ?.
        Object[] args = getFieldObjects(data, updateFields);
        bindArgs(statement, args, updateFields);
        // Returns the number of rows changed; this is zero when no row has that id.
        return statement.executeUpdateDelete();
    }

    /**
     * Firstly, construct create sql string.
     *
     * @return String of the sql command used to create.
     */
    private String getCreateSqlString() {
        StringBuilder sb = new StringBuilder(128);
        // Example: creatable fields a and b give INSERT INTO t(`a`,`b`) values (?,?).
        sb.append("INSERT INTO ").append(dao.getTableName()).append('(');
        int size = createFields.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('`').append(createFields.get(i).getColumnName()).append('`');
        }
        sb.append(") values (");
        for (int i = 0; i < createFields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Construct Update sql string, which can be executed in update method. For update sql string,
     * all fields exsiting in T expecting for Id should be updated.
     *
     * @return String of the sql command used to update.
     */
    private String getUpdateSqlString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("UPDATE ").append(dao.getTableName()).append(" SET ");
        int lastFieldIndex = updateFields.size() - 1;
        // Stops before the last entry, which is the id bound in WHERE. Example: fields name,
        // amount and id give UPDATE t SET `name`=? ,`amount`=?  WHERE `id` = ?.
        for (int i = 0; i < lastFieldIndex; i++) {
            FieldType fieldType = updateFields.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('`').append(fieldType.getColumnName()).append('`').append("=? ");
        }
        FieldType idField = dao.getTableInfo().getIdField();
        sb.append(" WHERE `").append(idField.getColumnName()).append("` = ?");

        return sb.toString();
    }

    /**
     * Bind arguments for 'create' sql command.
     *
     * @return whether the id generated by the database should be assigned back to the object
     * @throws SQLException
     */
    private boolean bindCreateArgs(SQLiteStatement statement, T arg, ObjectCache objectCache) throws SQLException {
        boolean isUpdate = true;
        TableInfo<T, ID> tableInfo = this.dao.getTableInfo();
        FieldType idField = tableInfo.getIdField();
        if (idField != null) {
            boolean newId;
            // An id counts as new unless generated-id insert is allowed and the object already
            // holds a non-default id.
            if (idField.isAllowGeneratedIdInsert() && !idField.isObjectsFieldValueDefault(arg)) {
                newId = false;
            } else {
                newId = true;
            }
            // A self-generated id is made here and stored in the object before binding, so nothing
            // is copied back after the insert.
            if (idField.isSelfGeneratedId() && idField.isGeneratedId()) {
                if (newId) {
                    idField.assignField(arg, idField.generateId(), false, objectCache);
                    isUpdate = false;
                } else {
                    isUpdate = false;
                }
            } else if (!idField.isGeneratedId() || !newId) {
                isUpdate = false;
            }
        } else {
            isUpdate = false;
        }

        // Foreign objects marked for auto-create that still have a default id are inserted through
        // their own dao first, so their ids are set before this row's values are read.
        if (tableInfo.isForeignAutoCreate()) {
            FieldType[] fieldTypes = tableInfo.getFieldTypes();
            for (FieldType fieldType : fieldTypes) {
                if (!fieldType.isForeignAutoCreate())
                    continue;
                Object fieldValue = fieldType.extractRawJavaFieldValue(arg);
                if (fieldValue == null || !fieldType.getForeignIdField().isObjectsFieldValueDefault(fieldValue)) {
                    continue;
                }
                fieldType.createWithForeignDao(fieldValue);
            }
        }
        Object[] args = getFieldObjects(arg, this.createFields);
        bindArgs(statement, args, createFields);
        return isUpdate;
    }

    /**
     * Convert object in T to object[].
     *
     * @return Object[], of which all elements exist in arg T
     * @throws SQLException
     */
    private Object[] getFieldObjects(Object arg, List<FieldType> fields) throws SQLException {
        int size = fields.size();
        Object[] results = new Object[size];
        for (int i = 0; i < size; ++i) {
            FieldType fieldType = fields.get(i);
            // For generated-id-insert fields, a default value yields null here, which then falls
            // to the field's default below.
            if (fieldType.isAllowGeneratedIdInsert()) {
                results[i] = fieldType.getFieldValueIfNotDefault(arg);
            } else {
                results[i] = fieldType.extractJavaFieldToSqlArgValue(arg);
            }
            // A null value takes the field's configured default; if that is also null, bindArgs
            // binds NULL.
            if (results[i] == null) {
                results[i] = fieldType.getDefaultValue();
            }

        }
        return results;
    }

    private static boolean isFieldCreatable(DatabaseType databaseType, FieldType fieldType) {
        // Foreign collections are excluded, and so are read-only fields, which are never written.
        if (fieldType.isForeignCollection()) {
            return false;
        } else if (fieldType.isReadOnly()) {
            return false;
        } else if (databaseType.isIdSequenceNeeded() && databaseType.isSelectSequenceBeforeInsert()) {
            return true;
        } else {
            // Otherwise an id the database generates is left out so SQLite assigns it, unless the
            // id is self-generated or its insert is allowed.
            return !fieldType.isGeneratedId() || fieldType.isSelfGeneratedId() || fieldType.isAllowGeneratedIdInsert();
        }
    }

    private static boolean isFieldUpdatable(FieldType fieldType, FieldType idField) {
        if (fieldType == idField) {
            return false;
        } else if (fieldType.isForeignCollection()) {
            return false;
        } else {
            return !fieldType.isReadOnly();
        }
    }

    private boolean foreignCollectionsAreAssigned(FieldType[] fieldTypes, Object data) throws SQLException {
        // Returns false on the first null collection; with no foreign collections it returns true.
        for (FieldType fieldType : fieldTypes) {
            Object value = fieldType.extractJavaFieldValue(data);
            if (value == null) {
                return false;
            }
        }

        return true;
    }

    static void bindArgs(SQLiteStatement statement, Object[] args, List<FieldType> dbColumnTypes) throws SQLException {
        // A null array binds nothing; otherwise each value needs a matching field type at the same
        // index.
        if (args == null)
            return;

        if (args.length != dbColumnTypes.size()) {
            throw new IllegalArgumentException("args and fields don't match");
        }

        // SQLite parameters are numbered from 1, hence i + 1.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else {
                SqlType sqlType = dbColumnTypes.get(i).getSqlType();
                switch (sqlType) {
                    case STRING:
                    case LONG_STRING:
                    case CHAR:
                        statement.bindString(i + 1, arg.toString());
                        break;
                    case BOOLEAN:
                        // Booleans are stored as 1 or 0; a numeric value is bound as its long
                        // value.
                        statement.bindLong(i + 1, arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : ((Number) arg).longValue());
                        break;
                    case BYTE:
                    case SHORT:
                    case INTEGER:
                    case LONG:
                        statement.bindLong(i + 1, ((Number) arg).longValue());
                        break;
                    case FLOAT:
                    case DOUBLE:
                        statement.bindDouble(i + 1, ((Number) arg).doubleValue());
                        break;
                    case BYTE_ARRAY:
                    case SERIALIZABLE:
                        statement.bindBlob(i + 1, (byte[]) arg);
                        break;
                    // we don't handle these types -- they should be handled by the database type directly
                    case DATE:
                    case BLOB:
                    case BIG_DECIMAL:
                        throw new SQLException("Invalid Android type: " + sqlType);
                    default:
                        // VOID, UNKNOWN shouldn't get here either
                        throw new SQLException("Unknown sql argument type: " + sqlType);
                }
            }
        }
    }

    /**
     * Binds each value as text by position and a null as NULL; the fast delete, query and update
     * builders bind their values through this method.
     */
    static void bindArgs(SQLiteStatement statement, String[] args) {
        if (args == null)
            return;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, args[i]);
            }
        }
    }
}
