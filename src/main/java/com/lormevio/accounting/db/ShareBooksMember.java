/*
 * Maps one row of bk_share_books_member, linking a member id to a book id with a state, a nickname
 * and an icon path. The outer class is read-only here, with getters only, and getUserId returns
 * the cmemberid column. The nested Raw class maps the same table under JSON names for sync. Unlike
 * the outer class, it exposes the generated _id.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.jsoniter.annotation.JsonProperty;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * Membership of a user in a shared book; istate 0 is a current member, 1 one taken out.
 */
@DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
public class ShareBooksMember {

    /**
     * Generated by the database on insert; the outer class gives no way to read it.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "cmemberid")
    private String memberId;
    @DatabaseField(columnName = "istate")
    private int state;
    @DatabaseField(columnName = "cnickname")
    private String name;
    @DatabaseField(columnName = "cicon")
    private String imagePath;
    @DatabaseField(columnName = "iversion")
    private long version;
    @DatabaseField(columnName = "operatortype")
    private int operationType;

    public ShareBooksMember() {
    }

    /**
     * The member's user id.
     */
    public String getUserId() {
        // Backed by the cmemberid column, not by a column named for the user.
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getState() {
        return state;
    }

    /**
     * Flat mapping of the same table for sync, with the JSON names of the columns; foreign rows are plain id strings here.
     */
    @DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
    public static class Raw {
        /**
         * Carries the same generated _id as the outer class, so sync can match rows by it under
         * the JSON name _id.
         */
        @DatabaseField(columnName = "_id", generatedId = true)
        @JsonProperty("_id")
        public long id;
        @DatabaseField(columnName = "cbooksid")
        @JsonProperty("cbooksid")
        public String booksId;
        @DatabaseField(columnName = "cmemberid")
        @JsonProperty("cmemberid")
        public String memberId;
        @DatabaseField(columnName = "istate")
        @JsonProperty("istate")
        public int state;
        @DatabaseField(columnName = "cnickname")
        @JsonProperty("cnickname")
        public String name;
        @DatabaseField(columnName = "cicon")
        @JsonProperty("cicon")
        public String imagePath;
        @DatabaseField(columnName = "iversion")
        @JsonProperty("iversion")
        public long version;
        @DatabaseField(columnName = "operatortype")
        @JsonProperty("operatortype")
        public int operationType;
    }
}
