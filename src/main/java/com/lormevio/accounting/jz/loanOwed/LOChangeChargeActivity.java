/*
 * Shows a read-only detail screen for one change entry of a loan or debt record, with a delete
 * action for some entry kinds. onCreate loads the loan record and the charge named in the intent
 * together. It then fetches a second, linked charge by the first charge's getChargeId(), and only
 * when all three are in hand does showCharge fill the views. showCharge switches on the charge's
 * bill id and, through isLoan and isSameFund, picks the title, the field labels and which of the
 * two charges supplies the account name. deleteCharge removes the charge through the loan service
 * and, on success, posts a LoanEvent and closes the screen.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Screen state lives in fields set by the load chain in onCreate; showCharge, isLoan, isSameFund
 * and deleteCharge all read them, so none of them may run before loading completes.
 */
public class LOChangeChargeActivity extends BaseActivity {

    /**
     * Intent keys shared by getStartIntent and onCreate; the stored strings differ from the
     * constant names, so other callers must use these constants rather than literal keys.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private View containerView;
    /**
     * Set in the zip step; it stays null when the loan record is missing, and the screen then
     * finishes before showCharge can run.
     */
    private LoanOwed loanOwed;
    /**
     * The change entry named by EXTRA_CHARGE_ID; its money, date, memo and bill id drive the
     * display.
     */
    private UserCharge charge;
    /**
     * Second charge loaded by charge.getChargeId(); when the charge sits in the loan's own fund,
     * its fund account name is the one shown.
     */
    private UserCharge linkedCharge;
    /**
     * Fixed pattern and locale, so the date reads the same on every device as year-month-day with
     * zero-padded month and day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Builds the intent this screen needs; both ids are required, since onCreate looks up the loan
     * and the charge with them and gives up if either lookup comes back empty.
     */
    public static Intent getStartIntent(Context context, String loanOwedId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * The content view is set at once, but views are filled only in showCharge after loading, so
     * until then the layout shows its own defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lo_change_charge);
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        final ChargeRepository repository = DataManager.getInstance().getChargeRepository();
        // The two lookups are combined with zipWith, so the combiner fires only after both emit,
        // and loanOwed and charge are assigned together before the linked-charge lookup starts.
        addDisposable(DataManager.getInstance().getLoanOwedService()
                .getLoanOwedById(this, loanOwedId)//加载借贷
                .zipWith(repository
                        .getChargeDetail(this, chargeId), new BiFunction<Optional<LoanOwed>, Optional<UserCharge>, Optional<UserCharge>>() {
                    @Override
                    public Optional<UserCharge> apply(Optional<LoanOwed> loanOwedOptional, Optional<UserCharge> charge) {
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                        // A missing loan record ends the screen here; returning an empty Optional
                        // makes the next step skip the second lookup and sends the subscriber down
                        // its failure branch.
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                            charge = Optional.empty();
                        } else {
                            // Stored in the field so showCharge can read it later; the lambda
                            // parameter shadows the field, hence the qualified name.
                            LOChangeChargeActivity.this.charge = charge.get();
                        }
                        return charge;
                    }
                })
                .flatMap(new Function<Optional<UserCharge>, Single<Optional<UserCharge>>>() {
                    @Override
                    public Single<Optional<UserCharge>> apply(Optional<UserCharge> userChargeOptional) throws Exception {
                        // Uses the charge's getChargeId() as the key for a second lookup; an empty
                        // input short-circuits with Single.just, so the chain still emits exactly
                        // once.
                        return userChargeOptional.isPresent() ? repository.getChargeDetail(getApplication(), userChargeOptional.get().getChargeId()) : Single.just(Optional.<UserCharge>empty());
                    }
                })
                .subscribe(new Consumer<Optional<UserCharge>>() {
                    @Override
                    public void accept(Optional<UserCharge> userChargeOptional) throws Exception {
                        if (userChargeOptional.isPresent()) {
                            linkedCharge = userChargeOptional.get();
                            // Views are filled only after charge, loanOwed and linkedCharge are
                            // all set, because showCharge reads all three.
                            showCharge();
                        } else {
                            // Reached when either the loan or the linked charge is missing;
                            // closing here avoids showing a half-filled screen.
                            showToast("读取失败！");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Load errors are only logged; the screen stays open with its views
                        // unfilled.
                        logger.d("load data failed->", throwable);
                    }
                }));
    }

    // true when the record is money lent out (type 0), false when it is a debt
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    /**
     * Compares the charge's fund id with the loan's own fund id; for example, both "A" gives true.
     * showCharge uses the result to choose the account shown: linkedCharge's account when true,
     * the charge's own otherwise. Needs charge and loanOwed to be set.
     */
    private boolean isSameFund() {
        return charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
    }

    /**
     * Looks up every view from containerView, then fills the labels per bill id; the amount, date
     * and person rows after the switch are filled the same way for every case.
     */
    private void showCharge() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.findView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView moneyText = ViewFinder.findView(containerView, R.id.money_text);
        TextView moneyView = ViewFinder.findView(containerView, R.id.money);
        TextView accountText = ViewFinder.findView(containerView, R.id.account_text);
        TextView accountView = ViewFinder.findView(containerView, R.id.account);
        TextView memo = ViewFinder.findView(containerView, R.id.memo);
        TextView dateText = ViewFinder.findView(containerView, R.id.date_text);
        TextView dateView = ViewFinder.findView(containerView, R.id.date);
        TextView personType = ViewFinder.findView(containerView, R.id.person_type);
        TextView person = ViewFinder.findView(containerView, R.id.person);
        // An empty or null memo hides the whole memo row instead of showing a blank line.
        if (TextUtils.isEmpty(charge.getMemo())) {
            ViewFinder.findView(containerView, R.id.ll_memo).setVisibility(View.GONE);
        } else {
            ViewFinder.findView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
            memo.setText(charge.getMemo());
        }
        // The click listener is attached for every entry, but visibility decides whether it can be
        // used: cases "4" and "3" hide it, "9" and "10" show it only for an open record, and other
        // cases keep the layout's own setting.
        JZImageView ivDel = ViewFinder.findView(containerView, R.id.delete);
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCharge();
            }
        });
        // A bill id that matches no case leaves the toolbar title, labels and account name unset,
        // while the amount, date and person rows are still filled.
        switch (charge.getBillId()) {
            // The account row names linkedCharge's account when the charge is in the loan's fund
            // and the charge's own account otherwise; inside each branch, isLoan picks between the
            // loan and debt wording.
            case "4":
                ivDel.setVisibility(View.GONE);
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        accountView.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        accountView.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                }
                break;
            // Mirror of case "4": the same four title sets appear, but the same-fund and
            // other-fund branches are swapped, so a linked pair of entries shows matching titles
            // from either side.
            case "3":
                ivDel.setVisibility(View.GONE);
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        accountView.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        accountView.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                }
                break;
            case "9": {
                // A getIsEnd() of 0 keeps deletion available; any other value hides the delete
                // icon.
                if (loanOwed.getIsEnd() == 0) {
                    ivDel.setVisibility(View.VISIBLE);
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                // Each inner branch sets only the title and account label; the account name is set
                // once after it, from linkedCharge when the fund matches and from charge
                // otherwise.
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    accountView.setText(linkedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    accountView.setText(charge.getFundAccount().getAccountName());
                }
                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            }
            // Mirror of case "9", with the same-fund and other-fund titles and labels swapped.
            case "10": {
                if (loanOwed.getIsEnd() == 0) {
                    ivDel.setVisibility(View.VISIBLE);
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    accountView.setText(linkedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    accountView.setText(charge.getFundAccount().getAccountName());
                }
                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            }
            // Cases "5", "6", "30" and "31" do not depend on isSameFund and always show the
            // charge's own account.
            case "5":
                toolbar.setTitle("借出款利息");
                moneyText.setText("利息收入");
                accountText.setText("转入账户");
                accountView.setText(charge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "6":
                toolbar.setTitle("欠款利息");
                moneyText.setText("利息支出");
                accountText.setText("转出账户");
                accountView.setText(charge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "30":
                toolbar.setTitle("欠款减免");
                moneyText.setText("减免金额");
                accountText.setText("转出账户");
                accountView.setText(charge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "31":
                toolbar.setTitle("借出款坏账");
                moneyText.setText("坏账损失");
                accountText.setText("转入账户");
                accountView.setText(charge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            // The inner branches set title and labels; whatever account name they set, the
            // assignment after the if/else runs last, so the charge's own account is what remains
            // shown.
            case "7":
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("追加借出");
                        moneyText.setText("追加金额");
                        accountText.setText("转出账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("追加日期");
                    } else {
                        toolbar.setTitle("还款");
                        moneyText.setText("还款金额");
                        accountText.setText("转入账户");
                        dateText.setText("还款日期");
                    }
                    accountView.setText(linkedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("收款");
                        moneyText.setText("收款金额");
                        accountText.setText("转入账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("收款日期");
                    } else {
                        toolbar.setTitle("追加欠款");
                        moneyText.setText("追加金额");
                        accountText.setText("转入账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("追加日期");
                    }
                }
                accountView.setText(charge.getFundAccount().getAccountName());
                break;
            // Same four title sets as case "7" with the same-fund and other-fund branches swapped;
            // the final assignment likewise leaves the charge's own account name.
            case "8":
                if (isSameFund()) {
                    if (isLoan()) {
                        toolbar.setTitle("收款");
                        moneyText.setText("收款金额");
                        accountText.setText("转入账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("收款日期");
                    } else {
                        toolbar.setTitle("追加欠款");
                        moneyText.setText("追加金额");
                        accountText.setText("转入账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("追加日期");
                    }
                    accountView.setText(linkedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLoan()) {
                        toolbar.setTitle("追加借出");
                        moneyText.setText("追加金额");
                        accountText.setText("转出账户");
                        accountView.setText(linkedCharge.getFundAccount().getAccountName());
                        dateText.setText("追加日期");
                    } else {
                        toolbar.setTitle("还款");
                        moneyText.setText("还款金额");
                        accountText.setText("转入账户");
                        dateText.setText("还款日期");
                    }
                }
                accountView.setText(charge.getFundAccount().getAccountName());
                break;
        }
        // Common rows: the amount goes through AppUtils.formatMoneyGrouped and the date through
        // dateFormat, both taken from charge rather than linkedCharge.
        moneyView.setText(AppUtils.formatMoneyGrouped(charge.getMoney()));
        dateView.setText(dateFormat.format(charge.getDate()));
        // The person label follows isLoan, and the name comes from the loan record, not from
        // either charge.
        personType.setText(isLoan() ? "借款人" : "欠款人");
        person.setText(loanOwed.getLenderOrBorrower());
    }

    // deletes this change record and notifies listeners on success
    private void deleteCharge() {
        // The delete goes through the loan service with the whole charge object, and the returned
        // count decides success.
        addDisposable(DataManager.getInstance()
                .getLoanOwedService()
                .deleteChangeCharge(this, charge)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A count of 0 counts as not deleted: no toast, no event, and the screen
                        // stays open; errors are only logged.
                        if (integer > 0) {
                            showToast("删除成功");
                            // Posted on the app event bus with code 1 and the loan record, so
                            // subscribers learn of the deletion before this screen finishes.
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteChangeCharge failed->", throwable);
                    }
                }));
    }
}
