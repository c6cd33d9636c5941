package com.lormevio.accounting.event;

/** Posted when the account tree has changed. */
public class AccountTreeEvent {
}
