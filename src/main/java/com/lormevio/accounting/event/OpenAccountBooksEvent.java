package com.lormevio.accounting.event;

/**
 * Posted on the app bus to ask the main screen to open its account book drawer.
 */
public class OpenAccountBooksEvent {
}
