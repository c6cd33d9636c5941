/*
 * Adds an extra amount to an existing loan-or-debt record, or, when a charge id is passed, edits
 * or deletes one such charge. onCreate loads the LoanOwed record asynchronously, and only after it
 * arrives are the views bound, the form filled and the running totals loaded. The form comes from
 * the stored charge in edit mode, or from a default account and date otherwise. save and
 * confirmDelete then read those totals together with userCharge, selectedDate and fundAccount,
 * which the loaders and picker callbacks fill in. Every subscription goes through addDisposable,
 * and each successful write posts a LoanEvent on the app bus before the screen finishes.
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
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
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
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click, date and fund-account listener, so the buttons and both pickers
 * call straight back into the methods below.
 */
public class AdditionalLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        YearMonthDayPickerDialog.OnDateSelectListener, FundAccountDialog.OnFundAccountSelectListener {
    /**
     * Keys for the extras written by buildIntent; a non-empty charge id switches the screen into
     * edit mode, and the type int picks the layout.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";//借款流水id
    private View containerView;
    private ClearEditText moneyEdit, memoEdit;
    private YearMonthDayPickerDialog datePicker;
    private FundAccountDialog accountPicker;
    private LoanOwed loanOwed;
    private FundAccount fundAccount;
    /**
     * Set only through onDateSelected, and only for dates not before the record's date; save and
     * isToday dereference it, so setDefaultDate or fillChargeRecord must have set it first.
     */
    private Date selectedDate;
    private boolean isEditMode;
    /**
     * Present only in edit mode after getChargeDetail delivers a charge; confirmDelete and the
     * edit branch of save read its money.
     */
    private UserCharge userCharge;
    /**
     * Filled asynchronously by calculateRepaidSums and 0 until that query delivers, so a very
     * early save or delete sees zero totals.
     */
    private double loanOwedTotal, repaidTotal;

    /**
     * Pass a null or empty chargeId to add a new amount, or an existing charge id to edit or
     * delete that charge.
     */
    public static Intent buildIntent(Context context, String loanOwedId, int loanOwedType, String chargeId) {
        Intent intent = new Intent(context, AdditionalLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen from the type extra alone, before the record loads, so every view
        // id used later must exist in both layouts.
        setContentLayout();

        isEditMode = !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CHARGE_ID));

