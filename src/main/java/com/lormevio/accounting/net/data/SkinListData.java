/*
 * Holds the list of skin details. getSkins returns the stored list, which is null until set.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.SkinDetailData;

import java.util.List;

/** The skins the server offers. */
public class SkinListData {
    private List<SkinDetailData> skins;

    public List<SkinDetailData> getSkins() {
        return skins;
    }
}
