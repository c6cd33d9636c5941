package com.lormevio.accounting.data;

import java.util.List;

/** The app's released versions, newest first. */
public class VersionList {
    /**
     * Nothing here initializes this field, and the getter does not replace null the way
     * TopicInfo.getHyperlinkMark does.
     */
    private List<VersionItem> list;

    public List<VersionItem> getList() {
        return list;
    }

    /** One release: its version, date, headline and the page that describes it. */
    public static class VersionItem {
        private String version;
        /**
         * The date is kept as text, and no parsing is done here.
         */
        private String updateDate;
        private String title;
        private String detailUrl;

        public String getVersion() {
            return version;
        }

        public String getUpdateDate() {
            return updateDate;
        }

        public String getTitle() {
            return title;
        }

        public String getDetailUrl() {
            return detailUrl;
        }
    }
}
