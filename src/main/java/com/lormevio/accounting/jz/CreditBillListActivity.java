/*
 * Shows the months of one account's credit bill that still have money owing, for an account and
 * its credit settings passed in by intent. onCreate reads the extras, sets up the list and
 * buttons, then calls loadBills; any AccountChangeEvent on the app bus closes the screen.
 * loadBills takes month statistics from BillStatisticsManager and fills in each month's bill and
 * repaid amounts. It keeps only months whose income plus transfers minus expense is below zero and
 * hands them to the adapter. The adapter reads the activity's creditExtra and fundAccount to word
 * each row's title, so both must be set before rows render.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;
import a.a.f.h;
import a.a.f.r;
import a.a.y;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.service.BillStatisticsManager;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.events.AccountChangeEvent;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.Result;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreditBillListActivity extends BaseActivity {
  public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
  public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";
  private CreditExtra creditExtra;
  private FundAccount fundAccount;
  private CreditBillListAdapter billAdapter;
  private DataManager dataManager = DataManager.getInstance();

  /**
   * Puts both objects under the keys that readIntentExtras reads back; if either is missing, the
   * screen shows a toast and closes.
   */
  public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount fundAccount) {
    Intent intent = new Intent(context, CreditBillListActivity.class);
    intent.putExtra(CREDIT_EXTRA_KEY, creditExtra);
    intent.putExtra(ACCOUNT_KEY, fundAccount);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_credit_bill_list);
    readIntentExtras(getIntent());
    initViews();
    loadBills();
    // The listener closes the screen on any AccountChangeEvent and ignores other event types;
    // passing the result to addDisposable ties its life to this activity.
    addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
      @Override public void accept(Object o) throws Exception {
        if (o instanceof AccountChangeEvent) {
          finish();
        }
      }
    }));
  }

  /**
   * Fills the two fields that loadBills, the click handlers and the adapter's isBilled all read.
   */
  private void readIntentExtras(Intent intent) {
    creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
    fundAccount = intent.getParcelableExtra(ACCOUNT_KEY);
    // finish() does not stop onCreate, so initViews and loadBills still run after this. loadBills
    // skips its work when either is null, and item clicks use fundAccount only when a click
    // happens.
    if (creditExtra == null || fundAccount == null) {
      showToast("数据异常");
      finish();
    }
  }

  private void initViews() {
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    ListView lv = (ListView) findViewById(R.id.bill_list);
    billAdapter = new CreditBillListAdapter(this);
    lv.setAdapter(billAdapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position is used directly as an index into the adapter's items, so it must
        // match the list last given to setData in loadBills.
        MonthTotalData bill = billAdapter.getItems().get(i);
        startActivity(CreditRefundActivity.createIntent(getContext(), bill, fundAccount, null));
        EventTracker.onEvent(getContext(), "cr_repay_record", "还款-还款记录");
      }
    });
    findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        startActivity(CreditRefundListActivity.createIntent(getContext(), creditExtra, fundAccount));
        EventTracker.onEvent(getContext(), "cr_repay_month", "还款--选择还款月份");
      }
    });
  }

  /**
   * Both branches fetch the same month statistics and fill bill and repaid amounts from
   * getMonthAmounts. The branch where getUseBillDate() is 1 also attaches each month's stored
   * repayment and subtracts its money from expense before the keep-or-drop check.
   */
  private void loadBills() {
    BillStatisticsManager billStatisticsManager = dataManager.getBillStatisticsManager();
    final ChargeRepository repository = dataManager.getChargeRepository();
    final String userId = JZApp.getCurrentUserId();
    final Context context = getContext();
    if (creditExtra != null && fundAccount != null) {
      // Only the value 1 takes this branch; any other value takes the else branch, which skips the
      // repayment lookup.
      if (creditExtra.getUseBillDate() == 1) {
        y<List<MonthTotalData>> observable = billStatisticsManager.getMonthStatistics
                (context, creditExtra, null, isCreditAccount());
        addDisposable(observable
                .l()
                .i(new h<List<MonthTotalData>, y<MonthTotalData>>() {
                  @Override
                  public y<MonthTotalData> apply(List<MonthTotalData> monthTotalData)
                          throws Exception {
                    // Each later function in this chain takes a single MonthTotalData rather than
                    // the whole list.
                    return y.e(monthTotalData);
                  }
                })
                .o(new h<MonthTotalData, MonthTotalData>() {
                  @Override
                  public MonthTotalData apply(MonthTotalData monthTotalData) throws Exception {
                    // The month string must be in "yyyy-MM" form; the same string is parsed again
                    // by parseMonth for getMonthAmounts below.
                    Date billMonth = AppUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM");
                    // When no repayment is stored the data is null, and the month is left without
                    // a repayment.
                    Result<CreditRepayment> repaymentResult = repository.queryRepayment
                            (context, userId, fundAccount.getFundId(), billMonth).d();
                    CreditRepayment repayment = repaymentResult.getData();
                    if (repayment != null) {
                      monthTotalData.setRepayment(repayment);
                    }
                    // Index 0 is taken as the bill amount and index 1 as the repaid amount, so the
                    // returned array needs at least two entries.
                    double[] balances = billStatisticsManager.getMonthAmounts(context, userId,
                            fundAccount, creditExtra, AppUtils.parseMonth(monthTotalData
                                    .getMonth()))
                            .d();
                    monthTotalData.setBillAmount(balances[0]);
                    monthTotalData.setRepaidAmount(balances[1]);
                    return monthTotalData;
                  }
                })
                .c(new r<MonthTotalData>() {
                  @Override
                  public boolean b_(MonthTotalData monthTotalData) throws Exception {
                    // This also changes the month's expense, and formatAmount later shows the
                    // reduced figure. For example, income 0, transfer 100, expense 800 and
                    // repayment 300 give expense 500 and total -400, so the month is kept.
                    if (monthTotalData.getRepayment() != null) {
                      monthTotalData.setExpense(monthTotalData.getExpense() - monthTotalData
                              .getRepayment().getRepaymentMoney());
                    }
                    double total = monthTotalData.getIncome() + monthTotalData.getTransferAmount()
                            - monthTotalData.getExpense();
                    // Only strictly negative totals pass, so a month that nets to exactly zero is
                    // dropped.
                    return total < 0D;
                  }
                })
                .N()
                .a(new g<List<MonthTotalData>>() {
                  @Override
                  public void accept(List<MonthTotalData> list) throws Exception {
                    // With an empty result the adapter is not updated; it keeps any earlier data,
                    // but the list is hidden.
                    if (list.isEmpty()) {
                      findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                      findViewById(R.id.bill_list).setVisibility(View.GONE);
                    } else {
                      findViewById(R.id.empty_hint).setVisibility(View.GONE);
                      findViewById(R.id.bill_list).setVisibility(View.VISIBLE);
                      billAdapter.setData(list, false);
                    }
                  }
                }, new g<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) throws Exception {
                    // On failure the views keep whatever they showed before, and the user gets a
                    // toast.
                    logger.d("getCreditMonthStatistics failed->", throwable);
                    showToast("读取数据失败");
                  }
                }));

      } else {
        // Same steps as the other branch, minus the repayment lookup.
        y<List<MonthTotalData>> observable = billStatisticsManager.getMonthStatistics
                (context, creditExtra, null, isCreditAccount());
        addDisposable(observable
                .l()
                .i(new h<List<MonthTotalData>, y<MonthTotalData>>() {
                  @Override
                  public y<MonthTotalData> apply(List<MonthTotalData> monthTotalData)
                          throws Exception {
                    return y.e(monthTotalData);
                  }
                }).o(new h<MonthTotalData, MonthTotalData>() {
          @Override public MonthTotalData apply(MonthTotalData monthTotalData) throws Exception {
            double[] balances = billStatisticsManager.getMonthAmounts(context, userId,
                    fundAccount, creditExtra, AppUtils.parseMonth(monthTotalData
                            .getMonth()))
                    .d();
            monthTotalData.setBillAmount(balances[0]);
            monthTotalData.setRepaidAmount(balances[1]);
            return monthTotalData;
          }
        })
                .c(new r<MonthTotalData>() {
                  @Override
                  public boolean b_(MonthTotalData monthTotalData) throws Exception {
                    // Expense is used unchanged here. Income 50, transfer 0 and expense 300 give
                    // -250, which is kept; an expense of 50 gives 0, which is dropped.
                    double total = monthTotalData.getIncome() + monthTotalData.getTransferAmount()
                            - monthTotalData.getExpense();
                    return total < 0D;
                  }
                })
                .N()
                .a(new g<List<MonthTotalData>>() {
                  @Override
                  public void accept(List<MonthTotalData> list) throws Exception {
                    if (list.isEmpty()) {
                      findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                      findViewById(R.id.bill_list).setVisibility(View.GONE);
                    } else {
                      findViewById(R.id.empty_hint).setVisibility(View.GONE);
                      findViewById(R.id.bill_list).setVisibility(View.VISIBLE);
                      billAdapter.setData(list, false);
                    }
                  }
                }, new g<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) throws Exception {
                    logger.d("getCreditMonthStatistics failed->", throwable);
                    showToast("读取数据失败");
                  }
                }));
      }
    }
  }

  /**
   * Compares the parent's fund id with "3", so fundAccount and its parent must be non-null;
   * isBilled repeats the same test.
   */
  private boolean isCreditAccount() {
    return fundAccount.getParent().getFundId().equals("3");
  }

  /**
   * Keeps the activity so that isBilled can read its fundAccount and creditExtra.
   */
  static class CreditBillListAdapter extends BaseListAdapter<MonthTotalData> {
    CreditBillListActivity activity;

    public CreditBillListAdapter(CreditBillListActivity context) {
      super(context);
      activity = context;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row view is reused; a new one is inflated only when none is passed in.
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout
                .view_credit_bill_list_item, parent, false);
      }
      TextView billMonth = (TextView) convertView.findViewById(R.id.bill_month);
      TextView billMoney = (TextView) convertView.findViewById(R.id.bill_money);
      MonthTotalData monthTotalData = getItems().get(position);
      billMonth.setText(formatTitle(monthTotalData));
      billMoney.setText(formatAmount(monthTotalData));
      return convertView;
    }

    /**
     * Both titles use the same formatted month; isBilled only chooses which suffix follows it.
     */
    private String formatTitle(MonthTotalData monthTotalData) {
      Calendar calendar = Calendar.getInstance();
      AppUtils.clearTime(calendar);
      calendar.setTime(AppUtils.parseMonth(monthTotalData.getMonth()));
      if (!isBilled(monthTotalData.getMonth())) {
        return AppUtils.formatDate(calendar.getTime(), "yyyy年MM月") + "未出账单待还";
      } else {
        return AppUtils.formatDate(calendar.getTime(), "yyyy年MM月") + "已出账单待还";
      }
    }

    /**
     * Uses the same sum as the filter in loadBills, so every shown amount is negative. In the
     * repayment branch, expense has already been reduced by the repayment money.
     */
    private String formatAmount(MonthTotalData monthTotalData) {
      return AppUtils.formatMoney(monthTotalData.getIncome() + monthTotalData.getTransferAmount()
              - monthTotalData.getExpense());
    }

    /**
     * 判断月份，是否已出账单
     *
     * @return true=>已出账单
     */
    private boolean isBilled(String billDate) {
      // Both calendars have their time cleared, so the comparison below is by day rather than by
      // time of day.
      Calendar now = Calendar.getInstance();
      AppUtils.clearTime(now);
      Calendar billCalendar = Calendar.getInstance();
      AppUtils.clearTime(billCalendar);
      billCalendar.setTime(AppUtils.parseMonth(billDate));
      // With parent id "3" and getBillDateInBill() equal to 0, the cutoff moves one day before the
      // parsed month date. With "3" and any other value, the cutoff is that date itself. For all
      // other parents, the cutoff is one month later.
      if (activity.fundAccount.getParent().getFundId().equals("3")) {
        if (activity.creditExtra.getBillDateInBill() == 0) {
          billCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }
      } else {
        billCalendar.add(Calendar.MONTH, 1);
      }
      // after is strict, so a now equal to the cutoff still counts as not billed.
      return now.after(billCalendar);
    }
  }
}
