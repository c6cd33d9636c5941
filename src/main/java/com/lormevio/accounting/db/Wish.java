/*
 * Maps one row of the bk_wish table in two forms, both stored through JZDao: Wish, a bean with
 * private fields and accessors, and the nested Raw, whose public fields also carry JSON names.
 * Both forms name the same nine columns with the same column names and date formats, so a row
 * written through one reads back through the other, and a column added to one must be added to the
 * other. Dates are kept as text: startdate as a day only, cwritedate down to milliseconds.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * A saving goal.
 */
@DatabaseTable(tableName = "bk_wish", daoClass = JZDao.class)
public class Wish {

    /**
     * Primary key, not generated by the database, so a unique id string must be set before the row
     * is created; ORMLite also uses it for updates, deletes and lookups by id.
     */
    @DatabaseField(columnName = "wishid", id = true)
    private String wishId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "wishname")
    private String wishName;
    @DatabaseField(columnName = "wishmoney")
    private double wishMoney;
    /**
     * Written as yyyy-MM-dd text, so any time of day on the Date is dropped when saved and comes
     * back as midnight.
     */
    @DatabaseField(columnName = "startdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    @DatabaseField(columnName = "remindid")
    private String remindId;
    /**
     * Kept to the millisecond, so a write at 14:03:07.250 reads back with the same .250.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    /**
     * A plain long column, not an ORMLite version field, so it holds whatever setVersion last put
     * there.
     */
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    /**
     * No-argument constructor that ORMLite calls before it fills the fields from a row.
     */
    public Wish() {
    }

    public String getWishId() {
        return wishId;
    }

    public void setWishId(String wishId) {
        this.wishId = wishId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWishName() {
        return wishName;
    }

    public double getWishMoney() {
        return wishMoney;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setWishName(String wishName) {
        this.wishName = wishName;
    }

    public void setWishMoney(double wishMoney) {
        this.wishMoney = wishMoney;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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
    @DatabaseTable(tableName = "bk_wish", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Same key column as Wish.wishId; each JSON name equals its column name, so a synced
         * record uses the table's own column names as keys.
         */
        @DatabaseField(columnName = "wishid", id = true)
        @JsonProperty("wishid")
        public String wishId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "wishname")
        @JsonProperty("wishname")
        public String wishName;
        @DatabaseField(columnName = "wishmoney")
        @JsonProperty("wishmoney")
        public double wishMoney;
        /**
         * The yyyy-MM-dd format applies only to the database text; the JSON form of this Date is
         * left to jsoniter.
         */
        @DatabaseField(columnName = "startdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("startdate")
        public Date startDate;
        @DatabaseField(columnName = "remindid")
        @JsonProperty("remindid")
        public String remindId;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date writeDate;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
