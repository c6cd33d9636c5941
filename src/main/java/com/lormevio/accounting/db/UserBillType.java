/*
 * Maps one category row of bk_user_bill_type through ORMLite and makes it Parcelable so it can be
 * handed between Android components. The Parcel constructor and writeToParcel form a pair that
 * must stay field-for-field in the same order. fromOldUserBill builds a row from a UserBill link
 * by taking name, icon, colour and type from its BillType, and the user, book, order and sync
 * columns from the link itself. Raw maps the same table with public fields that carry the column
 * names as JSON names.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * A category (bill type) of a user's book: itype 0 income, 1 expense. Ids shorter than four characters are the built-in special bills.
 */
@DatabaseTable(tableName = "bk_user_bill_type", daoClass = JZDao.class)
public class UserBillType implements Parcelable {

    /**
     * Assigned by the database on insert; _getId and _setId reach it.
     */
    @DatabaseField(columnName = "cid", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cbillid")
    private String billId;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "iorder")
    private int order;
    /**
     * Kept as zero-padded text with millisecond precision, so for four-digit years the stored
     * strings sort in time order.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public UserBillType() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; moving or adding a field on one side only
     * shifts every later value into the wrong field.
     */
    protected UserBillType(Parcel in) {
        id = in.readLong();
        billId = in.readString();
        name = in.readString();
        icon = in.readString();
        color = in.readString();
        type = in.readInt();
        userId = in.readString();
        booksId = in.readString();
        order = in.readInt();
        // -1 stands for a null updateTime, so a Date of exactly -1 ms also reads back as null.
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * Android calls this to rebuild instances and arrays from a Parcel; it must stay public static
     * final and named CREATOR.
     */
    public static final Creator<UserBillType> CREATOR = new Creator<UserBillType>() {
        @Override
        public UserBillType createFromParcel(Parcel in) {
            return new UserBillType(in);
        }

        @Override
        public UserBillType[] newArray(int size) {
            return new UserBillType[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(billId);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeInt(type);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeInt(order);
        // Null is written as -1, matching the check in the Parcel constructor.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Everything else keeps its default: id 0, type 0, order 0, version 0, and null name, icon,
     * colour and updateTime.
     */
    public UserBillType(String userId, String booksId, String billId) {
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
    }

    /**
     * The link must have a loaded BillType, or billType.getBillId() throws NullPointerException.
     * The id is not copied, so it stays 0 and the result is a new row. Name, icon, colour and type
     * come from the BillType; order, write time, version and operator type come from the link.
     */
    public static UserBillType fromOldUserBill(UserBill userBill) {
        BillType billType = userBill.getBillType();
        UserBillType userBillType = new UserBillType(userBill.getUserId(), userBill.getBooksId(), billType.getBillId());
        userBillType.setName(billType.getName());
        userBillType.setIcon(billType.getIcon());
        userBillType.setColor(billType.getColor());
        userBillType.setType(billType.getType());
        userBillType.setOrder(userBill.getOrder());
        userBillType.setUpdateTime(userBill.getUpdateTime());
        userBillType.setVersion(userBill.getVersion());
        userBillType.setOperationType(userBill.getOperationType());
        return userBillType;
    }

    /**
     * Counts characters only: "12" gives true, "1001" false, and a null id false.
     */
    public boolean isSpecialBill() {
        return billId != null && billId.length() < 4;
    }

    /**
     * The old balance-matching bills: "1" matched income, "2" matched expense.
     */
    public boolean isOldMatchAccount() {
        // Calling equals on the literals keeps a null billId false; both ids also pass
        // isSpecialBill.
        return "1".equals(billId) || "2".equals(billId);
    }

    public long _getId() {
        return id;
    }

    public void _setId(long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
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
    @DatabaseTable(tableName = "bk_user_bill_type", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Each Raw field uses the same column as its counterpart above, so both classes read and
         * write the same rows; cid is still generated on insert.
         */
        @DatabaseField(columnName = "cid", generatedId = true)
        @JsonProperty("cid")
        public long id;
        @DatabaseField(columnName = "cbillid")
        @JsonProperty("cbillid")
        public String billId;
        @DatabaseField(columnName = "cname")
        @JsonProperty("cname")
        public String name;
        @DatabaseField(columnName = "cicoin")
        @JsonProperty("cicoin")
        public String icon;
        @DatabaseField(columnName = "ccolor")
        @JsonProperty("ccolor")
        public String color;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "iorder")
        @JsonProperty("iorder")
        public int order;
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
