package com.lormevio.accounting.data;

/**
 * A parent category as listed for a book: its id, name, the names of the categories under it
 * and their count.
 */
public class CategoryItem {

    private final String id;
    private final String name;
    private final String detail;
    private final int count;

    public CategoryItem(String id, String name, String detail, int count) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the same id as getId, under the name other readers ask for.
     */
    public String getCategoryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * getName, getCategoryName and getTitle all return the same name.
     */
    public String getCategoryName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public int getCount() {
        return count;
    }
}
