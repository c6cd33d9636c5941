/*
 * Shows a CreditPayDatePicker for choosing either a credit repayment date or an installment apply
 * day, and returns the chosen date to the caller. initViews reads the credit extra, a month, an
 * optional preselected date, two flags and a first charge date from the intent. From the bill day
 * and payment due day it works out the bill, due and refund dates plus the effective dates handed
 * to the picker. Picking a date sets RESULT_OK with that date in milliseconds under
 * EXTRA_RESULT_REFUND_DATE and closes the screen.
 */
package com.lormevio.accounting.jz.fundAccount;

import com.lormevio.accounting.jz.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.ui.CreditPayDatePicker;

import java.util.Calendar;
import java.util.Date;

public class CreditSelDateActivity extends BaseActivity {

    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String EXTRA_MONTH = "PARAM_MONTH";
    public static final String EXTRA_SEL_DATE = "PARAM_SEL_DATE";
    public static final String EXTRA_IS_CREDIT = "PARAM_IS_CREDIT";
    public static final String EXTRA_IS_CREDIT_REFUND = "PARAM_IS_CREDIT_REFUND";
    public static final String EXTRA_FIRST_CHARGE_DATE = "PARAM_FIRST_CHARGE_DATE";


    public static final String EXTRA_RESULT_REFUND_DATE = "RESULT_REFUND_DATE";

    /**
     * All dates travel as epoch milliseconds. month and firstChargeDate must be non-zero or the
     * screen closes at once, while a selDate of 0 means nothing is preselected; isFirstAccount is
     * stored under EXTRA_IS_CREDIT.
     */
    public static Intent createIntent(Context context, CreditExtra creditExtra, long month, long selDate, boolean isFirstAccount, boolean isCreditRefund, long firstChargeDate) {
        Intent intent = new Intent(context, CreditSelDateActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_MONTH, month);
        intent.putExtra(EXTRA_SEL_DATE, selDate);
        intent.putExtra(EXTRA_IS_CREDIT, isFirstAccount);
        intent.putExtra(EXTRA_IS_CREDIT_REFUND, isCreditRefund);
        intent.putExtra(EXTRA_FIRST_CHARGE_DATE, firstChargeDate);
        return intent;
    }

