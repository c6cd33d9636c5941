package com.lormevio.accounting.event;

/** Posted when a fixed finance product has been added, changed or deleted. */
public class FixedProductEvent {
    public int action;
    public String productId;

    /**
     * action tells add, change or delete; productId names the product.
     */
    public FixedProductEvent(int action, String productId) {
        this.action = action;
        this.productId = productId;
    }
}
