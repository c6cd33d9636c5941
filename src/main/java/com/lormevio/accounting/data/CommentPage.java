package com.lormevio.accounting.data;

import java.util.List;

/**
 * A comment with one page of its replies (newest first): the comment's writer, text, pictures,
 * praise state (1 praised by the user) and count, its reply count, and the paging of the replies
 * ({@code currentPage} is the next page to ask for).
 */
public class CommentPage {
    private String commentId;
    private String userId;
    private String userName;
    private String headUrl;
    private String commentTime;
    private String commentContent;
    private List<String> commentImgs;
    private int praiseCount;
    /**
     * Called praiseStatus here but praiseState in CommentInfo; in both, 1 means praised by the
     * user.
     */
    private int praiseStatus;
    /**
     * No setter here, unlike CommentInfo.
     */
    private int replyCount;
    private List<ReplyItem> replies;
    private int currentPage;
    private int pageSize;
    private int totalPage;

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

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getPraiseStatus() {
        return praiseStatus;
    }

    public void setPraiseStatus(int praiseStatus) {
        this.praiseStatus = praiseStatus;
    }

    public int getReplyCount() {
        return replyCount;
    }

    /**
     * Unlike CommentInfo.getReplies, this may return null.
     */
    public List<ReplyItem> getReplies() {
        return replies;
    }

    /**
     * Alias of getReplies.
     */
    public List<ReplyItem> getReplyList() {
        return getReplies();
    }

    /** The paging of the replies, as the list adapters keep it. */
    public PageData<ReplyItem> getPageState() {
        // Builds a new PageData on each call from copied ints, so changes to it never reach this
        // page's fields.
        return new PageData<>(currentPage, pageSize, totalPage);
    }
}
