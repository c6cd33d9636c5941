package com.belnorex.yyad.addata;

/**
 * A topic: image, text and the topic it opens.
 */
public class TopicData extends AdItem {
    private String imageUrl;
    private String text;
    /**
     * When non-empty, TopicView opens the host's topic screen instead of the link.
     */
    private String topicId;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public String getTopicId() {
        return topicId;
    }
}
