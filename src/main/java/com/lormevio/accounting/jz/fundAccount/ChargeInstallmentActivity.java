/*
 * Sets up, edits or deletes an installment plan that covers one or more credit card charges for
 * one bill month. The launching intent carries the bill month, the account, its credit extra, the
 * charge list and an optional existing repayment; a repayment being present switches on edit mode.
 * onCreate reads the extras and builds the views. In add mode it then creates a fresh
 * CreditRepayment; in edit mode it fills the fields from the existing one and keeps a snapshot of
 * count, fee and apply date. The shared repayment object collects the total money, count, fee,
 * rate and apply date. Submitting or deleting goes through the credit charge manager, reloads the
 * parent fund account, posts an AccountChangedEvent and closes the page.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.InnerListView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *   消费分期设置页面
 *
 */
public class ChargeInstallmentActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";

    public static final String EXTRA_CREDIT_REPAY = "PARAM_CREDIT_REPAY";

    public static final String EXTRA_CHARGES = "PARAM_CHARGES";

    /**
     * Holds the bill month as a string that loadArguments parses with the "yyyy-MM" pattern.
     */
    private static final String EXTRA_BILL_MONTH = "PARAM_BILL_MONTH";

    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    /**
     * Request code for the apply-date picker; onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    public static final int REQUEST_CODE_SEL_DATE = 0x10;

    private View rootView;

    /**
     * Parsed bill month; it drives the month label, the billed/unbilled state and a new plan's
     * repayment month.
     */
    private Date billMonth;

    private FundAccount account;

    private CreditExtra creditExtra;

    /**
     * Plan being edited or created; add mode replaces the null from the intent in
     * createNewRepayment, before any view code reads it.
     */
    private CreditRepayment repayment;

    /**
     * Snapshot of count, fee and apply date, set only in edit mode and read only there to decide
     * whether a change needs confirming.
     */
    private CreditRepayment originalRepayment;

    private EditText timesEdit;

    private EditText poundageEdit;

    /**
     * True only when the intent carried an existing repayment; it selects the fill path and shows
     * the delete button.
     */
    private boolean isEditMode;

    /**
     * Replaced by the list from the intent; opening the date picker later sorts it in place by
     * charge date.
     */
    private List<InstallmentCharge> charges = new ArrayList<>();

    /**
     *  repayment 为空时新增分期，否则编辑已有分期
     *
     * @param account 账户
     * @param charges 一笔或若干笔支出记录
     */
    public static Intent createIntent(Context context, String billMon, FundAccount account, CreditExtra creditExtra,
                                      CreditRepayment repayment, ArrayList<InstallmentCharge> charges) {
        // The bill month string must match "yyyy-MM", because loadArguments parses it with that
        // pattern.
        Intent intent = new Intent(context, ChargeInstallmentActivity.class);
        intent.putExtra(EXTRA_BILL_MONTH, billMon);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_CREDIT_REPAY, repayment);
        intent.putParcelableArrayListExtra(EXTRA_CHARGES, charges);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_installment);
        // loadArguments finishes the activity when the charge list is missing, and the isFinishing
        // check stops setup before any view code reads that list.
        loadArguments(getIntent());
        if (isFinishing()) {
            return;
        }
        initViews();
        // initViews must run first, because both paths write into the edit texts, and their
        // watchers are attached there.
        if (isEditMode) {
            fillFromRepayment();
        } else {
            initNewRepayment();
        }
    }

    private void loadArguments(Intent intent) {
        billMonth = DateUtils.parseDate(intent.getStringExtra(EXTRA_BILL_MONTH), "yyyy-MM");
        account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        repayment = intent.getParcelableExtra(EXTRA_CREDIT_REPAY);
        charges = intent.getParcelableArrayListExtra(EXTRA_CHARGES);
        // A null or empty charge list finishes the activity, and onCreate stops once this returns,
        // so later steps may read charges.get(0) and charges.size().
        if(charges == null||charges.size() == 0 ){
            finish();
            showToast("数据异常");
        }
        // Edit mode depends only on whether a repayment extra was passed, not on its contents.
        isEditMode = repayment != null;
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.findView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        // With an immersive status bar the toolbar is padded down by the status bar height, so its
        // content sits below the bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        timesEdit = ViewFinder.findView(rootView, R.id.times);
        poundageEdit = ViewFinder.findView(rootView, R.id.poundage);

        addInputWatcher(timesEdit);
        addInputWatcher(poundageEdit);

        ViewFinder.findView(rootView, R.id.minus_time).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.add_time).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.date_layout).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.ok).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.delete).setOnClickListener(this);
        // Deleting only makes sense for an existing plan, so the button is hidden in add mode.
        ViewFinder.findView(rootView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);

    }

    private void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both watched fields are told apart by their view tag, so each needs a non-null
                // tag in the layout; only the field tagged "times" gets range checks.
                if(editText.getTag().equals("times")){
                    String str = s.toString();
                    if (str.length() > 0) {
                        double times = AppUtils.parseAmountOrZero(str);
                        // A value below 1, such as "0", is replaced by "1". The setText call fires
                        // this watcher again, and 1 passes the check.
                        if(times < 1) {
                            showToast("期数最小为1");
                            timesEdit.setText("1");
                            timesEdit.setSelection(timesEdit.length());
                        }else if(times > 36){
                            showToast("期数最大为36");
                            CharSequence text = s.subSequence(0, start);
                            timesEdit.setText(text);
                            timesEdit.setSelection(timesEdit.length());
                        }
                    }
                }else{
                    AppUtils.addDecimalWatcher(editText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to either field refreshes the fee summary, including changes made
                // by setText in code.
                updateRateText();
            }
        });
    }

    /**
     * Order matters here. The repayment must exist, and refreshChargeList must store its total
     * money, before showInstalmentCount sets text that fires updateRateText, which reads both.
     */
    private void initNewRepayment() {
        createNewRepayment();
        updateMonthLabel();
        refreshChargeList();
        // New plans default to three installments.
        showInstalmentCount(3);
        // In add mode showApplyDate ignores its argument and uses the first charge's date, so null
        // is passed here.
        showApplyDate(null);
    }

    private void fillFromRepayment() {
        updateMonthLabel();
        refreshChargeList();
        showInstalmentCount(repayment.getInstalmentCount());
        showApplyDate(repayment.getApplyDate());
        double poundage = repayment.getPoundage();
        // Setting the fee text fires the watcher. The explicit updateRateText call that follows
        // makes sure the summary reflects the loaded fee.
        poundageEdit.setText(AppUtils.formatMoney(poundage));
        poundageEdit.setSelection(poundageEdit.length());
        updateRateText();
        // The snapshot is taken after loading and before any user edit, so submitRepayment can
        // compare the user's values against the stored plan.
        backupRepayment();
    }

    private void createNewRepayment() {
        // Each new plan gets a random UUID as its id, and it is tied to the current user, the bill
        // month and this account's fund id.
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(billMonth);
        repayment.setCardId(account.getFundId());
        repayment.setRepaymentType("2");
    }

    private void updateMonthLabel() {
        String billState;
        if (isBillGenerated(billMonth)) {
            billState = "已出账单";
        } else {
            billState = "未出账单";
        }
        // The current year is read before the calendar is moved to the bill month, so both years
        // can be compared.
        Calendar calendar = DateUtils.getCalendar();
        int curYear = calendar.get(Calendar.YEAR);//当前年份
        calendar.setTime(billMonth);
        int dateYear = calendar.get(Calendar.YEAR);//账单日期年份

        StringBuilder monBuilder = new StringBuilder();
        // The year is left out for bill months in the current year; other years are shown with the
        // "yyyy年MM月" pattern, followed by the billed or unbilled state.
        if (curYear == dateYear) {
            monBuilder.append(DateUtils.formatDate(calendar.getTime(), "MM月")).
                    append(billState);
        } else {
            monBuilder.append(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月")).
                    append(billState);
        }

        TextView textView = ViewFinder.findView(rootView, R.id.charge_month);
        textView.setText(monBuilder.toString());
    }

    private void refreshChargeList() {
        TextView countText = ViewFinder.findView(rootView, R.id.charge_count);
        TextView totalMoneyText = ViewFinder.findView(rootView, R.id.total_charge_money);

        // The charge count is wrapped in parentheses, e.g. three charges give "(3笔)", which is
        // highlighted inside "分期总额%s".
        StringBuilder countBuilder = new StringBuilder("(");
        countBuilder.append(charges.size())
                .append("笔")
                .append(")");
        countText.setText(AppUtils.highlightText(this, "分期总额%s",
                countBuilder.toString(), AppUtils.getColorRes(this, R.color.skin_color_text_second)));

        // The plan's total is the sum of all charge amounts. It is rounded to two decimals and
        // stored as the repayment money at the end of this method.
        double totalMoney = 0;
        for (InstallmentCharge charge : charges) {
            totalMoney += charge.getMoney();
        }

        totalMoneyText.setText(AppUtils.formatMoneyGrouped(totalMoney));

        final InnerListView listView = ViewFinder.findView(rootView, R.id.charge_list);
        // The detail list starts expanded only when there is exactly one charge; with several
        // charges it starts collapsed.
        listView.setVisibility(charges.size() == 1 ? View.VISIBLE : View.GONE);
        final ListBaseAdapter<InstallmentCharge> adapter = new ListBaseAdapter<InstallmentCharge>(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_charge_installment,
                            parent, false);
                }
                LinearLayout contentLayout = convertView.findViewById(R.id.content_layout);
                JZImageView typeIcon = convertView.findViewById(R.id.type_icon);
                TextView typeNameText = convertView.findViewById(R.id.type_name);
                TextView typeMoneyText = convertView.findViewById(R.id.money);

                LinearLayout memoLayout = convertView.findViewById(R.id.memo_layout);
                JZImageView picIcon = convertView.findViewById(R.id.mark_picture);
                View picLine = convertView.findViewById(R.id.mark_picture_line);
                TextView memoText = convertView.findViewById(R.id.memo);

                InstallmentCharge inCharge = getItems().get(position);

                typeNameText.setText(inCharge.getTypeName());

                typeIcon.setImageState(new JZImageView.
                        ImageStateBuilder().icon(inCharge.getTypeIcon()).color(inCharge.getTypeColor()));

                typeMoneyText.setText(AppUtils.formatMoneyGrouped(inCharge.getMoney()));

                memoText.setText(inCharge.getMemo());

                picIcon.setVisibility(inCharge.getImageUrl() != null ? View.VISIBLE : View.GONE);

                picLine.setVisibility(inCharge.getImageUrl() != null ? View.VISIBLE : View.GONE);

                // The memo row shows when the charge has either a picture URL or a memo text.
                boolean hasMemo = !TextUtils.isEmpty(inCharge.getImageUrl()) || !TextUtils.isEmpty(inCharge.getMemo());

                memoLayout.setVisibility(hasMemo ? View.VISIBLE : View.GONE);

                ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
                // Rows with a memo row are 75dp tall; rows without one are 55dp.
                lp.height = AppUtils.dpToPx(activity, hasMemo ? 75 : 55);
                contentLayout.setLayoutParams(lp);

                return convertView;
            }
        };
        listView.setAdapter(adapter);
        adapter.addItems(charges, false);

        // Tapping the header toggles the list. The arrow rotates to 180 when the list collapses
        // and back to 0 when it expands.
        findViewById(R.id.charge_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = listView.getVisibility() == View.VISIBLE;
                listView.setVisibility(show ? View.GONE : View.VISIBLE);
                View arrowImg = rootView.findViewById(R.id.toggle);
                arrowImg.animate().rotation(show ? 180 : 0).setDuration(50).start();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail page of the tapped charge, found by its position in the
                // adapter.
                InstallmentCharge inCharge = adapter.getItems().get(position);
                Intent intent = ChargeDetailActivity.newInstallmentIntent(asContext(), inCharge.getChargeId(), 1);
                asContext().startActivity(intent);
            }
        });

        // This stored total is the base that updateRateText and submitRepayment divide the fee by,
        // so this method must run before either of them.
        repayment.setRepaymentMoney(AppUtils.round2(totalMoney));
    }

    private void showInstalmentCount(int times) {
        // A local lookup of the same times field. Setting its text fires the watcher, and the
        // count is also written straight into the repayment.
        EditText timesEdit = findViewById(R.id.times);
        timesEdit.setText(String.valueOf(times));
        timesEdit.setSelection(timesEdit.length());
        repayment.setInstalmentCount(times);
    }

    private void showApplyDate(Date date) {
        TextView dateText = ViewFinder.findView(rootView, R.id.date);
        // Edit mode shows the given date. Add mode shows the first charge's date in the list's
        // current order and stores it as the apply date; that is not necessarily the earliest
        // charge, since sorting only happens when the picker opens.
        if (isEditMode) {
            dateText.setText(DateUtils.formatDate(date));
        } else {
            InstallmentCharge inCharge = charges.get(0);
            dateText.setText(DateUtils.formatDate(inCharge.getDate()));
            repayment.setApplyDate(inCharge.getDate());
        }
    }

    /**
     *  判断该账单月是否已出账单
     */
    private boolean isBillGenerated(Date date) {
        // Both calendars are set to the start of today before calTarget is moved to the bill month
        // date.
        Calendar now = Calendar.getInstance();
        DateUtils.clearTime(now);
        Calendar calTarget = Calendar.getInstance();
        DateUtils.clearTime(calTarget);
        calTarget.setTime(date);
        // For a parent fund id of "3", the target moves back a day only when getBillDateInBill()
        // is 0; for any other parent it always moves back. With the shift, the target day itself
        // already counts as billed, since today's midnight is after the previous day. Without it,
        // today equal to the target gives false.
        if (account.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                calTarget.add(Calendar.DATE, -1);
            }
        } else {
            calTarget.add(Calendar.DATE, -1);
        }
        return now.after(calTarget);
    }

    private void adjustInstalmentCount(boolean add) {
        String str = timesEdit.getText().toString();
        // An empty field is ignored by minus; plus treats it as 0, so it becomes 1.
        if (add || !TextUtils.isEmpty(str)) {
            int times = Integer.valueOf(add && TextUtils.isEmpty(str) ? "0" : str);
            times += (add ? 1 : -1);
            // The result is clamped to 1..36 with a toast. For example, 36 plus one gives 37,
            // which is set back to 36. The setText call below then refreshes the fee summary
            // through the watcher.
            if (times < 1) {
                showToast("期数不能小于1");
                times = 1;
            }

            if(times > 36){
                showToast("期数不能大于36");
                times = 36;
            }

            timesEdit.setText(String.valueOf(times));
            timesEdit.setSelection(timesEdit.length());
        }
    }

    private void updateRateText() {
        String timesStr = timesEdit.getText().toString();
        String poundageStr = poundageEdit.getText().toString();
        // With an empty count field the summary keeps its previous text.
        if (!TextUtils.isEmpty(timesStr)) {
            int times = Integer.valueOf(timesStr);
            double rateMoneyPerMonth = 0;
            double totalMoney = repayment.getRepaymentMoney();
            if (!TextUtils.isEmpty(poundageStr)) {
                rateMoneyPerMonth = AppUtils.parseAmountOrZero(poundageStr);
            }
            // The fee field is read as a monthly fee. The rate is fee / total × 100 as a monthly
            // percent, and the total fee is fee × count. For example, a 1000 total, a fee of 5 and
            // 12 installments give a 0.5 rate and 60 in total fees. A zero total shows "0.0%".
            double rate = totalMoney == 0 ? 0 : rateMoneyPerMonth / totalMoney * 100;
            StringBuilder builder = new StringBuilder();
            builder.append(totalMoney == 0 ? "0.0" : AppUtils.formatMoneyGrouped(AppUtils.round2(rate)))
                    .append("%");
            StringBuilder totalBuilder = new StringBuilder();
            totalBuilder.append(AppUtils.formatMoneyGrouped(rateMoneyPerMonth * times));
            TextView descText = ViewFinder.findView(rootView, R.id.rate_money);
            descText.setText(AppUtils.highlightArgs(this, "手续费率为%s/月，手续费合计%s元",
                    new Object[]{builder.toString(), totalBuilder.toString()}));
        }
    }


    private void backupRepayment() {
        // Only the three compared fields are copied; the random id just satisfies the constructor.
        originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
        originalRepayment.setInstalmentCount(repayment.getInstalmentCount());
        originalRepayment.setPoundage(repayment.getPoundage());
        originalRepayment.setApplyDate(repayment.getApplyDate());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minus_time:
                adjustInstalmentCount(false);
                break;
            case R.id.add_time:
                adjustInstalmentCount(true);
                break;
            case R.id.date_layout:
                // An unset apply date is passed as 0.
                long appDate = repayment.getApplyDate() == null ? 0 : repayment.getApplyDate().getTime();
                long monDate = repayment.getRepaymentMonth().getTime();
                // Sorting in place puts the earliest charge first. That charge's date is passed to
                // the picker, and the new order is also what the manager later receives.
                Collections.sort(charges, new Comparator() { //让列表按照日期由小到大排序
                    @Override
                    public int compare(Object o1, Object o2) {
                        InstallmentCharge inCharge1 = (InstallmentCharge) o1;
                        InstallmentCharge inCharge2 = (InstallmentCharge) o2;
                        return Long.compare(inCharge1.getDate().getTime(), inCharge2.getDate().getTime());
                    }
                });
                Date firstDate = charges.get(0).getDate();//取得消费列表里面最小的那条记录的消费日期
                // The picker gets the credit extra, the bill month, the current apply date and the
                // earliest charge time, all in milliseconds.
                Intent intent = CreditSelDateActivity.createIntent(this, creditExtra, monDate, appDate,
                        2, firstDate.getTime());
                startActivityForResult(intent, REQUEST_CODE_SEL_DATE);
                break;
            case R.id.ok:
                submitRepayment();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_SEL_DATE&&resultCode == Activity.RESULT_OK){
            // The chosen date comes back under "RESULT_REFUND_DATE". It updates the label and the
            // repayment's apply date, and it is what submitRepayment checks and compares.
            long selDate = data.getLongExtra("RESULT_REFUND_DATE", 0);
            Date refundDate = new Date(selDate);
            TextView dateText = ViewFinder.findView(rootView, R.id.date);
            dateText.setText(DateUtils.formatDate(refundDate));
            repayment.setApplyDate(refundDate);
        }
    }

    private void showDeleteConfirm() {

        new ConfirmDialog(this)
                .setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Confirming calls modifyOrDeleteRepayment with false, which is the delete
                        // path.
                        modifyOrDeleteRepayment(false);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();

    }


    private void submitRepayment() {
        String timesStr = timesEdit.getText().toString();
        String poundageStr = poundageEdit.getText().toString();
        if (TextUtils.isEmpty(timesStr)) {
            showToast("请输入期数");
            return;
        }

        // The count is written into the repayment before the apply-date check below, so a rejected
        // submit still leaves the new count in the repayment.
        int times = Integer.valueOf(timesStr);
        repayment.setInstalmentCount(times);

        double poundage = 0;
        if (!TextUtils.isEmpty(poundageStr)) {
            // An empty fee field clears the repayment's fee and rate, and the local poundage stays
            // 0 for the change check below.
            poundage = AppUtils.round2(AppUtils.parseAmountOrZero(poundageStr));
            // The stored rate is a fraction rounded to four decimals, not the percent shown on
            // screen: a fee of 5 on a 1000 total gives 0.005.
            double rate = AppUtils.roundDouble(4, poundage / repayment.getRepaymentMoney());
            repayment.setPoundage(poundage);
            repayment.setPoundageRate(rate);
        } else {
            repayment.setPoundage(poundage);
            repayment.setPoundageRate(0d);
        }

        if (repayment.getApplyDate() == null) {
            showToast("请选择分期申请日");
            return;
        }

        if (isEditMode) {
            // Count, rounded fee and apply date are compared with the snapshot. If none changed,
            // the modify runs at once; any difference asks for confirmation first.
            if (times == originalRepayment.getInstalmentCount() &&
                    poundage == originalRepayment.getPoundage() &&
                    repayment.getApplyDate().equals(originalRepayment.getApplyDate())) {
                //数据未变更时无需弹出确认框
                modifyOrDeleteRepayment(true);
            } else {
                showModifyConfirm();
            }
        } else {
            addRepayment();
        }
    }

    private void showModifyConfirm() {
        new ConfirmDialog(this)
                .setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，" +
                        "确定修改吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Confirming runs the modify path, which, per the dialog text, regenerates
                        // the plan's records.
                        modifyOrDeleteRepayment(true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void addRepayment() {
        // Saves the plan and its charges. A positive result reloads the credit extra's parent fund
        // account. A missing account raises NoDataException, and a non-positive result raises a
        // RuntimeException. Any failure ends in the error consumer, which logs it and shows a
        // failure toast.
        addDisposable(DataManager.getInstance().getCreditChargeManager().addCreditRepayment(this, repayment, charges)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer result) throws Exception {
                        if (result > 0) {
                            String parentId = creditExtra.getFundAccount().getFundId();
                            return DataManager.getInstance().getFundAccountService()
                                    .getFundAccountById(asContext(), JZApp.getCurrentUserId(), parentId);
                        } else {
                            throw new RuntimeException("addCreditRepayment failed!");
                        }
                    }
                })
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> result) throws Exception {
                        if (result.get() == null) {
                            throw new NoDataException();
                        }
                        return result.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount parent) throws Exception {
                        onAddSuccess(parent);
                    }

                    public void onAddSuccess(FundAccount parent) {
                        // On success it shows a toast, schedules a delayed sync, broadcasts the
                        // reloaded parent account and closes the page.
                        if (parent != null) {
                            showToast("添加成功");
                            JZApp.doDelaySync();
                            AccountChangedEvent event = new AccountChangedEvent(parent, 1);
                            JZApp.getEBus().post(event);
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onAddError(throwable);
                    }

                    public void onAddError(Throwable e) {
                        logger.d("addCreditRepayment failed->", e);
                        showToast("添加失败!");
                    }
                }));


    }

    private void modifyOrDeleteRepayment(final boolean modify) {
        // The same chain as addRepayment, but with the flag passed through: true modifies the
        // plan, false deletes it. The parent account is loaded using the application context and
        // the current user's id.
        addDisposable(DataManager.getInstance().getCreditChargeManager()
                .modifyOrDeleteCreditRepayment(this, repayment, charges, modify)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer result) throws Exception {
                        if (result > 0) {
                            String parentId = creditExtra.getFundAccount().getFundId();
                            return DataManager.getInstance().getFundAccountService().
                                    getFundAccountById(getApplication(), JZApp.getCurrentUser().getUserId(), parentId);
                        } else {
                            throw new RuntimeException("modifyOrDeleteCreditRepayment failed!");
                        }
                    }
                })
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> result) throws Exception {
                        if (result.get() == null) {
                            throw new NoDataException();
                        }
                        return result.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount parent) throws Exception {
                        onModifySuccess(parent);
                    }

                    public void onModifySuccess(FundAccount parent) {
                        if (parent != null) {
                            JZApp.doDelaySync();
                            // The toast wording follows the flag, so the same chain serves both
                            // the edit and delete buttons.
                            showToast(modify ? "修改成功" : "删除成功");
                            AccountChangedEvent event = new AccountChangedEvent(parent, 1);
                            JZApp.getEBus().post(event);
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onModifyError(throwable);
                    }

                    public void onModifyError(Throwable e) {
                        logger.d("modifyOrDeleteCreditRepayment failed->", e);
                        showToast(modify ? "修改失败" : "删除失败");
                    }
                }));
    }
}
