/*
 * Maps one row of bk_search_history through ORMLite: a user id, the text searched for and a long
 * date, with the row id made by the database on insert. Other code fills the row through the
 * setters and reads back the user and the text. The date and the id have no getters here.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * A search text the user entered.
 */
@DatabaseTable(tableName = "bk_search_history", daoClass = JZDao.class)
public class SearchHistory {

    /**
     * Stays 0 until ORMLite inserts the row and writes the generated key back into this field.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "csearchstr")
    private String searchStr;
    @DatabaseField(columnName = "cdate")
    private long date;

    public SearchHistory() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSearchStr() {
        return searchStr;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public void setDate(long date) {
        this.date = date;
    }

}
