package com.lormevio.accounting.event;

/** Asks for a reply to a comment. */
public class ReplyEvent {
    public String userName;
    public String commentId;

    /**
     * commentId names the comment to reply to; userName goes with it.
     */
    public ReplyEvent(String userName, String commentId) {
        this.userName = userName;
        this.commentId = commentId;
    }
}