    /**
     * The form the repayment and installment screens call: type 0 picks a repayment date, 1 the
     * apply day of a bill installment, 2 that of a charge installment.
     */
    public static Intent createIntent(Context context, CreditExtra creditExtra, long month, long selDate, int type, long firstChargeDate) {
        // Type 0 gives isCredit and refund both true, type 1 gives isCredit true and refund false,
        // and type 2 gives both false.
        return createIntent(context, creditExtra, month, selDate, type != 2, type == 0, firstChargeDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_sel_date);

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        boolean isCreditRefund = getIntent().getBooleanExtra(EXTRA_IS_CREDIT_REFUND,false);
        // The refund flag picks the title: choose a repayment date, or choose an installment apply
        // day.
        setTitle(isCreditRefund ? "选择还款日期" : "选择分期申请日");

        CreditPayDatePicker datePicker = findViewById(R.id.date_picker);
        Intent intent = getIntent();
        CreditExtra creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        long month = intent.getLongExtra(EXTRA_MONTH, 0);
        boolean isCredit = intent.getBooleanExtra(EXTRA_IS_CREDIT, false);
        long firstChargeDate = intent.getLongExtra(EXTRA_FIRST_CHARGE_DATE, 0);
        // getLongExtra defaults to 0, so a missing month or first charge date is caught here along
        // with a missing credit extra.
        if (creditExtra == null || month == 0 || firstChargeDate == 0) {
            showToast("数据异常");
            finish();
            return;
        }
        Date d1 = new Date(month);
        Date d2 = new Date(firstChargeDate);
        int billDate = creditExtra.getBillDate();
        int paymentDueDate = creditExtra.getPaymentDueDate();
        Calendar preBill = Calendar.getInstance(), firstBill = Calendar.getInstance(),
                secondBill = Calendar.getInstance();
        Date effectiveVal1, effectiveVal2, effectiveVal3, firstBillValue, secondBillValue, refundDateValue;
        if (isCreditRefund){
            if (isCredit){
                // Example with bill day 20, due day 5 and a March month: bill March 20, due April
                // 5, effectiveVal1 February 21, and refund date and effectiveVal3 April 8, three
                // days past the due day; effectiveVal2 is March 20.
                if(billDate > paymentDueDate){
                    firstBill.setTime(d1);
                    preBill.setTime(firstBill.getTime());
                    preBill.add(Calendar.MONTH, -1);
                    secondBill.setTime(firstBill.getTime());
                    secondBill.add(Calendar.MONTH, 1);
                    firstBill.set(Calendar.DATE, billDate);
                    firstBillValue = firstBill.getTime();
                    //第一期的还款日
                    secondBill.set(Calendar.DATE, paymentDueDate);
                    secondBillValue = secondBill.getTime();
                    preBill.set(Calendar.DATE, billDate+1);
                    // Calendar is lenient by default, so paymentDueDate + 3 past month end rolls
                    // over; a due day of 29 in a 30-day month becomes the 2nd of the next month.
                    secondBill.set(Calendar.DATE, (paymentDueDate + 3));
                    refundDateValue = secondBill.getTime();
                    effectiveVal1 = preBill.getTime();
                    effectiveVal2 = firstBill.getTime();
                    effectiveVal3 = secondBill.getTime();
                }else{
                    firstBill.setTime(d1);
                    preBill.setTime(firstBill.getTime());
                    preBill.add(Calendar.MONTH, -1);
                    firstBill.set(Calendar.DATE, billDate);
                    firstBillValue = firstBill.getTime();
                    firstBill.set(Calendar.DATE, paymentDueDate);
                    secondBillValue = firstBill.getTime();
                    preBill.set(Calendar.DATE, billDate+1);
                    firstBill.set(Calendar.DATE, (paymentDueDate + 3));
                    refundDateValue = firstBill.getTime();
                    effectiveVal1 = preBill.getTime();
                    effectiveVal2 = firstBill.getTime();
                    effectiveVal3 = null;
                }
            }else{
                preBill.setTime(d1);
                firstBill.setTime(preBill.getTime());
                firstBill.add(Calendar.MONTH, 1);
                firstBill.set(Calendar.DATE, billDate);
                firstBillValue = firstBill.getTime();
                firstBill.set(Calendar.DATE, paymentDueDate);
                secondBillValue = firstBill.getTime();
                preBill.set(Calendar.DATE, billDate);
                firstBill.set(Calendar.DATE, (paymentDueDate + 3));
                refundDateValue = firstBill.getTime();
                effectiveVal1 = preBill.getTime();
                effectiveVal2 = firstBill.getTime();
                effectiveVal3 = null;
            }
        } else {
            // Outside refunds d2 is recomputed in every branch below, so for these types the
            // passed first charge date only has to be non-zero.
            if (isCredit){
                // Bill day 20, due day 5 and March: bill March 20, due April 5, d2 and
                // effectiveVal1 March 21, and effectiveVal2 and the refund date both April 5.
                if (billDate > paymentDueDate) {
                    preBill.setTime(d1);
                    preBill.set(Calendar.DATE, billDate);
                    firstBillValue = preBill.getTime();
                    firstBill.setTime(d1);
                    firstBill.add(Calendar.MONTH, 1);
                    firstBill.set(Calendar.DATE, paymentDueDate);
                    secondBillValue = firstBill.getTime();
                    preBill.setTime(firstBillValue);
                    preBill.add(Calendar.DATE, 1);
                    d2 = preBill.getTime();
                    effectiveVal1 = preBill.getTime();
                    effectiveVal2 = firstBill.getTime();
                    effectiveVal3 = null;
                }else {
                    //billdate<=paymentdate时
                    preBill.setTime(d1);
                    // Bill day 5, due day 20 and March: bill March 5, due March 20, d2 and
                    // effectiveVal1 March 6, and refund date March 20, with no second or third
                    // effective date.
                    preBill.set(Calendar.DATE, billDate);
                    firstBillValue = preBill.getTime();
                    preBill.set(Calendar.DATE, paymentDueDate);
                    secondBillValue = preBill.getTime();
                    preBill.setTime(firstBillValue);
                    preBill.add(Calendar.DATE, 1);
                    d2 = preBill.getTime();
                    effectiveVal1 = preBill.getTime();
                    effectiveVal3 = null;
                    effectiveVal2 = null;
                }
                refundDateValue = secondBillValue;
            }else {
                // Type 2 with bill day 10, due day 25 and March: d2 and the bill value April 10,
                // and effectiveVal1, the due value and the refund date all April 25.
                preBill.setTime(d1);
                preBill.add(Calendar.MONTH, 1);
                preBill.set(Calendar.DATE, billDate);
                d2 = preBill.getTime();
                preBill.set(Calendar.DATE, paymentDueDate);
                refundDateValue = preBill.getTime();
                effectiveVal1 = preBill.getTime();
                effectiveVal3 = null;
                effectiveVal2 = null;
                firstBillValue = d2;
                secondBillValue = refundDateValue;
            }
        }

        // The second date argument is effectiveVal3 when set and effectiveVal2 otherwise, and that
        // one may be null as well.
        datePicker.setDateMsg(effectiveVal1, effectiveVal3 != null ? effectiveVal3 : effectiveVal2, firstBillValue, secondBillValue, d2, refundDateValue);
        // A stored selection of 0 means none, so setSelDate is only called with a real date.
        if (intent.getLongExtra(EXTRA_SEL_DATE, 0) != 0)
            datePicker.setSelDate(new Date(intent.getLongExtra(EXTRA_SEL_DATE, 0)));
        // Only a pick sets a result; leaving the screen any other way calls setResult nowhere in
        // this class.
        datePicker.setOnDatePickerListener(new CreditPayDatePicker.OnDatePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RESULT_REFUND_DATE, date.getTime());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

}
