/*
 * Lets the user record, edit or delete a repayment toward one month's bill of a fund account.
 * createIntent builds the launch intent. parseIntent then chooses between two modes and loads that
 * mode's state into shared fields: new-entry mode (month data present) creates a CreditRepayment
 * and fetches its CreditExtra, while edit mode (only a charge id) loads the stored charges and
 * repayment. initViews wires the taps. The date picker returns through onActivityResult into
 * refundDate, and the account dialog reports back through onAccountSelected. submit and
 * confirmDelete hand the fields to ChargeRepository, and edit mode depends on bindCharges having
 * filled repayment, billCharge and principalCharge before the amount, date and save paths read
 * them.
 */
package com.lormevio.accounting.jz;

import a.a.ag;
import a.a.al;
import a.a.f.c_2;
import a.a.f.g;
import a.a.f.h;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.AccountSelectDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.manager.BillStatisticsManager;
import com.lormevio.accounting.manager.ChargeRepository;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Result;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Serves as its own click listener for the four tappable views and as the listener the
 * AccountSelectDialog is built with.
 */
public class CreditRefundActivity extends BaseActivity implements
        View.OnClickListener, AccountSelectDialog.FundAccountPickedListener {

    /**
     * Request code sent with the date picker launch; onActivityResult updates the date only for
     * this code with RESULT_OK.
     */
    public static final int REQUEST_CODE_DATE = 16;
    /**
     * Intent extra keys written by createIntent and read back by parseIntent; both sides must use
     * the same key.
     */
    private static final String EXTRA_MONTH_TOTAL_DATA = "PARAM_MONTH_TOTAL_DATA";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * In new-entry mode this is the account whose bill is repaid, taken from the intent; it feeds
     * the CreditExtra lookup, the date range and the change event. Edit mode reads billCharge's
     * account instead.
     */
    private FundAccount fundAccount;//账户
    /**
     * Parsed from the month data in new-entry mode, copied from the stored repayment in edit mode.
     */
    private Date repaymentMonth;//账期
    /**
     * Stays null in new-entry mode until a date comes back from the picker, so submit refuses to
     * save before that; in edit mode it starts as the bill charge's date.
     */
    private Date refundDate;//还款日期
    /**
     * principalCharge and billCharge are only assigned in edit mode, by bindCharges; in new-entry
     * mode both stay null.
     */
    private UserCharge principalCharge;//还款金额chargeId
    private UserCharge billCharge;//账单chargeId
    /**
     * True only when the intent has no month data and a non-empty charge id; it does not change
     * after parseIntent.
     */
    private boolean editMode;//编辑模式
    /**
     * A freshly created record in new-entry mode, the stored one in edit mode; its month and
     * CreditExtra drive getRepaymentDateRange.
     */
    private CreditRepayment repayment;
    /**
     * Created lazily by initAccountDialog, from either the account loader or the account tap, and
     * reused by later loads.
     */
    private AccountSelectDialog accountDialog;
    /**
     * The account last reported through onAccountSelected, or null before any report and after
     * loadAccountForCharge clears it; saving passes it as the paying account.
     */
    private FundAccount selectedAccount;//手动选中账户
    DataManager dataManager = DataManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before parseIntent, because the new-entry path writes the title
        // and pending amount straight into views.
        setContentView(R.layout.activity_credit_refund);
        parseIntent(getIntent());
        // Runs after parseIntent because the delete button's visibility reads editMode.
        initViews();
        // Every AccountChangeEvent posted on the app bus reloads the account list with the event's
        // account as the preselection; the subscription goes to addDisposable.
        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangeEvent) {
                    loadAccounts(((AccountChangeEvent) o).account);
                }
            }
        }));
    }

    /**
     * Pass month data with a null charge id to add a repayment, or null month data with a charge
     * id to edit one; if both are given, parseIntent uses new-entry mode.
     */
    public static Intent createIntent(Context context, MonthTotalData monthData,
                                      FundAccount curAccount, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(EXTRA_MONTH_TOTAL_DATA, monthData);
        intent.putExtra(EXTRA_ACCOUNT, curAccount);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }


    private void parseIntent(Intent intent) {
        MonthTotalData data = intent.getParcelableExtra(EXTRA_MONTH_TOTAL_DATA);
        FundAccount account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        String chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
        // Examples: data present and chargeId "x" gives false; data null and chargeId "x" gives
        // true; data null and chargeId empty gives false, which reaches the toast-and-finish
        // branch below.
        editMode = data == null && !TextUtils.isEmpty(chargeId);
        if (!editMode) {
            if (data == null) {
                showToast("数据异常");
                finish();
                return;
            }
            repaymentMonth = AppUtils.parseMonth(data.getMonth());
            showTitle(repaymentMonth);
            // Must be assigned before loadCreditExtra, which reads this account's fund id.
            fundAccount = account;
            loadCreditExtra(data);
            showPendingAmount(data);
            // A null preselection lets showAccounts fall back to the first listed account.
            loadAccounts(null);
        } else {
            if (TextUtils.isEmpty(chargeId)) {
                showToast("数据异常");
                finish();
                return;
            }
            // The charges and the repayment load asynchronously. Until bindCharges runs,
            // repayment, billCharge and principalCharge are null; date taps are ignored until
            // then, and submits before then would dereference null.
            loadChargeById(chargeId);
        }
    }

    /**
     * Date months are zero-based, so adding one gives the calendar month number: March is 2 + 1 =
     * 3.
     */
    private void showTitle(Date date) {
        ((Toolbar) findViewById(R.id.toolbar))
                .setTitle((date.getMonth() + 1) + "月账单还款");
    }

    private void loadCreditExtra(MonthTotalData data) {
        // The new record gets a random UUID id, the current user and the bill month; money, memo
        // and apply date are filled in later by submit and onActivityResult.
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(AppUtils.parseMonth(data.getMonth()));
        // The CreditExtra found for this fund id is stored on the repayment by the success
        // callback; until that happens, getRepaymentDateRange returns null and a date tap only
        // shows a toast.
        addDisposable(dataManager.getCreditExtraService()
                .getCreditExtra(this, fundAccount.getFundId())
                .h(new h() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return extractCreditExtra((Result<CreditExtra>) o);
                    }

                    public CreditExtra extractCreditExtra(Result<CreditExtra> pair) throws Exception {
                        if (!pair.isPresent()) {
                            // A missing CreditExtra is turned into an error, which the error
                            // consumer below logs; the repayment keeps a null CreditExtra and
                            // getRepaymentDateRange returns null.
                            throw new DataNotFoundException();
                        }
                        return pair.get();
                    }
                })
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        applyCreditExtra((CreditExtra) o);
                    }

                    public void applyCreditExtra(CreditExtra data) {
                        repayment.setCreditExtra(data);
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // A failure here is only logged, so the user learns of it only when
                        // tapping the date.
                        log.d("getCreditExtra failed->", (Throwable) o);
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);

        final ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
        ClearEditText memoEditText = (ClearEditText) findViewById(R.id.memo);
        AppUtils.setupMoneyEditText(moneyEditText);

        AppUtils.setupMemoEditText(getActivity(), memoEditText);
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.date_layout).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        // The delete button only appears in edit mode, where there is a stored record to remove.
        findViewById(R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    //账户选择
    private void loadAccounts(final FundAccount selected) {
        // Fetches the current user's accounts, drops those whose parent fund id is "3" or "16",
        // and fills the dialog, preselecting `selected` when it is given.
        addDisposable(DataManager.getInstance()
                .getFundAccountService()
                .getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .h(new h() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return filterAccounts((List<FundAccount>) o);
                    }

                    public List<FundAccount> filterAccounts(List<FundAccount> accounts) {
                        List<FundAccount> result = new ArrayList<>();
                        for (FundAccount account : accounts) {
                            // Each account is expected to have a parent; the comparison is an
                            // exact string match on its fund id.
                            String parentId = account.getParent().getFundId();
                            if (parentId.equals("3") || parentId.equals("16")) {
                                continue;
                            }
                            result.add(account);
                        }
                        return result;
                    }
                })
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    //显示账户列表
                    @Override
                    public void accept(Object o) throws Exception {
                        showAccounts((List<FundAccount>) o);
                    }

                    public void showAccounts(List<FundAccount> accounts) {
                        // An empty list leaves the dialog untouched, so no account is shown or
                        // selected.
                        if (accounts.size() > 0) {
                            if (accountDialog == null) {
                                initAccountDialog();
                            }
                            accountDialog.setAccounts(accounts, selected);
                            // When the dialog ends up with no selection, it falls back to the
                            // first account only if no preselection was requested; if one was
                            // requested, null is set instead.
                            if (accountDialog.getSelectedAccount() == null) {
                                FundAccount defaultAccount = null;
                                if (selected == null && accounts.size() > 0) {
                                    defaultAccount = accounts.get(0);
                                }
                                accountDialog.setSelectedAccount(defaultAccount);
                            }
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        logError((Throwable) o);
                    }

                    public void logError(Throwable throwable) {
                        log.d("loadFundAccount failed ->",
                                throwable);
                        showToast("读取账户失败!");
                    }
                }));
    }

    private void initAccountDialog() {
        // The null check makes repeated calls reuse the same dialog.
        if (accountDialog == null) {
            accountDialog = new AccountSelectDialog(CreditRefundActivity.this, CreditRefundActivity.this);
        }
    }


    private void showPendingAmount(MonthTotalData data) {
        // Example: outMoney 500, lastBalance 200, inMoney 100 gives 600. With inMoney 900 the
        // result is -200, and both the label and the money box show 200 because of Math.abs.
        double pend = data.outMoney + data.lastBalance - data.inMoney;
        ((TextView) findViewById(R.id.month_out_in)).setText(AppUtils.formatColorText(this,
                (AppUtils.parseMonth(data.getMonth()).getMonth() + 1) + "月账单待还金额为%s元",
                AppUtils.formatMoney(Math.abs(pend))));
        ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
        moneyEditText.setText(AppUtils.formatMoney(Math.abs(pend)));
        // Moves the cursor to the end of the prefilled amount.
        moneyEditText.setSelection(moneyEditText.length());
    }

    private void refreshAmount() {
        // Only bindCharges calls this, so it runs in edit mode, where billCharge is set. It
        // returns early when the repayment has no month or no CreditExtra.
        final Date[] arr = getRepaymentDateRange();
        if (arr == null) {
            return;
        }
        final Date start = arr[0];
        final Date end = arr[1];
        final String userId = JZApp.getCurrentUser().getUserId();
        // In edit mode the query uses the bill charge's account, since fundAccount comes only from
        // the new-entry intent.
        final FundAccount accountCopy = editMode ? billCharge.getFundAccount() : fundAccount;
        final BillStatisticsManager billStatistics = dataManager.getBillStatisticsManager();
        addDisposable(billStatistics
                .getCreditRepaymentMoney(this, userId, start, end, accountCopy.getFundId(), true)
                .a(new h() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return computeTotal((Double) o);
                    }

                    public al<Double> computeTotal(Double todayTotal) throws Exception {
                        //已有还款记录时，加上已还款金额
                        CreditRepayment repayment = (CreditRepayment) dataManager.getChargeRepository()
                                .getCreditRepayment(getContext(), userId, accountCopy.getFundId(), repaymentMonth)
                                .d().orNull();
                        // The local `repayment` shadows the field; the field itself is reached
                        // below through CreditRefundActivity.this.
                        double repaymentSum = repayment != null ? todayTotal + repayment.getRepaymentMoney() : todayTotal;
                        double[] pair = (double[]) billStatistics.getMonthBillData(getContext(), userId, accountCopy,
                                CreditRefundActivity.this.repayment.getCreditExtra(),
                                CreditRefundActivity.this.repayment.getRepaymentMonth()).d();
                        // Example: month bill second value 1000, bill charge 300, repayments in
                        // range 300, stored repayment 200. That gives repaymentSum 500 and a total
                        // of 1000 - 300 + 500 = 1200.
                        double total = pair[1] - billCharge.getMoney() + repaymentSum;
                        return ag.b(total);
                    }
                })
                .a(JZApp.workerSThreadChange())
                .e(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        showTotal((Double) o);
                    }

                    public void showTotal(Double aDouble) throws Exception {
                        //账单待还金额
                        ((TextView) findViewById(R.id.month_out_in)).setText(AppUtils.formatColorText(getContext(),
                                (repaymentMonth.getMonth() + 1) + "月账单待还金额为%s元",
                                AppUtils.formatMoney(Math.abs(aDouble))));
                        //还款金额
                        ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
                        // Replaces the amount bindCharges wrote from the principal charge with the
                        // bill charge's amount.
                        moneyEditText.setText(AppUtils.formatMoney(billCharge.getMoney()));
                        moneyEditText.setSelection(moneyEditText.length());
                        //还款日期
                        ((TextView) findViewById(R.id.date)).setText(AppUtils.formatDate(billCharge.getDate()));
                    }
                }));
    }

    //返回Date[0]为起始日期 Date[1]为结束日期
    public Date[] getRepaymentDateRange() {
        // Returns null when the repayment has no month or no CreditExtra. Otherwise it returns
        // start and end dates built from the bill month, whose time of day carries over from the
        // month's Date.
        Date[] result = null;
        Date crMonth = repayment.getRepaymentMonth();
        CreditExtra extra = repayment.getCreditExtra();
        if (crMonth != null) {
            if (extra == null) {
                return null;
            }
            int billDate = repayment.getCreditExtra().getBillDate();
            Date start, end;
            Calendar calendar = Calendar.getInstance();
            AppUtils.resetTime(calendar);
            calendar.setTime(crMonth);
            // The account kind decides the range: a bill-day cycle for accounts whose parent fund
            // id is "3", the calendar month for every other account.
            if (isCreditCardAccount()) {
                if (repayment.getCreditExtra().getBillDateInBill() == 1) {
                    //账单日计入本期账单
                    calendar.set(Calendar.DAY_OF_MONTH, billDate);
                    end = calendar.getTime();
                    calendar.add(Calendar.MONTH, -1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    start = calendar.getTime();
                } else {
                    //账单日计入下期账单
                    calendar.set(Calendar.DAY_OF_MONTH, billDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    end = calendar.getTime();
                    calendar.add(Calendar.MONTH, -1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    start = calendar.getTime();
                }
            } else {
                // Example: month March gives a start of March 1; one month later is April 1, and
                // one day back makes the end March 31.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                start = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                end = calendar.getTime();
            }
            result = new Date[]{start, end};
        }
        return result;
    }

    private boolean isCreditCardAccount() {
        // True when the parent fund id is "3", the same id filterAccounts leaves out of the
        // paying-account list.
        FundAccount account = editMode ? billCharge.getFundAccount() : fundAccount;
        return account.getParent().getFundId().equals("3");
    }


    //编辑模式下查询
    private void loadChargeById(String chargeId) {
        // Combines the charges of this repayment with the repayment record found by the same
        // charge id into one Pair; an absent record becomes null through orNull.
        final ChargeRepository chargeRepo = dataManager.getChargeRepository();
        addDisposable(chargeRepo
                .getRepaymentCharges(this, JZApp.getCurrentUserId(), chargeId)
                .a(chargeRepo.getCreditRepaymentByChargeId(this, chargeId), new c_2<List<UserCharge>, Result<CreditRepayment>, Pair<List<UserCharge>,
                        CreditRepayment>>() {
                    @Override
                    public Pair<List<UserCharge>, CreditRepayment> a(List<UserCharge> charges, Result<CreditRepayment>
                            repayment) {
                        return Pair.create(charges, repayment.orNull());
                    }
                })
                .a(JZApp.workerSThreadChange())
                .e(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        bindCharges((Pair<List<UserCharge>, CreditRepayment>) o);
                    }

                    public void bindCharges(Pair<List<UserCharge>, CreditRepayment> mr) {
                        List<UserCharge> charges = mr.first;
                        repayment = mr.second;
                        // If there are no charges or no repayment record, edit mode cannot
                        // continue and the screen closes. If either of the two charge roles is
                        // missing, the screen closes too, because save and delete need both.
                        if (charges == null || charges.size() == 0 || repayment == null) {
                            finish();
                            return;
                        }
                        UserCharge bill = null;
                        UserCharge principal = null;
                        // A charge whose bill id is "3" becomes the bill charge and any other
                        // becomes the principal; if there are several of one kind, the last one
                        // wins.
                        for (UserCharge charge : charges) {
                            if ("3".equals(charge.getBillId())) {
                                bill = charge;
                            } else {
                                principal = charge;
                            }
                        }
                        if (principal == null || bill == null) {
                            finish();
                            return;
                        }

                        ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
                        moneyEditText.setText(AppUtils.formatMoney(principal.getMoney()));
                        ClearEditText memoEditTextEditText = (ClearEditText) findViewById(R.id.memo);
                        // A null memo is shown as an empty field.
                        memoEditTextEditText.setText(principal.getMemo() == null ? "" : principal.getMemo());
                        principalCharge = principal;
                        billCharge = bill;
                        // Taking the bill charge's date lets submit pass its date check without
                        // the user opening the picker.
                        refundDate = billCharge.getDate();
                        repaymentMonth = repayment.getRepaymentMonth();
                        // These fields must be set before loadAccountForCharge and refreshAmount,
                        // which both read them.
                        loadAccountForCharge();
                        refreshAmount();
                    }
                }));
    }

    private void loadAccountForCharge() {
        // Preselects the principal charge's account in the dialog. When that account is cleared,
        // loadAccounts receives null and falls back to the first listed account.
        FundAccount account = principalCharge.getFundAccount();
        if (account != null && account.getOperationType() == 2) {
            //操作类型为2的账户不作为默认还款账户
            principalCharge.setFundAccount(null);
            // Clearing selectedAccount as well keeps an earlier pick from carrying over.
            selectedAccount = null;
        }
        loadAccounts(principalCharge.getFundAccount());
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null report is ignored, so the label and selectedAccount keep their previous values.
        if (account == null) {
            return;
        }
        ((TextView) findViewById(R.id.account_type_name))
                .setText(account.getAccountName());
        ((JZImageView) findViewById(R.id.account_type_icon)).setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(account.getIcon())
                .setColor(account.getColor()));
        // Remembered here for saveRepayment and modifyOrDeleteCharge.
        selectedAccount = account;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_layout:
                //选择日期
                if (editMode && billCharge == null) {
                    return;
                }
                // The extra may still be null in new-entry mode; in that case the range check
                // below fails and a toast appears instead of the picker.
                final CreditExtra extra = repayment.getCreditExtra();
                final String userId = JZApp.getCurrentUserId();
                final String fundId = editMode ? billCharge.getFundAccount().getFundId() : fundAccount.getFundId();
                Date[] arr = getRepaymentDateRange();
                if (arr == null) {
                    showToast("数据异常");
                    return;
                }
                // Finds the first charge date inside the bill period for this account and opens
                // CreditSelDateActivity with it, the current choice and the account kind.
                dataManager
                        .getUserChargeService()
                        .getFirstChargeDateInCreditPeriod(this, userId, fundId, arr[0], arr[1])
                        .a(new g() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onDatePicked((Date) o);
                            }

                            public void onDatePicked(Date date) throws Exception {
                                // 0 is passed when no date has been chosen yet.
                                long curTime = refundDate != null ? refundDate.getTime() : 0;
                                Intent intent = CreditSelDateActivity.createIntent(getContext(),
                                        extra, repaymentMonth.getTime(), curTime, isCreditCardAccount(), true,
                                        date.getTime()
                                );
                                startActivityForResult(intent, REQUEST_CODE_DATE);
                            }
                        }, new g() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onDateError((Throwable) o);
                            }

                            public void onDateError(Throwable throwable) throws Exception {
                                log.d("getFirstChargeDateInCreditPeriod failed->",
                                        throwable);
                                showToast("读取数据失败");
                            }
                        });
                break;

            case R.id.target_account:
                // The dialog lists accounts only after a load has filled it; tapping before that
                // shows it with whatever it holds.
                if (accountDialog == null) {
                    initAccountDialog();
                }
                accountDialog.show();
                break;

            case R.id.delete:
                confirmDelete();
                break;

            case R.id.ok:
                submit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DATE) {
            if (resultCode == RESULT_OK) {
                // A missing extra defaults to 0, which gives the epoch date.
                Date date = new Date(data.getLongExtra("RESULT_REFUND_DATE", 0));
                ((TextView) findViewById(R.id.date)).setText(AppUtils.formatDate(date));
                refundDate = date;
                // The date goes both into refundDate for the charges and onto the repayment
                // record.
                repayment.setApplyDate(refundDate);
            }
        }
    }

    private void confirmDelete() {
        new ConfirmDialog2(this)
                .setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With edit false, modifyOrDeleteCharge ignores the amount and memo and
                        // sends both charges as they were loaded.
                        modifyOrDeleteCharge(0, null, false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    private void submit() {
        final ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
        ClearEditText memoEditText = (ClearEditText) findViewById(R.id.memo);
        String moneyString = moneyEditText.getText().toString();
        // Empty or zero input is rejected; "0.00" parses to 0 and is rejected too.
        if (TextUtils.isEmpty(moneyString) || Double.valueOf(moneyString) == 0) {
            showToast("请输入有效金额");
            return;
        }
        // In new-entry mode this means the user must pick a date first.
        if (refundDate == null) {
            showToast("请选择还款日期");
            return;
        }
        double money = Double.valueOf(moneyString);
        String memo = memoEditText.getText().toString();
        // Written onto the repayment before either path so both repository calls see the new
        // amount and memo.
        repayment.setRepaymentMoney(money);
        repayment.setMemo(memo);
        if (!editMode) {
            saveRepayment();
        } else {
            //编辑模式下修改原有记录
            modifyOrDeleteCharge(money, memo, true);
        }
    }

    private void saveRepayment() {
        // Passes selectedAccount as the paying account, which may be null, and fundAccount as the
        // account being repaid.
        DataManager.getInstance()
                .getChargeRepository()
                .generateCreditRepayCharge(this, repayment, selectedAccount, fundAccount, refundDate)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveResult((Integer) o);
                    }

                    public void onSaveResult(Integer integer) {
                        // Only a positive result counts as success; a result of 0 or less leaves
                        // the screen open with no message.
                        if (integer > 0) {
                            //还款成功
                            showToast(String.format("%s还款成功", AppUtils.formatDateWithPattern(repaymentMonth, "MM月")));
                            JZApp.doDelaySync();
                            // Notifies bus listeners, this screen's own subscription included,
                            // that the account changed.
                            JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveError((Throwable) o);
                    }

                    public void onSaveError(Throwable throwable) {
                        log.d("generateCreditRepayCharge failed->",
                                throwable);
                        showToast("还款失败!");
                    }
                });
    }

    private void modifyOrDeleteCharge(double money, String memo, final boolean edit) {
        // Both charges get the same amount, memo and date, so the pair stays consistent.
        if (edit) {
            // The principal moves to the chosen account. If none was chosen, it keeps its current
            // account.
            if (selectedAccount != null) {
                principalCharge.setFundAccount(selectedAccount);
            }
            principalCharge.setMoney(money);
            principalCharge.setMemo(memo);
            principalCharge.setDate(refundDate);
            billCharge.setMoney(money);
            billCharge.setMemo(memo);
            billCharge.setDate(refundDate);
        }

        // The edit flag makes the repository modify the records when true and delete them when
        // false.
        addDisposable(dataManager.getChargeRepository()
                .modifyOrDeleteCreditRepayCharge(this, repayment, principalCharge, billCharge, edit)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onModifyResult((Integer) o);
                    }

                    public void onModifyResult(Integer r) {
                        // Success, judged by a positive result, triggers a sync, an account change
                        // event and closing the screen; otherwise the screen stays open.
                        if (r > 0) {
                            showToast(edit ? "修改成功" : "删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onModifyError((Throwable) o);
                    }

                    public void onModifyError(Throwable throwable) {
                        log.d("modifyOrDeleteCreditRepayCharge failed->",
                                throwable);
                        // The failure toast reflects whether a modify or a delete was attempted.
                        showToast(edit ? "修改失败" : "删除失败");
                    }
                }));
    }


}
