package com.lormevio.accounting.data;

import java.util.List;

/** The VIP price configuration: the plans on sale, a headline and the rule page. */
public class VipInfo {
    private String title;
    private String ruleUrl;
    private List<VipType> vipTypes;

    public String getTitle() {
        return title;
    }

    public String getRuleUrl() {
        return ruleUrl;
    }

    /**
     * The list is returned as stored. It is null if the answer had none, and changes to it change
     * this object.
     */
    public List<VipType> getVipTypes() {
        return vipTypes;
    }

    /** One plan: the good id an order names, its prices and whether the screen has it selected. */
    public static class VipType {
        private String goodId;
        private String comboName;
        private String desc;
        /**
         * Both prices are kept as strings, and no arithmetic is done on them here.
         */
        private String nowPrice;
        private String price;
        /**
         * This flag is screen state only. Being transient, it is left out of any serialization
         * that honors the modifier, so it is false on a freshly parsed plan.
         */
        private transient boolean select;

        public String getGoodId() {
            return goodId;
        }

        public String getComboName() {
            return comboName;
        }

        public String getDesc() {
            return desc;
        }

        public String getNowPrice() {
            return nowPrice;
        }

        public String getPrice() {
            return price;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
