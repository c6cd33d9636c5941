package com.lormevio.accounting.event;

/** Posted when the account tree has changed: its background, which the tree screen takes again. */
public class AccountTreeEvent extends TreeBackgroundEvent {
}
