/*
 * Describes one tab page in one of two shapes, and the constructor used decides which. The
 * single-page constructor sets the fragment class and arguments and leaves children null. The list
 * constructor sets children and leaves the fragment class and arguments null. The grouped flag
 * records which shape was built. Title, icon strings and the dot flag are mutable display state,
 * set after construction through the setters.
 */
package com.lormevio.accounting.data;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * One page of the main screen's bottom tabs: either a single fragment class with its arguments,
 * or a group of child pages shown under one tab. The tag names the page's fragment.
 */
public class FragmentInfo {
    public final Class<? extends Fragment> fragmentClass;
    public final Bundle args;
    public final String tag;
    /**
     * True only when the list constructor was used, so callers can branch on it instead of
     * null-checking fragmentClass or children.
     */
    public final boolean grouped;
    public final List<FragmentInfo> children;

    private String title;
    private String normalIcon;
    private String selectedIcon;
    /**
     * A second pair of icon strings kept apart from normal/selected; nothing in this class picks
     * between the two pairs.
     */
    private String altNormalIcon;
    private String altSelectedIcon;
    /**
     * Starts false until setDotVisible is called.
     */
    private boolean dotVisible;

    public FragmentInfo(Class<? extends Fragment> fragmentClass, Bundle args, String tag) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.tag = tag;
        this.grouped = false;
        this.children = null;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show up in children.
     */
    public FragmentInfo(List<FragmentInfo> children, String tag) {
        this.fragmentClass = null;
        this.args = null;
        this.tag = tag;
        this.grouped = true;
        this.children = children;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNormalIcon() {
        return normalIcon;
    }

    public void setNormalIcon(String normalIcon) {
        this.normalIcon = normalIcon;
    }

    public String getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public String getAltNormalIcon() {
        return altNormalIcon;
    }

    public void setAltNormalIcon(String altNormalIcon) {
        this.altNormalIcon = altNormalIcon;
    }

    public String getAltSelectedIcon() {
        return altSelectedIcon;
    }

    public void setAltSelectedIcon(String altSelectedIcon) {
        this.altSelectedIcon = altSelectedIcon;
    }

    public boolean isDotVisible() {
        return dotVisible;
    }

    public void setDotVisible(boolean dotVisible) {
        this.dotVisible = dotVisible;
    }
}
