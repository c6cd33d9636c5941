package com.lormevio.accounting.event;

import com.lormevio.accounting.data.ReplyItem;

/**
 * Mutable pairing of a display name with its reply.
 */
public class NamedItem {
    public String name;
    public ReplyItem item;

    public NamedItem(String name, ReplyItem item) {
        this.name = name;
        this.item = item;
    }
}
