package com.lormevio.accounting.event;

/** Posted when a page of a topic has been selected. */
public class PageSelectedEvent {
    public int type;

    /**
     * type tells which page of the topic was selected.
     */
    public PageSelectedEvent(int type) {
        this.type = type;
    }
}
