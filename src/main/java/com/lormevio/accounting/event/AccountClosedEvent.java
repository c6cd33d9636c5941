package com.lormevio.accounting.event;

/** Posted when the account shown has been closed. */
public class AccountClosedEvent {
}
