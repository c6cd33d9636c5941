package com.lormevio.accounting.event;

/** Posted when a comment has been published. */
public class CommentAddedEvent {
}
