/*
 * Maps one row of bk_user_bill through ORMLite, tying a user id and a book id to a BillType row
 * together with its position and the sync columns (write time, version, operator type). Rows are
 * built whole, either by the full constructor or by ORMLite through the empty one, and are only
 * read afterwards. UserBillType.fromOldUserBill turns such a row into the newer category row.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * The old link of a user's book to a built-in category.
 */
@DatabaseTable(tableName = "bk_user_bill", daoClass = JZDao.class)
public class UserBill {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    /**
     * Stores the BillType id; ORMLite loads that row when this one is read, going no deeper than
     * one level.
     */
    @DatabaseField(columnName = "cbillid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private BillType billType;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "iorder")
    private int order;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    /**
     * ORMLite needs this to build instances when reading rows.
     */
    public UserBill() {
    }

    /**
     * The id is left at 0 for the database to assign on insert.
     */
    public UserBill(BillType billType, String userId, String booksId, int order, Date updateTime, long version, int operationType) {
        this.billType = billType;
        this.userId = userId;
        this.booksId = booksId;
        this.order = order;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    public BillType getBillType() {
        return billType;
    }

    public String getUserId() {
        return userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public int getOrder() {
        return order;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public long getVersion() {
        return version;
    }

    public int getOperationType() {
        return operationType;
    }

}
