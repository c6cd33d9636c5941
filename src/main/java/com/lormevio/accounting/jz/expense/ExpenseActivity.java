/*
 * Sets up two pages of BaseExpenseFragment, built with false and then true, under tabs bound to
 * the pager. Two buttons open the expense editor and the project management screen.
 */
package com.lormevio.accounting.jz.expense;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseFragmentPagerAdapter;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * The reimbursement hub: expenses still to be reimbursed and those settled, one page each, with
 * buttons to add an expense and to manage the projects.
 */
public class ExpenseActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("报销");
        ViewPager pager = (ViewPager) findViewById(R.id.expense_pager);
        // Page order follows the argument order, and the tabs take their titles and their count
        // from this adapter through setupWithViewPager.
        pager.setAdapter(new ExpenseFragmentPagerAdapter(this, getSupportFragmentManager(),
                BaseExpenseFragment.newInstance(false), BaseExpenseFragment.newInstance(true)));
        ((TabLayout) findViewById(R.id.expense_tabs)).setupWithViewPager(pager);
        findViewById(R.id.expense_add).setOnClickListener(this);
        findViewById(R.id.expense_project).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.expense_add:
                startActivity(ExpenseEditActivity.newChargeIntent(this, null));
                break;
            case R.id.expense_project:
                startActivity(new android.content.Intent(this, EPManageActivity.class));
                break;
        }
    }
}
