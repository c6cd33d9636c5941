/*
 * Maps one row of bk_image_upload through ORMLite, keyed by image id and holding the image's local
 * path, a date string, a sign string, a type, a reference count and two flags for upload and
 * thumbnail. Its accessors only store and return values, with no logic of their own.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

/**
 * A local image and its upload state; refcount counts the rows that use it.
 */
@DatabaseTable(tableName = "bk_image_upload", daoClass = JZDao.class)
public class ImageUpload {

    /**
     * Has no setter, so the key comes either from the one-argument constructor or from a loaded
     * row.
     */
    @DatabaseField(columnName = "imageid", id = true)
    private String imageId;
    @DatabaseField(columnName = "imagepath")
    private String imagePath;
    @DatabaseField(columnName = "imagedate")
    private String imageDate;
    @DatabaseField(columnName = "sign")
    private String sign;
    @DatabaseField(columnName = "type")
    private int imageType;
    /**
     * setRefCount only stores the given number. Any increment or decrement means a
     * read-modify-write by the caller followed by a save.
     */
    @DatabaseField(columnName = "refcount")
    private int refCount;
    /**
     * Unlike the other columns, this column name is mixed case.
     */
    @DatabaseField(columnName = "hasUpload")
    private boolean hasUpload;
    @DatabaseField(columnName = "hasthumb")
    private boolean hasThumb;

    public ImageUpload() {
    }

    public ImageUpload(String imageId) {
        this.imageId = imageId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageDate() {
        return imageDate;
    }

    public void setImageDate(String imageDate) {
        this.imageDate = imageDate;
    }

    public void setImageSign(String sign) {
        this.sign = sign;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public void setHasUpload(boolean hasUpload) {
        this.hasUpload = hasUpload;
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

}
