package com.lormevio.accounting.event;

/**
 * Posted on the app bus once the mine tab's intro guide has been shown.
 */
public class IntroShownEvent {
}
