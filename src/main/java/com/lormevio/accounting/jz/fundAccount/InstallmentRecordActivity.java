/*
 * Shows a credit account's installment records in two swipeable tabs, transaction installments
 * first and bill installments second. The caller builds the launch intent with newIntent. onCreate
 * reads the account, credit details and installment type back from the intent, then builds the
 * tabs and opens the one matching the type. The public getters return the account and credit
 * details read from the intent.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TabPagerAdapter;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InstallmentRecordActivity extends BaseActivity {

    public static final int TYPE_CHARGE = 0x10;
    public static final int TYPE_BILL = 0x11;
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    public static final String EXTRA_CREDIT = "PARAM_CREDIT";
    public static final String EXTRA_TYPE = "PARAM_TYPE";
    private FundAccount account;
    private CreditExtra credit;
    private @InstallmentType
    int type;
    private TabPagerAdapter pagerAdapter;

    /**
     * Stores the account, credit details and type under the EXTRA_* keys that readArguments reads
     * back; the account and credit are read with getParcelableExtra.
     */
    public static Intent newIntent(Context context, FundAccount account, CreditExtra credit, @InstallmentType int type) {
        Intent intent = new Intent(context, InstallmentRecordActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_CREDIT, credit);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installment_record);

        readArguments(getIntent());

        initTabs();
    }

    private void readArguments(Intent intent) {
        account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        credit = intent.getParcelableExtra(EXTRA_CREDIT);
        // If the type extra is missing, it falls back to TYPE_BILL, which opens the second tab.
        type = intent.getIntExtra(EXTRA_TYPE, TYPE_BILL);
        // Only the account is checked here; a null credit is kept and returned as is by getCredit.
        if (account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.installment_type);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.installment_pager);
        tabLayout.setupWithViewPager(viewPager);

        final FragmentManager manager = getSupportFragmentManager();
        // The order of these arrays fixes the tab indices: 0 is transaction installments and 1 is
        // bill installments. The tab selection below depends on that order, so the two arrays must
        // stay aligned.
        final String[] classes = {
                ChargeInstallmentFragment.class.getName(),
                BillInstallmentFragment.class.getName()
        };
        final String[] titles = {"交易分期", "账单分期"};
        pagerAdapter = new TabPagerAdapter(manager, this, classes, titles);
        viewPager.setAdapter(pagerAdapter);
        // TYPE_CHARGE (0x10) selects index 0; TYPE_BILL (0x11) or any other value selects index 1.
        viewPager.setCurrentItem(type == TYPE_CHARGE ? 0 : 1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                viewPager.setCurrentItem(position);
            }
        });
    }

    public FundAccount getAccount() {
        return account;
    }

    public CreditExtra getCredit() {
        return credit;
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface InstallmentType {
    }

}
