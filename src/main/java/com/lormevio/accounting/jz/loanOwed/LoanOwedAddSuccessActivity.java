/*
 * Shows a confirmation screen after a loan or debt record is created, with an ad slot chosen by
 * record type. The finish button and the back key both go through onBackPressed, which closes this
 * screen and opens the new record's detail screen.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdView;
import com.belnorex.yyad.addata.AdData;

import java.util.List;

public class LoanOwedAddSuccessActivity extends BaseActivity {

    /**
     * Private keys, so getStartIntent is the only way to build a valid start intent.
     */
    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_IS_LOAN_TYPE = "PARAM_IS_LOAN_TYPE";

    public static Intent getStartIntent(Context context, String loanOwedId, boolean isLoanType) {
        Intent intent = new Intent(context, LoanOwedAddSuccessActivity.class);
        intent.putExtra(EXTRA_IS_LOAN_TYPE, isLoanType);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_add_success);
        // A missing flag defaults to true, so the screen treats the record as a loan;
        // onBackPressed uses the same default.
        final boolean isLoanType = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(isLoanType ? "借出款" : "欠款");
        final AdView adView = (AdView) findViewById(R.id.ad_loan_create_ok);
        final View noAdView = findViewById(R.id.ad_loan_create_none);
        // The position string is also passed to updateData, so the view knows which slot it fills.
        final String position = isLoanType ? "complete_loan" : "complete_debt";
        AdManager.getAdByPosition(position, new AdManager.IAdDataCallback() {
            @Override
            public void onGetAd(List<AdData> list) {
                // Any non-null list, even an empty one, shows the ad view; only null switches to
                // the placeholder.
                if (list != null) {
                    adView.updateData(list, position);
                    noAdView.setVisibility(View.GONE);
                } else {
                    adView.setVisibility(View.GONE);
                    noAdView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Routing the button through onBackPressed keeps a single exit path, so both exits open
        // the detail screen.
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoanOwedAddSuccessActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Maps the flag to the detail screen's type: true gives 0 and false gives 1.
        int type = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true) ? 0 : 1;
        startActivity(LoanOwedDetailActivity.newIntent(asContext(), loanOwedId, type));
    }
}
