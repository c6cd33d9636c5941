/*
 * Feeds a ViewPager from two parallel lists, fragments and titles. getItem casts each stored item
 * to Fragment, so every item must be one. getPageTitle returns null for positions without a title.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter<T> extends android.support.v4.app.FragmentPagerAdapter {

    private final List<T> items = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * This constructor adds no titles, so getPageTitle returns null for any position until titles are
     * added through addFragment.
     */
    public TabFragmentAdapter(FragmentManager fm, List<T> items) {
        super(fm);
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds to both lists together, so positions added here always have a title; the adapter is not
     * notified here.
     */
    public void addFragment(T item, String title) {
        this.items.add(item);
        this.titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // Throws ClassCastException if the stored item is not a Fragment.
        return (Fragment) this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < this.titles.size() ? this.titles.get(position) : null;
    }
}
