/*
 * Shows the passed account's name and the given money text on a preview card, above a grid with
 * one gradient swatch per colour pair. Tapping a swatch writes that pair into the account, updates
 * the preview and returns the account as RESULT_OK under the same extra key, then closes. Without
 * an account in the intent the screen closes at once.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;

/**
 * Lets the user pick the card colours of a fund account from the "start,end" pairs of
 * books_funds_card_color. The account comes back with its colours set, everything else unchanged.
 */
public class FundAccountColorActivity extends BaseActivity {

    /**
     * Key for the money text, which is shown exactly as passed with no formatting here.
     */
    private static final String EXTRA_MONEY = "PARAM_MONEY";
    /** The same key as the add and edit screens use for the account. */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";

    /**
     * The parcel from the intent, changed in place when a colour is picked and then sent back as
     * the result.
     */
    private FundAccount account;
    /**
     * Entries like "start,end"; a grid position is an index into this array.
     */
    private String[] pairs;

    public static Intent createIntent(Context context, String money, FundAccount account) {
        Intent intent = new Intent(context, FundAccountColorActivity.class);
        intent.putExtra(EXTRA_MONEY, money);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_color);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("选择颜色");
        account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        if (account == null) {
            finish();
            return;
        }
        pairs = getResources().getStringArray(R.array.books_funds_card_color);
        ((TextView) findViewById(R.id.account_name)).setText(account.getAccountName());
        ((TextView) findViewById(R.id.account_money)).setText(getIntent().getStringExtra(EXTRA_MONEY));
        // The account's own colours go through parseColorSafe, while the resource pairs in the
        // grid use Color.parseColor directly.
        showPreview(account.getStartColor(), account.getEndColor());
        GridView grid = (GridView) findViewById(R.id.color_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pairs.length;
            }

            @Override
            public Object getItem(int position) {
                return pairs[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view gets a new drawable on every call, so it always shows the pair
                // for its current position.
                View view = convertView != null ? convertView : new View(parent.getContext());
                view.setMinimumHeight(AppUtils.dip2px(parent.getContext(), 48));
                String[] pair = pairs[position].split(",");
                view.setBackgroundDrawable(new GradientBackgroundDrawable(parent.getContext(), Color.parseColor(pair[0]), Color.parseColor(pair[1]), false));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] pair = pairs[position].split(",");
                account.setStartColor(pair[0]);
                // The plain colour follows the start colour, the same way the add screens set it.
                account.setColor(pair[0]);
                account.setEndColor(pair[1]);
                showPreview(pair[0], pair[1]);
                Intent data = new Intent();
                data.putExtra(EXTRA_FUND_ACCOUNT, account);
                // The caller reads the updated account back under EXTRA_FUND_ACCOUNT; no other
                // field of it was touched.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void showPreview(String start, String end) {
        findViewById(R.id.account_card).setBackgroundDrawable(new GradientBackgroundDrawable(this,
                AppUtils.parseColorSafe(start), AppUtils.parseColorSafe(end), false));
    }
}
