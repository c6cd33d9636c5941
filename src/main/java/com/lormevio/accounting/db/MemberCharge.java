/*
 * Maps bk_member_charge, where each row ties one member to one charge with an amount. MemberCharge
 * holds the member and the charge as ORMLite foreign objects and sends them through a Parcel as
 * nested Parcelables. The nested Raw sees the same two columns as plain id strings, which the JSON
 * sync moves unchanged. Unlike the other tables in this package, rows here get a
 * database-generated _id rather than a client-supplied string key.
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
 * The share of one member in one charge.
 */
@DatabaseTable(tableName = "bk_member_charge", daoClass = JZDao.class)
public class MemberCharge implements Parcelable {

    /**
     * Stays 0 until ORMLite inserts the row and fills in the generated key.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    /**
     * Without auto refresh, a loaded MemberCharge holds a UserCharge with only its id filled; its
     * other fields need a refresh through its dao.
     */
    @DatabaseField(columnName = "ichargeid", foreign = true)
    private UserCharge userCharge;
    /**
     * Loading a MemberCharge also queries its Member, so getMember returns a filled object; the
     * level limit of 1 stops the chain of loads there.
     */
    @DatabaseField(columnName = "cmemberid", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private Member member;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public MemberCharge() {
    }

    /**
     * Order must match writeToParcel. Each readParcelable uses that class's loader to find its
     * CREATOR, and returns null where a null was written.
     */
    protected MemberCharge(Parcel in) {
        id = in.readLong();
        userCharge = in.readParcelable(UserCharge.class.getClassLoader());
        member = in.readParcelable(Member.class.getClassLoader());
        money = in.readDouble();
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel in) {
            return new MemberCharge(in);
        }

        @Override
        public MemberCharge[] newArray(int size) {
            return new MemberCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // writeParcelable writes the class name and then the object, or a null marker, so the
        // charge and member may be null here.
        dest.writeParcelable(userCharge, flags);
        dest.writeParcelable(member, flags);
        dest.writeDouble(money);
        // -1 stands for a null date and is read back as null.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Leaves _id at 0 so the database assigns one; the date, version and operation type stay
     * unset.
     */
    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version, int operationType) {
        this(userCharge, member, money);
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public Member getMember() {
        return member;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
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
    @DatabaseTable(tableName = "bk_member_charge", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "_id", generatedId = true)
        @JsonProperty("_id")
        public long id;
        /**
         * Holds the charge id that MemberCharge reads as a foreign UserCharge; the stored column
         * value is the same in both.
         */
        @DatabaseField(columnName = "ichargeid")
        @JsonProperty("ichargeid")
        public String userCharge;
        /**
         * Plain member id, where MemberCharge loads the whole Member from the same column.
         */
        @DatabaseField(columnName = "cmemberid")
        @JsonProperty("cmemberid")
        public String member;
        @DatabaseField(columnName = "imoney")
        @JsonProperty("imoney")
        public double money;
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
