package com.lormevio.accounting.event;

/** Posted when the selection in the recycle bin has changed. */
public class RecycleSelectionEvent {
}
