package com.lormevio.accounting.data;

/** A topic in the topic lists: title, text, picture, share page and its comment and follower counts. */
public class TopicItem {
    private String topicId;
    private String title;
    private String content;
    private String imageUrl;
    private String linkUrl;
    private int commentCount;
    private int attentionCount;

    public String getTopicId() {
        return topicId;
    }

    /**
     * This returns the same field as getTopicId, so the two getters always agree.
     */
    public String getId() {
        return topicId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getAttentionCount() {
        return attentionCount;
    }
}
