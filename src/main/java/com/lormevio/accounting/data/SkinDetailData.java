package com.lormevio.accounting.data;

/** One skin the server offers: its id, name and the file to download. */
public class SkinDetailData {
    private int skinId;
    private String skinName;
    private String skinUrl;

    /**
     * Zero until a value is filled in, since there is no setter.
     */
    public int getSkinId() {
        return skinId;
    }

    public String getSkinName() {
        return skinName;
    }

    public String getSkinUrl() {
        return skinUrl;
    }
}
