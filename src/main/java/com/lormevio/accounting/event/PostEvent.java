package com.lormevio.accounting.event;

/** A named event posted from a web page. */
public class PostEvent {
    public String name;

    /**
     * name is the event name as the web page sent it.
     */
    public PostEvent(String name) {
        this.name = name;
    }
}
