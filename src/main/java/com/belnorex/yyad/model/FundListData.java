/*
 * Holds a list of fund quotes, each a FundItem of text fields with getters and setters; nothing
 * here parses or checks the values.
 */
package com.belnorex.yyad.model;

import java.util.List;

/** Fund quotes asked for by fund code. */
public class FundListData {
    /**
     * Null until setItems is called; no empty list is made by default.
     */
    private List<FundItem> items;

    public List<FundItem> getItems() {
        return items;
    }

    public void setItems(List<FundItem> items) {
        this.items = items;
    }

    /**
     * Static, so an item can be made without an enclosing FundListData.
     */
    public static class FundItem {
        private String code;
        private String name;
        /**
         * Both rates are strings, returned exactly as stored, with no number parsing or rounding.
         */
        private String weekRate;
        private String yearRate;
        private String prefix;
        private String suffix;
        /**
         * desc1 and desc2 are independent texts; neither getter falls back to the other when one
         * is empty.
         */
        private String desc1;
        private String desc2;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getWeekRate() {
            return weekRate;
        }

        public void setWeekRate(String weekRate) {
            this.weekRate = weekRate;
        }

        public String getYearRate() {
            return yearRate;
        }

        public void setYearRate(String yearRate) {
            this.yearRate = yearRate;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getDesc1() {
            return desc1;
        }

        public void setDesc1(String desc1) {
            this.desc1 = desc1;
        }

        public String getDesc2() {
            return desc2;
        }

        public void setDesc2(String desc2) {
            this.desc2 = desc2;
        }
    }
}
