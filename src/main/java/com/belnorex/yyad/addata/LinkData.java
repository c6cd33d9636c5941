/*
 * Adds a single display text to the shared AdItem fields.
 */
package com.belnorex.yyad.addata;

/**
 * A text link.
 */
public class LinkData extends AdItem {
    private String text;

    public String getText() {
        return text;
    }
}
