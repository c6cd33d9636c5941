/*
 * Wraps a list of pushed messages, each with an id, title, date, image address and jump address.
 */
package com.lormevio.accounting.data;

import java.util.List;

public class PushMessageListData {
    /**
     * There is no initializer or setter, so getMessages returns null until a deserializer fills
     * it.
     */
    private List<PushMessageItem> messages;

    public List<PushMessageItem> getMessages() {
        return messages;
    }

    /**
     * Static nested, so items can be created without a PushMessageListData instance.
     */
    public static class PushMessageItem {
        private String id;
        private String title;
        private String date;
        private String imageUrl;
        private String jumpUrl;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * An http(s) page, or an app address in which "pkg" stands for the app's package.
         */
        public String getJumpUrl() {
            // Returned exactly as stored: the "pkg" placeholder is not replaced here.
            return jumpUrl;
        }
    }
}
