/*
 * Turns a list of fragments into ViewPager pages: page n is the list's nth fragment, and the page
 * count is the list's current size.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager made from a fixed list of fragments.
 */
public class FragmentsPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    /**
     * Only the reference is kept, so changes made to the caller's list later are what the pager
     * sees.
     */
    private final List<T> fragments;

    public FragmentsPagerAdapter(FragmentManager fm, List<T> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
