/*
 * Maps one personal book row to an entity that also travels between Android components as a
 * Parcel, plus a Raw twin with JSON names for sync. writeToParcel and the Parcel constructor
 * handle the eleven fields in one fixed order, with -1 marking a null update time. Equality and
 * hash code rest on the book id alone, and isShareBook always answers false for this type.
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
 * A personal account book of a user; the default book has the user id as its id.
 */
@DatabaseTable(tableName = "bk_books_type", daoClass = JZDao.class)
public class BooksType implements AccountBook {

    @DatabaseField(columnName = "cbooksid", id = true)
    private String booksId;
    @DatabaseField(columnName = "cbooksname")
    private String name;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "iorder")
    private int order;
    @DatabaseField(columnName = "iparenttype")
    private int parentType;
    @DatabaseField(columnName = "defaultmemberids")
    private String defMember;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public BooksType() {
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; a new field must be added at the
     * same place in both, or every later value is read from the wrong slot.
     */
    protected BooksType(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        userId = in.readString();
        color = in.readString();
        icon = in.readString();
        order = in.readInt();
        parentType = in.readInt();
        defMember = in.readString();
        // Read into a local first because -1 must be checked before a Date is built.
        long updateTimeTime = in.readLong();
        // Turns the -1 written for a missing date back into null; any other value is epoch
        // milliseconds.
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    /**
     * Lets Android rebuild a book from a Parcel through the constructor above.
     */
    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    /** Two copies of one book (one read again, one handed through an intent) are equal. */
    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a book read again from the database equals one sent through an
        // intent even if name or order differ.
        return o instanceof BooksType && booksId != null && booksId.equals(((BooksType) o).booksId);
    }

    @Override
    public int hashCode() {
        // Hashes the id to stay consistent with equals; a null id hashes to 0.
        return booksId == null ? 0 : booksId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(userId);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeInt(order);
        dest.writeInt(parentType);
        dest.writeString(defMember);
        // Writes -1 for a null date so the reader can restore null, since a long cannot carry null
        // itself.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    /**
     * Sets only the id, which is enough for equals and hashCode to match the stored book.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    /**
     * Leaves user id, icon, default members and the sync fields unset.
     */
    public BooksType(String booksId, String name, int order, String color, int parentType) {
        this.booksId = booksId;
        this.name = name;
        this.order = order;
        this.color = color;
        this.parentType = parentType;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    @Override
    public String getDefMember() {
        return defMember;
    }

    @Override
    public void setDefMember(String defMember) {
        this.defMember = defMember;
    }

    @Override
    public boolean isShareBook() {
        return false;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_books_type", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Same key column as the entity, so entity and Raw rows with one id are the same record.
         */
        @DatabaseField(columnName = "cbooksid", id = true)
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "cbooksname")
        @JsonProperty("cbooksname")
        public String name;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "ccolor")
        @JsonProperty("ccolor")
        public String color;
        @DatabaseField(columnName = "cicoin")
        @JsonProperty("cicoin")
        public String icon;
        @DatabaseField(columnName = "iorder")
        @JsonProperty("iorder")
        public int order;
        @DatabaseField(columnName = "iparenttype")
        @JsonProperty("iparenttype")
        public int parentType;
        @DatabaseField(columnName = "defaultmemberids")
        @JsonProperty("defaultmemberids")
        public String defMember;
        /**
         * Same text pattern as the entity field so both read the column alike.
         */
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
