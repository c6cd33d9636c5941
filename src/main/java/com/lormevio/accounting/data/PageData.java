/*
 * Describes one page of a list: the items, the page index, the page size and the page count.
 */
package com.lormevio.accounting.data;

import java.util.List;

public class PageData<T> {
    private List<T> list;
    private int currentPage;
    private int pageSize;
    private int totalPage;

    public PageData() {
    }

    public PageData(int currentPage, int pageSize, int totalPage) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
        this.totalPage = totalPage;
    }

    /**
     * No constructor or setter here fills list, so it stays null unless a deserializer sets it.
     */
    public List<T> getList() {
        return list;
    }

    /**
     * Returns the currentPage field under a different name.
     */
    public int getPageIndex() {
        return currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
