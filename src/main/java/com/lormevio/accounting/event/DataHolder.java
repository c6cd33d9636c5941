package com.lormevio.accounting.event;

import com.lormevio.accounting.data.DataItem;

/**
 * Mutable holder for one data item; the field stays public and reassignable.
 */
public class DataHolder {
    public DataHolder(DataItem data) {
        this.data = data;
    }
    public DataItem data;
}
