package com.lormevio.accounting.event;

/**
 * Posted on the app bus when the account list should show its loading state.
 */
public class LoadingEvent {
}
