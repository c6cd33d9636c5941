/*
 * Read-only banner answer in three parts: one BannerInfo block and two lists, ad items and item
 * infos, each entry with image and link fields. Getters return the stored objects themselves, so
 * changing a returned list changes this model.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class BannerData {
    private BannerInfo bannerInfo;
    private List<BannerAdItem> adItems;
    private List<BannerItemInfo> itemInfos;

    public BannerInfo getBannerInfo() {
        return bannerInfo;
    }

    public List<BannerAdItem> getAdItems() {
        return adItems;
    }

    public List<BannerItemInfo> getItemInfos() {
        return itemInfos;
    }

    /**
     * An ad entry. nativeUri and needLogin are plain booleans, so they read false unless set.
     */
    public static class BannerAdItem {
        private String imageUrl;
        private String title;
        private String url;
        private boolean nativeUri;
        private boolean needLogin;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public boolean isNativeUri() {
            return nativeUri;
        }

        public boolean isNeedLogin() {
            return needLogin;
        }
    }

    /**
     * The single banner block. status is kept as a string, not as a number or flag.
     */
    public static class BannerInfo {
        private String imageUrl;
        private String linkUrl;
        private String status;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * A plain entry of the item list: image, link and title strings.
     */
    public static class BannerItemInfo {
        private String imageUrl;
        private String linkUrl;
        private String title;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getTitle() {
            return title;
        }
    }
}
