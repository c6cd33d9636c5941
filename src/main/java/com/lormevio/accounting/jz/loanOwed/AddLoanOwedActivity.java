/*
 * Screen for creating or editing one loan-out or debt record. onCreate picks the mode from the
 * intent: add mode chooses a layout, builds a new record, attaches the source fund and loads the
 * fund list, while edit mode loads the stored record asynchronously and fills the form from it.
 * The click, switch, date and fund-pick callbacks all write into the shared loanOwed field. The
 * interest label is recomputed from the money and rate text plus the record's rate type and dates.
 * Saving validates the form, passes loanOwed and imageList to LoanOwedService, posts a LoanEvent
 * on the app bus and finishes.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.service.ImageSaver;
import com.lormevio.accounting.data.LoanOwedService;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.AccountBigImageActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements four listener interfaces, so clicks, switch toggles, date picks and fund-account
 * picks all come back into this activity. The activity keeps loanOwed as the single mutable record
 * behind the form.
 */
public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, YearMonthDayPickerDialog.OnDateSelectListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Request code for AddRemindActivity; onActivityResult reads a returned Remind only under this
     * code.
     */
    public static final int REMIND_REQUEST_CODE = 16;
    /**
     * Intent extra with the record id; a non-empty value switches the screen into edit mode.
     */
    public static final String LOAN_OWED_ID_PARAM = "PARAM_LOAN_OWED_ID";
    /**
     * Intent extra read only in edit mode, where its last character picks the loan-out or debt
     * layout.
     */
    public static final String THIS_FUND_ID_PARAM = "PARAM_THIS_FUND_ID";
    /**
     * Upper bound on attached images. It also limits the album picker to the remaining slots,
     * MAX_IMAGE_COUNT minus imageList.size().
     */
    private static final int MAX_IMAGE_COUNT = 4;
    private static final int IMAGE_SELECTOR_REQUEST_CODE = 577;

    /**
     * Fixed once in onCreate. It decides the titles, whether delete is shown, which save path runs
     * and whether date changes are checked against charges.
     */
    private boolean isEditMode;
    /**
     * Written by the latest-charge lookup when the start date changes while editing.
     */
    private boolean hasChargeConflict;
    /**
     * The record being built or edited; every form callback reads or writes it. In edit mode it is
     * null until the load returns, and stays null if nothing is found, in which case
     * fillViewsFromLoanOwed finishes the activity.
     */
    private LoanOwed loanOwed;
    private View containerView;
    private EditText personEdit;
    private EditText moneyEdit;
    private EditText rateEdit;
    private EditText memoEdit;
    private int accountType;             //0:借出款，1:欠款
    /**
     * Must be set before showDatePicker, because the shared dialog and onDateSelected both branch
     * on it to know which date is being edited.
     */
    private int datePickerMode;          //0:款项日，1:期限日
    /**
     * The dialogs below are created on first use and reused afterward.
     */
    private BaseBottomDialog pictureDialog;
    private FundAccountDialog fundPicker;
    private YearMonthDayPickerDialog datePicker;
    /**
     * Attached images in display order. Entry i fills slots p(i+1) and iv(i+1), and ids follow
     * loanId_(i+1) after any removal.
     */
    private List<UserImages> imageList = new ArrayList<>(4);
    /**
     * Service instances fetched once per activity from the DataManager singleton.
     */
    LoanOwedService loanService = DataManager.getInstance().getLoanOwedService();
    FundAccountService fundService = DataManager.getInstance().getFundAccountService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String loanId = getIntent().getStringExtra(LOAN_OWED_ID_PARAM);
        // Any non-empty id means edit; a null or empty id means add.
        isEditMode = !TextUtils.isEmpty(loanId);

        // Order matters in add mode: initLayoutByIntent picks the layout and binds the views,
        // createLoanOwed creates loanOwed using the accountType just chosen, and only then can
        // initLoanDate and loadFundAccounts touch loanOwed.
        if (!isEditMode) {
            initLayoutByIntent();
            createLoanOwed();
            // Looks up the fund account passed in the intent and stores it as the record's
            // thisFund when the lookup returns, not synchronously.
            loadTargetFund();
            initLoanDate();
            // Passes the record's current target fund as the preferred selection for the fund
            // picker.
            loadFundAccounts(loanOwed.getTargetFund());
        } else {
            // In edit mode the layout comes from this extra, because accountType is needed before
            // the record arrives.
            String thisFundId = getIntent().getStringExtra(THIS_FUND_ID_PARAM);
            initLayoutByFundId(thisFundId);
            // The record arrives asynchronously, and fillViewsFromLoanOwed runs in the callback.
            // The views are already bound, but the form stays empty until then.
            addDisposable(loanService.getLoanOwed(this, loanId)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<LoanOwed>>() {
                        @Override
                        public void accept(Optional<LoanOwed> op) {
                            // An absent result leaves loanOwed null, and fillViewsFromLoanOwed
                            // handles that by finishing.
                            loanOwed = op.isPresent() ? op.get() : null;
                            fillViewsFromLoanOwed();
                        }
                    }));
        }

        // Subscribes to the app-wide event bus through addDisposable, like the other streams. Each
        // AccountChangedEvent reloads the fund list with the changed account as the preferred
        // pick.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof AccountChangedEvent) {
                            AccountChangedEvent accountEvent = (AccountChangedEvent) event;
                            loadFundAccounts(accountEvent.account);
                        }

                    }
                }));
    }

    /**
     * Builds the new record with a random UUID id, not ended, simple interest flag 0, and rate
     * type 2 (yearly). It reads accountType, so it must run after initLayoutByIntent.
     */
    private void createLoanOwed() {
        // The random UUID string becomes loanId, which also prefixes every image id built by
        // saveImages and removeImage.
        loanOwed = new LoanOwed(UUID.randomUUID().toString());
        loanOwed.setUserId(JZApp.getCurrentUserId());
        loanOwed.setIsEnd(0);
        loanOwed.setInterestType(0);
        loanOwed.setRateType(2);//借还款默认为年利率
        // accountType 0 maps to type 0 and any other value maps to 1; isLoan checks this type, not
        // accountType.
        loanOwed.setType(accountType == 0 ? 0 : 1);
    }

    /**
     * Picks the loan-out or debt layout from the intent. A parcelable selected account wins, and a
     * fund id of "10" means loan-out. Otherwise a string account id ending in '5' means loan-out.
     * All other cases, including both extras missing, use the debt layout.
     */
    private void initLayoutByIntent() {
        FundAccount selectedAccount = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (selectedAccount != null) {
            if (selectedAccount.getFundId().equals("10")) {//借出款
                this.accountType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {//欠款
                this.accountType = 1;
                setContentView(R.layout.activity_add_owed);
            }
        } else {
            String fundAccountId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            // Example: an id ending in "5" gives accountType 0, and an id ending in "3" gives 1.
            // An empty id would throw on charAt(-1).
            if (fundAccountId != null && fundAccountId.charAt(fundAccountId.length() - 1) == '5') {//借出款
                this.accountType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                this.accountType = 1;
                setContentView(R.layout.activity_add_owed);
            }
        }

        // Must follow setContentView, because bindViews looks up views in the layout just
        // inflated.
        bindViews();
    }

    /**
     * Edit-mode counterpart of initLayoutByIntent, driven only by the fund id passed along with
     * the record id.
     */
    private void initLayoutByFundId(String thisFundId) {
        // Same rule as in initLayoutByIntent: a trailing '5' means loan-out, anything else,
        // including null, means debt. An empty string would throw.
        if (thisFundId != null && thisFundId.charAt(thisFundId.length() - 1) == '5') {//借出款
            this.accountType = 0;
            setContentView(R.layout.activity_add_loan);
        } else {//欠款
            this.accountType = 1;
            setContentView(R.layout.activity_add_owed);
        }

        bindViews();
    }

    /**
     * Binds the toolbar, title, inputs, switches and
     * click targets of whichever layout was just inflated.
     */
    private void bindViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.find(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // With an immersive status bar, the toolbar gets top padding equal to the status bar
        // height so its content sits below the bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        // The title depends on both isEditMode and accountType, so both must be set before this
        // runs.
        if (isEditMode) {
            setTitle(accountType == 0 ? "编辑借出款" : "编辑欠款");
        } else {
            setTitle(accountType == 0 ? "添加借出款" : "添加欠款");
        }
        personEdit = ViewFinder.find(containerView, R.id.loan_owed_person);
        moneyEdit = ViewFinder.find(containerView, R.id.loan_owed_money);
        rateEdit = ViewFinder.find(containerView, R.id.rate);
        memoEdit = (EditText) ViewFinder.find(containerView, R.id.memo);
        // Money input: each change goes through AppUtils.limitDecimalInput with a limit of 2, and
        // then the interest label is redrawn.
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(moneyEdit, s, 2);
                updateInterestText();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Rate input is a percentage. It is limited like the money field and also rejected at 100
        // or above.
        rateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(rateEdit, s, 2);
                // Empty input skips the checks and only refreshes the label.
                if (s.length() > 0) {
                    // A leading dot returns before the refresh, so the previous interest text
                    // stays until a digit follows.
                    if (s.charAt(0) == '.') {
                        return;
                    }
                    // When the text ends in two dots, the last one is dropped from this local copy
                    // before parsing; the field itself is not changed here.
                    if (s.length() > 2 && s.charAt(s.length() - 2) == '.' && s.charAt(s.length() - 1) == '.') {
                        s = s.subSequence(0, s.length() - 1);
                    }
                    //判断是否超过100%的收益率
                    double value = AppUtils.parseAmountOrZero(s.toString());
                    // Example: typing "0" after "10" gives s = "100" and start = 2. The value
                    // 100.0 triggers the toast, and the field is reset to s.subSequence(0, 2),
                    // which is "10".
                    if (value >= 100d) {//大于等于100%
                        showToast("收益率不能超过100%哦");
                        // setText re-enters this watcher with the shortened text, which passes the
                        // check and refreshes the label.
                        rateEdit.setText(s.subSequence(0, start));
                        // Puts the cursor back at the end after the text is replaced.
                        rateEdit.setSelection(rateEdit.length());
                        return;
                    }
                }
                updateInterestText();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        AppUtils.limitTextLength(this, memoEdit, 100);

        Switch interestSwitch = ViewFinder.find(containerView, R.id.switch_interest);
        Switch remindSwitch = ViewFinder.find(containerView, R.id.switch_remind);
        // Reset before the listeners are attached, so these calls cannot reach onCheckedChanged.
        interestSwitch.setChecked(false, false);
        remindSwitch.setChecked(false, false);
        interestSwitch.setOnCheckedChangeListener(this);
        remindSwitch.setOnCheckedChangeListener(this);
        ViewFinder.find(containerView, R.id.target_account).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.lend_borrow_date).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.recover_repay_date).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.save_loan_owed).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.rl_add_remind).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.delete).setOnClickListener(this);
        // Delete is only offered when an existing record is being edited.
        ViewFinder.find(containerView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        ViewFinder.find(containerView, R.id.ll_add_photo).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.del1).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.del2).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.del3).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.del4).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.iv1).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.iv2).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.iv3).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.iv4).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.rate_year).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.rate_month).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.rate_day).setOnClickListener(this);
    }

    /**
     * Rebuilds the interest label. Rate text is a percentage, so 12 means 0.12, and the per-period
     * interest is principal times rate. When a due date is set, the expected interest scales that
     * amount by the day count divided by 365, 30 or 1 for yearly, monthly or daily rates.
     */
    private void updateInterestText() {
        String principalStr = moneyEdit.getText().toString().trim();
        String rateStr = rateEdit.getText().toString().trim();
        int rateType = loanOwed.getRateType();
        Date rePayDate = loanOwed.getRecoverOrRePayDate();

        TextView interestTv = ViewFinder.find(containerView, R.id.interest);

        // If either field is empty, the label shows zero without parsing. The expected-interest
        // part is added only when a due date exists.
        if (TextUtils.isEmpty(principalStr) || TextUtils.isEmpty(rateStr)) {//利息为0
            StringBuilder sb = new StringBuilder();
            if (rateType == 2) {//年利率
                sb.append("每年");
            } else if (rateType == 1) {
                sb.append("每月");
            } else {
                sb.append("每天");
            }
            interestTv.setText(sb.append("利息为").append("0.00").append("元")
                    .append(rePayDate == null ? "" : "预期利息为0.00元").toString());
            return;
        }
        // Example: principal 1000 with rate text 12 gives rate 0.12 and interest 120.00 per
        // period.
        double principal = AppUtils.parseAmountOrZero(principalStr);
        double rate = AppUtils.parseAmountOrZero(rateStr) / 100;
        double interest = principal * rate;

        StringBuilder sb = new StringBuilder();
        if (rePayDate != null) {
            Date loanDate = loanOwed.getLoanOwedDate();
            // Day count from the loan date to the due date, as computed by DateUtils.daysBetween.
            int days = DateUtils.daysBetween(loanDate, rePayDate);
            double preInterest = 0;
            if (rateType == 2) {//年利率
                // Example: 1000 at 12% yearly over 73 days gives 73 × 120 / 365 = 24.00.
                preInterest = (days * (principal * rate)) / 365;
                sb.append("每年");
            } else if (rateType == 1) {//月利率
                // A month counts as 30 days: 1000 at 1% monthly over 45 days gives 45 × 10 / 30 =
                // 15.00.
                preInterest = (days * (principal * rate)) / 30;
                sb.append("每月");
            } else {//日利率
                preInterest = days * (principal * rate);
                sb.append("每天");
            }
            // highlightArgs fills the two %s slots in order: per-period interest first, then
            // expected interest.
            interestTv.setText(AppUtils.highlightArgs(this,
                    sb.append("利息为%s元，预期利息为%s元").toString(),
                    AppUtils.formatMoney(interest), AppUtils.formatMoney(preInterest)));
        } else {
            if (rateType == 2) {//年利率
                sb.append("每年");
            } else if (rateType == 1) {
                sb.append("每月");
            } else {
                sb.append("每天");
            }
            interestTv.setText(AppUtils.highlightDefault(this,
                    sb.append("利息为%s元").toString(), AppUtils.formatMoney(interest)));
        }
    }

    /**
     * Sets the record's start date to today with the time part cleared by DateUtils.clearTime, and
     * shows the same date in the start label.
     */
    private void initLoanDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        loanOwed.setLoanOwedDate(calendar.getTime());
        TextView ongoingDateTv = ViewFinder.find(containerView, R.id.date_start);
        ongoingDateTv.setText(DateUtils.formatDate(calendar.getTime()));
    }

    /**
     * Single dispatcher for the form's own views and for the picture dialog's buttons, which
     * showPictureDialog also wires to this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lend_borrow_date://修改借款日
                // The mode is set before the shared picker opens, so both its setup and
                // onDateSelected act on the start date.
                datePickerMode = 0;
                showDatePicker();
                if (accountType == 0) {//借出款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "loan_change_borrow_date", "更改借出款借出日");
                } else {//欠款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "owed_change_borrow_date", "更改欠款借出日");
                }
                break;

            case R.id.recover_repay_date://修改还款日
                datePickerMode = 1;
                showDatePicker();
                if (accountType == 0) {//借出款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "loan_change_pay_date", "更改借出款期限日");
                } else {//欠款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "owed_change_pay_date", "更改欠款期限日");
                }
                break;

            case R.id.save_loan_owed://保存借款还款
                saveLoanOwed();
                break;
            // The captured photo comes back through onActivityResult under
            // ImageUtils.REQUEST_CAPTURE.
            case R.id.take_picture://拍照
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.captureImage(this);
                dismissPictureDialog();
                break;
            case R.id.cancel://取消添加图片
                dismissPictureDialog();
                break;
            case R.id.from_album://相册
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // Example: with one image attached, the album picker may return at most three
                // more.
                intent.putExtra("selector_max_image_number", MAX_IMAGE_COUNT - imageList.size());
                intent.putExtra("selector_min_image_size", 10000);
                intent.putExtra("selector_show_camera", false);
                startActivityForResult(intent, IMAGE_SELECTOR_REQUEST_CODE);
                dismissPictureDialog();
                break;

            case R.id.delete:
                confirmDelete();
                break;
            case R.id.target_account://选择目标账户
                showFundPicker();
                break;
            case R.id.ll_add_photo:
                // The picture dialog opens only while fewer than MAX_IMAGE_COUNT images are
                // attached.
                if (imageList.size() < MAX_IMAGE_COUNT) {
                    EventTracker.onEvent(asContext(), "lo_upload_photo", "借欠款-上传图片");
                    showPictureDialog();
                } else {
                    showToast("最多可添加四张图片");
                }
                break;
            // The four delete targets and the four thumbnails map to list indexes 0 to 3.
            case R.id.del1:
                removeImage(0);
                break;
            case R.id.del2:
                removeImage(1);
                break;
            case R.id.del3:
                removeImage(2);
                break;
            case R.id.del4:
                removeImage(3);
                break;
            case R.id.iv1:
                showBigImage(0);
                break;
            case R.id.iv2:
                showBigImage(1);
                break;
            case R.id.iv3:
                showBigImage(2);
                break;
            case R.id.iv4:
                showBigImage(3);
                break;
            // Each rate-type button stores the type and redraws the label, since the same rate
            // text means a different amount per year, month or day.
            case R.id.rate_year:
                updateRateType(2);
                updateInterestText();
                break;
            case R.id.rate_month:
                updateRateType(1);
                updateInterestText();
                break;
            case R.id.rate_day:
                updateRateType(0);
                updateInterestText();
                break;
            case R.id.rl_add_remind:
                // With no remind yet, tapping the row does nothing; a first remind is created
                // through the remind switch instead.
                if (loanOwed.getRemind() == null) {//第一次添加
                    return;
                }
                openRemind();
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the dialog that loadFundAccounts may already have created and filled.
     */
    private void showFundPicker() {
        if (fundPicker == null) {
            fundPicker = new FundAccountDialog(this, this);
        }
        fundPicker.show();
    }

    /**
     * Resolves the stored url of the entry at pos and opens AccountBigImageActivity with it as the
     * intent data.
     */
    private void showBigImage(int pos) {
        Uri uri = ImageUtils.getSyncImageUri(asContext(), imageList.get(pos).getImageUrl());
        Intent intent = new Intent(this, AccountBigImageActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Removes the entry at pos if it exists and releases its stored image through ImageSaver
     * without waiting for the result. It then renumbers the remaining ids and redraws the slots.
     */
    private void removeImage(int pos) {
        if (pos < imageList.size()) {
            UserImages images = imageList.remove(pos);
            ImageSaver imgSaveService = DataManager.getInstance().getImageSaver();
            imgSaveService.releaseImageRef(asContext(), images.getImageUrl())
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe();
        }
        // Ids are renumbered from 1 so they stay contiguous: removing the second of three leaves
        // loanId_1 and loanId_2. An out-of-range pos still renumbers and redraws.
        for (int i = 0; i < imageList.size(); i++) {
            imageList.get(i).setImageId(loanOwed.getLoanId() + "_" + (i + 1));
        }
        refreshImageViews();
    }

    /**
     * Redraws the four slots. Slot i shows entry i, loaded by Picasso and scaled down to fit
     * 400×400. Slots past the end of the list become invisible. The counter reads, for example, "2
     * / 4", or shows the add-photo text when the list is empty.
     */
    private void refreshImageViews() {
        View[] pcons = new View[]{ViewFinder.find(containerView, R.id.p1),
                ViewFinder.find(containerView, R.id.p2),
                ViewFinder.find(containerView, R.id.p3),
                ViewFinder.find(containerView, R.id.p4)};
        ImageView[] picIvs = new ImageView[]{ViewFinder.find(containerView, R.id.iv1),
                ViewFinder.find(containerView, R.id.iv2),
                ViewFinder.find(containerView, R.id.iv3),
                ViewFinder.find(containerView, R.id.iv4)};

        TextView numTv = ViewFinder.find(containerView, R.id.tv_photo_num);
        if (imageList.size() > 0) {
            numTv.setText(String.valueOf(imageList.size()).concat(" / 4"));
            for (int i = 0; i < pcons.length; i++) {
                UserImages images = i >= imageList.size() ? null : imageList.get(i);
                if (images != null) {
                    pcons[i].setVisibility(View.VISIBLE);
                    Picasso.with(this)
                            .load(ImageUtils.getSyncImageUri(asContext(), images.getImageUrl()))
                            .resize(400, 400).onlyScaleDown().into(picIvs[i]);
                } else {
                    // INVISIBLE keeps the slot's space in the layout, unlike GONE.
                    pcons[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            numTv.setText("添加照片");
            for (View pcon : pcons) {
                pcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the rate type (2 yearly, 1 monthly, 0 daily, as updateInterestText reads it) and
     * restyles the three buttons. The chosen one gets a filled background and white text; the
     * others get an outlined background and the primary text color.
     */
    private void updateRateType(int rateType) {
        loanOwed.setRateType(rateType);
        GradientDrawable selectedY = AppUtils.partialRoundRectDrawable(this,
                R.color.skin_color_text_third, 2, 16);
        GradientDrawable disSelectedY = AppUtils.strokePartialRoundRectDrawable(this,
                R.color.skin_color_divider, 2, 1, 16);
        GradientDrawable selectedM = AppUtils.roundRectDrawable(this,
                R.color.skin_color_text_third, 0);
        GradientDrawable disSelectedM = AppUtils.strokeDrawable(this,
                R.color.skin_color_divider, 0, 1.0F);
        GradientDrawable selectedD = AppUtils.partialRoundRectDrawable(this,
                R.color.skin_color_text_third, 2, 17);
        GradientDrawable disSelectedD = AppUtils.strokePartialRoundRectDrawable(this,
                R.color.skin_color_divider, 2, 1, 17);

        int textColor = AppUtils.getColorRes(this, R.color.skin_color_text_primary);
        int whiteColor = AppUtils.getColorRes(this, R.color.white);

        TextView yTv = ViewFinder.find(containerView, R.id.rate_year);
        TextView mTv = ViewFinder.find(containerView, R.id.rate_month);
        TextView dTv = ViewFinder.find(containerView, R.id.rate_day);
        yTv.setBackgroundDrawable(rateType == 2 ? selectedY : disSelectedY);
        yTv.setTextColor(rateType == 2 ? whiteColor : textColor);
        mTv.setBackgroundDrawable(rateType == 1 ? selectedM : disSelectedM);
        mTv.setTextColor(rateType == 1 ? whiteColor : textColor);
        dTv.setBackgroundDrawable(rateType == 0 ? selectedD : disSelectedD);
        dTv.setTextColor(rateType == 0 ? whiteColor : textColor);
    }

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Builds the bottom dialog once and routes its three buttons to onClick; later calls just show
     * it if it is hidden.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new BaseBottomDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    /**
     * Sets up the shared date dialog for the current datePickerMode before showing it. Start-date
     * mode hides the clear button and preselects the loan date. Due-date mode offers clear and
     * preselects the due date.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }

        if (datePickerMode == 0) {//借还款日
            datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
            datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTime(loanOwed.getLoanOwedDate());
            datePicker.setSelectedDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), true);
        }

        if (datePickerMode == 1) {//期限日
            datePicker.findViewById(R.id.close).setVisibility(View.GONE);
            TextView cleatTv = (TextView) datePicker.findViewById(R.id.clear);
            cleatTv.setVisibility(View.VISIBLE);
            // The clear action removes the due date and restores the optional placeholder
            // directly, without going through onDateSelected.
            cleatTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loanOwed.setRecoverOrRePayDate(null);
                    TextView endDateTv = ViewFinder.find(containerView, R.id.date_end);
                    endDateTv.setText("选填");
                    datePicker.dismiss();
                }
            });
            Calendar calendar = DateUtils.getCalendar();

            Date endDate = loanOwed.getRecoverOrRePayDate();
            // With no due date yet, the picker starts at the current date.
            calendar.setTime(endDate == null ? new Date() : endDate);
            datePicker.setSelectedDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), true);
        }
        datePicker.show();
    }

    /**
     * Deletes the record through the service. Only a positive row count shows the success toast,
     * schedules a delayed sync, posts LoanEvent code 2 and finishes.
     */
    private void deleteLoanOwed() {
        if (loanOwed != null) {
            addDisposable(loanService.deleteLoanOwed(this, loanOwed)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer row) {
                            if (row > 0) {
                                showToast("删除成功");
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new LoanEvent(2, loanOwed));
                                AddLoanOwedActivity.this.finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("deleteLoanOwedMoney failed ->", throwable);
                            showToast("删除失败");
                        }
                    }));
        }
    }

    /**
     * Asks for confirmation first. Only the positive button logs the tracking event for the
     * current accountType and starts the delete.
     */
    private void confirmDelete() {
        new DeleteConfirmDialog(this)
                .setMessage("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (accountType) {
                            case 0:
                                EventTracker.onEvent(JZApp.getAppContext(), "loan_delete",
                                        "借出款详情-删除");
                                break;
                            case 1:
                                EventTracker.onEvent(JZApp.getAppContext(), "owed_delete",
                                        "欠款详情-删除");
                                break;
                            default:
                                break;
                        }
                        deleteLoanOwed();
                    }
                })
                .show();
    }

    /**
     * Resolves the fund account the screen was opened from and stores it as the record's thisFund.
     * For a parcelable account, it reads that account again by fund id, marks it displayed and
     * saves it. For a string id only, it looks the account up by that id. With neither extra,
     * nothing is attached.
     */
    private void loadTargetFund() {
        String userId = JZApp.getCurrentUserId();
        FundAccount fundByFundId = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (fundByFundId != null) {
            addDisposable(fundService.getFundAccount(this, userId, fundByFundId.getFundId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<FundAccount>>() {
                        @Override
                        public void accept(Optional<FundAccount> op) {
                            if (op.isPresent()) {
                                FundAccount fundAccount = op.get();
                                saveFundAccountDisplay(fundAccount);
                                loanOwed.setThisFund(fundAccount);
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("get fundAccount failed->", throwable);
                        }
                    }));
        } else {
            String fundAccountId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            if (TextUtils.isEmpty(fundAccountId)) {
                return;
            }

            addDisposable(fundService.getFundAccountById(this, userId, fundAccountId)
                    .map(new Function<Optional<FundAccount>, FundAccount>() {
                        @Override
                        public FundAccount apply(Optional<FundAccount> op) throws Exception {
                            if (op.isPresent()) {
                                return op.get();
                            }
                            // Throwing sends a missing account to the error consumer instead of
                            // emitting null.
                            throw new NoDataException();
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<FundAccount>() {
                        @Override
                        public void accept(FundAccount fundAccount) {
                            loanOwed.setThisFund(fundAccount);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("get fundAccount failed->", throwable);
                        }
                    }));
        }
    }

    /**
     * Sets the display flag to 1 and saves the account. The result is not observed.
     */
    private void saveFundAccountDisplay(FundAccount fundAccount) {
        fundAccount.setIsDisplay(1);
        fundService.saveFundAccount(this, fundAccount, true)
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    /**
     * Validates and applies a picked date. Start-date mode refuses dates after the due date, and
     * when editing it also checks the latest charge. Due-date mode refuses dates before the start
     * date, and when editing with a remind, offers to update the remind. Both paths that get
     * through end by refreshing the interest label.
     */
    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        final Calendar calendar = DateUtils.getCalendar();
        // The month is zero-based, as Calendar expects and as showDatePicker supplies it.
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (datePickerMode == 0) {//修改借款日，先和还款日比较，并且对Charge中的最近流水做比较
            Date endDate = loanOwed.getRecoverOrRePayDate();
            // A start date equal to the due date passes; only a strictly later one is refused.
            if (endDate != null && calendar.getTime().after(endDate)) {
                showToast(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }
            if (isEditMode) {
                // Cleared before each lookup so an earlier result does not carry over.
                hasChargeConflict = false;
                addDisposable(loanService.getLatestCharge(this, loanOwed)
                        .subscribe(new Consumer<Optional<UserCharge>>() {
                            @Override
                            public void accept(Optional<UserCharge> op) {
                                if (op.isPresent()) {//有流水
                                    UserCharge uc = op.get();
                                    Date laDate = uc.getDate();
                                    Calendar chargeCalendar = DateUtils.getCalendar();
                                    chargeCalendar.setTime(laDate);

                                    if (calendar.getTime().after(chargeCalendar.getTime())) {
                                        String billId = uc.getBillId();
                                        // The message depends on the record kind and on the latest
                                        // charge's bill id: "7" selects one wording and any other
                                        // id the other.
                                        String showSte = isLoan() ? (billId.equals("7"))
                                                ? "借出款日期不能晚于最后追加借出的日期" : "借出款日期不能晚于最后收款日期"
                                                : (billId.equals("7")) ? "欠款日期不能晚于最后还款流水日期"
                                                : "欠款日期不能晚于最后追加欠款日期";
                                        showToast(showSte);
                                        hasChargeConflict = true;
                                    }
                                } else {
                                    hasChargeConflict = false;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("getLatestLOCharge failed->", throwable);
                            }
                        }));
                if (hasChargeConflict) {
                    return;
                }
            }
            TextView ongoingDateTv = ViewFinder.find(containerView, R.id.date_start);
            ongoingDateTv.setText(formatter.format(calendar.getTime()));
            loanOwed.setLoanOwedDate(calendar.getTime());
        }

        if (datePickerMode == 1) {//修改还款日，与借款日比较
            Date startDate = loanOwed.getLoanOwedDate();
            // Compared in milliseconds, so a due date equal to the start date is accepted.
            if (calendar.getTime().getTime() < startDate.getTime()) {
                showToast(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }
            TextView endDateTv = ViewFinder.find(containerView, R.id.date_end);
            endDateTv.setText(formatter.format(calendar.getTime()));
            // The previous due date is kept so that a real change can be detected for the remind
            // prompt below.
            Date endDate = loanOwed.getRecoverOrRePayDate();
            loanOwed.setRecoverOrRePayDate(calendar.getTime());

            //对比当前设置的提醒，修改时间，提示一下是否修改满期提醒的日期
            if (isEditMode) {
                // equals with a null previous date returns false, so setting a due date for the
                // first time also counts as a change.
                if (!calendar.getTime().equals(endDate) && loanOwed.getRemind() != null) {
                    showRemindChangeDialog();
                }
            }
        }
        updateInterestText();
    }

    /**
     * Only the positive button opens the remind editor; the negative button just closes the
     * dialog.
     */
    private void showRemindChangeDialog() {
        new ConfirmDialog(this).setMessage("还款期限日已更改，是否需要更改提醒？")
                .setNegativeButton("暂不更改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("立即更改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRemind();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Copies the loaded record into the form. A deleted target fund or remind is detached from the
     * record before display. The rate row is shown only when interest is on. Charges and images
     * load afterward.
     */
    private void fillViewsFromLoanOwed() {
        if (loanOwed == null) {
            showToast("数据异常");
            finish();
            return;
        }
        personEdit.setText(loanOwed.getLenderOrBorrower());
        personEdit.setSelection(personEdit.length());
        personEdit.requestFocus();
        moneyEdit.setText(AppUtils.formatMoney(loanOwed.getLoanOwedMoney()));
        memoEdit.setText(loanOwed.getMemo());

        //资金账户
        FundAccount fund = loanOwed.getTargetFund();
        // Clearing a deleted fund means loadFundAccounts receives null, and the picker then falls
        // back to the first account if it has no selection.
        if (fund != null && fund.isDeleted()) {//如果已经删除
            loanOwed.setTargetFund(null);
            fund = null;
        }
        loadFundAccounts(fund);

        TextView startDateTv = ViewFinder.find(containerView, R.id.date_start);
        TextView endDateTv = ViewFinder.find(containerView, R.id.date_end);
        startDateTv.setText(DateUtils.formatDate(loanOwed.getLoanOwedDate()));
        Date endDate = loanOwed.getRecoverOrRePayDate();
        endDateTv.setText(endDate == null ? "选填" : DateUtils.formatDate(endDate));

        Switch interestSwitch = ViewFinder.find(containerView, R.id.switch_interest);
        int isInterest = loanOwed.getIsInterest();
        if (isInterest == 1) {
            // This changes the switch from the off state set in bindViews, so onCheckedChanged
            // runs. It stores the flag, applies the stored rate type to the buttons and logs a
            // tracking event.
            interestSwitch.setChecked(true);
            // The stored rate is a fraction, shown as a percentage with one or two decimals, e.g.
            // 0.125 → "12.5".
            rateEdit.setText(new DecimalFormat("0.0#").format(loanOwed.getRate() * 100));
            ViewFinder.find(containerView, R.id.rate_layout).setVisibility(View.VISIBLE);
        } else {
            interestSwitch.setChecked(false);
            ViewFinder.find(containerView, R.id.rate_layout).setVisibility(View.GONE);
        }

        Switch remindSwitch = ViewFinder.find(containerView, R.id.switch_remind);
        TextView remindDateTv = ViewFinder.find(containerView, R.id.remind_date);
        Remind remind = loanOwed.getRemind();
        if (remind != null && remind.isDeleted()) {//提醒已删除
            loanOwed.setRemind(null);
            remind = null;
        }

        if (remind == null) {
            remindSwitch.setChecked(false);
            remindDateTv.setText(null);
        } else {
            // Turning the switch on here runs onCheckedChanged, which sets the remind's state to
            // 1, the value it already has.
            remindSwitch.setChecked(remind.getState() == 1);
            remindDateTv.setText(DateUtils.formatDate(remind.getStartDate()));
        }

        loadCharges();
        loadImages();
    }

    /**
     * Fetches the record's charges, sums those with bill id "8" for a loan-out record or "7" for a
     * debt, and then refreshes the interest label.
     */
    private void loadCharges() {
        addDisposable(loanService.getLoanOwedCharges(this, loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        double alreadyRepaid = 0;
                        for (UserCharge charge : charges) {
                            String type = charge.getBillId();
                            if (isLoan()) {
                                if (type.equals("8")) {
                                    alreadyRepaid = alreadyRepaid + charge.getMoney();
                                }
                            } else {
                                if (type.equals("7")) {
                                    alreadyRepaid = alreadyRepaid + charge.getMoney();
                                }
                            }
                        }
                        updateInterestText();
                    }
                }));
    }

    /**
     * Appends the images stored under the record's loan id. An empty result leaves the slots as
     * the layout defined them.
     */
    private void loadImages() {
        addDisposable(DataManager.getInstance().getUserImagesService().getChargeImages(this, loanOwed.getLoanId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> lis) throws Exception {
                        if (lis.size() > 0) {
                            imageList.addAll(lis);
                            refreshImageViews();
                        }
                    }
                }));
    }

    /**
     * Validates in order: person, amount, then rate when interest is on. Each accepted value is
     * written into loanOwed as it goes, then the record is added or modified. A failed check
     * returns early, so values accepted before it are already in the record.
     */
    private void saveLoanOwed() {
        String name = personEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToast(accountType == 0 ? "借款人不能为空哦" : "欠款人不能为空哦");
            return;
        }
        loanOwed.setLenderOrBorrower(name);

        String amountStr = moneyEdit.getText().toString();
        if (TextUtils.isEmpty(amountStr)) {
            showToast("请输入有效金额");
            return;
        }

        double amount = AppUtils.parseAmountOrZero(amountStr);
        // An amount of 0 is refused.
        if (amount == 0) {
            showToast("金额不能为0哦");
            return;
        }
        // The principal change passed to modifyLoanOwed must be taken before the new amount
        // overwrites the old one. Example: editing 1000 to 1500 gives 500, and editing it to 800
        // gives −200. It is always 0 when adding.
        double offset = isEditMode ? (amount - loanOwed.getLoanOwedMoney()) : 0;
        loanOwed.setLoanOwedMoney(amount);
        if (loanOwed.getIsInterest() == 1) {//需要计算利息
            String rateStr = rateEdit.getText().toString();
            if (TextUtils.isEmpty(rateStr)) {
                showToast("请输入有效利率");
                return;
            }
            if (rateStr.length() > 0) {
                // Percentage text becomes a fraction: "8" is stored as 0.08.
                double rate = AppUtils.parseAmountOrZero(rateStr) / 100;
                loanOwed.setRate(rate);
            }
        }
        String memo = memoEdit.getText().toString().trim();
        loanOwed.setMemo(memo);
        if (!isEditMode) {//添加
            addLoanOwed();
        } else {//修改
            modifyLoanOwed(offset);
        }
    }

    /**
     * Sends the record, the principal change and the current image list to the service. Only a
     * positive row count counts as success.
     */
    private void modifyLoanOwed(double offset) {
        addDisposable(loanService.modifyLoanOwed(this, loanOwed, offset, imageList)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer row) {
                        if (row > 0) {//modify成功
                            onSaveSuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("修改失败");
                        logger.d("modifyLoanOwed failed ->", throwable);
                    }
                }));
    }

    /**
     * Same as modifyLoanOwed but without an offset. Success again requires a positive row count.
     */
    private void addLoanOwed() {
        addDisposable(loanService.addLoanOwed(this, loanOwed, imageList)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer row) {
                        if (row > 0) {//add成功
                            onSaveSuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("添加失败！");
                        logger.d("addOrModify failed ->", throwable);
                    }
                }));
    }

    /**
     * Posts LoanEvent code 1 for an edit or code 0 for a new record. A new record also opens the
     * success screen with its loan id and whether it is a loan-out. Both paths schedule a delayed
     * sync and finish.
     */
    private void onSaveSuccess() {
        if (isEditMode) {//修改
            showToast("修改成功");
            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
        } else {//添加
            showToast("添加成功");
            JZApp.getEBus().post(new LoanEvent(0, loanOwed));
            Intent succIntent = LoanOwedAddSuccessActivity.getStartIntent(this, loanOwed.getLoanId(), accountType == 0);
            startActivity(succIntent);
        }
        JZApp.doDelaySync();
        AddLoanOwedActivity.this.finish();
    }

    /**
     * The interest switch stores the flag and shows or hides the rate row. The remind switch
     * toggles an existing remind's state, or opens the remind editor when none exists and it is
     * turned on.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_interest:
                loanOwed.setIsInterest(isChecked ? 1 : 0);
                ViewFinder.find(containerView, R.id.rate_layout).setVisibility(
                        isChecked ? View.VISIBLE : View.GONE);

                // Turning interest on reapplies the record's rate type to the buttons, which begin
                // with no selection styling.
                if (isChecked) {
                    int rateType = loanOwed.getRateType();
                    updateRateType(rateType);
                    updateInterestText();
                }
                if (accountType == 0) {//借出款
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_interest", "借出款计息");
                } else {//欠款
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_interest", "欠款计息");
                }
                break;

            case R.id.switch_remind:
                Remind remind = loanOwed.getRemind();
                if (remind != null) {
                    remind.setState(isChecked ? 1 : 0);
                } else {//第一次添加
                    // Turning the switch off with no remind needs no action.
                    if (isChecked) {
                        openRemind();
                    }
                }
                if (accountType == 0) {//借出款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "loan_remind", "借出款提醒");
                } else {//欠款
                    EventTracker.onEvent(JZApp.getAppContext(),
                            "owed_remind", "欠款计息");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens AddRemindActivity for the record's remind, first building a default one if none
     * exists.
     */
    private void openRemind() {
        Remind remind = loanOwed.getRemind();
        String title = accountType == 0 ? "借出款提醒" : "欠款提醒";
        if (remind == null) {//第一次添加
            remind = new Remind(UUID.randomUUID().toString());
            // Type 3 for loan-out and 4 for debt, as accountType decides; cycle 7 is set below.
            remind.setType(accountType == 0 ? 3 : 4);

            String person = personEdit.getText().toString();
            String amount = moneyEdit.getText().toString();
            // The personalised name needs both person and amount to be non-empty; otherwise the
            // plain kind label is used.
            String defaultName = (!TextUtils.isEmpty(person) && !TextUtils.isEmpty(amount))
                    ? (accountType == 0 ? "被" + person + "借" + amount + "元" : "欠" + person + "钱款" + amount + "元")
                    : (accountType == 0 ? "借出款" : "欠款");
            remind.setName(defaultName);
            remind.setCycle(7);

            // The start date is the due date, or one month after the loan date when there is none,
            // at 20:00:00. Calendar clamps the day, so the 31st followed by a 30-day month gives
            // the 30th.
            Date endTime = loanOwed.getRecoverOrRePayDate();
            Calendar calendar = Calendar.getInstance();
            if (endTime == null) {//如果还款时间为空，默认为借款日一个月后
                calendar.setTime(loanOwed.getLoanOwedDate());
                calendar.add(Calendar.MONTH, 1);
            } else {
                calendar.setTime(endTime);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            remind.setStartDate(calendar.getTime());
        }

        // Passes the loan date in milliseconds along with this class's name.
        Intent remindIntent = AddRemindActivity.getStartIntent(this, remind,
                false, title, loanOwed.getLoanOwedDate().getTime(), AddLoanOwedActivity.class.getName());
        startActivityForResult(remindIntent, REMIND_REQUEST_CODE);
    }

    /**
     * Handles the three flows this screen launches: remind editing, camera capture and album
     * selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REMIND_REQUEST_CODE) {
            Switch rSwitch = ViewFinder.find(containerView, R.id.switch_remind);
            TextView rTv = ViewFinder.find(containerView, R.id.remind_date);

            // A returned remind turns the switch on and shows its start date. An OK result with no
            // remind turns it off. Only an OK result replaces the record's remind; a cancelled
            // result just turns the switch off.
            if (resultCode == RESULT_OK) {
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                if (remind != null) {
                    rSwitch.setChecked(true, false);
                    rTv.setText(DateUtils.formatDate(remind.getStartDate()));

                } else {
                    rSwitch.setChecked(false, false);
                    rTv.setText(null);
                }
                loanOwed.setRemind(remind);
            } else {
                rSwitch.setChecked(false, false);
                rTv.setText(null);
            }
        } else if (requestCode == ImageUtils.REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                handleCapturedImage(ImageUtils.handleActivityResult(asContext(), requestCode, resultCode, data));
            }
        } else if (requestCode == IMAGE_SELECTOR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                List<String> imgPaths = data.getStringArrayListExtra("selector_results");
                saveImages(imgPaths);
            }
        }
    }

    /**
     * Does nothing when the record or the source is missing. Otherwise it blocks for the first
     * emitted path, and an empty path adds nothing.
     */
    private void handleCapturedImage(@Nullable Observable<Optional<String>> source) {
        if (loanOwed == null || source == null) {
            return;
        }
        String path = source.blockingFirst().orNull();
        if (!TextUtils.isEmpty(path)) {
            saveImages(Collections.singletonList(path));
        }
    }

    /**
     * Stores each picked path through ImageSaver, builds a UserImages entry per path tied to the
     * record, then appends each entry and redraws. The progress dialog cannot be cancelled while
     * this runs.
     */
    private void saveImages(List<String> imgPaths) {
        showToast("存储图片中，请稍后...");
        showProgress();
        setProgressCancelable(false);
        // The counter starts at the current count so new ids continue the sequence: with two
        // images attached, two new paths get loanId_3 and loanId_4.
        final AtomicInteger increment = new AtomicInteger(imageList.size());
        final ImageSaver imgSaver = DataManager.getInstance().getImageSaver();
        addDisposable(Observable.fromIterable(imgPaths)
                .map(new Function<String, UserImages>() {
                    @Override
                    public UserImages apply(String path) throws Exception {
                        String saveUrl = imgSaver.addImageUpload(asContext(), path, null, false, 0).blockingGet();
                        UserImages accountImgInfo = new UserImages(loanOwed.getLoanId() + "_" + increment.incrementAndGet(), loanOwed.getUserId());
                        accountImgInfo.setPid(loanOwed.getLoanId());
                        accountImgInfo.setImageType(2);//借欠款图片
                        accountImgInfo.setOpetatorType(1);
                        // The saved url from ImageSaver gets a ".webp" suffix before it is stored.
                        accountImgInfo.setImageUrl(saveUrl + ".webp");
                        return accountImgInfo;
                    }
                })
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<UserImages>() {
                    @Override
                    public void accept(UserImages imgInfo) throws Exception {
                        imageList.add(imgInfo);
                        refreshImageViews();
                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        logger.d("addImages failed!", throwable);
                    }
                }));
    }

    /**
     * Fills the fund picker with the user's accounts, preferring defaultSelected. If the picker
     * then has no selection, it is given the first account only when no default was passed;
     * otherwise it is given null.
     */
    private void loadFundAccounts(final FundAccount defaultSelected) {
        if (fundPicker == null) {
            fundPicker = new FundAccountDialog(this, this);
        }
        addDisposable(fundService.getFundAccounts(asContext(), JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) {
                        fundPicker.setFundAccounts(accounts, defaultSelected);
                        if (fundPicker.getSelectedAccount() == null) {
                            fundPicker.selectFundAccount(defaultSelected != null
                                    ? null : accounts.isEmpty() ? null : accounts.get(0));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * A null pick falls back to the picker's first position when it has any. A real pick updates
     * the account name and icon and stores the account as both target fund and ETargetFund on the
     * record.
     */
    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        if (fundAccount == null) {
            if (fundPicker.getCount() > 0) {
                fundPicker.selectPosition(0);
            }
        } else {
            TextView accountNameTv = ViewFinder.find(containerView, R.id.account_type_name);
            JZImageView accountTypeIv = ViewFinder.find(containerView, R.id.account_type_icon);
            accountNameTv.setText(fundAccount.getAccountName());
            accountTypeIv.setImageName(fundAccount.getColorIcon());
            loanOwed.setTargetFund(fundAccount);
            loanOwed.setETargetFund(fundAccount);
        }
    }

    /**
     * True only for a loaded record whose type is 0, the value createLoanOwed assigns for
     * accountType 0.
     */
    private boolean isLoan() {
        return loanOwed != null && loanOwed.getType() == 0;
    }
}
