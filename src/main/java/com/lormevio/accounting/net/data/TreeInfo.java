/*
 * Read-only tree answer: days and rankPercent are ints, 0 when unset, plus a list of text lines.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class TreeInfo {
    private int days;
    private int rankPercent;
    private List<String> texts;

    public int getDays() {
        return days;
    }

    public int getRankPercent() {
        return rankPercent;
    }

    public List<String> getTexts() {
        return texts;
    }
}
