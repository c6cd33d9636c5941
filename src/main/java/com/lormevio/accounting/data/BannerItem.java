package com.lormevio.accounting.data;

import android.net.Uri;
import android.view.View;

/**
 * An entry of the mine page's menu (or of its header banners): icon (a resource, else an image
 * address), title, optional subtitle and value, red dot, and what a tap does.
 */
public class BannerItem {
    private final int iconRes;
    private final boolean inGroup;
    private final Uri iconUri;
    private boolean showDot;
    private final String title;
    private final String subTitle;
    private final String param;
    /**
     * Not final, so a tap action can be attached or swapped after construction.
     */
    private View.OnClickListener onClickListener;
    /**
     * Starts at 0 and changes only through setPhoneState.
     */
    private int phoneState;

    public BannerItem(int iconRes, boolean inGroup, Uri iconUri, boolean showDot, String title, String subTitle,
                      View.OnClickListener onClickListener) {
        this.iconRes = iconRes;
        this.inGroup = inGroup;
        this.iconUri = iconUri;
        this.showDot = showDot;
        this.title = title;
        this.subTitle = subTitle;
        // Only the value constructor sets param; menu and banner entries carry none.
        this.param = null;
        this.onClickListener = onClickListener;
    }

    /**
     * A menu entry that shows a value (the wallet balance, say).
     */
    public BannerItem(int iconRes, boolean inGroup, String title, String param, View.OnClickListener onClickListener) {
        this.iconRes = iconRes;
        this.inGroup = inGroup;
        // A value entry has no image address and no subtitle, and showDot starts false.
        this.iconUri = null;
        this.title = title;
        this.subTitle = null;
        this.param = param;
        this.onClickListener = onClickListener;
    }

    /**
     * A header banner: an image from the server.
     */
    public BannerItem(Uri iconUri, String title, String subTitle, View.OnClickListener onClickListener) {
        // Icon resource 0 means there is no resource icon, so the image address is used; banners
        // are never in a group and start without a dot.
        this(0, false, iconUri, false, title, subTitle, onClickListener);
    }

    public int getIconRes() {
        return iconRes;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public boolean isShowDot() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getParam() {
        return param;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public int getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(int phoneState) {
        this.phoneState = phoneState;
    }
}
