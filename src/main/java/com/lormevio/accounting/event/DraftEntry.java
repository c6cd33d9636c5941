package com.lormevio.accounting.event;

/**
 * Filled by either constructor: the comment plus position, or user name and comment id
 * plus position; the unused fields stay null.
 */
public class DraftEntry {
    public com.lormevio.accounting.data.CommentInfo comment;
    public String userName;
    public String commentId;
    public int position;

    public DraftEntry(com.lormevio.accounting.data.CommentInfo comment, int position) {
        this.comment = comment;
        this.position = position;
    }

    public DraftEntry(String userName, String commentId, int position) {
        this.userName = userName;
        this.commentId = commentId;
        this.position = position;
    }
}
