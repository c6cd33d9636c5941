/*
 * Maps bk_recycle_bin, where each row points by cid to a binned item of the kind given by type,
 * with the time it was added. New entries get a random UUID key from the constructor. The
 * no-argument constructor leaves every field empty, for ORMLite to fill when reading. The nested
 * Raw maps the same columns for the JSON sync.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;
import java.util.UUID;

/**
 * A deleted charge (itype 0), account (1) or book (2) that can be restored.
 */
@DatabaseTable(tableName = "bk_recycle_bin", daoClass = JZDao.class)
public class RecycleBin {

    /**
     * A random UUID from the three-argument constructor, so two bin entries for the same item
     * still get different keys.
     */
    @DatabaseField(columnName = "rid", id = true)
    private String rid;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * Id of the binned row in the table chosen by type; no foreign link is declared, so nothing
     * here checks that the row exists.
     */
    @DatabaseField(columnName = "cid")
    private String cid;
    /**
     * Separate from cwritedate: this is the add time kept with the entry, while cwritedate is the
     * date RawSync.merge compares. The constructor leaves it null.
     */
    @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public RecycleBin() {
    }

    /**
     * Sets only the key, user, type and target; both dates stay null, and the version and
     * operation type stay 0 until their setters run.
     */
    public RecycleBin(String userId, int type, String cid) {
        this.rid = UUID.randomUUID().toString();
        this.userId = userId;
        this.type = type;
        this.cid = cid;
    }

    public String getRid() {
        return rid;
    }

    public String getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }

    public String getCid() {
        return cid;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_recycle_bin", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "rid", id = true)
        @JsonProperty("rid")
        public String rid;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cid")
        @JsonProperty("cid")
        public String cid;
        /**
         * Same text pattern as cwritedate, so both dates sort by time as strings.
         */
        @DatabaseField(columnName = "clientadddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("clientadddate")
        public Date addDate;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
