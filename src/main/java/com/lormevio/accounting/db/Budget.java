/*
 * Maps one budget row to an entity and a Raw twin with JSON names for sync, both sharing every
 * column. The three-argument constructor fixes the key, user and book, which have no setters
 * afterwards, while amount, reminder, period and category list are set one by one; ORMLite instead
 * fills everything through the no-arg constructor. Start and end dates hold only the day.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * A budget of a book for a period, on all or some expense categories (comma separated ids).
 */
@DatabaseTable(tableName = "bk_budget", daoClass = JZDao.class)
public class Budget {

    /**
     * Text key, supplied by the caller through the constructor rather than generated.
     */
    @DatabaseField(columnName = "ibid", id = true)
    private String budgetId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    /**
     * Plain int code with no mapping in this class; getType and setType pass it through unchanged.
     */
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * One text column holding the ids; this class neither splits nor checks them.
     */
    @DatabaseField(columnName = "cbilltype")
    private String billType;
    @DatabaseField(columnName = "imoney")
    private double budgetMoney;
    @DatabaseField(columnName = "iremindmoney")
    private double remindMoney;
    /**
     * Stored as an int, not a boolean, so callers compare it against a number.
     */
    @DatabaseField(columnName = "iremind")
    private int hasRemind;
    /**
     * Day-only text pattern: any time of day in a Date set here is dropped on save, so a start at
     * 18:30 on a day reads back as midnight of that day.
     */
    @DatabaseField(columnName = "csdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    /**
     * Same day-only pattern as the start date, so the end day is stored without time as well.
     */
    @DatabaseField(columnName = "cedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;
    /**
     * Unlike the two period dates, keeps time down to milliseconds.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public Budget() {
    }

    /**
     * Sets the three fields that have no setter; everything else starts at zero or null.
     */
    public Budget(String budgetId, String userId, String booksId) {
        this.budgetId = budgetId;
        this.userId = userId;
        this.booksId = booksId;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public int getType() {
        return type;
    }

    public String getBillType() {
        return billType;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(int hasRemind) {
        this.hasRemind = hasRemind;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }


    public String getUserId() {
        return userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_budget", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Same key column as the entity, so both classes address one row by one id.
         */
        @DatabaseField(columnName = "ibid", id = true)
        @JsonProperty("ibid")
        public String budgetId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cbilltype")
        @JsonProperty("cbilltype")
        public String billType;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double budgetMoney;
        @DatabaseField(columnName = "iremindmoney")
        @JsonProperty("iremindmoney")
        public double remindMoney;
        /**
         * An int flag here as well, matching the entity column.
         */
        @DatabaseField(columnName = "iremind")
        @JsonProperty("iremind")
        public int hasRemind;
        /**
         * Must keep the entity's day-only pattern, or the two mappings would read the same text
         * differently.
         */
        @DatabaseField(columnName = "csdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("csdate")
        public Date startDate;
        @DatabaseField(columnName = "cedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cedate")
        public Date endDate;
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
