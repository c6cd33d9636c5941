/*
 * Maps one bk_user_charge_relation row through ORMLite, pairing a charge id with a foreign id and
 * a type, plus the owner id and sync columns. Callers fill it through setters and read back the
 * relation id, charge id, foreign id and type. Raw maps the same table with public fields and JSON
 * names.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;
import com.lormevio.accounting.db.ormlite.JZDao;
import java.util.Date;

/**
 * Links a charge to the item (instalment, plan ...) it belongs to.
 */
@DatabaseTable(tableName = "bk_user_charge_relation", daoClass = JZDao.class)
public class UserChargeRelation {

    /**
     * Primary key set by the caller with setRelationId; the database does not generate it.
     */
    @DatabaseField(columnName = "relationid", id = true)
    private String relationId;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    /**
     * A plain id string with no foreign mapping, so ORMLite loads no charge row with it; foreignId
     * works the same way.
     */
    @DatabaseField(columnName = "chargeid")
    private String chargeId;
    @DatabaseField(columnName = "foreignid")
    private String foreignId;
    /**
     * Stored as a plain int; this class gives no meaning to its values.
     */
    @DatabaseField(columnName = "type")
    private int type;
    /**
     * Kept as text with millisecond precision.
     */
    @DatabaseField(columnName = "cwritedate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    /**
     * ORMLite needs this to build instances when reading rows.
     */
    public UserChargeRelation() {
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public int getType() {
        return type;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_user_charge_relation", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Every Raw field maps the same column as its counterpart above, so both classes read and
         * write the same rows; relationid stays caller-assigned.
         */
        @DatabaseField(columnName = "relationid", id = true)
        @JsonProperty("relationid")
        public String relationId;
        @DatabaseField(columnName = "cuserid")
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "chargeid")
        @JsonProperty("chargeid")
        public String chargeId;
        @DatabaseField(columnName = "foreignid")
        @JsonProperty("foreignid")
        public String foreignId;
        @DatabaseField(columnName = "type")
        @JsonProperty("type")
        public int type;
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
