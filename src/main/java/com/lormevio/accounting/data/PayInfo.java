package com.lormevio.accounting.data;

/** An order the server opened: the page where it is paid. */
public class PayInfo {
    private String payUrl;

    /**
     * Null until the field is filled in, since there is no setter.
     */
    public String getPayUrl() {
        return payUrl;
    }
}
