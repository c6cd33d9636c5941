package com.belnorex.yyad.model;

/** Where a paged list stands: the page shown, the total count and the number of pages. */
public class PageInfo {
    /**
     * More pages remain while pageNow < totalPage, and the next request is for pageNow + 1. For
     * example, pageNow 3 of 3 ends paging.
     */
    private int pageNow;
    private int totalCount;
    private int totalPage;

    public int getPageNow() {
        return pageNow;
    }

    public void setPageNow(int pageNow) {
        this.pageNow = pageNow;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

}
