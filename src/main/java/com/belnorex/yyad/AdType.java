/*
 * Maps each numeric ad type code from the service to an enum constant and to the AdItem subclass
 * its items are read into. fromType scans the constants in declaration order for the code, and
 * getDataClass builds on it, so an unknown code yields null from both instead of an exception.
 */
package com.belnorex.yyad;

import com.belnorex.yyad.addata.ActivityData;
import com.belnorex.yyad.addata.AdItem;
import com.belnorex.yyad.addata.BannerData;
import com.belnorex.yyad.addata.BlockData;
import com.belnorex.yyad.addata.CheckData;
import com.belnorex.yyad.addata.DljData;
import com.belnorex.yyad.addata.FoundationData;
import com.belnorex.yyad.addata.GridData;
import com.belnorex.yyad.addata.HScrollData;
import com.belnorex.yyad.addata.LinkData;
import com.belnorex.yyad.addata.ListData;
import com.belnorex.yyad.addata.NoticeData;
import com.belnorex.yyad.addata.PublicityData;
import com.belnorex.yyad.addata.ScratchData;
import com.belnorex.yyad.addata.ShareMoneyData;
import com.belnorex.yyad.addata.TopicData;
import com.belnorex.yyad.addata.XzbData;
import com.belnorex.yyad.addata.YouDaoData;

/**
 * Kinds of ad, by the type code the ad service sends, each with the item class its items are
 * read as.
 */
public enum AdType {
    H_SCROLL(1, HScrollData.class),
    NOTICE(2, NoticeData.class),
    BANNER(3, BannerData.class),
    BLOCK(4, BlockData.class),
    GRID(5, GridData.class),
    LIST(6, ListData.class),
    LINK(7, LinkData.class),
    PUBLICITY(8, PublicityData.class),
    /**
     * Codes 9 and 10 share ScratchData, as do 14 and 15 (XzbData) and 16 and 17 (DljData); only
     * the enum constant tells such pairs apart.
     */
    SCRATCH(9, ScratchData.class),
    SCRATCH_CUSTOM(10, ScratchData.class),
    CHECK(11, CheckData.class),
    TOPIC(12, TopicData.class),
    ACTIVITY(13, ActivityData.class),
    XZB_ONE(14, XzbData.class),
    XZB_TWO(15, XzbData.class),
    DLJ_H(16, DljData.class),
    DLJ_V(17, DljData.class),
    YOU_DAO(18, YouDaoData.class),
    SHARE_MONEY(19, ShareMoneyData.class),
    FOUNDATION(20, FoundationData.class);

    private final int code;
    private final Class<? extends AdItem> dataClass;

    AdType(int code, Class<? extends AdItem> dataClass) {
        this.code = code;
        this.dataClass = dataClass;
    }

    public int getCode() {
        return code;
    }

    /** The type with this code, or null for a code this module does not know. */
    public static AdType fromType(int code) {
        // A linear scan over the twenty constants; each code appears once, so the first match is
        // the only one. For example, code 12 returns TOPIC, while 0 or 21 return null.
        for (AdType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    public static Class<? extends AdItem> getDataClass(int code) {
        AdType type = fromType(code);
        return type == null ? null : type.dataClass;
    }
}
