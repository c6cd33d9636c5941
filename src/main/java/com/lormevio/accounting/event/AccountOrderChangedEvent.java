package com.lormevio.accounting.event;

/** Posted when the fund accounts have been put in another order. */
public class AccountOrderChangedEvent {
}
