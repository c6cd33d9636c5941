package com.lormevio.accounting.event;

/** Posted when charges have changed. */
public class ChargeChangeEvent {
}
