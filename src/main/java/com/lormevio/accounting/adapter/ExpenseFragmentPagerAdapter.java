/*
 * Serves the given expense fragments to a view pager, one page per array element in the order
 * passed, and titles each page by its position rather than by the fragment shown there.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lormevio.accounting.jz.expense.BaseExpenseFragment;

public class ExpenseFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private BaseExpenseFragment fragments[];

    /**
     * The varargs array is kept as passed, so its order fixes the page order and its length is
     * what getCount returns.
     */
    public ExpenseFragmentPagerAdapter(Context context, FragmentManager fm, BaseExpenseFragment... fragment) {
        super(fm);
        this.context = context;
        this.fragments = fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // Only position 0 gets the pending-reimbursement title; every other position, however many
        // pages there are, gets the settled title.
        switch (position) {
            case 0:
                title = "待报销";
                break;
            default:
                title = "领款结清";
                break;
        }
        return title;
    }
}
