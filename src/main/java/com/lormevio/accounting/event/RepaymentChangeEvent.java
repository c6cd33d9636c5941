package com.lormevio.accounting.event;

/** Posted when a repayment has changed. */
public class RepaymentChangeEvent {
}
