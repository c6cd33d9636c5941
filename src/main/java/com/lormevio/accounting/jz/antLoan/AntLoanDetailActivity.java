/*
 * Shows a single loan with a header of totals computed from its charges and a list of those
 * charges. onCreate reads the loan id, and loadLoan fetches the loan into the loan field. That
 * callback sets the title, paints the header background and calls loadCharges, which first fills
 * the header through bindSummary and then hands the charges and the loan to the adapter. This
 * order matters because loadCharges, bindSummary and onClick all read loan. Bus events reload the
 * loan: DataChangedEvent2 always does, NameHolder and StringIntHolder only when they carry this
 * loan's id, and a StringIntHolder count of 2 closes the screen.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AntLoanDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.NameHolder;
import com.lormevio.accounting.event.StringIntHolder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;
import com.skin.core.SkinManager;

import java.util.List;
import java.util.Locale;

public class AntLoanDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_ANT_LOAN_ID = "PARAM_ANT_LOAN_ID";

    public static Intent newIntent(Context context, String loanId) {
        Intent intent = new Intent(context, AntLoanDetailActivity.class);
        intent.putExtra(EXTRA_ANT_LOAN_ID, loanId);
        return intent;
    }

    private View rootView;
    private View headerView;
    private AntLoanDetailAdapter adapter;
    /**
     * The loan field is null until the first successful load; onClick and bindSummary do nothing
     * while it is null.
     */
    private AntCashNowLoan loan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_loan_detail);
        initViews();

        Intent intent = getIntent();
        final String loanId = intent.getStringExtra(EXTRA_ANT_LOAN_ID);
        // A missing or empty loan id finishes the activity before any load or subscription.
        if (TextUtils.isEmpty(loanId)) {
            finish();
            return;
        }

        loadLoan(loanId);

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object e) throws Exception {

                if (e instanceof DataChangedEvent2) {
                    loadLoan(loanId);
                } else if (e instanceof NameHolder) {
                    if (loanId.equals(((NameHolder) e).name)) {
                        loadLoan(loanId);
                    }
                } else if (e instanceof StringIntHolder) {
                    StringIntHolder stringIntHolder = (StringIntHolder) e;
                    if (loanId.equals(stringIntHolder.text)) {
                        // A count of 2 for this loan closes the screen; any other count reloads
                        // it.
                        if (stringIntHolder.count == 2) {
                            finish();
                        } else {
                            loadLoan(loanId);
                        }
                    }
                }

            }
        }));
    }

    public void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.account_edit).setOnClickListener(this);
        findViewById(R.id.ant_loan_early_pay).setOnClickListener(this);

        headerView = findViewById(R.id.ant_loan_detail_header);
        // The toggle listener is attached while the header is still found through the activity
        // layout.
        ViewFinder.findView(headerView, R.id.arrow_iv_container).setOnClickListener(this);
        RecyclerView list = findViewById(R.id.content_list);
        // The header is detached from the RecyclerView's children so it can be passed to
        // AntLoanDetailAdapter as its header view.
        list.removeView(headerView);
        adapter = new AntLoanDetailAdapter(this, headerView);
        list.setAdapter(adapter);

    }

    /**
     * Does nothing before the loan is loaded. In the skin branch the corner radius of 30 is in
     * pixels, as GradientDrawable takes it.
     */
    public void paintAccountBackground() {
        if (loan != null) {
            FundAccount fund = loan.getThisFund().getFundAccount();
            // When SkinManager.getInstance().isSkinApplied() is false, the fund account's own start and end colors are used as a
            // gradient; otherwise a flat skin color with rounded corners is used.
            if (!SkinManager.getInstance().isSkinApplied()) {
                int startColor = AppUtils.parseColorSafe(fund.getStartColor());
                int endColor = AppUtils.parseColorSafe(fund.getEndColor());
                GradientBackgroundDrawable gbd = new GradientBackgroundDrawable(this,
                        startColor, endColor, false);
                View accountBg = ViewFinder.findView(headerView, R.id.account_bg);
                accountBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                accountBg.setBackgroundDrawable(gbd);
            } else {
                int color = AppUtils.getColorRes(this, R.color.skin_color_bg_fund_account_detail);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(color);
                gd.setCornerRadius(30);
                ViewFinder.findView(headerView, R.id.account_bg).setBackgroundDrawable(gd);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All three clicks, including the header toggle, are ignored until the loan has loaded.
        if (loan != null) {
            switch (v.getId()) {
                case R.id.account_edit:
                    startActivity(AddAntLoanActivity.createLoanIntent(this, loan.getLoanId()));
                    break;
                case R.id.ant_loan_early_pay:
                    startActivity(AntLoanEarlyPayActivity.newIntentWithLoan(this, loan.getLoanId(), false));
                    break;
                case R.id.arrow_iv_container:
                    toggleHeader();
                    break;
            }
        }
    }

    private void loadLoan(String loanId) {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().getLoanById(this, loanId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<AntCashNowLoan>>() {
                    @Override
                    public void accept(Optional<AntCashNowLoan> optional) throws Exception {
                        // An empty result closes the screen after a toast, so later steps never
                        // see a null loan from this path.
                        if (!optional.isPresent()) {
                            showToast("未找到借款数据");
                            finish();
                        } else {
                            loan = optional.get();
                            setTitle(loan.getThisFund().getFundAccount().getAccountName());

                            // The background is applied and the charges are loaded only after loan
                            // is set, because loadCharges reads loan.getLoanId().
                            paintAccountBackground();
                            loadCharges();
                        }
                    }
                })
        );

    }

    /**
     * Must run only after loan is set, since it reads loan.getLoanId(). The header totals are
     * bound before the adapter receives the same charge list.
     */
    private void loadCharges() {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().getLoanCharges(this, loan.getLoanId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                        bindSummary(chargeItemData);
                        adapter.setItems(chargeItemData, loan);
                    }
                })
        );

    }

    private void toggleHeader() {
        View header = ViewFinder.findView(headerView, R.id.ant_loan_header_detail);
        View arrowIv = ViewFinder.findView(headerView, R.id.arrow_iv_container);
        // Visible details are hidden and the arrow turns back to 0 degrees; hidden details are
        // shown and the arrow turns to 180.
        if (header.getVisibility() == View.VISIBLE) {
            header.setVisibility(View.GONE);
            arrowIv.animate().rotation(0).start();
        } else {
            header.setVisibility(View.VISIBLE);
            arrowIv.animate().rotation(180).start();
        }
    }

    /**
     * Builds the totals from the charge list. totalPay starts at the loan amount, and bill ids
     * "37" and "40" reduce it and add to principal. Ids "39" and "42" add to interest, and every
     * id except "4" adds to the paid-plus-repaid total. For a loan of 1000 with charges "37" 300,
     * "39" 20 and "4" 1000, the results are 700 remaining, 300 principal, 20 interest and 320
     * paid. Each charge needs a non-null bill id, because equals and switch are called on it.
     */
    private void bindSummary(List<ChargeItemData> chargeItems) {
        if (loan == null) return;

        double totalLoan = loan.getTotalLoan();
        double totalPayPlusRepay = 0d;
        double totalPayPrincipal = 0d;
        double totalPayInterest = 0d;
        double totalPay = totalLoan;

        if (chargeItems != null) {
            for (ChargeItemData cid : chargeItems) {
                String payoutType = cid.getBillId();
                if (!payoutType.equals("4")) {
                    totalPayPlusRepay += cid.getMoney();
                }
                switch (payoutType) {
                    case "37":
                    case "40":
                        totalPay -= cid.getMoney();
                        totalPayPrincipal += cid.getMoney();
                        break;
                    case "39":
                    case "42":
                        totalPayInterest += cid.getMoney();
                        break;
                }

            }
        }

        TextView currentLoan = ViewFinder.findView(headerView, R.id.ant_loan_current_loan);
        TextView totalLoanTv = ViewFinder.findView(headerView, R.id.ant_loan_total_loan);
        TextView totalPayTv = ViewFinder.findView(headerView, R.id.ant_loan_total_pay);
        TextView payDay = ViewFinder.findView(headerView, R.id.ant_loan_pay_date);
        TextView month = ViewFinder.findView(headerView, R.id.ant_loan_duration);
        TextView payType = ViewFinder.findView(headerView, R.id.ant_loan_pay_type);
        TextView rate = ViewFinder.findView(headerView, R.id.ant_loan_rate);
        TextView date = ViewFinder.findView(headerView, R.id.ant_loan_date);
        TextView payCapital = ViewFinder.findView(headerView, R.id.ant_loan_total_pay_capital);
        TextView payRate = ViewFinder.findView(headerView, R.id.ant_loan_total_pay_rate);
        TextView currentLoanTv2 = ViewFinder.findView(headerView, R.id.ant_loan_current_loan2);
        View finishMark = ViewFinder.findView(headerView, R.id.finish_mark);

        View earlyPayBtn = ViewFinder.findView(rootView, R.id.ant_loan_early_pay);
        TextView msgTip = ViewFinder.findView(headerView, R.id.msg_tip);
        View icTip = ViewFinder.findView(headerView, R.id.ic_tip);

        // The remaining debt is shown as a negative amount, so 700 left shows as -700; a paid-off
        // or overpaid loan shows 0.
        currentLoan.setText(AppUtils.formatMoney(totalPay > 0 ? -totalPay : 0));
        totalLoanTv.setText(AppUtils.formatMoney(totalLoan));
        totalPayTv.setText(AppUtils.formatMoney(totalPayPlusRepay));
        payDay.setText(formatText("每月%d日", loan.getThisFund().getRepayDate()));
        month.setText(formatText("%d个月", loan.getDuration()));
        payType.setText(AntCashNowLoan.getPayTypeName(loan.getPayType()));
        rate.setText(formatText("万%.2f", loan.getRate()));
        // Dashes in the start date are replaced with dots.
        date.setText(loan.getStartDate().replace('-', '.'));
        payCapital.setText(formatText("已还本金：%s", AppUtils.formatMoney(totalPayPrincipal)));
        payRate.setText(formatText("已还利息：%s", AppUtils.formatMoney(totalPayInterest)));
        currentLoanTv2.setText(AppUtils.formatMoney(totalPay > 0 ? -totalPay : 0));

        // The loan counts as paid off once the principal charges reach or exceed the loan amount,
        // so overpayment also shows the finish mark.
        boolean paySuccess = totalPay <= 0;
        finishMark.setVisibility(paySuccess ? View.VISIBLE : View.GONE);
        // 还清后不允许再还款
        earlyPayBtn.setVisibility(totalPay > 0 ? View.VISIBLE : View.GONE);

        // Three tip states: money still owed uses the secondary text color, overpayment uses the
        // third color, and an exact payoff hides both the tip and its icon.
        if (totalPay > 0) {
            msgTip.setVisibility(View.VISIBLE);
            icTip.setVisibility(View.VISIBLE);
            msgTip.setText("本金还清后欠款自动变为结清，以前还款记录流水可编辑。");
            msgTip.setTextColor(SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second"));
        } else if (totalPay < 0) {
            icTip.setVisibility(View.VISIBLE);
            msgTip.setVisibility(View.VISIBLE);
            msgTip.setText("已还本金多于借款金额，建议核对后修改原还款流水。");
            msgTip.setTextColor(SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third"));
        } else {
            icTip.setVisibility(View.GONE);
            msgTip.setVisibility(View.GONE);
        }
    }

    /**
     * Formats with the default locale, so digits and decimal marks follow the device setting.
     */
    private static String formatText(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
