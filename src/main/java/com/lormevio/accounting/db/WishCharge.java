/*
 * Maps one row of bk_wish_charge, money moved against a wish, in two forms stored through JZDao:
 * WishCharge, which loads its wishid column as a Wish object, and the nested Raw, whose public
 * fields keep wishid as plain text and carry JSON names equal to the column names. Because of
 * foreignAutoRefresh, a normal query for WishCharge rows also runs a query for each row's Wish;
 * JZQueryBuilder.forceIgnoreForeignAutoRefresh skips that and leaves a Wish holding only its id.
 * Both forms must list the same columns with the same date formats.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Money put into or taken out of a wish.
 */
@DatabaseTable(tableName = "bk_wish_charge", daoClass = JZDao.class)
public class WishCharge {

    /**
     * Primary key, not generated by the database, so setChargeId must be called with a unique id
     * before the row is created.
     */
    @DatabaseField(columnName = "chargeid", id = true)
    private String chargeId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Only the wish's id goes into the wishid column; the level of 1 stops the refresh at the Wish
     * itself, so foreign fields of that Wish are not loaded in turn.
     */
    @DatabaseField(columnName = "wishid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Wish wish;
    @DatabaseField(columnName = "money")
    private double money;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "memo")
    private String memo;
    /**
     * Day-only text, so a time of day set on this Date is lost on save.
     */
    @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date billDate;
    /**
     * Millisecond text, e.g. 09:15:00.042 keeps its .042.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    /**
     * No-argument constructor that ORMLite calls before it fills the fields from a row.
     */
    public WishCharge() {
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Wish getWish() {
        return wish;
    }

    public double getMoney() {
        return money;
    }

    public int getType() {
        return type;
    }

    public String getMemo() {
        return memo;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Saving this charge writes only the given Wish's id; changes to the Wish's own fields need
     * their own update through the Wish DAO.
     */
    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_wish_charge", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "chargeid", id = true)
        @JsonProperty("chargeid")
        public String chargeId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * The wish id as plain text: the same column that WishCharge reads as a foreign Wish, so
         * no Wish is loaded here.
         */
        @DatabaseField(columnName = "wishid")
        @JsonProperty("wishid")
        public String wish;
        @DatabaseField(columnName = "money")
        @JsonProperty("money")
        public double money;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "memo")
        @JsonProperty("memo")
        public String memo;
        @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cbilldate")
        public Date billDate;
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
