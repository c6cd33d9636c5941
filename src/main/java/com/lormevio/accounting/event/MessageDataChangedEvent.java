package com.lormevio.accounting.event;

/** Posted when the cached messages have changed. */
public class MessageDataChangedEvent {
}
