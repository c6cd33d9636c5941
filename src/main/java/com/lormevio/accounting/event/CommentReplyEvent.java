package com.lormevio.accounting.event;

import com.lormevio.accounting.data.ReplyItem;

/** Posted when a reply has been added to the comment at the given list position. */
public class CommentReplyEvent {
    public final ReplyItem reply;
    public final int position;

    /**
     * position is the list position of the comment the reply belongs to.
     */
    public CommentReplyEvent(ReplyItem reply, int position) {
        this.reply = reply;
        this.position = position;
    }
}
