package com.lormevio.accounting.event;

/**
 * Posted on the app bus by the new-logo intro when it has finished, so the start page can go on.
 */
public class NewLogoIntroEvent {
}
