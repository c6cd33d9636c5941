/*
 * Maps one row of bk_fixed_finance_product_extra, which ties a start date to a user and a product,
 * in two forms over the same table. The outer class is the app-side record: callers read back the
 * user and start date, and stamp update time, version and operator type before a write. Raw
 * carries the same seven columns as public fields that match the JSON names, so a synced row can
 * be read or written without conversion. Both forms must keep identical column names and date
 * formats, or a row written through one would not parse through the other.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Extra dates of a fixed-income product.
 */
@DatabaseTable(tableName = "bk_fixed_finance_product_extra", daoClass = JZDao.class)
public class FixedFinanceProductExtra {

    /**
     * Primary key. ORMLite uses it for id lookups, updates and deletes, so each extra row needs a
     * distinct value.
     */
    @DatabaseField(columnName = "extraid", id = true)
    private String extraId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cproductid")
    private String productId;
    /**
     * Stored as text at day precision, so any time of day set on this Date is dropped when saved
     * and reads back as midnight.
     */
    @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;
    /**
     * Stored as text down to milliseconds, unlike startDate.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public FixedFinanceProductExtra() {
    }

    public String getUserId() {
        return userId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_fixed_finance_product_extra", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "extraid", id = true)
        @JsonProperty("extraid")
        public String extraId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cproductid")
        @JsonProperty("cproductid")
        public String productId;
        @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cstartdate")
        public Date startDate;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operatorType;
    }
}
