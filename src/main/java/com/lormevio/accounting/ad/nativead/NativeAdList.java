package com.lormevio.accounting.ad.nativead;

import java.util.List;

public class NativeAdList {
    private List<NativeAdItem> items;
    private int page;
    private boolean lastPage;

    public List<NativeAdItem> getItems() {
        return items;
    }

    public int getPage() {
        return page;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public static class NativeAdItem {
        private String desc;
        private String image;
        private String title;
        private String url;

        public String getDesc() {
            return desc;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
