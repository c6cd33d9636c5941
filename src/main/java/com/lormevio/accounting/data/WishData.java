package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Wish;

/** A wish with the money saved toward it so far. */
public class WishData {
    /**
     * Both fields are final, so a changed saved amount needs a new WishData.
     */
    private final Wish wish;
    private final double savedMoney;

    public WishData(Wish wish, double savedMoney) {
        this.wish = wish;
        this.savedMoney = savedMoney;
    }

    public Wish getWish() {
        return wish;
    }

    public double getSavedMoney() {
        return savedMoney;
    }
}
