/*
 * Holds the four texts of a check-in card on top of the shared AdItem fields, with one getter each
 * and no setters.
 */
package com.belnorex.yyad.addata;

/**
 * A check-in card: content, description, memo and a button.
 */
public class CheckData extends AdItem {
    private String content;
    private String desc;
    private String memo;
    private String buttonText;

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public String getMemo() {
        return memo;
    }

    public String getButtonText() {
        return buttonText;
    }
}
