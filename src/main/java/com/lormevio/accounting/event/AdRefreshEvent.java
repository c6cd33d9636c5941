package com.lormevio.accounting.event;

/**
 * Posted on the app bus when the ad content shown on the main screen should be loaded again.
 */
public class AdRefreshEvent {
}
