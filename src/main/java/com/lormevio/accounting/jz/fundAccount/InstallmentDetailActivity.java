/*
 * Shows one installment charge of a credit account. It loads the repayment record tied to the
 * charge id, the charge itself and, for transaction installments, the list of installment charges,
 * then fills the header, summary and an expandable list. onCreate reads the two extras set by
 * createIntent and passes them to loadCharge. loadCharge bundles the query results into a
 * ChargeDetail and hands it to showDetail on success. showDetail also wires the expand toggle, row
 * taps that open a charge's own detail, and the edit button, which leaves this screen for the
 * editor matching the repayment type.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.InnerListView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Launch it through createIntent so both extras are set; if either is missing, loadCharge closes
 * the screen at once.
 */
public class InstallmentDetailActivity extends BaseActivity {

    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    /**
     * Builds the launch intent; fundAccount travels as a Parcelable extra and is read back in
     * onCreate with getParcelableExtra.
     */
    public static Intent createIntent(Context context, String chargeId, FundAccount fundAccount) {
        Intent detail = new Intent(context, InstallmentDetailActivity.class);
        detail.putExtra(EXTRA_CHARGE_ID, chargeId);
        detail.putExtra(EXTRA_ACCOUNT, fundAccount);
        return detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_detail);
        initToolbar();
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        FundAccount fundAccount = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        // Loading starts only after the layout is set, because showDetail looks up every view by
        // id in this layout.
        loadCharge(chargeId, fundAccount);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * 加载分期详情
     */
    private void loadCharge(final String chargeId, final FundAccount fundAccount) {
        // An empty or null charge id, or a missing account, leaves nothing to query, so the
        // activity closes without showing anything.
        if (TextUtils.isEmpty(chargeId) || fundAccount == null) {
            finish();
            return;
        }
        final DataManager dataManager = DataManager.getInstance();
        CreditChargeManager chargeManager = dataManager.getCreditChargeManager();
        // The chain starts from the repayment record for this charge id; the later queries depend
        // on it, because its repayment type decides whether the installment list is loaded.
        addDisposable(chargeManager.queryRepayment(this, chargeId)
                .flatMap(new Function<Optional<CreditRepayment>, SingleSource<ChargeDetail>>() {
                    @Override
                    public SingleSource<ChargeDetail> apply(Optional<CreditRepayment> repaymentOptional) throws Exception {
                        CreditRepayment repayment = repaymentOptional.orNull();

                        // A missing repayment record is turned into an error, so the failure
                        // consumer logs it and shows the read-failed toast instead of showDetail
                        // running with no data.
                        if (repayment == null) {
                            throw new NoSuchElementException("No value present");
                        }

                        ChargeRepository repository = dataManager.getChargeRepository();
                        // The charge may come back null here; showDetail reads its bill id, money
                        // and date without checking, so a missing charge is turned into an error.
                        UserCharge userCharge = repository.getChargeDetail(asContext(), chargeId).blockingGet().orNull();
                        if (userCharge == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        // Only type "2" gets a per-charge list, looked up by current user, this
                        // account's fund id and the repayment id, and resolved synchronously with
                        // blockingGet inside the flatMap step.
                        if (repayment.getRepaymentType().equals("2")) {       //交易分期
                            List<InstallmentCharge> charges = dataManager.getInstallmentChargeService().getInstallmentCharges(asContext(), JZApp.getCurrentUserId(), fundAccount.getFundId(), repayment.getRepaymentId()).blockingGet();
                            return Single.just(new ChargeDetail(repayment, userCharge, charges));
                        }

                        // Every other type, including bill installments, carries a null list,
                        // which later hides the toggle and skips the list setup in showDetail.
                        return Single.just(new ChargeDetail(repayment, userCharge, null));
                    }
                })
                .compose(JZApp.<ChargeDetail>workerSThreadChange())
                .subscribe(new Consumer<ChargeDetail>() {
                    @Override
                    public void accept(ChargeDetail chargeDetail) throws Exception {
                        showDetail(chargeDetail);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure in the chain ends here, including the
                        // NoSuchElementException thrown for a missing repayment or charge; the
                        // screen stays unfilled and only a toast is shown.
                        logger.d("getCreditRepaymentByChargeId failed->", throwable);
                        showToast("读取失败!");
                    }
                })
        );
    }

    /**
     * 显示分期详情
     */
    private void showDetail(ChargeDetail chargeDetail) {
        // Unpacks the bundle built in loadCharge; installments is null unless the repayment type
        // was "2".
        final CreditRepayment repayment = chargeDetail.repayment;
        final UserCharge charge = chargeDetail.charge;
        final List<InstallmentCharge> installments = chargeDetail.installments;
        TextView chargeMonthView = (TextView) findViewById(R.id.charge_month);
        TextView chargeMoneyView = (TextView) findViewById(R.id.charge_money);
        TextView typeHintView = (TextView) findViewById(R.id.type_hint);
        TextView moneyRateView = (TextView) findViewById(R.id.money_rate);
        TextView totalTimesView = (TextView) findViewById(R.id.total_times);
        TextView currentTimeView = (TextView) findViewById(R.id.current_time);
        TextView dateView = (TextView) findViewById(R.id.date);
        TextView accountTypeNameView = (TextView) findViewById(R.id.account_type_name);
        JZImageView accountTypeIconView = (JZImageView) findViewById(R.id.account_type_icon);
        final InnerListView chargeList = (InnerListView) findViewById(R.id.charge_list);
        final JZImageView toggle = (JZImageView) findViewById(R.id.toggle);

        // The month label comes from the repayment month, not the charge date; a repayment month
        // of March, for example, shows "03月".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(repayment.getRepaymentMonth());
        String month = DateUtils.formatDate(calendar.getTime(), "MM月");
        String billId = charge.getBillId();
        // The bill id picks the header wording; an id outside these four leaves the header text as
        // the layout defines it.
        if (billId.equals("11")) {   //本金
            chargeMonthView.setText(String.format("%s账单分期本金", month));

        } else if (billId.equals("12")) {//手续费
            chargeMonthView.setText(String.format("%s账单分期手续费", month));

        } else if (billId.equals("35")) {//本金
            chargeMonthView.setText(String.format("%s账单交易分期本金", month));

        } else if (billId.equals("36")) {//手续费
            chargeMonthView.setText(String.format("%s账单交易分期手续费", month));
        }

        final double money = charge.getMoney();
        chargeMoneyView.setText(AppUtils.formatMoneyGrouped(money));
        String totalMoney = AppUtils.formatMoneyGrouped(repayment.getRepaymentMoney());
        // The fee rate is stored as a fraction and scaled to a percentage, e.g. 0.006 becomes 0.6
        // before formatting; the percent sign is passed as an argument so the format string needs
        // no escaped %.
        String poundageRate = AppUtils.formatMoneyGrouped(repayment.getPoundageRate() * 100d);
        //账单分期
        if (repayment.getRepaymentType().equals("1")) {
            // Only type "1" gets the bill wording; every other type falls through to the
            // transaction wording.
            typeHintView.setText("账单分期明细");
            moneyRateView.setText(String.format("分期金额%s元，手续费率%s%s", totalMoney, poundageRate, "%"));
        }
        //交易分期
        else {
            typeHintView.setText("交易分期明细");
            moneyRateView.setText(String.format("分期流水总额%s元，手续费率%s%s", totalMoney, poundageRate, "%"));
        }


        totalTimesView.setText(String.format("%s期", repayment.getInstalmentCount()));
        // The period is one-based: when monthsBetween gives 0 because the charge falls in the
        // apply month, this shows period 1, and a result of 2 shows period 3.
        int currentPeriod = DateUtils.monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1;
        currentTimeView.setText(String.format("%s期", currentPeriod));

        dateView.setText(DateUtils.formatDate(charge.getDate()));
        // Account name and icon come from the account attached to the charge, not from the account
        // passed in the intent.
        accountTypeNameView.setText(charge.getFundAccount().getAccountName());
        accountTypeIconView.setImageName(charge.getFundAccount().getColorIcon());

        // Without an installment list the toggle is hidden and no adapter or click handlers are
        // set up, so tapping the header row does nothing.
        toggle.setVisibility(installments == null ? View.GONE : View.VISIBLE);
        if (installments != null) {
            final ChargeAdapter chargeAdapter = new ChargeAdapter(this);
            chargeList.setAdapter(chargeAdapter);
            chargeAdapter.addItems(installments, false);

            findViewById(R.id.type_hint_layout).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list's own visibility is the only expand state: tapping while it is
                    // visible hides it and turns the arrow to 180 degrees, tapping while hidden
                    // shows it and turns the arrow back to 0.
                    boolean expanded = chargeList.getVisibility() == View.VISIBLE;
                    chargeList.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    toggle.animate().rotation(expanded ? 180 : 0).setDuration(50)
                            .start();
                }
            });
            chargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The tapped position indexes the adapter's items, and that charge's id opens
                    // ChargeDetailActivity through its installment intent.
                    InstallmentCharge installmentCharge = chargeAdapter.getItems().get
                            (position);
                    Intent detail = ChargeDetailActivity.newInstallmentIntent(
                            asContext(), installmentCharge.getChargeId(), 1);
                    asContext().startActivity(detail);
                }
            });
        }

        // Edit opens the editor matching the repayment type and then finishes this activity, so
        // going back from the editor does not return here.
        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openNext;
                //账单分期
                if (repayment.getRepaymentType().equals("1")) {
                    openNext = InstallmentActivity.createIntent(asContext(), null, charge.getFundAccount(), repayment);
                } else {
                    // The transaction editor gets the repayment month as "yyyy-MM", the account's
                    // credit settings (null when none are stored) and a new ArrayList holding the
                    // installments shown here.
                    final String month = DateUtils.formatDate(repayment.getRepaymentMonth(), "yyyy-MM");
                    // The credit settings are fetched with blockingGet inside the click handler,
                    // so the lookup completes before the intent is built.
                    Optional<CreditExtra> creditExtraOptional = DataManager.getInstance().getCreditExtraService().getCreditByFundId(asContext(), charge.getFundAccount().getFundId()).blockingGet();
                    openNext = ChargeInstallmentActivity.createIntent(asContext(), month,
                            charge.getFundAccount(), creditExtraOptional.orNull(), repayment, new ArrayList<InstallmentCharge>(installments));
                }
                startActivity(openNext);
                finish();
            }
        });
    }

    /**
     * Holder that carries the three query results from the flatMap step to showDetail as the
     * single value the Single emits.
     */
    class ChargeDetail {
        CreditRepayment repayment;
        UserCharge charge;
        List<InstallmentCharge> installments;

        public ChargeDetail(CreditRepayment repayment, UserCharge charge, List<InstallmentCharge> installments) {
            this.repayment = repayment;
            this.charge = charge;
            this.installments = installments;
        }
    }

    /**
     * Inner, non-static adapter, so it can reach the outer activity for dp conversion; each call
     * re-binds every view of the row.
     */
    class ChargeAdapter extends ListBaseAdapter<InstallmentCharge> {

        public ChargeAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every field below is set again so no value from an
            // earlier position shows through.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout
                        .list_item_charge_installment, parent, false);
            }

            LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id
                    .content_layout);
            JZImageView typeIconView = (JZImageView) convertView.findViewById(R.id.type_icon);
            TextView typeNameView = (TextView) convertView.findViewById(R.id.type_name);
            TextView moneyView = (TextView) convertView.findViewById(R.id.money);
            LinearLayout memoLayout = (LinearLayout) convertView.findViewById(R.id.memo_layout);
            JZImageView markPictureView = (JZImageView) convertView.findViewById(R.id
                    .mark_picture);
            View markPictureLineView = convertView.findViewById(R.id.mark_picture_line);
            TextView memoView = (TextView) convertView.findViewById(R.id.memo);

            InstallmentCharge charge = getItems().get(position);
            typeNameView.setText(charge.getTypeName());
            typeIconView.setImageState(new JZImageView.ImageStateBuilder().name(charge.getTypeIcon
                            ()).color
                    (charge.getTypeColor()));
            moneyView.setText(AppUtils.formatMoneyGrouped(charge.getMoney()));
            memoView.setText(charge.getMemo());
            // The picture mark and its divider show whenever the image url is non-null,
            // independent of the memo.
            markPictureView.setVisibility(charge.getImageUrl() == null ? View.GONE : View.VISIBLE);
            markPictureLineView.setVisibility(charge.getImageUrl() == null ? View.GONE : View.VISIBLE);

            // The memo area shows if either the image url or the memo is non-empty; only when both
            // are empty is it hidden.
            boolean hasMemoLayout = !(TextUtils.isEmpty(charge.getImageUrl()) && TextUtils.isEmpty(charge
                    .getMemo()));
            memoLayout.setVisibility(hasMemoLayout ? View.VISIBLE : View.GONE);

            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            // Row height follows the memo area: 75dp with it, 55dp without, converted to pixels
            // for the screen density.
            layoutParams.height = AppUtils.dpToPx(InstallmentDetailActivity.this.activity, hasMemoLayout ? 75 : 55);
            contentLayout.setLayoutParams(layoutParams);
            return convertView;
        }
    }
}
