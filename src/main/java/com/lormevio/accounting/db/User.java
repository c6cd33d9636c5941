/*
 * Holds one user as a row of bk_user, which ORMLite reads and writes, and carries it between
 * Android components as a Parcelable. A user counts as registered when either a user name or a
 * mobile number has text. The current book is not a column here; it comes from the linked
 * UserExtra row, which ORMLite loads one level deep. The Parcel constructor must read fields in
 * the order writeToParcel writes them, with null dates sent as -1 and the nullable source as a
 * boxed value. The nested Raw class maps the same table under JSON names, keeping UserExtra as an
 * id string.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * A user of the app; without a user name or mobile number it is the local, not signed-in user.
 */
@DatabaseTable(tableName = "bk_user", daoClass = JZDao.class)
public class User implements Parcelable {

    /**
     * The string key of the row; ORMLite updates and deletes rows by it.
     */
    @DatabaseField(columnName = "cuserid", id = true)
    private String userId;
    @DatabaseField(columnName = "cusername")
    private String userName;
    @DatabaseField(columnName = "cmobileno")
    private String mobileNo;
    @DatabaseField(columnName = "cnickname")
    private String nickName;
    @DatabaseField(columnName = "crealname")
    private String realName;
    @DatabaseField(columnName = "cicon")
    private String icon;
    @DatabaseField(columnName = "cbirthday", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date birthday;
    @DatabaseField(columnName = "csignature")
    private String userSignature;
    /**
     * Boxed, so a missing source stays null in the row and in the Parcel, where an int would read
     * as 0.
     */
    @DatabaseField(columnName = "csource")
    private Integer source;
    @DatabaseField(columnName = "cimei")
    private String imei;
    @DatabaseField(columnName = "icategoryflag")
    private int categoryFlag;
    @DatabaseField(columnName = "iuservip")
    private int userVip;
    @DatabaseField(columnName = "iviptype")
    private int vipType;
    /**
     * Loaded from its id column when the user is read, one level deep. JsonIgnore leaves the
     * object out of this class's JSON, and Raw carries the id string instead.
     */
    @DatabaseField(columnName = "cuserextra", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    @JsonIgnore
    private UserExtra userExtra;
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public User() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected User(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        mobileNo = in.readString();
        nickName = in.readString();
        realName = in.readString();
        icon = in.readString();
        long birthdayTime = in.readLong();
        // -1 is the marker writeToParcel uses for a null birthday.
        birthday = birthdayTime == -1 ? null : new Date(birthdayTime);
        userSignature = in.readString();
        // readValue pairs with writeValue and gives back null for a null source, which readInt
        // could not do.
        source = (Integer) in.readValue(Integer.class.getClassLoader());
        imei = in.readString();
        categoryFlag = in.readInt();
        userVip = in.readInt();
        vipType = in.readInt();
        // Null when writeToParcel wrote a null userExtra.
        userExtra = in.readParcelable(UserExtra.class.getClassLoader());
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(mobileNo);
        dest.writeString(nickName);
        dest.writeString(realName);
        dest.writeString(icon);
        // A null birthday goes out as -1 and comes back as null.
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeString(userSignature);
        // writeValue records the type along with the value, so a null source survives the trip.
        dest.writeValue(source);
        dest.writeString(imei);
        dest.writeInt(categoryFlag);
        dest.writeInt(userVip);
        dest.writeInt(vipType);
        dest.writeParcelable(userExtra, flags);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserSource() {
        // Null when no source is set, otherwise its decimal text; for example, 3 gives "3".
        return source == null ? null : String.valueOf(source);
    }

    /**
     * The current book, kept in the user's extra row.
     */
    public AccountBook getBooksType() {
        // Null when there is no UserExtra; otherwise whatever book UserExtra.getAccountBook
        // returns.
        return userExtra == null ? null : userExtra.getAccountBook();
    }

    public void setBooksType(BooksType booksType) {
        // Requires a non-null userExtra, since unlike getBooksType this method has no null check.
        userExtra.setCurBooksType(booksType);
    }

    public boolean isUserRegistered() {
        // True if either field has text. For example, a user with only a mobile number counts,
        // while null or "" in both fields means the local user.
        return !TextUtils.isEmpty(userName) || !TextUtils.isEmpty(mobileNo);
    }

    public boolean isVipUser() {
        // Only the value 1 counts; 0 or any other number means not a VIP.
        return userVip == 1;
    }

    @Override
    public String toString() {
        // Prints only ids, names and version, leaving out icon, birthday, imei, source and the
        // extra row.
        return "User{userId=" + userId + ", userName=" + userName + ", mobileNo=" + mobileNo
                + ", nickName=" + nickName + ", version=" + version + "}";
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /** The avatar's address; empty, not null, for a user who has none (the profile parses it). */
    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    public int getCategoryFlag() {
        return categoryFlag;
    }

    public void setCategoryFlag(int categoryFlag) {
        this.categoryFlag = categoryFlag;
    }

    public int getUser_vip() {
        return userVip;
    }

    public int getVipType() {
        return vipType;
    }

    public UserExtra getUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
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
    @DatabaseTable(tableName = "bk_user", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Shares the table and key with the outer class, so a column change must be made in both
         * mappings.
         */
        @DatabaseField(columnName = "cuserid", id = true)
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cusername")
        @JsonProperty("cusername")
        public String userName;
        @DatabaseField(columnName = "cmobileno")
        @JsonProperty("cmobileno")
        public String mobileNo;
        @DatabaseField(columnName = "cnickname")
        @JsonProperty("cnickname")
        public String nickName;
        @DatabaseField(columnName = "crealname")
        @JsonProperty("crealname")
        public String realName;
        @DatabaseField(columnName = "cicon")
        @JsonProperty("cicon")
        public String icon;
        @DatabaseField(columnName = "cbirthday", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        @JsonProperty("cbirthday")
        public Date birthday;
        @DatabaseField(columnName = "csignature")
        @JsonProperty("csignature")
        public String userSignature;
        /**
         * Integer rather than int, so a null source in JSON or in the row stays null.
         */
        @DatabaseField(columnName = "csource")
        @JsonProperty("csource")
        public Integer source;
        @DatabaseField(columnName = "cimei")
        @JsonProperty("cimei")
        public String imei;
        @DatabaseField(columnName = "icategoryflag")
        @JsonProperty("icategoryflag")
        public int categoryFlag;
        @DatabaseField(columnName = "iuservip")
        @JsonProperty("iuservip")
        public int userVip;
        @DatabaseField(columnName = "iviptype")
        @JsonProperty("iviptype")
        public int vipType;
        /**
         * Only the id of the UserExtra row. The outer class loads the whole object from this same
         * column.
         */
        @DatabaseField(columnName = "cuserextra")
        @JsonProperty("cuserextra")
        public String userExtra;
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
