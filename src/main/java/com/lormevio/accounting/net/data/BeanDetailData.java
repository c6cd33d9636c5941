/*
 * Read-only list of bean records. getRecords returns the stored list, which is null until set.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class BeanDetailData {
    private List<BeanRecord> records;

    public List<BeanRecord> getRecords() {
        return records;
    }

    /**
     * One record. amount, type and totalBeans are ints that read 0 when unset, while time stays
     * raw text.
     */
    public static class BeanRecord {
        private int amount;
        private String message;
        private String time;
        private int type;
        private int totalBeans;

        public int getAmount() {
            return amount;
        }

        public String getMessage() {
            return message;
        }

        public String getTime() {
            return time;
        }

        public int getType() {
            return type;
        }

        public int getTotalBeans() {
            return totalBeans;
        }
    }
}
