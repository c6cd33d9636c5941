package com.lormevio.accounting.event;

import com.lormevio.accounting.data.ItemInfo;

/**
 * Mutable pairing of a display name with its item info.
 */
public class NamedItem {
    public String name;
    public ItemInfo item;

    public NamedItem(String name, ItemInfo item) {
        this.name = name;
        this.item = item;
    }
}
