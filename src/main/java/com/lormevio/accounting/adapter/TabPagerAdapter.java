/*
 * A fragment pager that records the tag of each fragment it places in the container. getItem can
 * then return a fragment already held by the FragmentManager instead of building a new one from
 * its class name. Page titles come from the titles array. The page count is fixed at 2, so both
 * arrays need at least two entries.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private Context context;
    private String[] titles;
    private String[] fragmentTags;
    private String[] fragmentClasses;
    private FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm, Context context, String[] fragmentClasses, String[] titles) {
        super(fm);
        fragmentManager = fm;
        this.context = context;
        this.fragmentClasses = fragmentClasses;
        this.titles = titles;
        fragmentTags = new String[fragmentClasses.length];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The tag is recorded after the base class has added or reattached the fragment, so
        // getItem can later look it up.
        fragmentTags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Clearing the slot means that a later getItem for this position builds a fresh fragment
        // from its class name.
        fragmentTags[position] = null;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Before a position is first instantiated, its tag slot is still null.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
        if (fragment == null)
            fragment = Fragment.instantiate(context, fragmentClasses[position]);
        return fragment;
    }

    @Override
    public int getCount() {
        // This stays 2 however long the class and title arrays are.
        return 2;
    }
}
