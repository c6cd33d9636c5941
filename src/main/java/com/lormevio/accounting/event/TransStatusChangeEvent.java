package com.lormevio.accounting.event;

/** Posted when the translucent status bar setting has changed. */
public class TransStatusChangeEvent {
}
