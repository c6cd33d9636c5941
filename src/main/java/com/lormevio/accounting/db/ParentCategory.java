/*
 * Maps bk_parent_category for app code and, through the nested Raw, for the JSON sync. The Parcel
 * form keeps only the id, user, book, name, type and operation type. writeToParcel leaves out the
 * write date and version, so a ParentCategory sent through a Parcel arrives with both null. The
 * version is a boxed Long in both mappings, so it can be null where the other tables use a
 * primitive long.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A parent category grouping categories of a book.
 */
@DatabaseTable(tableName = "bk_parent_category", daoClass = JZDao.class)
public class ParentCategory implements Parcelable {
    /**
     * Rebuilds through the five-argument constructor. Java evaluates arguments left to right, so
     * the four strings and the int are read in the order writeToParcel wrote them. The operation
     * type, written last, is read last and set afterwards.
     */
    public static final Creator<ParentCategory> CREATOR = new Creator<ParentCategory>() {
        @Override
        public ParentCategory createFromParcel(Parcel in) {
            ParentCategory category = new ParentCategory(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
            category.operationType = in.readInt();
            return category;
        }

        @Override
        public ParentCategory[] newArray(int size) {
            return new ParentCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six values in a fixed order that CREATOR reads back; the write date and version are not
        // sent.
        dest.writeString(categoryId);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeInt(iType);
        dest.writeInt(operationType);
    }


    @DatabaseField(columnName = "categoryid", id = true)
    private String categoryId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "itype")
    private int iType;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    /**
     * Boxed, so a row may hold NULL here; code that unboxes it must check for null first.
     */
    @DatabaseField(columnName = "iversion")
    private Long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public ParentCategory() {
    }

    /**
     * Sets the identifying fields only; the write date and version stay null and the operation
     * type 0 until their setters run.
     */
    public ParentCategory(String categoryId, String userId, String booksId, String name, int iType) {
        this.categoryId = categoryId;
        this.userId = userId;
        this.booksId = booksId;
        this.name = name;
        this.iType = iType;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getiType() {
        return iType;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Accepts null, which is stored as NULL in iversion.
     */
    public void setVersion(Long version) {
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
    @DatabaseTable(tableName = "bk_parent_category", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "categoryid", id = true)
        @JsonProperty("categoryid")
        public String categoryId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "cname")
        @JsonProperty("cname")
        public String name;
        @DatabaseField(columnName = "itype")
        @JsonProperty("itype")
        public int iType;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date updateTime;
        /**
         * Boxed like ParentCategory.version, so the two mappings agree when the column is NULL.
         */
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public Long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
