package com.lormevio.accounting.event;

/** Posted when the data shown has changed. */
public class DataChangedEvent {
}
