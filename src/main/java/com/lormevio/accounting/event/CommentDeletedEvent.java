package com.lormevio.accounting.event;

/** Posted when a comment has been deleted. */
public class CommentDeletedEvent {
}
