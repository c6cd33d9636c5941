package com.lormevio.accounting.event;

/** Asks a topic to reload a comment. */
public class TopicRefreshEvent {
    public String commentId;

    public TopicRefreshEvent(String commentId) {
        // commentId names the comment that the topic reloads.
        this.commentId = commentId;
    }
}
