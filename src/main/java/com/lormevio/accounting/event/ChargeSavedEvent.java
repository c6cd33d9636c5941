package com.lormevio.accounting.event;

/** Posted when a charge has been saved from a web page. */
public class ChargeSavedEvent {
}
