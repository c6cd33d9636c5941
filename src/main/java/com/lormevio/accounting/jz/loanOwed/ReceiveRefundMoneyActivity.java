/*
 * Records a receipt against money lent out (loan type 0) or a repayment against money owed (any
 * other type), either as a new entry or by editing an existing one named by a charge id. onCreate
 * picks the layout, loads the loan asynchronously, and only then runs initViews, fillForm and
 * loadChargeTotals. fillForm splits into an edit path, which loads the charge and its paired
 * charge and sorts them through setCharge, and a new-entry path, which picks a default account and
 * date. submit checks the amount and date against the loan's remaining money and the charge
 * totals. It then opens the settle dialog or the interest-type dialog, or calls saveRecord, which
 * creates or updates the charge. Event-bus subscriptions reload accounts on AccountChangedEvent
 * and close the screen when a LoanEvent reports an ended loan.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.skin.core.SkinResources;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, date-picker and account-picker listener, so all three dialogs report back
 * into the fields below.
 */
public class ReceiveRefundMoneyActivity extends BaseActivity implements View.OnClickListener, YearMonthDayPickerDialog.OnDateSelectListener, FundAccountDialog.OnFundAccountSelectListener {

    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * A null or empty chargeId opens the screen in new-entry mode; any non-empty id makes fillForm
     * switch to edit mode and load that charge.
     */
    public static Intent createIntent(Context context, String loanOwedId, int type, String chargeId) {
        Intent intent = new Intent(context, ReceiveRefundMoneyActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * The principal charge being edited; setCharge stores here any charge whose bill id is neither
     * "5" nor "6". It stays null in new-entry mode.
     */
    private UserCharge charge;
    /**
     * The interest charge paired with the edited entry, set by setCharge for bill ids "5" or "6";
     * fillData shows the interest row only when this is set and its operation type is not 2.
     */
    private UserCharge interestCharge;
    private LoanOwed loanOwed;
    private EditText moneyView;
    private EditText interestView;
    private EditText memoView;
    private FundAccount selectedAccount;
    private Date selectedDate;
    private FundAccountDialog accountDialog;
    private YearMonthDayPickerDialog datePicker;
    private View container;
    /**
     * Set asynchronously by loadChargeTotals as the loan's remaining money plus inFlow; it stays 0
     * until that query returns.
     */
    private double totalAmount;
    /**
     * Holds inFlow from loadChargeTotals. Since totalAmount - adjustAmount always equals the
     * remaining money, submit's edit limit reduces to remaining money plus the edited charge's
     * amount.
     */
    private double adjustAmount;
    private boolean editMode;
    /**
     * First derived from the loan's rate and interest flag in initViews, then overridden by
     * fillData from whether a live interest charge exists; submit reads the interest field only
     * when true.
     */
    private boolean hasInterest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // The layout is inflated by setContentLayout before the async load. The views are only
        // bound once the loan arrives, because initViews reads the loan's fields.
        Disposable disposable = DataManager.getInstance().getLoanOwedService()
                .getLoanOwedById(this, loanOwedId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loanOwedOptional) throws Exception {
                        // A missing loan closes the screen at once, so every later method can read
                        // loanOwed without a null check.
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                        } else {
                            // The order matters: the views and accountDialog must exist before
                            // fillForm fills them, and loadChargeTotals only computes numbers.
                            initViews();
                            fillForm();
                            loadChargeTotals();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedById failed->", throwable);
                    }
                });
        addDisposable(disposable);
        // Subscribed right away, but its handlers read loanOwed, which is filled only by the load
        // above.
        Disposable eventDisposable = JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof AccountChangedEvent) {
                            // Reloads the account list so accountDialog reflects added or edited
                            // accounts, preselecting the loan's target fund.
                            loadFundAccounts(loanOwed.getTargetFund());
                        } else if (o instanceof LoanEvent) {
                            LoanEvent event = (LoanEvent) o;
                            // Only a LoanEvent carrying an ended loan (isEnd 1) closes this
                            // screen; other loan events are ignored.
                            if (event.loanOwed != null && event.loanOwed.getIsEnd() == 1) {
                                finish();
                            }
                        }
                    }
                });
        addDisposable(eventDisposable);
    }

    /**
     * Picks the layout by loan type. A missing type extra
     * defaults to 0, which gives the receive layout.
     */
    private void setContentLayout() {
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_receive_money);
        } else {
            setContentView(R.layout.activity_refund_money);
        }
    }

    /**
     * Sorts a loaded charge into interestCharge or charge by its bill id, so the same call can
     * take either half of a principal/interest pair. A null argument leaves both fields unchanged.
     */
    private void setCharge(UserCharge charge) {
        if (charge != null) {
            String bilId = charge.getBillId();
            if (bilId.equals("5") || bilId.equals("6")) {
                interestCharge = charge;
            } else {
                this.charge = charge;
            }
        }
    }

    /**
     * Treats an account whose operation type is 2 as no account. Callers then pass null to
     * loadFundAccounts, which falls back to the first listed account.
     */
    private FundAccount validFundAccount(FundAccount fundAccount) {
        if (fundAccount != null && fundAccount.getOperationType() == 2) {
            fundAccount = null;
        }
        return fundAccount;
    }

    /**
     * True when the charge was posted to the loan's own fund; fillForm uses this to choose the
     * last argument of getLOTransferOrInterest.
     */
    private boolean isSameFund(UserCharge charge) {
        return charge == null ? false : charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
    }

    /**
     * Must run after loanOwed is set and before fillForm, which relies on accountDialog and the
     * three input fields bound here.
     */
    private void initViews() {
        container = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.find(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        moneyView = ViewFinder.find(container, R.id.money);
        interestView = ViewFinder.find(container, R.id.interest);
        memoView = ViewFinder.find(container, R.id.memo);
        AppUtils.addDecimalWatcher(moneyView);
        AppUtils.addDecimalWatcher(interestView);
        // Caps the memo at 15 characters, alongside decimal-only input for the money and interest
        // fields.
        AppUtils.limitTextLength(this, memoView, 15);
        // The counterpart row is shown only for an ended loan (isEnd 1), where the screen is
        // read-only and the person's name is displayed.
        if (loanOwed.getIsEnd() == 0) {
            ViewFinder.find(container, R.id.rl_person).setVisibility(View.GONE);
        } else {
            ViewFinder.find(container, R.id.rl_person).setVisibility(View.VISIBLE);
            ((TextView) ViewFinder.find(container, R.id.person)).setText(loanOwed.getLenderOrBorrower());
        }
        // 判断是否有利息,如果没有利息的话就隐藏利息的布局区域
        if (loanOwed.getRate() == 0 || loanOwed.getIsInterest() != 1) {
            ViewFinder.find(container, R.id.rl_lixi).setVisibility(View.GONE);
            hasInterest = false;
        } else {
            ViewFinder.find(container, R.id.rl_lixi).setVisibility(View.VISIBLE);
            hasInterest = true;
        }
        accountDialog = new FundAccountDialog(this, this);
        ViewFinder.find(container, R.id.target_account).setOnClickListener(this);
        ViewFinder.find(container, R.id.ll_date).setOnClickListener(this);
        ViewFinder.find(container, R.id.ok).setOnClickListener(this);
    }

    /**
     * Sums the loan's charges by bill id. Which of "7" and "8" counts as inFlow depends on the
     * loan type: for type 0 inFlow is "8", otherwise it is "7". For example, with type 0, charges
     * "7"=100 and "8"=50, and 300 remaining, totalAmount becomes 350 and adjustAmount 50.
     */
    private void loadChargeTotals() {
        Disposable disposable = DataManager.getInstance().getLoanOwedService().getLoanOwedCharges(this, loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        double outFlow = 0.0;
                        double inFlow = 0.0;
                        if (charges.size() > 0) {
                            for (UserCharge charge : charges) {
                                String bkId = charge.getBillId();
                                if (loanOwed.getType() == 0) {
                                    if (bkId.equals("7")) {
                                        outFlow += charge.getMoney();
                                    } else if (bkId.equals("8")) {
                                        inFlow += charge.getMoney();
                                    }
                                } else {
                                    if (bkId.equals("8")) {
                                        outFlow += charge.getMoney();
                                    } else if (bkId.equals("7")) {
                                        inFlow += charge.getMoney();

                                    }
                                }
                            }
                        }
                        totalAmount = loanOwed.getLoanOwedMoney() + inFlow;
                        adjustAmount = inFlow;
                    }

                });
        addDisposable(disposable);
    }

    /**
     * In edit mode this also hides the save and delete controls at once for an ended loan, before
     * the charge data has arrived.
     */
    private void fillForm() {
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (!TextUtils.isEmpty(chargeId)) {
            editMode = true;
            JZImageView deleteView = ViewFinder.find(container, R.id.delete);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(this);
            if (loanOwed.getIsEnd() == 1) {
                disableEditing();
            }
            final ChargeRepository repository = DataManager.getInstance().getChargeRepository();
            final String userId = JZApp.getCurrentUser().getUserId();
            // Two-step load: fetch the chosen charge, store it, then fetch its counterpart. An
            // interest charge (bill "5" or "6") and a charge outside the loan's own fund both pass
            // false; only a principal charge in the loan's own fund passes true.
            Disposable disposable = repository.getChargeDetail(this, chargeId)
                    .flatMap(new Function<Optional<UserCharge>, Single<Optional<UserCharge>>>() {
                        @Override
                        public Single<Optional<UserCharge>> apply(Optional<UserCharge> charge) throws Exception {
                            setCharge(charge.orNull());
                            Single<Optional<UserCharge>> res;
                            if (charge.isPresent()) {
                                UserCharge c = charge.get();
                                String bkId = c.getBillId();
                                // 利息流水
                                if (bkId.equals("5") || bkId.equals("6")) {
                                    res = repository.getLOTransferOrInterest(asContext(), userId, c, false);
                                } else {
                                    if (isSameFund(c)) {
                                        res = repository.getLOTransferOrInterest(asContext(), userId, c, true);
                                    } else {
                                        res = repository.getLOTransferOrInterest(asContext(), userId, c, false);
                                    }
                                }
                            } else {
                                // A missing charge yields an empty result, which the subscriber
                                // below treats as a read failure and closes the screen.
                                res = Single.just(Optional.empty());
                            }
                            return res;
                        }
                    }).compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> charge) throws Exception {
                            if (charge.orNull() == null) {
                                showToast("读取数据失败");
                                finish();
                            } else {
                                // The counterpart lands in charge or interestCharge by its own
                                // bill id. Both halves are therefore in place before fillData
                                // reads them.
                                setCharge(charge.orNull());
                                fillData();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("getLOTransferOrInterest failed->", throwable);
                        }
                    });
            addDisposable(disposable);
        } else {
            editMode = false;
            ViewFinder.find(container, R.id.delete).setVisibility(View.GONE);
            // New entries default to the loan's target fund unless that account has operation type
            // 2, in which case loadFundAccounts picks the first account.
            FundAccount selectedFromAccount = validFundAccount(loanOwed.getTargetFund());
            loadFundAccounts(selectedFromAccount);
            initDefaultDate();
        }
    }

    /**
     * Fills the edit form from charge and interestCharge. It assumes fillForm's second setCharge
     * has already stored a principal charge in charge.
     */
    private void fillData() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
        } else {
            // Ended loans show grouped amounts, since their fields are read-only; otherwise plain
            // formatting keeps the text parseable by submit.
            String mo = loanOwed.getIsEnd() == 1 ? AppUtils.formatMoneyGrouped(charge.getMoney()) : AppUtils.formatMoney(charge.getMoney());
            moneyView.setText(mo);
            if (interestCharge != null && interestCharge.getOperationType() != 2) {
                ViewFinder.find(container, R.id.rl_lixi).setVisibility(View.VISIBLE);
                String inte = loanOwed.getIsEnd() == 1 ? AppUtils.formatMoneyGrouped(interestCharge.getMoney()) : AppUtils.formatMoney(interestCharge.getMoney());
                interestView.setText(inte);
                hasInterest = true;
            } else {
                ViewFinder.find(container, R.id.rl_lixi).setVisibility(View.GONE);
                hasInterest = false;
            }
            loadTransferCharge(charge);
            memoView.setText(charge.getMemo());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(charge.getDate());
            // Goes through onDateSelected so the date label and selectedDate are set the same way
            // as a user pick. A charge dated before the loan date is rejected there and leaves
            // selectedDate null.
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            ((TextView) ViewFinder.find(container, R.id.ok)).setText("保存");
            if (loanOwed.getIsEnd() == 1) {
                // On a read-only ended loan, the memo row is hidden when the memo is empty, since
                // it could not be filled in.
                ViewFinder.find(container, R.id.ll_memo).setVisibility(TextUtils.isEmpty(charge.getMemo()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Turns the form read-only: it hides save, delete and the picker arrows, disables the inputs
     * and pickers, and greys the text with the secondary skin colour.
     */
    private void disableEditing() {
        ViewFinder.find(container, R.id.ok).setVisibility(View.GONE);
        ViewFinder.find(container, R.id.delete).setVisibility(View.GONE);
        ViewFinder.find(container, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.find(container, R.id.account_arrow).setVisibility(View.GONE);
        ViewFinder.find(container, R.id.date_arrow).setVisibility(View.GONE);
        moneyView.setEnabled(false);
        interestView.setEnabled(false);
        memoView.setEnabled(false);
        int color = AppUtils.getColorRes(this, R.color.skin_color_text_second);
        moneyView.setTextColor(color);
        interestView.setTextColor(color);
        moneyView.setTextColor(color);
        memoView.setTextColor(color);
        ViewFinder.find(container, R.id.target_account).setEnabled(false);
        ViewFinder.find(container, R.id.ll_date).setEnabled(false);
        ((TextView) ViewFinder.find(container, R.id.date)).setTextColor(color);
        ((TextView) ViewFinder.find(container, R.id.account_type_name)).setTextColor(color);
    }

    /**
     * When the charge sits in the loan's own fund, the account the user chose lives on the paired
     * transfer charge, so that charge is fetched and its account preselected. Otherwise the
     * charge's own account is used.
     */
    private void loadTransferCharge(UserCharge charge) {
        if (charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
            Disposable disposable = DataManager.getInstance().getChargeRepository().getTransferCharge(this, charge.getChargeId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> charge) throws Exception {
                            // An absent transfer charge only shows a toast; the account picker
                            // then keeps whatever selection it had.
                            if (charge.isPresent()) {
                                loadFundAccounts(validFundAccount(charge.get().getFundAccount()));
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getTransferCharge failed->", throwable);
                        }
                    });
            addDisposable(disposable);
        } else {
            loadFundAccounts(validFundAccount(charge.getFundAccount()));
        }
    }

    /**
     * 如果借出时间在本地日期之后则取借出日期,否则取系统时间
     */
    private void initDefaultDate() {
        // Midnight today; after clearTime this is compared with the loan date, so a loan dated
        // later today still counts as after today.
        Calendar c = Calendar.getInstance();
        DateUtils.clearTime(c);
        // Using the later of today and the loan date means the default never falls before the loan
        // date, which onDateSelected would reject and so leave no date set.
        if (loanOwed.getLoanOwedDate().after(c.getTime())) {
            c.setTime(loanOwed.getLoanOwedDate());
            onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } else {
            onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.target_account:
                // Marks the current selection in the dialog before showing it, so reopening keeps
                // the highlight on the chosen account.
                accountDialog.selectFundAccount(selectedAccount);
                accountDialog.show();
                break;
            case R.id.ok:
                submit();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * The picker is built once and reused; its title depends on isIncome, which cannot change for
     * the loaded loan.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, this);
            datePicker.setTitle(isIncome() ? "收款日期" : "还款日期");
        }
        datePicker.show();
    }

    private void confirmDelete() {
        new ConfirmDialog(this)
                .setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCharge();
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

    /**
     * Does nothing when no principal charge is loaded. On a positive row count it posts
     * LoanEvent(1, loanOwed) so other screens refresh, then closes.
     */
    private void deleteCharge() {
        if (charge != null) {
            Disposable disposable = DataManager.getInstance().getLoanOwedService().deleteChangeCharge(this, charge)
                    .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            if (integer > 0) {
                                showToast("删除成功");
                                JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("deleteChangeCharge failed->", throwable);
                        }
                    });
            addDisposable(disposable);
        }
    }

    // 检查和校验录入数据是否有效
    private void submit() {
        String moneyText = moneyView.getText().toString();
        String memo = memoView.getText().toString();
        if (TextUtils.isEmpty(moneyText)) {
            showToast("请输入有效金额");
            return;
        }
        // Text that parses to zero, or fails to parse, is treated as no amount.
        double money = AppUtils.parseAmountOrZero(moneyText);
        if (money == 0) {
            showToast("请输入有效金额");
        } else if (!editMode && loanOwed.getLoanOwedMoney() == 0.0) {
            showToast(isIncome() ? "您的剩余借出款为0，勿须再收款了" : "您的剩余欠款为0，勿须再还款了");
        } else if (!editMode && money > loanOwed.getLoanOwedMoney()) {
            showToast(isIncome() ? "收款金额须小于等于剩余借出款" : "还款金额须小于等于剩余欠款");
        } else if (editMode && money > totalAmount + charge.getMoney() - adjustAmount) {
            String message = "修改后的金额需要≤" + AppUtils.formatMoneyGrouped(totalAmount + charge.getMoney() - adjustAmount);
            message += isIncome() ? "，否则剩余借出款会为负哦!" : "，否则剩余欠款会为正哦!";
            new ConfirmDialog(this)
                    .setMessage(message)
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            double interestMoney = 0.0;
            if (hasInterest) {
                String im = interestView.getText().toString();
                // An empty interest field counts as zero interest rather than an error.
                im = TextUtils.isEmpty(im) ? "0" : im;
                interestMoney = AppUtils.parseAmountOrZero(im);
            }
            if (selectedDate == null || selectedDate.before(loanOwed.getLoanOwedDate())) {
                showToast(isIncome() ? "收款日期须晚于借出日期" : "还款日期须晚于借入日期");
            } else if (selectedAccount == null) {
                showToast("请选择账户");
            } else if ((!editMode && money == loanOwed.getLoanOwedMoney()) || (editMode && money == charge.getMoney() + loanOwed.getLoanOwedMoney())) {
                showRefundCompleteDialog(money, interestMoney, memo);
            } else if (!editMode && loanOwed.getInterestType() == 0 && loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
                showInterestDialog(money, interestMoney, memo);
            } else {
                saveRecord(money, interestMoney, memo);
            }
        }
    }

    /**
     * Asks whether interest keeps accruing on the old remainder (type 1) or on the reduced one
     * from the selected date (type 2). The choice is written into loanOwed before saveRecord, and
     * the dialog cannot be dismissed without pressing ok.
     */
    private void showInterestDialog(final double money, final double interestMoney, final String memo) {
        final Dialog dialog = new Dialog(asContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_interest_type_dialog);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView noChange = (TextView) dialog.findViewById(R.id.no_change);
        final TextView change = (TextView) dialog.findViewById(R.id.change);
        final TextView ok = (TextView) dialog.findViewById(R.id.ok);
        title.setText(loanOwed.getType() == 0 ? "剩余借出款变更后计息是否变化？" : "剩余欠款变更后计息是否变化？");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd", Locale.CHINA);
        String noChangeInterestStr = "仍按" + AppUtils.formatMoneyGrouped(loanOwed.getLoanOwedMoney()) + "元计息";
        // For example, with 1000 remaining and 300 entered, the second option quotes 700. The date
        // reads as today or as month.day of the selected date.
        String changeInterestStr = "自" + (isToday() ? "今" : dateFormat.format(selectedDate)) + "日起按" + AppUtils.formatMoneyGrouped(loanOwed.getLoanOwedMoney() - money) + "元计息";
        noChange.setText(noChangeInterestStr);
        change.setText(changeInterestStr);
        // Long option text is shrunk to 14sp so it fits in the dialog row.
        if (changeInterestStr.length() > 20) {
            change.setTextSize(14);
        } else {
            change.setTextSize(16);
        }
        change.setTextColor(AppUtils.getColorRes(this, R.color.skin_color_text_primary));
        final SkinResources resources = SkinManager.getInstance().getResourceManager();
        final Drawable selectedDrawable = resources.getDrawable("skin_bg_corner_stroke_third");
        final Drawable unselectedDrawable = resources.getDrawable("skin_bg_corner_stroke_second");
        noChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(selectedDrawable);
                change.setBackgroundDrawable(unselectedDrawable);
                loanOwed.setInterestType(1);
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(unselectedDrawable);
                change.setBackgroundDrawable(selectedDrawable);
                loanOwed.setInterestType(2);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing ok without choosing keeps interest on the old remainder by storing type
                // 1.
                if (loanOwed.getInterestType() == 0) {
                    loanOwed.setInterestType(1);
                }
                saveRecord(money, interestMoney, memo);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The single save entry point for submit and both dialogs: a new entry creates a charge, an
     * edit updates the loaded one.
     */
    private void saveRecord(double money, double interestMoney, String memo) {
        if (!editMode) {
            generateChange(money, interestMoney, memo);
        } else {
            updateChange(money, interestMoney, memo);
        }
    }

    private boolean isToday() {
        Calendar nowCalendar = Calendar.getInstance();
        DateUtils.clearTime(nowCalendar);
        Calendar instance = Calendar.getInstance();
        DateUtils.clearTime(instance);
        instance.setTime(selectedDate);
        return nowCalendar.getTime().equals(instance.getTime());
    }

    /**
     * Shown when the amount clears the loan. Cancel just saves this entry; confirm opens
     * EndLoanOwedActivity with the loan id instead and saves nothing here.
     */
    private void showRefundCompleteDialog(final double money, final double interestMoney, final String memo) {
        final Dialog dialog = new Dialog(asContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_receive_refund_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_title);
        textView.setText(isIncome() ? "您的收款金额等于剩余借出款金额，是否立即结清该笔借出款？" : "您的还款金额等于剩余欠款金额，是否立即结清该笔欠款？");
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecord(money, interestMoney, memo);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReceiveRefundMoneyActivity.this, EndLoanOwedActivity.class);
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Success is a positive count from the service. A zero count leaves the screen open with no
     * message, and errors are only logged.
     */
    private void generateChange(double money, double interestMoney, String memo) {
        Disposable disposable = DataManager.getInstance().getLoanOwedService().generateChangeCharge(this, loanOwed, selectedAccount, selectedDate, money, interestMoney, memo)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            showToast(isIncome() ? "收款成功" : "还款成功");
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            ReceiveRefundMoneyActivity.this.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("generateChangeCharge failed ->", throwable);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Updates the loaded principal charge. Unlike generateChange, a failure also shows a toast.
     */
    private void updateChange(double money, double interestMoney, String memo) {
        Disposable disposable = DataManager.getInstance().getLoanOwedService().updateChangeCharge(this, charge, selectedAccount, selectedDate, money, interestMoney, memo)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            showToast("修改成功");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("修改失败");
                        logger.d("updateChangeCharge failed->", throwable);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Loads the user's accounts into accountDialog with selectedFromAccount preselected. If the
     * dialog ends up with no selection, it picks the first account, but only when no preferred
     * account was passed and the list is not empty.
     */
    private void loadFundAccounts(final FundAccount selectedFromAccount) {
        String userId = JZApp.getCurrentUser().getUserId();
        Disposable disposable = DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), userId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        accountDialog.setFundAccounts(fundAccounts, selectedFromAccount);
                        if (accountDialog.getSelectedAccount() == null) {
                            accountDialog.selectFundAccount(selectedFromAccount == null && fundAccounts.size() > 0 ? fundAccounts.get(0) : null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                });
        addDisposable(disposable);
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        DateUtils.clearTime(c);
        Date loanDate = loanOwed.getLoanOwedDate();
        if (c.getTime().before(loanDate)) {
            showToast(isIncome() ? "收款日期不能小于借出日期" : "还款日期不能小于借入日期");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            ((TextView) findViewById(R.id.date)).setText(dateFormat.format(c.getTime()));
            selectedDate = c.getTime();
        }
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null pick is ignored, keeping the previous account on screen and in selectedAccount.
        if (fundAccount != null) {
            ((TextView) findViewById(R.id.account_type_name)).setText(fundAccount.getAccountName());
            ((JZImageView) findViewById(R.id.account_type_icon)).setImageName(fundAccount.getColorIcon());
            selectedAccount = fundAccount;
        }
    }

    /**
     * Loan type 0 is money lent out, so this screen is receiving; any other type is repaying. This
     * choice drives every title and message here.
     */
    private boolean isIncome() {
        return loanOwed.getType() == 0;
    }
}
