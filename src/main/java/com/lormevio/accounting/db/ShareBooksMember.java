package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * Membership of a user in a shared book; istate 0 is a current member, 1 one taken out.
 */
@DatabaseTable(tableName = "bk_share_books_member", daoClass = JZDao.class)
public class ShareBooksMember {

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
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

}
