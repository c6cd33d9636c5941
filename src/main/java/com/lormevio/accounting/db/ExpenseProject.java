/*
 * Maps one row of bk_expense_project two ways: as an ORMLite entity that ExpenseCharge references
 * through its projectid column, and as the flat Raw class, whose JsonProperty names equal its
 * column names. The entity is Parcelable: writeToParcel and the Parcel constructor share one fixed
 * field order, and the two dates are sent as epoch milliseconds with -1 for null. Accessors only
 * read and assign fields.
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
 * A project that expense charges (paid in advance, settled later) belong to.
 */
@DatabaseTable(tableName = "bk_expense_project", daoClass = JZDao.class)
public class ExpenseProject implements Parcelable {

    /**
     * Primary key set by the code, not generated. The String constructor builds a project that
     * holds just this id.
     */
    @DatabaseField(columnName = "epid", id = true)
    private String pid;
    @DatabaseField(columnName = "projectname")
    private String pName;
    /**
     * Stored as a yyyy-MM-dd string, so only the day survives a save.
     */
    @DatabaseField(columnName = "epdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date pDate;
    @DatabaseField(columnName = "iend")
    private int iend;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public ExpenseProject() {
    }

    public ExpenseProject(String pid) {
        this.pid = pid;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Dates are decoded inline: -1
     * gives null, and anything else gives epoch milliseconds.
     */
    protected ExpenseProject(Parcel in) {
        pid = in.readString();
        pName = in.readString();
        long pDateTime = in.readLong();
        pDate = pDateTime == -1 ? null : new Date(pDateTime);
        iend = in.readInt();
        userId = in.readString();
        long writeDateTime = in.readLong();
        writeDate = writeDateTime == -1 ? null : new Date(writeDateTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<ExpenseProject> CREATOR = new Creator<ExpenseProject>() {
        @Override
        public ExpenseProject createFromParcel(Parcel in) {
            return new ExpenseProject(in);
        }

        @Override
        public ExpenseProject[] newArray(int size) {
            return new ExpenseProject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Defines the parcel layout. A field added here must be read at the same position in the
     * Parcel constructor, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pid);
        dest.writeString(pName);
        // A null date is sent as -1 so the reader can restore null instead of building a Date.
        dest.writeLong(pDate == null ? -1 : pDate.getTime());
        dest.writeInt(iend);
        dest.writeString(userId);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public Date getpDate() {
        return pDate;
    }

    public void setpDate(Date pDate) {
        this.pDate = pDate;
    }

    public int getIend() {
        return iend;
    }

    public void setIend(int iend) {
        this.iend = iend;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOpetatorType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_expense_project", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Uses the same table and column names as the entity, so Raw rows and ExpenseProject rows
         * are the same rows, and a JSON object keyed by column names fills these fields directly.
         */
        @DatabaseField(columnName = "epid", id = true)
        @JsonProperty("epid")
        public String pid;
        @DatabaseField(columnName = "projectname")
        @JsonProperty("projectname")
        public String pName;
        @DatabaseField(columnName = "epdate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("epdate")
        public Date pDate;
        @DatabaseField(columnName = "iend")
        @JsonProperty("iend")
        public int iend;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        /**
         * Kept at millisecond precision, unlike epdate, which stores only the day.
         */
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
