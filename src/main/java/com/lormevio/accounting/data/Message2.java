package com.lormevio.accounting.data;

/** A message about the user's community posts: someone praised (type 1) or commented (type 2). */
public class Message2 {
    private String messageId;
    private int type;
    private String userId;
    private String nickname;
    private String headUrl;
    private String informationHeadUrl;
    /**
     * Kept as the text it was given; nothing here parses or orders it.
     */
    private String time;
    private String content;
    /**
     * Kept apart from nickname and content, and neither pair falls back on the other.
     */
    private String sourceNickname;
    private String sourceContent;
    /** The comment thread the message opens: the id of the comment it belongs to. */
    private String topicId;
    /** The comment that answered the user's post, the one a reply goes to. */
    private String commentId;
    /**
     * No setter here changes it, so the flag is only read.
     */
    private boolean read;

    public String getMessageId() {
        return messageId;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getInformationHeadUrl() {
        return informationHeadUrl;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public String getSourceNickname() {
        return sourceNickname;
    }

    public String getSourceContent() {
        return sourceContent;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCommentId() {
        return commentId;
    }

    public boolean isRead() {
        return read;
    }
}
