package com.lormevio.accounting.event;

/** Posted when a message has been read. */
public class MessageReadEvent {
}
