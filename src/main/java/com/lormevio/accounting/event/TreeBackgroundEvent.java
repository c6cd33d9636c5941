package com.lormevio.accounting.event;

/** Posted when the account tree background has changed. */
public class TreeBackgroundEvent {
}
