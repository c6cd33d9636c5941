package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a topic as the topic's comment list shows it: the writer, the text and pictures,
 * the praise state (1 praised by the user, 2 not) and count, and the latest replies.
 */
public class CommentInfo {
    private String commentId;
    private String userId;
    private String userName;
    private String headUrl;
    private String commentTime;
    private String commentContent;
    /**
     * Unlike the replies, this has no empty default and may be null.
     */
    private List<String> commentImgs;
    private int praiseCount;
    private int praiseState;
    private int replyCount;
    /**
     * Left null when absent; read it through getReplies, which puts an empty list in its place.
     */
    private List<ReplyItem> replies;

    public String getCommentId() {
        return commentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public List<String> getCommentImgs() {
        return commentImgs;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    /**
     * Only the praise and reply counts and the praise state change after load, so a shown comment
     * can be updated in place.
     */
    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getPraiseState() {
        return praiseState;
    }

    public void setPraiseState(int praiseState) {
        this.praiseState = praiseState;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /** The replies shown under the comment; an empty list when there are none, never null. */
    public List<ReplyItem> getReplies() {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        return replies;
    }
}
