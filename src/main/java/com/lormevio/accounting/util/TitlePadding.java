package com.lormevio.accounting.util;

/**
 * Holds the callback a list uses to ask its page for more rows.
 */
public class TitlePadding {

    /**
     * Implemented by the page; the return value tells the list whether to keep asking.
     */
    public interface TitlePaddingListener {
        /** Loads the next rows; false when there are none left. */
        boolean loadMoreCharges();
    }
}
