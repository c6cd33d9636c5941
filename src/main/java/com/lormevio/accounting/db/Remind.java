/*
 * Maps bk_remind for app code and, through Raw, for the JSON sync. Remind is Parcelable:
 * writeToParcel and the Parcel constructor move all thirteen fields in one order. Each of the
 * three dates is sent as epoch milliseconds, or -1 for null. isDeleted reads deletion from
 * operationType, so the value the sync carries in operatortype decides whether the reminder counts
 * as deleted.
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
 * A reminder; loans, credit cards and products keep theirs here.
 */
@DatabaseTable(tableName = "bk_remind", daoClass = JZDao.class)
public class Remind implements Parcelable {

    @DatabaseField(columnName = "cremindid", id = true)
    private String remindId;
    @DatabaseField(columnName = "cremindname")
    private String name;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "icycle")
    private int cycle;
    @DatabaseField(columnName = "itype")
    private int type;
    /**
     * Stored as text with milliseconds, like the other two date columns; a null date is stored as
     * NULL.
     */
    @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date startDate;
    @DatabaseField(columnName = "clastreminddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date lastRemindDate;
    /**
     * Unlike Member.state there is no default, so a new Remind starts with state 0.
     */
    @DatabaseField(columnName = "istate")
    private int state;
    /**
     * Column iisend, held in the field useEnd as an int; 0 in a new instance.
     */
    @DatabaseField(columnName = "iisend")
    private int useEnd;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public Remind() {
    }

    /**
     * Reads the thirteen values in the order writeToParcel writes them; a mismatch would shift
     * every later field.
     */
    protected Remind(Parcel in) {
        remindId = in.readString();
        name = in.readString();
        memo = in.readString();
        cycle = in.readInt();
        type = in.readInt();
        // Each date travels as a long, with -1 meaning null.
        long startDateTime = in.readLong();
        startDate = startDateTime == -1 ? null : new Date(startDateTime);
        long lastRemindDateTime = in.readLong();
        lastRemindDate = lastRemindDateTime == -1 ? null : new Date(lastRemindDateTime);
        state = in.readInt();
        useEnd = in.readInt();
        userId = in.readString();
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<Remind> CREATOR = new Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel in) {
            return new Remind(in);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remindId);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeInt(cycle);
        dest.writeInt(type);
        // The start date and then the last-remind date are written before state, and the
        // constructor reads them back in that order.
        dest.writeLong(startDate == null ? -1 : startDate.getTime());
        dest.writeLong(lastRemindDate == null ? -1 : lastRemindDate.getTime());
        dest.writeInt(state);
        dest.writeInt(useEnd);
        dest.writeString(userId);
        // The write date follows userId, and the version and operation type come after it,
        // matching the reads in the constructor.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Only the key is set; every other field is null or 0, including state and operationType, so
     * isDeleted returns false.
     */
    public Remind(String remindId) {
        this.remindId = remindId;
    }

    /**
     * Operation type 2 marks a deleted row; any other value counts as present.
     */
    public boolean isDeleted() {
        return operationType == 2;
    }

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * The class has no getter for this date; it is read back through the Parcel, the database
     * mapping and Raw.
     */
    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUseEnd() {
        return useEnd;
    }

    public void setUseEnd(int useEnd) {
        this.useEnd = useEnd;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
    @DatabaseTable(tableName = "bk_remind", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "cremindid", id = true)
        @JsonProperty("cremindid")
        public String remindId;
        @DatabaseField(columnName = "cremindname")
        @JsonProperty("cremindname")
        public String name;
        @DatabaseField(columnName = "cmemo")
        @JsonProperty("cmemo")
        public String memo;
        @DatabaseField(columnName = "icycle")
        @JsonProperty("icycle")
        public int cycle;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int type;
        @DatabaseField(columnName = "cstartdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cstartdate")
        public Date startDate;
        @DatabaseField(columnName = "clastreminddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("clastreminddate")
        public Date lastRemindDate;
        /**
         * No default, as in Remind, so a Raw built in code has state 0 until set.
         */
        @DatabaseField(columnName = "istate")
        @JsonProperty("istate")
        public int state;
        @DatabaseField(columnName = "iisend")
        @JsonProperty("iisend")
        public int useEnd;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        /**
         * Carries the value isDeleted tests, so a merged server row with 2 here reads back as a
         * deleted reminder.
         */
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
