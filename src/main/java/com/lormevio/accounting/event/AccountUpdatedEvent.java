package com.lormevio.accounting.event;

/** Posted when a fund account has been updated. */
public class AccountUpdatedEvent {
}
