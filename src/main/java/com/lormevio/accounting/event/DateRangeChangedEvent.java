package com.lormevio.accounting.event;

/** Posted when the screens must draw their date range again. */
public class DateRangeChangedEvent {
}
