/*
 * Maps one category-to-parent link of a book to an entity, plus a Raw twin with JSON names for
 * sync; both share every column. The key is generated by the database, so new links are built
 * without one and receive it on insert, while _setId writes it directly.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Puts a category of a book under a parent category.
 */
@DatabaseTable(tableName = "bk_bill_relation", daoClass = JZDao.class)
public class BillRelation {

    /**
     * Generated key: ORMLite writes the database value back into this field after create, so a
     * link built in code holds 0 until then.
     */
    @DatabaseField(columnName = "cid", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "cbillid")
    private String billId;
    @DatabaseField(columnName = "categoryid")
    private String categoryId;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    /**
     * Boxed, so version can be null; the four-argument constructor leaves it null until
     * setVersion.
     */
    @DatabaseField(columnName = "iversion")
    private Long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public BillRelation() {
    }

    /**
     * Leaves the key at 0 so the database assigns one, and leaves update time, version and
     * operation type unset.
     */
    public BillRelation(String userId, String booksId, String billId, String categoryId) {
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
        this.categoryId = categoryId;
    }

    /**
     * Writes the key field directly; apart from ORMLite, nothing else in this class changes it.
     */
    public void _setId(long id) {
        this.id = id;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_bill_relation", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Also a generated key, so inserting a Raw with id 0 lets the database pick it.
         */
        @DatabaseField(columnName = "cid", generatedId = true)
        @JsonProperty("cid")
        public long id;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "cbillid")
        @JsonProperty("cbillid")
        public String billId;
        @DatabaseField(columnName = "categoryid")
        @JsonProperty("categoryid")
        public String categoryId;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        /**
         * Boxed like the entity field, so a null version passes through sync unchanged.
         */
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public Long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
