package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One sync of a user's data: the version the local rows were stamped up to (itype 1 when the
 * rows were sent, 0 when the server's rows were merged).
 */
@DatabaseTable(tableName = "bk_sync_record", daoClass = JZDao.class)
public class SyncRecord {

    /**
     * Generated by the database on insert.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public SyncRecord() {
    }

    /**
     * _id stays 0 so the database assigns it when the row is created.
     */
    public SyncRecord(String userId, long version, int type, Date updateTime) {
        this.userId = userId;
        this.version = version;
        this.type = type;
        this.updateTime = updateTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }
}
