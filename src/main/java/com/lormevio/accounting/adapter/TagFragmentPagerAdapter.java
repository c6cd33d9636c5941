/*
 * Keeps each page's Fragment in the FragmentManager under getItemTag, attaching an existing one
 * when found and adding getItem's result otherwise. All attach, add and detach calls between
 * startUpdate and finishUpdate go into one lazily begun transaction that finishUpdate commits at
 * once. setPrimaryItem gives menu visibility and the user-visible hint only to the current page.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 按tag查找并复用Fragment的PagerAdapter。
 */
public abstract class TagFragmentPagerAdapter extends PagerAdapter {

    protected final FragmentManager fragmentManager;
    protected FragmentTransaction curTransaction = null;
    private Fragment curFragment = null;

    public TagFragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract String getItemTag(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added into the container by its id, so a pager without an id cannot host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @SuppressLint("CommitTransaction")
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        final String tag = getItemTag(position);
        Fragment fragment;
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, tag);
        }
        // Every page other than the current one starts with its menu and visibility hint off until
        // setPrimaryItem selects it.
        if (fragment != curFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @SuppressLint("CommitTransaction")
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Detaching rather than removing keeps the fragment under its tag, so instantiateItem
        // later finds and reattaches it instead of calling getItem.
        curTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != curFragment) {
            if (curFragment != null) {
                curFragment.setMenuVisibility(false);
                curFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            curFragment = fragment;
        }
    }

    public Fragment getCurrentFragment() {
        return curFragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Committing now runs the batched changes before returning, and allowing state loss
            // avoids an exception when the host state is already saved.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved; restored fragments are found again through their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
