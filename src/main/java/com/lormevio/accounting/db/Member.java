/*
 * Maps one row of bk_member in two ways. Member has private fields and accessors for app code, and
 * is Parcelable so it can pass between Android components. The nested Raw has public fields whose
 * JSON names equal the column names, for RawSync, which reads rows changed since a version and
 * merges server rows by cwritedate. Both classes name the same table and the same key column
 * cmemberid, so a row written through one reads back through the other. Parceling writes and reads
 * the fields in one fixed order, so a new field must go at the same place on both sides.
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
 * A member of a user's household; charges can be split between members. The member with id userId-0 is the user.
 */
@DatabaseTable(tableName = "bk_member", daoClass = JZDao.class)
public class Member implements Parcelable {

    /**
     * Primary key, supplied by the caller rather than generated; nothing in this class builds or
     * checks the userId-0 form.
     */
    @DatabaseField(columnName = "cmemberid", id = true)
    private String memberId;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "iorder")
    private int order;
    /**
     * Starts at 1 both in Java and as the column default, so a Member from any constructor here
     * and a row inserted without this column both have state 1.
     */
    @DatabaseField(columnName = "istate", defaultValue = "1")
    private int state = 1;
    /**
     * Stored as text in this pattern with milliseconds kept; every part is zero-padded, so text
     * order is time order. RawSync.merge compares this value to decide which copy of a row wins.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public Member() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, order and state, the date as
     * a long, the version, then the operation type.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        color = in.readString();
        userId = in.readString();
        order = in.readInt();
        state = in.readInt();
        // -1 marks a null date, as written by writeToParcel; any other value is epoch
        // milliseconds.
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(userId);
        dest.writeInt(order);
        dest.writeInt(state);
        // A null cannot be written as a long, so a null date goes out as -1 and the parcel
        // constructor turns it back into null.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Only the key is set; state is 1, order 0, and the other fields are null or 0.
     */
    public Member(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Leaves order at 0 and state at its default 1; those two change only through their setters.
     */
    public Member(String memberId, String name, String color, String userId, Date updateTime, long version, int operationType) {
        this.memberId = memberId;
        this.name = name;
        this.color = color;
        this.userId = userId;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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
    @DatabaseTable(tableName = "bk_member", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "cmemberid", id = true)
        @JsonProperty("cmemberid")
        public String memberId;
        @DatabaseField(columnName = "cname")
        @JsonProperty("cname")
        public String name;
        @DatabaseField(columnName = "ccolor")
        @JsonProperty("ccolor")
        public String color;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "iorder")
        @JsonProperty("iorder")
        public int order;
        /**
         * Same default of 1 as Member.state, so rows created through either mapping start alike.
         */
        @DatabaseField(columnName = "istate", defaultValue = "1")
        @JsonProperty("istate")
        public int state = 1;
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
