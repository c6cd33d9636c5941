/*
 * Maps the built-in category table to an object with getters only; ORMLite fills all five fields
 * through the no-arg constructor, and there are no setters, so code cannot change a loaded row.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * A built-in category of older versions, kept to convert old rows.
 */
@DatabaseTable(tableName = "bk_bill_type", daoClass = JZDao.class)
public class BillType {

    @DatabaseField(columnName = "cbillid", id = true)
    private String billId;
    @DatabaseField(columnName = "cname")
    private String name;
    /**
     * The column name is kept exactly as spelled in the table; renaming it would break the
     * mapping.
     */
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "ccolor")
    private String color;
    @DatabaseField(columnName = "itype")
    private int type;

    public BillType() {
    }

    public String getBillId() {
        return billId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public int getType() {
        return type;
    }

}