        // Record load: a missing record shows a toast and closes the screen, while an error is
        // only logged, leaving the views unbound.
        addDisposable(DataManager.getInstance().getLoanOwedService().getLoanOwedById(this, getIntent().getStringExtra(EXTRA_LOAN_OWED_ID))
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loanOwedOptional) {
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;

                        if (loanOwed == null) {
                            showToast("\u6570\u636e\u5f02\u5e38");
                            finish();
                        } else {
                            // initViews has to come first, because fillForm's paths write into
                            // moneyEdit, memoEdit, the date label and the accountPicker created
                            // there.
                            initViews();
                            // fillForm runs only after loanOwed is known to be present. Both of
                            // its branches and fillChargeRecord read loanOwed.
                            fillForm();
                            // Runs alongside fillForm's own queries, so the totals may arrive
                            // after the form is already shown.
                            calculateRepaidSums();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getLoanOwedById failed->", throwable);
                    }
                }));

        // Reloads the account list whenever accounts change, preselecting the record's target
        // fund; the null check skips events that arrive before the record has loaded.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangedEvent && loanOwed != null) {
                    loadAccountPicker(loanOwed.getTargetFund());
                }
            }
        }));
    }

    private void setContentLayout() {
        // Type 0 gets the loan layout; any other value gets the owed layout.
        if (getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0)
            setContentView(R.layout.activity_additional_loan);
        else
            setContentView(R.layout.activity_additional_owed);
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);

        Toolbar toolBar = ViewFinder.get(containerView, R.id.toolbar);
        setSupportActionBar(toolBar);

        // With swipe-back enabled the toolbar is padded by the status bar height so its content
        // sits below the status bar.
        if (isSwipeBackEnabled())
            toolBar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);

        moneyEdit = ViewFinder.get(containerView, R.id.money);
        memoEdit = ViewFinder.get(containerView, R.id.memo);

        // An isEnd of 0 hides the person row; any other value shows it with the lender or borrower
        // name.
        if (loanOwed.getIsEnd() == 0) {
            ViewFinder.get(containerView, R.id.rl_person).setVisibility(View.GONE);
        } else {
            ViewFinder.get(containerView, R.id.rl_person).setVisibility(View.VISIBLE);
            TextView borrowerView = ViewFinder.get(containerView, R.id.person);
            borrowerView.setText(loanOwed.getLenderOrBorrower());
        }

        accountPicker = new FundAccountDialog(this, this);

        AppUtils.limitMoneyInput(moneyEdit);
        // Memo input is capped at 15 characters.
        AppUtils.limitInputLength(this, memoEdit, 15);

        ViewFinder.get(containerView, R.id.target_account).setOnClickListener(this);
        ViewFinder.get(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.get(containerView, R.id.ok).setOnClickListener(this);
        ViewFinder.get(containerView, R.id.delete).setOnClickListener(this);

        // Delete is offered only when editing an existing charge.
        ViewFinder.get(containerView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    private void fillForm() {
        if (isEditMode) {
            addDisposable(DataManager.getInstance().getChargeRepository().getChargeDetail(asContext(), getIntent()
                    .getStringExtra(EXTRA_CHARGE_ID)).compose(JZApp.<Optional<UserCharge>>workerSThreadChange()).subscribe(new Consumer<Optional<UserCharge>>() {
                @Override
                public void accept(Optional<UserCharge> userChargeOptional) {
                    // If the charge is missing, only a toast appears; the form stays empty and
                    // selectedDate stays unset.
                    if (userChargeOptional.isPresent()) {
                        userCharge = userChargeOptional.get();
                        fillChargeRecord();
                    } else {
                        showToast("\u8bfb\u53d6\u5931\u8d25\uff01");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    logger.d("getChargeRecordById failed->", throwable);
                }
            }));
        } else {
            // Add mode: no account is preselected, and the date defaults to the later of today and
            // the record's date.
            loadAccountPicker(null);
            setDefaultDate();
        }
    }

    /**
     * 获取流水显示到页面
     */
    private void fillChargeRecord() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
            return;
        }

        String amount;
        // Ended records format with formatMoney and the others with formatEditMoney; in both cases
        // a trailing decimal point is stripped, so "100." becomes "100".
        if (loanOwed.getIsEnd() == 1)
            amount = AppUtils.formatMoney(userCharge.getMoney());
        else amount = AppUtils.formatEditMoney(userCharge.getMoney());
        if(amount.charAt(amount.length() - 1) == '.'){
            amount = amount.substring(0, amount.length() - 1);
        }

        moneyEdit.setText(amount);
        // Decides which account to preselect, which may need one more query for the paired
        // transfer charge.
        checkTransferCharge(userCharge);
        memoEdit.setText(userCharge.getMemo());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(userCharge.getDate());
        // Routing through onDateSelected updates the date label and sets selectedDate at once; a
        // charge dated before the record's date is rejected there, leaving selectedDate unset.
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        ((TextView) ViewFinder.get(containerView, R.id.ok)).setText("\u4fdd\u5b58");

        // For ended records the memo row is hidden when the memo is empty.
        if (loanOwed.getIsEnd() == 1)
            ViewFinder.get(containerView, R.id.ll_memo).setVisibility(TextUtils.isEmpty(userCharge.getMemo()) ? View.GONE : View.VISIBLE);
    }

    /**
     * When the charge sits on the record's own fund (thisFund), the account shown is the one on
     * the paired transfer charge, fetched by charge id; otherwise the charge's own account is
     * used. Either way filterAccount can turn the preselection into null.
     */
    private void checkTransferCharge(final UserCharge userCharge) {
        if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
            addDisposable(DataManager.getInstance().getChargeRepository().getTransferCharge(this, userCharge.getChargeId())
                    .compose(JZApp.<Optional<UserCharge>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<UserCharge>>() {
                        @Override
                        public void accept(Optional<UserCharge> transferChargeOptional) {
                            if (transferChargeOptional.isPresent()) {
                                UserCharge transferCharge = transferChargeOptional.get();
                                loadAccountPicker(filterAccount(transferCharge.getFundAccount()));
                            } else {
                                showToast("\u67e5\u8be2\u6d41\u6c34\u5931\u8d25\uff01");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getTransferCharge failed->", throwable);
                        }
                    }));
        } else
            loadAccountPicker(filterAccount(userCharge.getFundAccount()));
    }

    /**
     * Returns null only for a non-null account whose operation type is 2; null passes through as
     * null and any other account is returned unchanged.
     */
    private FundAccount filterAccount(FundAccount account) {
        return account == null || account.getOperationType() != 2 ? account : null;
    }

    /**
     * Compares the record's date with today's date after DateUtils.clearTime. For example, with
     * today 10 March, a record dated 15 March yields 15 March, and a record dated 1 March yields
     * 10 March.
     */
    private void setDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        if (loanOwed.getLoanOwedDate().after(calendar.getTime())) {
            calendar.setTime(loanOwed.getLoanOwedDate());
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.target_account:
                // Reopens the picker with the currently chosen account marked.
                accountPicker.selectFundAccount(fundAccount);
                accountPicker.show();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.ok:
                save();
                break;
        }
    }

    private void showDatePicker() {
        // Created lazily once; the title is chosen by record type at that first creation.
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, this);
            datePicker.setTitle(isLoanType() ? "\u8ffd\u52a0\u501f\u51fa\u65e5\u671f" : "\u8ffd\u52a0\u6b20\u6b3e\u65e5\u671f");
        }
        datePicker.show();
    }

    /**
     * Walks every charge of the record and sorts it by bill id "7" or "8"; the record type swaps
     * which id adds to the repaid sum. Charges with any other bill id are ignored.
     */
    private void calculateRepaidSums() {
        addDisposable(DataManager.getInstance().getLoanOwedService().getLoanOwedCharges(this, loanOwed)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) {
                        double loanOwedSum = 0, repaidSum = 0;

                        // An empty list leaves both sums at 0, so loanOwedTotal becomes the
                        // record's money and repaidTotal 0.
                        if (userCharges.size() > 0) {
                            for (UserCharge charge : userCharges) {
                                String billItemId = charge.getBillId();
                                if (loanOwed.getType() == 0) {//借款单
                                    if (billItemId.equals("7")) {
                                        loanOwedSum += charge.getMoney();
                                    } else if (billItemId.equals("8")) {
                                        repaidSum += charge.getMoney();
                                    }
                                } else {//欠款单
                                    if (billItemId.equals("7")) {
                                        repaidSum += charge.getMoney();
                                    } else if (billItemId.equals("8")) {
                                        loanOwedSum += charge.getMoney();
                                    }
                                }
                            }
                        }

                        // Example: record money 500 with repaid charges of 200 and 100 gives
                        // repaidTotal 300 and loanOwedTotal 800.
                        loanOwedTotal = loanOwed.getLoanOwedMoney() + repaidSum;
                        repaidTotal = repaidSum;
                    }
                }));
    }

    /**
     * remain is what would be left after removing this charge. For example, totals 800 and 600
     * repaid with a 300 charge give 800 - 300 - 600 = -100, so the deletion is refused and the
     * message shows 100; a remain of exactly 0 is allowed.
     */
    private void confirmDelete() {
        double remain = loanOwedTotal - userCharge.getMoney() - repaidTotal;

        if (remain < 0) {
            // The refusal text differs by record type and embeds the absolute shortfall.
            String msg = isLoanType() ?
                    "\u8be5\u6d41\u6c34\u4e0d\u80fd\u5220\u9664\u54e6\uff0c\u5220\u9664\u540e\u5269\u4f59\u501f\u51fa\u6b3e\u4f1a\u53d8\u4e3a-" + AppUtils.formatMoney(Math.abs(remain)) + "\u54e6!" :
                    "\u8be5\u6d41\u6c34\u4e0d\u80fd\u5220\u9664\u54e6\uff0c\u5220\u9664\u540e\u5269\u4f59\u6b20\u6b3e\u4f1a\u53d8\u4e3a+" + AppUtils.formatMoney(Math.abs(remain)) + "\u54e6!";

            new ConfirmDialog(this).setMessage(msg).setPositiveButton("\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            // deleteChargeRecord runs only from the positive button; the negative button just
            // closes the dialog.
            new ConfirmDialog(this).setMessage("\u60a8\u786e\u5b9a\u5220\u9664\u8be5\u6761\u6570\u636e\u5417?").setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteChargeRecord();
                    dialog.dismiss();
                }
            }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Fetches the current user's accounts and hands them to the dialog together with an optional
     * preselection; a failure is logged and shown as a toast.
     */
    private void loadAccountPicker(final FundAccount preSelectedAccount) {
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        accountPicker.setFundAccounts(fundAccounts, preSelectedAccount);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("\u8bfb\u53d6\u6570\u636e\u5931\u8d25\uff01");
                    }
                }));
    }

    /**
     * Checks run in a fixed order (amount, date, edit-mode balance, account), and the first one
     * that fails stops the save.
     */
    private void save() {
        String moneyStr = moneyEdit.getText().toString();

        if ("".equals(moneyStr)) {
            showToast("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u91d1\u989d");
            return;
        }

        // Catches input that is not empty but parses to zero, such as "0.00".
        if (moneyStr.length() > 0 && AppUtils.parseMoney(moneyStr) == 0) {
            showToast("\u8bf7\u8f93\u5165\u6709\u6548\u7684\u91d1\u989d");
            return;
        }

        // selectedDate must already be set here; a date before the record's own date is rejected.
        if (selectedDate.before(loanOwed.getLoanOwedDate())) {
            showToast(isLoanType() ? "\u6536\u6b3e\u65e5\u671f\u4e0d\u80fd\u5c0f\u4e8e\u501f\u51fa\u65e5\u671f" : "\u8fd8\u6b3e\u65e5\u671f\u4e0d\u80fd\u5c0f\u4e8e\u501f\u5165\u65e5\u671f");
            return;
        }

        if (isEditMode) {
            // Example with totals 800 and 600 repaid and a 300 charge: a new amount of 50 gives
            // 800 - 300 + 50 - 600 = -50, so the save is refused and the message shows the minimum
            // as 100, while a new amount of 100 gives 0 and is accepted.
            double remain = loanOwedTotal - userCharge.getMoney() + AppUtils.parseMoney(moneyStr) - repaidTotal;

            if (remain < 0) {
                String msg = "\u4fee\u6539\u540e\u7684\u91d1\u989d\u9700\u8981\u2265" + AppUtils.formatMoney(Math.abs(loanOwedTotal - userCharge.getMoney() - repaidTotal));

                msg = isLoanType() ? msg + "\uff0c\u5426\u5219\u5269\u4f59\u501f\u51fa\u6b3e\u4f1a\u4e3a\u8d1f\u54e6!" : msg + "\uff0c\u5426\u5219\u5269\u4f59\u6b20\u6b3e\u4f1a\u4e3a\u6b63\u54e6!";

                new ConfirmDialog(this).setMessage(msg).setPositiveButton("\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                return;
            }
        }

        final String memo = memoEdit.getText().toString();

        // The account check comes only after the amount and date checks pass.
        if (fundAccount == null) {
            showToast("\u8bf7\u8f93\u5165\u8d26\u6237");
            return;
        }

        final double money = AppUtils.parseMoney(moneyStr);

        // The interest prompt appears only when interestType is 0, isInterest is 1 and the rate is
        // non-zero; otherwise the amount is submitted directly.
        if (loanOwed.getInterestType() == 0 && loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
            showInterestDialog(money, memo);
        } else {
            submitLoanOwed(money, memo);
        }
    }

    /**
     * Edit mode decides whether the amount becomes a new charge or rewrites the existing
     * userCharge.
     */
    private void submitLoanOwed(double money, String memo) {
        if (!isEditMode)
            addLoanOwed(money, memo);
        else
            updateLoanOwed(money, memo);
    }

    /**
     * Offers two options: keep interest on the current amount, or use the current amount plus the
     * new money from the selected date. Each choice writes interestType 1 or 2 onto the in-memory
     * record and swaps the two highlight drawables. The dialog cannot be cancelled, so its ok
     * button is the only control here that closes it, and ok also submits.
     */
    private void showInterestDialog(final double money, final String memo) {
        final Dialog dialog = new Dialog(getBaseActivity(), R.style.dialog2);
        dialog.setContentView(R.layout.view_interest_type_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView noChange = (TextView) dialog.findViewById(R.id.no_change);
        final TextView change = (TextView) dialog.findViewById(R.id.change);
        TextView ok = (TextView) dialog.findViewById(R.id.ok);

        title.setText(isLoanType() ? "\u5269\u4f59\u501f\u51fa\u6b3e\u53d8\u66f4\u540e\u8ba1\u606f\u662f\u5426\u53d8\u5316\uff1f" : "\u5269\u4f59\u6b20\u6b3e\u53d8\u66f4\u540e\u8ba1\u606f\u662f\u5426\u53d8\u5316\uff1f");

        SimpleDateFormat format = new SimpleDateFormat("MM.dd", Locale.CHINA);
        final String noChangeInterestStr = "\u4ecd\u6309" + AppUtils.formatMoney(loanOwed.getLoanOwedMoney()) + "\u5143\u8ba1\u606f";

        // Uses a fixed word when isToday holds and otherwise the selected date as MM.dd; the
        // amount is the record's money plus the new money, for example 500 + 200 = 700.
        final String changeInterestStr = "\u81ea" + (isToday() ? "\u4eca" : format.format(selectedDate))
                + "\u65e5\u8d77\u6309" + AppUtils.formatMoney(loanOwed.getLoanOwedMoney() + money) + "\u5143\u8ba1\u606f";

        noChange.setText(noChangeInterestStr);
        change.setText(changeInterestStr);

        // Longer labels (over 20 characters) drop to 14sp so they still fit the option.
        if (changeInterestStr.length() > 20)
            change.setTextSize(14);
        else
            change.setTextSize(16);
        change.setTextColor(AppUtils.getColor(this, R.color.skin_color_text_primary));

        SkinResources skinR = SkinManager.getInstance().getResources();
        final Drawable selectedDrawable = skinR.getDrawable("skin_bg_corner_stroke_third");
        final Drawable unselectedDrawable = skinR.getDrawable("skin_bg_corner_stroke_second");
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
                // If neither option was tapped, interestType is still 0, so it defaults to 1
                // before submitting.
                if (loanOwed.getInterestType() == 0)
                    loanOwed.setInterestType(1);

                submitLoanOwed(money, memo);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //判断选择的追加是不是当天
    private boolean isToday() {
        // The comparison is exact, so it depends on onDateSelected storing selectedDate with its
        // time already cleared; clearTime on calendar2 runs before setTime replaces the whole
        // time.
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);

        Calendar calendar2 = Calendar.getInstance();
        DateUtils.clearTime(calendar2);
        calendar2.setTime(selectedDate);

        return calendar.getTime().equals(calendar2.getTime());
    }

    /**
     * Only a positive state counts as success: it shows a toast, posts a LoanEvent and finishes.
     * Zero or a negative state leaves the screen open with no message.
     */
    private void addLoanOwed(double money, String memo) {
        addDisposable(DataManager.getInstance().getLoanOwedService()
                .generateAdditionalLoanOwed(this, loanOwed, fundAccount, selectedDate, money, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        if (state > 0) {
                            showToast(isLoanType() ? "\u8ffd\u52a0\u501f\u51fa\u6210\u529f" : "\u8ffd\u52a0\u6b20\u6b3e\u6210\u529f");
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("generateAdditionalLoanOwed failed->", throwable);
                        showToast("\u8ffd\u52a0\u5931\u8d25");
                    }
                }));
    }

    /**
     * Rewrites the edited charge with the chosen account, date and amount; success handling
     * matches addLoanOwed.
     */
    private void updateLoanOwed(double amount, String memo) {
        addDisposable(DataManager.getInstance().getLoanOwedService()
                .updateChangeLoanOwed(this, userCharge, fundAccount, selectedDate, amount, 0, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        if (state > 0) {
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            showToast("\u4fee\u6539\u6210\u529f");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("updateChangeLoanOwed failed ->", throwable);
                        showToast("\u4fee\u6539\u5931\u8d25");
                    }
                }));
    }

    /**
     * Removes userCharge through the service; success shows a toast, posts a LoanEvent and closes
     * the screen, and an error is logged and shown as a toast.
     */
    private void deleteChargeRecord() {//删除流水
        addDisposable(DataManager.getInstance().getLoanOwedService()
                .deleteChangeLoanOwed(this, userCharge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        if (state > 0) {
                            showToast("\u5220\u9664\u6210\u529f");
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("deleteChangeLoanOwed failed ->", throwable);
                        showToast("\u5220\u9664\u5931\u8d25");
                    }
                }));
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null selection is ignored, so the shown account and fundAccount change only on a real
        // pick.
        if (fundAccount != null) {
            ((TextView) findViewById(R.id.account_type_name)).setText(fundAccount.getAccountName());
            ((JZImageView) findViewById(R.id.account_type_icon)).setImageName(fundAccount.getColorIcon());
            this.fundAccount = fundAccount;
        }
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        DateUtils.clearTime(calendar);

        Date loanOwedDate = loanOwed.getLoanOwedDate();

        if (calendar.getTime().before(loanOwedDate))
            showToast(isLoanType() ? "\u8ffd\u52a0\u501f\u51fa\u65e5\u671f\u4e0d\u80fd\u5c0f\u4e8e\u501f\u51fa\u65e5\u671f" : "\u8ffd\u52a0\u6b20\u6b3e\u65e5\u671f\u4e0d\u80fd\u5c0f\u4e8e\u501f\u5165\u65e5\u671f");
        else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            ((TextView) findViewById(R.id.date)).setText(format.format(calendar.getTime()));
            selectedDate = calendar.getTime();
        }
    }

    private boolean isLoanType() {
        // Type 0 counts as a loan; it reads loanOwed, so it is valid only after the record has
        // loaded.
        return loanOwed.getType() == 0;
    }

    private boolean isSameFundAsLoan() {
        return userCharge != null ? userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId()) :
                false;
    }
}
