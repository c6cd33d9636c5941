/*
 * Maps bk_privilege_config, keyed by user id, so a user has at most one row. The row holds three
 * int switches plus the write date, version and operator type used by sync. The entity is not
 * Parcelable and has getters only for the three switches. The nested Raw maps the same columns
 * under JSON names for the sync.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * The privileges a user has switched on.
 */
@DatabaseTable(tableName = "bk_privilege_config", daoClass = JZDao.class)
public class PrivilegeConfig {

    /**
     * No constructor sets the key, so setUserId must run before the row is saved.
     */
    @DatabaseField(columnName = "cuserid", id = true)
    private String userId;
    /**
     * The three switches have no column default and start at 0 in a new instance.
     */
    @DatabaseField(columnName = "ihideadvertising")
    private int hideAdvertising;
    @DatabaseField(columnName = "ishowmic")
    private int showMic;
    @DatabaseField(columnName = "iskiplaunchpage")
    private int skipLaunchPage;
    /**
     * RawSync.merge finds this field by its column name cwritedate, so the different Java name
     * writeDate does not matter there.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;
    /**
     * RawSync lifts and queries this column by the name iversion, which the field here happens to
     * share.
     */
    @DatabaseField(columnName = "iversion")
    private long iversion;
    @DatabaseField(columnName = "operatortype")
    private int operatorType;

    public PrivilegeConfig() {
    }

    public int getHideAdvertising() {
        return hideAdvertising;
    }

    public int getShowMic() {
        return showMic;
    }

    public int getSkipLaunchPage() {
        return skipLaunchPage;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setHideAdvertising(int hideAdvertising) {
        this.hideAdvertising = hideAdvertising;
    }

    public void setShowMic(int showMic) {
        this.showMic = showMic;
    }

    public void setSkipLaunchPage(int skipLaunchPage) {
        this.skipLaunchPage = skipLaunchPage;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public void setIversion(long iversion) {
        this.iversion = iversion;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_privilege_config", daoClass = JZDao.class)
    public static class Raw {
        @DatabaseField(columnName = "cuserid", id = true)
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "ihideadvertising")
        @JsonProperty("ihideadvertising")
        public int hideAdvertising;
        @DatabaseField(columnName = "ishowmic")
        @JsonProperty("ishowmic")
        public int showMic;
        @DatabaseField(columnName = "iskiplaunchpage")
        @JsonProperty("iskiplaunchpage")
        public int skipLaunchPage;
        @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        @JsonProperty("cwritedate")
        public Date writeDate;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long iversion;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operatorType;
    }
}
