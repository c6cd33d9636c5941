/*
 * Maps the charge image table to an object with an id key, an image name and an int type; ORMLite
 * fills the three fields through the no-arg constructor, and only getters read them.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * An image attached to a charge.
 */
@DatabaseTable(tableName = "bk_charge_image", daoClass = JZDao.class)
public class ChargeImage {

    @DatabaseField(columnName = "imageid", id = true)
    private String imageId;
    @DatabaseField(columnName = "imagename")
    private String imageName;
    @DatabaseField(columnName = "imagetype")
    private int imageType;

    public ChargeImage() {
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public int getImageType() {
        return imageType;
    }

}
