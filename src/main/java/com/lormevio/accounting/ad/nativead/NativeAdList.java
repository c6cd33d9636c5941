/*
 * Holds one page of native ads as plain fields with no logic: the page number, whether it is the
 * last page, and its items, each with a title, description, image and url; setters store and
 * getters return values unchanged.
 */
package com.lormevio.accounting.ad.nativead;

import java.util.List;

/** One page of native card ads. */
public class NativeAdList {
    private int page;
    /**
     * Set only through its setter; nothing here derives it from the page number or the item count.
     */
    private boolean lastPage;
    /**
     * Null until setItems is called; getItems returns this same list, not a copy.
     */
    private List<NativeAdItem> items;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public List<NativeAdItem> getItems() {
        return items;
    }

    public void setItems(List<NativeAdItem> items) {
        this.items = items;
    }

    public static class NativeAdItem {
        private String title;
        private String desc;
        private String image;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
