/*
 * Maps one row of bk_share_books_friends_mark: for one user and one book, the mark set on a friend
 * id, with a row id generated on insert. Only the mark can be read here. ORMLite fills the other
 * columns when it loads the row.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * The name a user gives another member of a shared book.
 */
@DatabaseTable(tableName = "bk_share_books_friends_mark", daoClass = JZDao.class)
public class ShareBooksFriendsMark {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "cuserid")
    private String userId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "cfriendid")
    private String friendId;
    @DatabaseField(columnName = "cmark")
    private String mark;

    public ShareBooksFriendsMark() {
    }

    public String getMark() {
        return mark;
    }

}
