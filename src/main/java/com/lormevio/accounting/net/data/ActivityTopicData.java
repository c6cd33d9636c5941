/*
 * Read-only list of activity topics. getItems returns the stored list itself, which is null until
 * set.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class ActivityTopicData {
    private List<ActivityTopicItem> items;

    public List<ActivityTopicItem> getItems() {
        return items;
    }

    /**
     * One topic: id, title and uri strings, plus an int type that reads 0 when unset.
     */
    public static class ActivityTopicItem {
        private String id;
        private String title;
        private int type;
        private String uri;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getUri() {
            return uri;
        }
    }
}
