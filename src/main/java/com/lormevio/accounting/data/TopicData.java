package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/** Answer of a topic's detail. */
public class TopicData {
    /**
     * Nothing here initializes this field, so it stays null when the parsed answer has no topic.
     * The getter returns it as is.
     */
    private TopicInfo topicInfo;

    public TopicInfo getTopicInfo() {
        return topicInfo;
    }

    /**
     * A topic: title, share text ({@code context}), detail text with its links, cover picture,
     * share page, how many take part, and whether the user follows it ({@code status}).
     */
    public static class TopicInfo {
        private String title;
        private String context;
        private String detail;
        private String detailUrl;
        private String coverUrl;
        /**
         * This is the only field with a setter, so the comment count is the one value that can
         * change after parsing.
         */
        private int commentCount;
        private boolean status;
        private List<TopicLinkMark> hyperlinkMark;

        public String getTitle() {
            return title;
        }

        public String getContext() {
            return context;
        }

        public String getDetail() {
            return detail;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public boolean isStatus() {
            return status;
        }

        /** The links in the detail text; an empty list when it has none. */
        public List<TopicLinkMark> getHyperlinkMark() {
            // The list is created on first call and then kept. Later calls return the same list,
            // and anything added to it stays on this object.
            if (hyperlinkMark == null) {
                hyperlinkMark = new ArrayList<>();
            }
            return hyperlinkMark;
        }
    }

    /** A link in a topic's detail text: its character range and the in-app address it opens. */
    public static class TopicLinkMark {
        /**
         * These are positions into the enclosing topic's detail text. Nothing here checks them
         * against the length of that text.
         */
        private int start;
        private int end;
        private String linkAndroid;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getLinkAndroid() {
            return linkAndroid;
        }
    }
}
