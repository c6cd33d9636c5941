/*
 * Maps one image row of bk_user_images through ORMLite, keyed by a caller-chosen image id, and
 * makes it Parcelable for passing between Android components. The Parcel constructor and
 * writeToParcel share one fixed field order, with -1 standing for a null write date. Raw maps the
 * same table with public fields and JSON names.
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
 * An image of a charge or other item (pid), several per item.
 */
@DatabaseTable(tableName = "bk_user_images", daoClass = JZDao.class)
public class UserImages implements Parcelable {

    /**
     * Primary key chosen by the caller through a constructor or setImageId; the database does not
     * generate it.
     */
    @DatabaseField(columnName = "imageid", id = true)
    private String imageId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * Plain id string of the owning item; ORMLite loads nothing from it.
     */
    @DatabaseField(columnName = "pid")
    private String pid;
    @DatabaseField(columnName = "imgurl")
    private String imageUrl;
    /**
     * Stored as a plain int; this class gives its values no meaning.
     */
    @DatabaseField(columnName = "imgtype")
    private int imageType;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    @DatabaseField(columnName = "iversion")
    private long version;
    /**
     * Maps the same operatortype column as the other tables.
     */
    @DatabaseField(columnName = "operatortype")
    private int opetatorType;

    /**
     * ORMLite needs this to build instances when reading rows.
     */
    public UserImages() {
    }

    /**
     * Leaves pid null, so the image is tied to no item until setPid is called.
     */
    public UserImages(String imageId, String userId) {
        this.imageId = imageId;
        this.userId = userId;
    }

    public UserImages(String imageId, String userId, String pid) {
        this.imageId = imageId;
        this.userId = userId;
        this.pid = pid;
    }

    /**
     * Reads in the order writeToParcel writes; a field moved on one side only shifts every later
     * value.
     */
    protected UserImages(Parcel in) {
        imageId = in.readString();
        userId = in.readString();
        pid = in.readString();
        imageUrl = in.readString();
        imageType = in.readInt();
        // -1 means a null write date, so a Date of exactly -1 ms also reads back as null.
        long date = in.readLong();
        writeDate = date == -1 ? null : new Date(date);
        version = in.readLong();
        opetatorType = in.readInt();
    }

    /**
     * Android rebuilds images and arrays from a Parcel through this field.
     */
    public static final Creator<UserImages> CREATOR = new Creator<UserImages>() {
        @Override
        public UserImages createFromParcel(Parcel in) {
            return new UserImages(in);
        }

        @Override
        public UserImages[] newArray(int size) {
            return new UserImages[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(userId);
        dest.writeString(pid);
        dest.writeString(imageUrl);
        dest.writeInt(imageType);
        // Null is written as -1 to match the check in the Parcel constructor.
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(opetatorType);
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOpetatorType() {
        return opetatorType;
    }

    public void setOpetatorType(int opetatorType) {
        this.opetatorType = opetatorType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_user_images", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Every Raw field maps the same column as its counterpart above, so both classes read and
         * write the same rows; imageid stays caller-assigned.
         */
        @DatabaseField(columnName = "imageid", id = true)
        @JsonProperty("imageid")
        public String imageId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "pid")
        @JsonProperty("pid")
        public String pid;
        @DatabaseField(columnName = "imgurl")
        @JsonProperty("imgurl")
        public String imageUrl;
        @DatabaseField(columnName = "imgtype")
        @JsonProperty("imgtype")
        public int imageType;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date writeDate;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int opetatorType;
    }
}
