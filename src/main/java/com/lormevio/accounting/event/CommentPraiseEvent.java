package com.lormevio.accounting.event;

/** Posted when a comment has been praised or unpraised. */
public class CommentPraiseEvent {
    public String commentId;
    public boolean praised;
    public int praiseCount;

    /**
     * praised is the new state; praiseCount is carried as given, not worked out here.
     */
    public CommentPraiseEvent(String commentId, boolean praised, int praiseCount) {
        this.commentId = commentId;
        this.praised = praised;
        this.praiseCount = praiseCount;
    }
}
