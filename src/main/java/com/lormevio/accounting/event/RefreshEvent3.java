package com.lormevio.accounting.event;

/** Asks the screens to reload. */
public class RefreshEvent3 {
}
