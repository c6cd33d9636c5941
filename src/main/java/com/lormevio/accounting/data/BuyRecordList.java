/*
 * Carries the user's purchase list, each entry with its plan, pay time, amount as text and trade
 * status, and is read only through getters.
 */
package com.lormevio.accounting.data;

import java.util.List;

/** The user's VIP purchases. */
public class BuyRecordList {
    /**
     * Stays null unless something fills it, so callers check before iterating.
     */
    private List<BuyRecord> buyRecordList;

    public List<BuyRecord> getBuyRecordList() {
        return buyRecordList;
    }

    /** One purchase: plan, time, amount and trade status (1 paid, -1 failed). */
    public static class BuyRecord {
        private String buyType;
        private String payTime;
        private String payMoney;
        private int tradeStatus;

        public String getBuyType() {
            return buyType;
        }

        public String getPayTime() {
            return payTime;
        }

        public String getPayMoney() {
            return payMoney;
        }

        public int getTradeStatus() {
            return tradeStatus;
        }
    }
}
