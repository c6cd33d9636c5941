/*
 * Shows the settle screen for a house loan and submits the payoff. The caller passes the remaining
 * principal, the remaining interest and the loan through createIntent. onCreate reads them, then
 * showSettleInfo fills in the amount and today's date and fetches the latest repayment date. The
 * picker uses that date as the lower bound for the settle date. settle sends the typed amount and
 * the chosen date to the house loan service; on success it posts an AccountChangeEvent and closes.
 */
package com.lormevio.accounting.jz.houseLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HouseLoanSettleActivity extends BaseActivity implements View.OnClickListener {

    private static final String LEFT_PRINCIPAL_KEY = "PARAM_LEFT_PRINCIPAL";
    private static final String LEFT_INTEREST_KEY = "PARAM_LEFT_INTEREST";
    private static final String HOUSE_LOAN_KEY = "PARAM_HOUSE_LOAN";

    private TextView descriptionView;

    private EditText moneyEdit;

    private TextView settleTimeView;

    private YearMonthDayPickerDialog datePickerDialog;

    private double leftPrincipal;

    private double leftInterest;

    private HouseLoan houseLoan;

    private Date settleDate;

    private Date lastRepaymentDate;

    /**
     * Builds the launch intent. The three values travel as extras under the keys above and are
     * read back in onCreate.
     */
    public static Intent createIntent(Context context, double leftPrincipal, double leftInterest, HouseLoan houseLoan) {
        Intent intent = new Intent(context, HouseLoanSettleActivity.class);
        intent.putExtra(LEFT_PRINCIPAL_KEY, leftPrincipal);
        intent.putExtra(LEFT_INTEREST_KEY, leftInterest);
        intent.putExtra(HOUSE_LOAN_KEY, houseLoan);
        return intent;
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Takes the immersive status bar only when the base class allows it and the API level is
        // above KITKAT. applyToolbarStyle pads the toolbar only in that case.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_loan_settle);
        Intent intent = getIntent();
        if (intent != null) {
            leftPrincipal = intent.getDoubleExtra(LEFT_PRINCIPAL_KEY, 0);
            leftInterest = intent.getDoubleExtra(LEFT_INTEREST_KEY, 0);
            // If the intent or this extra is missing, houseLoan stays null and the repayment query
            // in showSettleInfo fails with a null pointer.
            houseLoan = intent.getParcelableExtra(HOUSE_LOAN_KEY);
        }
        // The toolbar and views must be set up before showSettleInfo, which writes into them.
        applyToolbarStyle();
        findViews();
        showSettleInfo();
    }

    private void applyToolbarStyle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
    }

    private void findViews() {
        descriptionView = (TextView) findViewById(R.id.tv_settle_description);
        moneyEdit = (EditText) findViewById(R.id.et_left_money);
        settleTimeView = (TextView) findViewById(R.id.tv_settle_time);
        // Both the date field and the submit button are routed to onClick.
        setClickListeners(new int[]{R.id.tv_settle_time, R.id.account_add});
    }

    private void showSettleInfo() {
        //描述信息
        double leftMoney = leftPrincipal + leftInterest;
        // For example, a principal of 1000 and interest of 50 give a total of 1050, shown next to
        // its two parts.
        String description = String.format("剩余房贷账单金额：%s(本%s+息%s)",
                AppUtils.formatMoneyGrouped(leftMoney),
                AppUtils.formatMoneyGrouped(leftPrincipal),
                AppUtils.formatMoneyGrouped(leftInterest));
        descriptionView.setText(description);
        //剩余金额
        moneyEdit.setText(AppUtils.formatMoneyGrouped(leftMoney));
        // Puts the cursor after the prefilled amount so the user can edit from the end.
        moneyEdit.setSelection(moneyEdit.getText().length());
        //结清时间
        Calendar calendar = Calendar.getInstance();
        // The default settle date keeps the current time of day, because it is taken before
        // resetTime. A date chosen in the picker is set to the start of the day.
        settleDate = calendar.getTime();
        DateUtils.resetTime(calendar);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Only the day is zero-padded. For example, year Y, month index 2 and day 5 give "Y-3-05".
        String settlementTime = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
                + (day < 10 ? "-0" + day : "-" + day);
        settleTimeView.setText(settlementTime);
        //最后一个还款日期
        addDisposable(DataManager.getInstance().getHouseLoanService().getHouseLoanRepayments(this, houseLoan.getFundAccount().getFundId(), 1)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<HouseLoanRepayment>>() {
                    @Override
                    public void accept(List<HouseLoanRepayment> houseLoanRepayments) throws Exception {
                        // An empty or null list leaves no lower bound, so the picker then checks
                        // only for future dates.
                        if (houseLoanRepayments == null || houseLoanRepayments.isEmpty()) {
                            lastRepaymentDate = null;
                        } else {
                            // Uses the first entry of the list fetched with flag 1 as the last
                            // repayment date. Which entry comes first is up to the service's
                            // ordering.
                            lastRepaymentDate = DateUtils.parseDate(houseLoanRepayments.get(0).getRepaymentdate());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                      new Logger(throwable.getMessage());
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_settle_time:
                showSettleDatePicker();
                break;
            case R.id.account_add:
                settle();
                break;
        }
    }

    private void showSettleDatePicker() {
        // The dialog and its listener are created once and reused on later taps.
        if (datePickerDialog == null) {
            datePickerDialog = new YearMonthDayPickerDialog(this, new YearMonthDayPickerDialog.OnDateSelectListener() {
                @Override
                public void onDateSelected(int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance();
                    // The month from the picker is zero-based, as Calendar expects; the label adds
                    // one.
                    calendar.set(year, month, day);
                    DateUtils.resetTime(calendar);
                    Date selectedDate = calendar.getTime();
                    calendar = Calendar.getInstance();
                    DateUtils.resetTime(calendar);
                    // Both dates are set to the start of the day. Today is therefore accepted and
                    // only later days are rejected.
                    if (selectedDate.after(calendar.getTime())) {
                        showToast("结清日期不支持未来日期");
                    } else if (lastRepaymentDate != null && selectedDate.before(lastRepaymentDate)) {
                        showToast("结清日期不能小于最后一个还款日哦");
                    } else {
                        settleDate = selectedDate;
                        // Formatted the same way as the default date in showSettleInfo.
                        String settlementTime = year + "-" + (month + 1) + (day < 10 ? "-0" + day : "-" + day);
                        settleTimeView.setText(settlementTime);
                    }
                }
            });
        }
        datePickerDialog.setTitle("结清日期");
        // Shows the dialog's close control and hides its clear control, so a settle date cannot be
        // emptied.
        datePickerDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
        datePickerDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        datePickerDialog.show();
    }

    private void settle() {
        String settleMoneyText = moneyEdit.getText().toString();
        if (StringUtils.isEmpty(settleMoneyText)) {
            showToast("结清金额不能为空哦!");
            return;
        } else if (AppUtils.parseAmountOrZero(settleMoneyText) == 0.0) {
            showToast("结清金额不能为零哦");
            return;
        }

        // Sends the edited amount, not the computed remaining total, along with the date currently
        // in settleDate.
        addDisposable(DataManager.getInstance().getHouseLoanService().settleHouseLoan(this, houseLoan.getFundAccount(), houseLoan.getFundAccount().getFundId(), AppUtils.parseAmountOrZero(settleMoneyText), settleDate)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive result closes the screen. Any other value leaves it open
                        // with no message.
                        if (integer > 0 ) {
                            // HouseRepaymentFragment listens for this event and reloads its list.
                            JZApp.getEBus().post(new AccountChangeEvent());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                      new Logger(throwable.getMessage());
                    }
                }));
    }

}
