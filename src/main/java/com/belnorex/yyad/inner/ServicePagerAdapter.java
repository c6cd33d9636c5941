package com.belnorex.yyad.inner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment per service tab, made once from its class name and kept, so every getItem call
 * for a position returns the same fragment.
 */
public class ServicePagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;
    private final List<String> titles = new ArrayList<>();

    public ServicePagerAdapter(FragmentManager manager, AppCompatActivity activity, String[] classNames, List<String> titles) {
        super(manager);
        fragments = new Fragment[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Every fragment is created up front, so each class needs a public no-argument
            // constructor.
            fragments[i] = Fragment.instantiate(activity, classNames[i]);
        }
        // Copied, so later changes to the caller's list do not affect the tab titles.
        this.titles.addAll(titles);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the kept instance, so repeated calls for one position give the same fragment
        // rather than a new one.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A titles list shorter than the class list gives null for the later tabs instead of
        // throwing.
        return position < titles.size() ? titles.get(position) : null;
    }
}
