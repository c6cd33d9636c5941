package com.lormevio.accounting.event;

/** Posted when a fund account has been deleted. */
public class AccountDeletedEvent {
}
