/*
 * Drives a form that creates or edits one LoanOwed record. onCreate picks the loan or owed layout
 * from intent extras. It then either builds a fresh record dated today, or loads the stored record
 * and fills the form from it. Text watchers, switches, the date picker and the account selector
 * all write into the shared loanOwed object, and updateInterestPreview computes the interest hint
 * from it. Photos are split between userImages (stored rows) and selectedImagePaths (files picked
 * this session); the slot indexing counts shown stored rows first and new paths after them. Saving
 * validates the input, prepares and compresses any new photos, then adds or modifies the record,
 * and the finishOnSave flag makes the screen close only after both writes report success.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import a.a.y;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.af;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewUtils;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.b.FundAccountManager;
import com.lormevio.accounting.c.AccountChangeEvent;
import com.lormevio.accounting.c.LoanOwedEvent;
import com.lormevio.accounting.d.ActionDialog;
import com.lormevio.accounting.d.AccountSelectDialog;
import com.lormevio.accounting.d.ConfirmDialog;
import com.lormevio.accounting.d.DatePickerDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.e.DataNotFoundException;
import com.lormevio.accounting.g.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.g.ImageUtils;
import com.lormevio.accounting.g.Result;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.reactivestreams.Subscription;

public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, AccountSelectDialog.FundAccountPickedListener {

    /**
     * Intent extra with the id of the record to edit; a non-empty value switches the screen into
     * edit mode, while a missing or empty value means a new record is created.
     */
    public final static String PARAM_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * Intent extra read only in edit mode, where chooseLayoutByFundId uses its last character to
     * pick the loan or owed layout before the record itself has loaded.
     */
    public final static String PARAM_THIS_FUND_ID = "PARAM_THIS_FUND_ID";

    /**
     * Request code for the multi-image selector; onActivityResult matches it and replaces
     * selectedImagePaths with the selector's result list.
     */
    private static final int ALBUM_REQUEST_CODE = 577;

    /**
     * Request code for AddRemindActivity; onActivityResult matches it to take back the reminder
     * returned under the PARAM_REMIND extra.
     */
    public static final int REMIND_REQUEST_CODE = 0x10;

    /**
     * Upper bound on shown stored photos plus newly picked ones; it sets the album selector limit
     * and gates the add-photo row, and it matches the four thumbnail slots p1 to p4 drawn in
     * refreshImageViews.
     */
    private static final int MAX_PHOTO_COUNT = 4;

    /**
     * Root of the current layout, reassigned on every initViews call, so every ViewUtils lookup
     * through it targets the layout that was set last.
     */
    private View containerView;
    private EditText personEditText;
    private EditText moneyEditText;
    private EditText memoEditText;
    private EditText rateEditText;

    /**
     * The record behind the form. In create mode it is built in onCreate; in edit mode it stays
     * null until the asynchronous lookup delivers it.
     */
    private LoanOwed loanOwed;

    /**
     * Built lazily on the first date tap and reused afterwards; datePickTarget tells onDateSet and
     * showDatePicker which of the two dates is being picked.
     */
    private DatePickerDialog datePicker;

    /**
     * Recreated on every initViews call with this activity as its pick listener; loadFundAccounts
     * fills it and its picks arrive in onFundAccountSelected.
     */
    private AccountSelectDialog accountSelector;

    private int loanType;//0，借出款； 1：欠款

    private ActionDialog pictureDialog;//图片选择器对话框

    /**
     * Fixed in onCreate from PARAM_LOAN_OWED_ID; it chooses the titles, the visibility of the
     * delete button, the charge check when the start date changes, and add versus modify on save.
     */
    private boolean isEdit;

    /**
     * Written by the latest-charge check in onDateSet whenever the start date of an existing
     * record is changed.
     */
    private boolean hasDateConflict;//日期是否与流水存在冲突

    /**
     * Built once by showRemindChangeDialog and reused on later due-date changes.
     */
    private Dialog remindDialog;

    private int datePickTarget;//日期选择目标，0：借款日期;1:还款日期

    private List<UserImages> userImages = new ArrayList<>();//数据库中已有的照片

    /**
     * Number of stored images not marked with operator type 2, recomputed on each
     * refreshImageViews call. Slots below this index show stored images and slots at or above it
     * show entries of selectedImagePaths.
     */
    private int existingImageCount;//已有照片数

    /**
     * Local file paths of photos picked in this session and not yet saved; the album result
     * replaces the list wholesale, while each camera result appends one path.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();

    /**
     * Starts true. saveLoanOwed clears it when new photos must also be written, so the first
     * onSaveSuccess only sets it back and the second one finishes the screen.
     */
    private boolean finishOnSave = true;//保存是否需要finish

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing id means create mode; the rest of onCreate branches on this flag.
        String loanOwedId = getIntent().getStringExtra(PARAM_LOAN_OWED_ID);
        isEdit = !TextUtils.isEmpty(loanOwedId);
        if (!isEdit) {//根据传进来的账户设置布局的类型
            // The layout must be set before anything else, because initViews fills the view fields
            // that setLoanDateToToday and the later callbacks write into.
            chooseLayoutByAccount();
            // New records get a random UUID id, the current user id, isEnd 0 and interestType 0;
            // type copies loanType, so it is 0 with the loan layout and 1 with the owed layout.
            this.loanOwed = new LoanOwed(UUID.randomUUID().toString());
            this.loanOwed.setUserId(JZApp.getCurrentUserId());
            this.loanOwed.setIsEnd(0);
            this.loanOwed.setInterestType(0);
            this.loanOwed.setType(loanType == 0 ? 0 : 1);
            // loadFundAccount fills thisFund asynchronously from the intent extras,
            // setLoanDateToToday stamps today's date, and loadFundAccounts receives the record's
            // current target fund as the selector's previous choice.
            loadFundAccount();
            setLoanDateToToday();
            loadFundAccounts(loanOwed.getTargetFund());
        } else {
            // In edit mode the layout comes from PARAM_THIS_FUND_ID, since the record's own type
            // is not known until the lookup completes.
            chooseLayoutByFundId(getIntent().getStringExtra(PARAM_THIS_FUND_ID));
            // The record is loaded asynchronously; views that read loanOwed before this callback
            // runs find it still null.
            DataManager.getInstance().getLoanOwedManager().getLoanOwed(this, loanOwedId)
                    .a(JZApp.workerSThreadChange())
                    .e(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onLoanOwedLoaded((Result<LoanOwed>) o);
                        }

                        public void onLoanOwedLoaded(Result<LoanOwed> result) {
                            // An absent result leaves loanOwed null, which closes the screen with
                            // a data error toast.
                            AddLoanOwedActivity.this.loanOwed = result.isPresent() ? result.get() : null;
                            if (AddLoanOwedActivity.this.loanOwed == null) {
                                showToast("数据异常");
                                finish();
                            } else {
                                // The loaded record is given operation type 1 before its images
                                // are requested and the form is filled from it.
                                AddLoanOwedActivity.this.loanOwed.setOperationType(1);
                                // Images load in their own asynchronous call, so the thumbnails
                                // may appear after fillForm has already run.
                                loadUserImages();//加载照片
                                fillForm();
                            }
                        }
                    });
        }


        // Each AccountChangeEvent from the app event bus reruns chooseLayoutByFundId, which sets a
        // new layout and rebuilds every view and listener; text typed but not yet copied into
        // loanOwed is not carried into the new views. Other event types are ignored.
        addDisposable(JZApp.getEBus().toObservable().k(new Consumer() {//订阅账户类型更改的事件
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangeEvent) {
                    AccountChangeEvent event = (AccountChangeEvent) o;
                    chooseLayoutByFundId(event.fundId);
                }
            }
        }));
    }

    /**
     * 获取原来的照片
     */
    private void loadUserImages() {
        //获取之前保存的图片
        addDisposable(DataManager.getInstance().getUserImagesManager().getUserImages(this, loanOwed.getLoanId())
                .a(JZApp.workerSThreadChange())
                .e(new Consumer() {
                    // Receives the stored image rows for this loan id and hands them to
                    // onUserImagesLoaded.
                    @Override
                    public void accept(Object o) throws Exception {
                        onUserImagesLoaded((List<UserImages>) o);
                    }

                    public void onUserImagesLoaded(List<UserImages> data) throws Exception {
                        // An empty result changes nothing; otherwise the rows are appended to
                        // userImages and the slots are redrawn, which also recomputes
                        // existingImageCount.
                        if (data.size() > 0) {
                            userImages.addAll(data);
                            refreshImageViews();//刷新界面
                        }
                    }
                }));
    }

    private void chooseLayoutByAccount() {
        // A parcelable account passed by the caller takes priority: a fund id equal to "10"
        // selects the loan layout and loanType 0, and any other id selects the owed layout and
        // loanType 1.
        FundAccount targetFund = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (targetFund != null) {
            if (targetFund.getFundId().equals("10")) {
                this.loanType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                this.loanType = 1;
                setContentView(R.layout.activity_add_owed);
            }
        } else {
            //尝试使用fundid 来判断
            String fundId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            // Without that extra, PARAM_FUND_ACCOUNT_ID decides: an id ending in '5' selects the
            // loan layout, while a null id or any other last character falls back to the owed
            // layout.
            if (fundId != null && fundId.charAt(fundId.length() - 1) == '5') {
                this.loanType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                this.loanType = 1;
                setContentView(R.layout.activity_add_owed);
            }

        }
        // Both branches have set a layout by this point, so initViews binds to the freshly set
        // views.
        initViews();
    }

    /**
     * 根据更改的账户类型的id来重新设置布局
     *
     * @param fundId 账户类型的id
     */
    private void chooseLayoutByFundId(String fundId) {
        // Same last-character rule as the fallback in chooseLayoutByAccount: for example "105"
        // gives loanType 0, while "104" or null gives loanType 1.
        if (fundId != null && fundId.charAt(fundId.length() - 1) == '5') {
            loanType = 0;
            setContentView(R.layout.activity_add_loan);
        } else {
            loanType = 1;
            setContentView(R.layout.activity_add_owed);
        }
        // initViews runs again after each layout change, re-creating the selector and re-binding
        // every listener.
        initViews();
    }

    private void initViews() {
        // All later lookups go through this container, so it has to be found before the toolbar
        // and fields are bound.
        containerView = findViewById(R.id.container_view);

        setSupportActionBar((Toolbar) ViewUtils.findView(containerView, R.id.toolbar));
        String title;
        // The title depends on both isEdit and loanType, so it is recomputed whenever a layout
        // change calls this method.
        if (isEdit) {
            title = loanType == 0 ? "编辑借出款" : "编辑欠款";
        } else {
            title = loanType == 0 ? "添加借出款" : "添加欠款";
        }
        setTitle(title);

        personEditText = (EditText) ViewUtils.findView(containerView, R.id.loan_owed_person);
        moneyEditText = (EditText) ViewUtils.findView(containerView, R.id.loan_owed_money);
        memoEditText = (EditText) ViewUtils.findView(containerView, R.id.memo);
        rateEditText = (EditText) ViewUtils.findView(containerView, R.id.rate_num);
        // A new selector replaces the previous one on every call; the old one's account list does
        // not carry over.
        accountSelector = new AccountSelectDialog(this, this);

        moneyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // AppUtils.limitDecimal is applied to the amount field with a limit of 2 before
                // the text is parsed for the preview.
                AppUtils.limitDecimal(moneyEditText, s, 2);

                // With an empty amount both values stay 0, so the preview is drawn for zero
                // interest.
                double money = 0;
                double rate = 0;
                // With an amount but an empty rate field the method returns early, leaving the
                // preview text as it was.
                if (s.toString().length() > 0) {
                    String str = rateEditText.getText().toString();
                    if (TextUtils.isEmpty(str)) {
                        return;
                    }
                    // Parses the raw text; input such as "." that limitDecimal leaves behind is
                    // skipped.
                    try {
                        // Example: amount "1000" and rate "5" give money 1000.0 and rate 0.05,
                        // because the rate field holds a percent.
                        money = Double.valueOf(s.toString());
                        rate = Double.valueOf(str) / 100.0;
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                // Reached with real values or with both zeros, so the preview always follows the
                // latest amount when a rate is present.
                updateInterestPreview(money, rate);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the amount field is cleared, the preview is reset to the fixed
                // zero-interest text after onTextChanged has run.
                if (TextUtils.isEmpty(s.toString())) {
                    TextView rateMoneyTextView = (TextView) ViewUtils.findView(containerView, R.id.rate_money);
                    rateMoneyTextView.setText("T+1计息,预期利息为0.00元");
                }
            }
        });

        rateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same decimal limit of 2 is applied to the rate field before it is checked.
                AppUtils.limitDecimal(rateEditText, s, 2);
                if (s.length() > 0) {
                    // A rate starting with '.' is left unparsed, so no range check or preview
                    // update happens until a digit comes first.
                    if (s.charAt(0) == '.') {//第一位为.
                        return;
                    }
                    // A trailing ".." is cut by one character before parsing, so "12.." is read as
                    // "12.", which parses to 12.0.
                    if (s.length() > 2
                            && s.charAt(s.length() - 2) == '.'
                            && s.charAt(s.length() - 1) == '.') {
                        s = s.subSequence(0, s.length() - 1);
                    }
                    // Rates of 100 or more are rejected: the text is cut back to the part before
                    // the edit start and the cursor moved to the end. For example, typing a 0
                    // after "10" gives "100" with start 2, which restores "10".
                    if (Double.valueOf(s.toString()) >= 100) {
                        showToast("收益率不能超过100%哦");
                        rateEditText.setText(s.subSequence(0, start));
                        rateEditText.setSelection(rateEditText.length());
                        return;
                    }
                }


                // Below this point the rate is known to be under 100, or the field is empty.
                double money = 0;
                double rate = 0;
                // A preview needs a non-empty amount; the rate text is a percent divided by 100,
                // so "12.5" becomes 0.125.
                if (s.toString().length() > 0) {
                    String str = moneyEditText.getText().toString();
                    if (TextUtils.isEmpty(str)) {
                        return;
                    }
                    money = Double.valueOf(str);
                    rate = Double.valueOf(s.toString()) / 100.0;
                }
                // Empty rate text reaches here with both values at zero and draws a zero-interest
                // preview.
                updateInterestPreview(money, rate);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the amount field: clearing the rate resets the preview to the fixed
                // zero-interest text.
                if (TextUtils.isEmpty(s.toString())) {
                    TextView rateMoneyTextView = (TextView) ViewUtils.findView(containerView, R.id.rate_money);
                    rateMoneyTextView.setText("T+1计息,预期利息为0.00元");
                }
            }

        });
        AppUtils.setupMemoInput(this, memoEditText);
        Switch interestSwitch = (Switch) ViewUtils.findView(containerView, R.id.switch_interest);
        Switch remindSwitch = (Switch) ViewUtils.findView(containerView, R.id.switch_remind);
        // Both switches are reset to unchecked before this activity is registered as their
        // listener, so the reset does not reach onCheckedChanged.
        interestSwitch.setChecked(false, false);
        remindSwitch.setChecked(false, false);

        interestSwitch.setOnCheckedChangeListener(this);
        remindSwitch.setOnCheckedChangeListener(this);

        //如果是编辑,显示删除按钮
        ViewUtils.findView(containerView, R.id.delete_loan_owed).setVisibility(isEdit ? View.VISIBLE : View.GONE);

        // Each tappable control routes to onClick, which dispatches on the view id.
        ViewUtils.findView(containerView, R.id.target_account).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.lend_borrow_date).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.recover_repay_date).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.save_loan_owed).setOnClickListener(this);

        ViewUtils.findView(containerView, R.id.rl_add_remind).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.delete_loan_owed).setOnClickListener(this);

        findViewById(R.id.ll_add_photo).setOnClickListener(this);

        // The four delete buttons and four thumbnails map to slot indexes 0 to 3 in onClick.
        findViewById(R.id.del1).setOnClickListener(this);
        findViewById(R.id.del2).setOnClickListener(this);
        findViewById(R.id.del3).setOnClickListener(this);
        findViewById(R.id.del4).setOnClickListener(this);
        findViewById(R.id.iv1).setOnClickListener(this);
        findViewById(R.id.iv2).setOnClickListener(this);
        findViewById(R.id.iv3).setOnClickListener(this);
        findViewById(R.id.iv4).setOnClickListener(this);
    }

    private void updateInterestPreview(double money, double rate) {
        // With a due date the preview shows total interest over the term; without one it shows
        // interest per day.
        Date endDate = loanOwed.getRecoverOrRePayDate();
        double preInterest;
        String strInterest;
        String template;
        if (endDate != null) {
            Date startDate = loanOwed.getLoanOwedDate();

            // Integer division of the millisecond gap by one day's length drops any partial day,
            // so the count is in whole days.
            long dayCounts = ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));

            // Example: money 1000, rate 0.05 and a 30-day gap give 1000 × 0.05 × 30 / 365 ≈ 4.11.
            double interest = money * rate * (int) dayCounts / 365.00;
            strInterest = AppUtils.formatMoney(interest);
            template = "T+1计息,预期利息为%s元";
        } else {
            // Daily interest is the yearly rate spread over 365 days: 1000 at 0.05 gives 50 / 365
            // ≈ 0.137 per day.
            preInterest = money * rate / 365.0;
            strInterest = AppUtils.formatMoney(preInterest);
            template = "每天利息为%s元";
        }


        // AppUtils.getHighlightText combines the template and the formatted amount into the styled
        // text shown in rate_money.
        SpannableString ss = AppUtils.getHighlightText(this, template, strInterest);

        TextView rateMoneyTextView = (TextView) ViewUtils.findView(containerView, R.id.rate_money);
        rateMoneyTextView.setText(ss);
    }

    private void setLoanDateToToday() {
        Calendar now = Calendar.getInstance();
        // The time of day is cleared so the stored start date compares by day with later picks,
        // which onDateSet also clears.
        AppUtils.clearTime(now);
        this.loanOwed.setLoanOwedDate(now.getTime());
        TextView startDate = (TextView) ViewUtils.findView(containerView, R.id.date_start);
        // The start label uses the same yyyy-MM-dd pattern as the labels set in onDateSet.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        startDate.setText(dateFormat.format(now.getTime()));
    }

    @Override
    public void onClick(View v) {
        Context context;
        String event;
        String label;
        switch (v.getId()) {
            // Saving validates the fields first; see saveLoanOwed for the order of checks.
            case R.id.save_loan_owed://保存借款/欠款事件
                saveLoanOwed();
                break;
            // Thumbnail taps pass slot index 0 to 3 to previewImage; the delete buttons below pass
            // the same indexes to deleteImage.
            case R.id.iv1:
                previewImage(0);
                break;
            case R.id.iv2:
                previewImage(1);
                break;
            case R.id.iv3:
                previewImage(2);
                break;
            case R.id.iv4:
                previewImage(3);
                break;
            case R.id.del1:
                deleteImage(0);
                break;
            case R.id.del2:
                deleteImage(1);
                break;
            case R.id.del3:
                deleteImage(2);
                break;
            case R.id.del4:
                deleteImage(3);
                break;
            // Camera capture is handed to ImageUtils.takePhoto and the picture dialog is closed;
            // onActivityResult handles request code 528 by passing its data to appendPhoto.
            case R.id.take_picture:
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.takePhoto(this);
                dismissPictureDialog();
                break;
            case R.id.from_album:
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                // The selector limit subtracts only stored images, because the current selection
                // is passed in as its initial list. For example, with 1 stored image the limit is
                // 3, however many are already selected.
                int maxNum = MAX_PHOTO_COUNT - existingImageCount;//最多能选择多少张图片
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number", maxNum);
                // min size of image which will be shown
                intent.putExtra("selector_min_image_size", 100000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                // The current paths are passed as the initial selection, and the selector's result
                // then replaces selectedImagePaths entirely.
                intent.putStringArrayListExtra("selector_initial_selected_list", selectedImagePaths);
                startActivityForResult(intent, ALBUM_REQUEST_CODE);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
            case R.id.ll_add_photo://添加照片
                // The picture dialog opens only while a slot is free: 2 stored and 1 new leaves 4
                // − 2 − 1 = 1, but 2 stored and 2 new shows the four-photo limit toast.
                if (MAX_PHOTO_COUNT - existingImageCount - selectedImagePaths.size() > 0) {
                    EventTracker.onEvent(getContext(), "lo_upload_photo", "借欠款-上传图片");
                    showPictureDialog();
                } else {
                    showToast("最多可添加四张图片");
                }
                break;
            case R.id.rl_add_remind://添加/修改提醒
                // Tapping the reminder row does nothing until a reminder exists; the first one is
                // created through the reminder switch, which calls openRemindEditor.
                if (loanOwed.getRemind() == null) {
                    return;
                }
                openRemindEditor();
                break;
            case R.id.recover_repay_date:
                // datePickTarget is set before the picker is shown, so showDatePicker shows the
                // clear button and onDateSet applies the pick to the due date.
                datePickTarget = 1;
                showDatePicker();
                // Tracking names follow loanType: 0 reports the loan events and 1 the owed ones.
                if (loanType == 0) {
                    context = JZApp.getAppContext();
                    event = "loan_change_pay_date";
                    label = "更改借出款期限日";
                } else {
                    context = JZApp.getAppContext();
                    event = "owed_change_pay_date";
                    label = "更改欠款期限日";
                }
                EventTracker.onEvent(context, event, label);
                break;
            case R.id.lend_borrow_date:
                // Target 0 is the start date, so showDatePicker shows the close button instead of
                // the clear button.
                datePickTarget = 0;
                showDatePicker();
                if (loanType == 0) {
                    context = JZApp.getAppContext();
                    event = "loan_change_borrow_date";
                    label = "更改借出款借出日";
                } else {
                    context = JZApp.getAppContext();
                    event = "owed_change_borrow_date";
                    label = "更改欠款借出日";
                }
                EventTracker.onEvent(context, event, label);
                break;
            case R.id.target_account:
                // The picked account comes back through onFundAccountSelected.
                accountSelector.show();
                break;
            case R.id.delete_loan_owed:
                // Deletion always goes through a confirmation dialog first.
                confirmDelete();
                break;
        }
    }

    private void previewImage(int pos) {
        Uri uri;
        // Slots below existingImageCount open stored images; higher slots subtract that count to
        // index selectedImagePaths. For example, with 2 stored images slot 3 opens
        // selectedImagePaths[1].
        if (pos >= ( existingImageCount)) {
            uri = Uri.fromFile(new File(selectedImagePaths.get(pos - (existingImageCount))));
        } else {
            // Stored images are resolved by ImageUtils.getImageUri from their saved image URL.
            uri = ImageUtils.getImageUri(getContext(), userImages.get(pos).getImageUrl());
        }

        // The chosen uri is passed as intent data to AccountBigImageActivity.
        Intent intent = new Intent(this, AccountBigImageActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    private void deleteImage(int index) {

        // Only stored rows not marked with operator type 2 are counted, since only those occupy
        // the first slots on screen.
        int dataImgCount = userImages.size();
        if (dataImgCount > 0) {//是否已存在照片
            int count = 0;
            for (UserImages userImage : userImages) {
                if (userImage.getOpetatorType() != 2) {//未标记删除的照片
                    count++;
                }
            }

            dataImgCount = count;
        }

        // An index beyond the shown images is ignored; for example, with 1 stored and 1 new image
        // the third delete button (index 2) returns at once.
        if (dataImgCount + selectedImagePaths.size() <= index) {//不存在,不删除
            return;
        }
        // A stored image is removed by shifting rather than by removing a row. Each row from index
        // onward takes the next row's URL and gets type 1, and each row at or past the last shown
        // position gets type 2. With 3 shown rows and index 0, rows 0 and 1 take the URLs of rows
        // 1 and 2, and row 2 gets type 2.
        if (index < dataImgCount) {//在数据库中
            for (int i = index; i < userImages.size(); i++) {
                if (dataImgCount <= i + 1) {
                    userImages.get(i).setOpetatorType(2);
                } else {
                    UserImages userImage = userImages.get(i);
                    userImage.setImageUrl(userImages.get(i + 1).getImageUrl());
                    userImage.setOpetatorType(1);
                }
            }
        } else {//在刚选择的路径列表中
            // A new image is removed from the path list directly, after subtracting the stored
            // count from the slot index.
            selectedImagePaths.remove(index - dataImgCount);
        }
        // The redraw recomputes existingImageCount from the updated rows.
        refreshImageViews();
    }

    private void refreshImageViews() {
        // All four slots are hidden first, and only the first count slots are made visible again
        // below.
        findViewById(R.id.p1).setVisibility(View.INVISIBLE);
        findViewById(R.id.p2).setVisibility(View.INVISIBLE);
        findViewById(R.id.p3).setVisibility(View.INVISIBLE);
        findViewById(R.id.p4).setVisibility(View.INVISIBLE);

        List<String> allImages = new ArrayList<>();

        // Rows with operator type 2 are skipped, so their URLs never reach a slot.
        if (userImages.size() > 0) {//加载之前保存在数据库的记录
            for (UserImages userImage : userImages) {
                if (userImage.getOpetatorType() != 2) {
                    allImages.add(userImage.getImageUrl());
                }
            }
        }

        // existingImageCount is refreshed here, so previewImage and the album limit use the count
        // from the latest redraw.
        int count = allImages.size() + selectedImagePaths.size();
        existingImageCount = allImages.size();
        TextView tvPhotoNum = (TextView) findViewById(R.id.tv_photo_num);
        if (count > 0) {
            // Shows a counter such as "3 / 4"; with nothing to show the label reads as the
            // add-photo prompt instead.
            tvPhotoNum.setText((count) + " / " + MAX_PHOTO_COUNT);
            // Slots are 1-based: the first allImages.size() slots take stored URLs and the rest
            // take picked paths. With 1 stored and 2 new, slot 2 loads selectedImagePaths[0] and
            // slot 3 loads selectedImagePaths[1].
            for (int i = 1; i <= count; i++) {
                Uri uri;
                ImageView target;
                Picasso builder;
                if (i > allImages.size()) {//为新选的非持久化照片
                    uri = Uri.fromFile(new File(selectedImagePaths.get(i - allImages.size() - 1)));
                } else {//查询数据库的路径
                    uri = ImageUtils.getImageUri(getContext(), allImages.get(i - 1));
                }
                switch (i) {
                    case 1:
                        findViewById(R.id.p1).setVisibility(View.VISIBLE);
                        target = (ImageView) findViewById(R.id.iv1);
                        builder = Picasso.with(this);
                        break;

                    case 2:
                        findViewById(R.id.p2).setVisibility(View.VISIBLE);
                        target = (ImageView) findViewById(R.id.iv2);
                        builder = Picasso.with(this);
                        break;

                    case 3:
                        findViewById(R.id.p3).setVisibility(View.VISIBLE);
                        target = (ImageView) findViewById(R.id.iv3);
                        builder = Picasso.with(this);
                        break;

                    case 4:
                        findViewById(R.id.p4).setVisibility(View.VISIBLE);
                        target = (ImageView) findViewById(R.id.iv4);
                        builder = Picasso.with(this);
                        break;
                    // A count above four leaves the extra entries without a slot.
                    default:
                        continue;
                }

                // Picasso loads each image into its slot view, resized to 400 by 400.
                builder.load(uri).resize(400, 400).d().into(target);
            }
        } else {
            tvPhotoNum.setText("添加照片");
        }

    }

    private void dismissPictureDialog() {
        // Does nothing when the dialog was never built or is not showing.
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    private void showPictureDialog() {
        // The dialog is built once; its three buttons send their clicks back to onClick, where
        // they are matched by id.
        if (pictureDialog == null) {
            ActionDialog dialog = new ActionDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    private void showDatePicker() {
        if (datePicker == null) {
            //选择预计期限日的条件,必须晚于启始时间;选择启始时间的条件是必须早于预计期限日(如果选择完成了预计期限日)
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }
        // The button layout is set on every open because one picker instance serves both dates.
        if (datePickTarget == 0) {//选择借款日期时,显示关闭按钮,没有清除按钮
            datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
            datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
        }

        if (datePickTarget == 1) {//预计期限日可以不填,所以用清除按钮代替关闭按钮
            datePicker.findViewById(R.id.close).setVisibility(View.GONE);
            TextView btnClear = (TextView) datePicker.findViewById(R.id.clear);
            btnClear.setVisibility(View.VISIBLE);
            // The clear handler is attached again on each due-date open; it removes the due date
            // from the record, puts back the optional placeholder, and closes the picker.
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AddLoanOwedActivity.this.loanOwed.setRecoverOrRePayDate(null);

                    TextView endDate = (TextView) ViewUtils.findView(containerView, R.id.date_end);
                    endDate.setText("选填");

                    datePicker.dismiss();
                }
            });
        }
        datePicker.show();
    }

    private void deleteLoanOwed() {
        if (loanOwed != null) {
            // Deletion goes through the loan manager. A positive count shows a success toast,
            // schedules a delayed sync, posts LoanOwedEvent with code 2 and the record, then
            // closes the screen.
            addDisposable(DataManager.getInstance().getLoanOwedManager().deleteLoanOwed(this, loanOwed)
                    .a(JZApp.workerSThreadChange())
                    .a(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onDeleted((Integer) o);
                        }

                        public void onDeleted(Integer data) {
                            // A count of zero shows no toast and leaves the screen open.
                            if (data > 0) {
                                showToast("删除成功");
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new LoanOwedEvent(2, loanOwed));
                                finish();
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onDeleteError((Throwable) o);
                        }

                        // A failure is logged and reported by a toast, and the screen stays open.
                        public void onDeleteError(Throwable err) {
                            log.d("deleteLoanOwedMoney failed ->", err);
                            showToast("删除失败");
                        }
                    }));

        }
    }

    private void confirmDelete() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。");
        // The positive button logs an analytics event chosen by loanType and then calls
        // deleteLoanOwed; a loanType other than 0 or 1 skips the tracking but still deletes.
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context c;
                String umengEvent, str;
                switch (loanType) {
                    case 0:
                        c = JZApp.getAppContext();
                        umengEvent = "loan_delete";
                        str = "借出款详情-删除";
                        EventTracker.onEvent(c, umengEvent, str);
                        break;
                    case 1:
                        c = JZApp.getAppContext();
                        umengEvent = "owed_delete";
                        str = "欠款详情-删除";
                        EventTracker.onEvent(c, umengEvent, str);
                        break;

                }
                deleteLoanOwed();
            }
        }).show();
    }

    /**
     * 初始化新建账户时的账户类型.优先以选中的账户为主,其次是fundId的值所代表的账户
     */
    private void loadFundAccount() {
        FundAccountManager manager = DataManager.getInstance().getFundAccountManager();
        User user = JZApp.getCurrentUser();
        FundAccount fundAccount = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        // With a selected account, the stored row is looked up by its fund id. When found, it is
        // marked displayed, saved back, and set as the record's own fund.
        if (fundAccount != null) {
            manager.findFundAccount(this, user.getUserId(), fundAccount.getFundId())
                    .a(JZApp.workerSThreadChange())
                    .a(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onFundAccountLoaded((Result<FundAccount>) o);
                        }

                        public void onFundAccountLoaded(Result<FundAccount> result) {
                            if (result.isPresent()) {
                                FundAccount fundAccount = result.get();
                                // The display flag is written through persistFundAccountDisplay
                                // before the account is attached to the record.
                                fundAccount.setIsDisplay(1);
                                persistFundAccountDisplay(fundAccount);

                                loanOwed.setThisFund(fundAccount);
                            } else {
                                // A missing account shows a read-failure toast and leaves thisFund
                                // unset.
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onFundAccountError((Throwable) o);
                        }

                        public void onFundAccountError(Throwable err) {
                            log.d("get fundAccount failed->", err);
                        }
                    });
        } else {//使用fundId获取
            // Otherwise the fund id extra is used. A missing result is turned into
            // DataNotFoundException, so it reaches the error consumer and is only logged.
            String fundId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            // An empty or missing fund id leaves thisFund unset on the new record.
            if (!TextUtils.isEmpty(fundId)) {
                manager.getFundAccount(this, user.getUserId(), fundId)
                        .h(new Function() {
                            @Override
                            public Object apply(Object o) throws Exception {
                                return toFundAccount((Result<FundAccount>) o);
                            }

                            public FundAccount toFundAccount(Result<FundAccount> result) throws Exception {
                                if (result.isPresent()) {
                                    return result.get();
                                } else {
                                    throw new DataNotFoundException();
                                }
                            }
                        })
                        .a(JZApp.workerSThreadChange())
                        .a(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onFundAccountReady((FundAccount) o);
                            }

                            public void onFundAccountReady(FundAccount fundAccount) {
                                loanOwed.setThisFund(fundAccount);
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onFundAccountError((Throwable) o);
                            }

                            public void onFundAccountError(Throwable err) {
                                log.d("get fundAccount failed->", err);
                            }
                        });
            }
        }

    }

    /**
     * Saves the account with true as the third argument; no result handler is attached here.
     */
    private void persistFundAccountDisplay(FundAccount fundAccount) {
        DataManager.getInstance().getFundAccountManager().saveFundAccount(this, fundAccount, true)
                .a(JZApp.workerSThreadChange())
                .g();

    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // The picked day is built with its time cleared, matching the start date stored by
        // setLoanDateToToday.
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        // month goes straight into Calendar.set, so it has to be zero-based like Calendar.MONTH.
        calendar.set(year, month, dayOfMonth);//选中的日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (datePickTarget == 0) {//修改借款/欠款日期
            Date encDate = loanOwed.getRecoverOrRePayDate();
            // A start date after an existing due date is rejected; the same day is accepted.
            if (encDate != null) {
                if (calendar.getTime().after(encDate)) {
                    String msg = isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦";
                    showToast(msg);
                    return;
                }
            }
            // In edit mode the start date is applied only after the latest related charge has been
            // checked; the method returns after starting that lookup, so the label, record date
            // and preview change inside the callback through applyLoanOwedDate.
            if (isEdit) {//编辑,检查借款/欠款日期与最后一次还款日期冲突
                DataManager.getInstance().getLoanOwedManager().getLatestLoanOwedCharge(this, JZApp.getCurrentUser().getUserId(), this.loanOwed)
                        .a(JZApp.workerSThreadChange())
                        .a(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onLatestChargeLoaded((Result<UserCharge>) o);
                            }

                            public void onLatestChargeLoaded(Result<UserCharge> result) {
                                boolean hasConflict = false;
                                // With no charge found, hasConflict stays false and the pick is
                                // applied below.
                                if (result.isPresent()) {
                                    UserCharge charge = result.get();
                                    Date date = charge.getDate();
                                    String msg;
                                    Calendar chargeDay = Calendar.getInstance();

                                    chargeDay.setTime(date);
                                    AppUtils.clearTime(chargeDay);
                                    // A charge on or after the picked day is no conflict, so the
                                    // picked date is applied.
                                    if (!calendar.getTime().after(chargeDay.getTime())) {
                                        hasDateConflict = false;
                                        applyLoanOwedDate(calendar);
                                        return;
                                    }
                                    // The message depends on the record type and on whether the
                                    // charge's bill id is "7".
                                    String billId = charge.getBillId();
                                    if (isLoan()) {
                                        msg = billId.equals("7")
                                                ? "借出款日期不能晚于最后追加借出的日期"
                                                : "借出款日期不能晚于最后收款日期";
                                    } else {
                                        msg = billId.equals("7")
                                                ? "欠款日期不能晚于最后还款流水日期"
                                                : "欠款日期不能晚于最后追加欠款日期";
                                    }
                                    showToast(msg);
                                    hasConflict = true;
                                }

                                // The conflict outcome is stored, and only a pick without conflict
                                // reaches applyLoanOwedDate.
                                hasDateConflict = hasConflict;
                                if (!hasConflict) {
                                    applyLoanOwedDate(calendar);
                                }
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onLatestChargeError((Throwable) o);
                            }

                            public void onLatestChargeError(Throwable err) {
                                log.d("getLatestLOCharge failed->", err);
                            }
                        });
                // Returning here skips the due-date branch and the preview below, because
                // applyLoanOwedDate draws its own preview.
                return;
            }

            // New records take the start date at once, with no charge check.
            TextView tv = (TextView) ViewUtils.findView(containerView, R.id.date_start);
            tv.setText(sdf.format(calendar.getTime()));
            this.loanOwed.setLoanOwedDate(calendar.getTime());


        }
        // A due date before the start date is rejected; the same day is accepted.
        if (datePickTarget == 1) {//预计期限日不能早于启始日
            Date startDate = this.loanOwed.getLoanOwedDate();
            // The old due date is kept so an existing reminder is offered for change only when the
            // date really moves.
            Date oldEndDate = this.loanOwed.getRecoverOrRePayDate();
            if (calendar.getTime().getTime() < startDate.getTime()) {
                String msg = isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦";
                showToast(msg);
                return;
            } else {
                TextView tv = (TextView) ViewUtils.findView(containerView, R.id.date_end);
                tv.setText(sdf.format(calendar.getTime()));

                this.loanOwed.setRecoverOrRePayDate(calendar.getTime());
            }
            if (isEdit) {
                // Only in edit mode, when the due date changed and a reminder exists, is the
                // reminder prompt shown.
                if (!calendar.getTime().equals(oldEndDate) && loanOwed.getRemind() != null) {
                    //如果设置了提醒，询问是否修改提醒
                    showRemindChangeDialog();
                }
            }
        }
        //估算利息
        String money = moneyEditText.getText().toString();
        String rate = rateEditText.getText().toString();
        // Empty fields count as zero so the preview can always be drawn; the rate text is divided
        // by 100, so "5" becomes 0.05.
        if ("".equals(money)) {
            money = "0";
        }
        if ("".equals(rate)) {
            rate = "0";
        }
        updateInterestPreview(Double.valueOf(money), Double.valueOf(rate) / 100.0);
    }

    /**
     * Called by the edit-mode charge check. It sets the start label and record date, then redraws
     * the preview, treating empty fields as zero.
     */
    private void applyLoanOwedDate(Calendar calendar) {
        TextView tv = (TextView) ViewUtils.findView(containerView, R.id.date_start);
        tv.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()));
        this.loanOwed.setLoanOwedDate(calendar.getTime());
        String money = moneyEditText.getText().toString();
        String rate = rateEditText.getText().toString();
        updateInterestPreview(TextUtils.isEmpty(money) ? 0 : Double.valueOf(money),
                TextUtils.isEmpty(rate) ? 0 : Double.valueOf(rate) / 100.0);
    }

    private void showRemindChangeDialog() {
        if (remindDialog == null) {
            // Built once, with its width set to 80% of the display, for example 864 pixels on a
            // display 1080 pixels wide. Back or a touch outside cancels it.
            remindDialog = new Dialog(getActivity(), R.style.dialog2);
            remindDialog.setContentView(R.layout.view_change_remind_dialog);
            Display d = getActivity().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
            WindowManager.LayoutParams p = remindDialog.getWindow().getAttributes(); //获取对话框当前的参数值
            p.width = (int) (d.getWidth() * 0.8); //宽度设置为屏幕0.8
            remindDialog.getWindow().setAttributes(p); //设置生效

            remindDialog.setCanceledOnTouchOutside(true);
            remindDialog.setCancelable(true);
        }

        // The click handlers are bound again on each show; confirming opens the reminder editor,
        // then closes the dialog.
        remindDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindDialog.dismiss();
            }
        });
        remindDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemindEditor();
                remindDialog.dismiss();
            }
        });

        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
    }

    private void fillForm() {
        // A null record closes the screen.
        if (this.loanOwed == null) {
            log.d("the loanOwed is null");
            finish();
            return;
        }

        // A target fund with operation type 2 is removed from the record, so loadFundAccounts
        // receives no previous fund.
        if (loanOwed.getTargetFund() != null
                && loanOwed.getTargetFund().getOperationType() == 2) {
            loanOwed.setTargetFund(null);
        }

        loadFundAccounts(loanOwed.getTargetFund());

        personEditText.setText(loanOwed.getLenderOrBorrower());
        // Focus goes to the person field once the record is shown.
        personEditText.requestFocus();//获取焦点

        // The stored amount is formatted by AppUtils.formatInputMoney; setting the text runs the
        // amount watcher, which may redraw the preview.
        moneyEditText.setText(AppUtils.formatInputMoney(loanOwed.getLoanOwedMoney()));

        //加载出账户名
        User user = JZApp.getCurrentUser();
        // Reads the target fund id only when a target fund remains; otherwise the selector default
        // fills the account views.
        if (loanOwed.getTargetFund() != null) {
        // Only a found account updates the name and icon views; a missing one becomes
        // DataNotFoundException.
        addDisposable(DataManager.getInstance().getFundAccountManager().getFundAccount(getApplicationContext(), user.getUserId(), loanOwed.getTargetFund().getFundId())
                .h(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return toFundAccount((Result<FundAccount>) o);
                    }

                    public FundAccount toFundAccount(Result<FundAccount> result) throws Exception {
                        if (result.isPresent()) {
                            return result.get();
                        } else {
                            throw new DataNotFoundException();
                        }
                    }
                })
                .a(JZApp.workerSThreadChange())
                .e(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onFundAccountReady((FundAccount) o);
                    }

                    public void onFundAccountReady(FundAccount fundAccount) {
                        TextView tvAccountIn = (TextView) ViewUtils.findView(containerView, R.id.account_type_name);
                        tvAccountIn.setText(fundAccount.getAccountName());

                        JZImageView jzImageView = (JZImageView) ViewUtils.findView(containerView, R.id.account_type_icon);
                        jzImageView.setImageName(fundAccount.getIcon());
                    }
                }));
        }


        TextView startDateTv = (TextView) ViewUtils.findView(containerView, R.id.date_start);
        TextView endDateTv = (TextView) ViewUtils.findView(containerView, R.id.date_end);
        // Both date labels use AppUtils.formatDate, while onDateSet formats picks with its own
        // yyyy-MM-dd pattern.
        startDateTv.setText(AppUtils.formatDate(loanOwed.getLoanOwedDate()));
        // Without a due date the end label shows the optional placeholder.
        if (loanOwed.getRecoverOrRePayDate() != null) {
            endDateTv.setText(AppUtils.formatDate(loanOwed.getRecoverOrRePayDate()));
        } else {
            endDateTv.setText("选填");
        }

        memoEditText.setText(loanOwed.getMemo());
        Switch interSwitch = (Switch) ViewUtils.findView(containerView, R.id.switch_interest);
        if (loanOwed.getIsInterest() == 1) {//有利息
            // Checking the switch runs onCheckedChanged, which sets isInterest to 1 and shows the
            // rate row again.
            interSwitch.setChecked(true);
            double rate = loanOwed.getRate();
            DecimalFormat decimalFormat = new DecimalFormat("0.0#");
            // The stored rate is a fraction; 0.05 is shown as "5.0", 0.1225 as "12.25".
            String strRate = decimalFormat.format(rate * 100);
            // Setting the rate text runs the rate watcher, which redraws the preview from both
            // fields.
            rateEditText.setText(strRate);
            ViewUtils.findView(containerView, R.id.ll_rate).setVisibility(View.VISIBLE);
            ViewUtils.findView(containerView, R.id.rate_money).setVisibility(View.VISIBLE);

        } else {
            interSwitch.setChecked(false);

            ViewUtils.findView(containerView, R.id.ll_rate).setVisibility(View.GONE);
            ViewUtils.findView(containerView, R.id.rate_money).setVisibility(View.GONE);
        }

        Switch remSwitch = (Switch) ViewUtils.findView(containerView, R.id.switch_remind);
        TextView remindDate = (TextView) ViewUtils.findView(containerView, R.id.remind_date);

        // A reminder with operation type 2 is removed from the record before the switch is set.
        if (loanOwed.getRemind() != null && loanOwed.getRemind().getOperationType() == 2) {
            loanOwed.setRemind(null);
        }

        Remind remind = loanOwed.getRemind();
        if (remind == null) {
            remSwitch.setChecked(false);
            remindDate.setText("");
        } else {
            // The switch mirrors state 1. When this changes the switch, onCheckedChanged only
            // writes the same state back to the existing reminder.
            remSwitch.setChecked(remind.getState() == 1);
            remindDate.setText(AppUtils.formatDate(loanOwed.getRemind().getStartDate()));
        }

        // This runs asynchronously, so its preview replaces whatever the watchers drew while the
        // form was filled.
        refreshInterestPreview();
    }


    private void refreshInterestPreview() {
        DataManager.getInstance().getLoanOwedManager().getLoanOwedCharges(this, JZApp.getCurrentUser().getUserId(), this.loanOwed)
                .a(JZApp.workerSThreadChange())
                .e(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onChargesLoaded((List<UserCharge>) o);
                    }

                    public void onChargesLoaded(List<UserCharge> list) {
                        double addedMoney = 0;
                        // Charges are summed by bill id: loan records (type 0) add charges with
                        // bill id "8", others add bill id "7". A 1000 loan with matching charges
                        // of 200 and 300 previews interest on 1500.
                        if (list.size() > 0) {
                            for (UserCharge charge : list) {
                                String billId = charge.getBillId();
                                if (loanOwed.getType() == 0) {
                                    if (billId.equals("8")) {
                                        addedMoney += charge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("7")) {
                                        addedMoney += charge.getMoney();
                                    }
                                }
                            }
                        }

                        // The stored fractional rate is used directly, not the percent text in the
                        // rate field.
                        updateInterestPreview(loanOwed.getLoanOwedMoney() + addedMoney, loanOwed.getRate());
                    }
                });
    }

    private void saveLoanOwed() {
        //保存借款或者欠款
        String loanPerson = personEditText.getText().toString();
        // Checks run in order: person, then amount, then rate. Each failure shows a toast and
        // returns before any save, though the person name is already on the record when a later
        // check fails.
        if (TextUtils.isEmpty(loanPerson)) {
            showToast(loanType == 0 ? "借款人不能为空哦" : "欠款人不能为空哦");
            return;
        }

        loanOwed.setLenderOrBorrower(loanPerson);
        String money = moneyEditText.getText().toString();

        double diff = 0;
        if (TextUtils.isEmpty(money)) {
            showToast("请输入有效金额");
            return;
        } else {
            if (money.length() > 0) {
                // The amount text is parsed as a double and zero is rejected.
                double v = Double.valueOf(money);
                if (v == 0) {
                    showToast("金额不能为0哦");

                    return;
                }
                // In edit mode diff is the new amount minus the stored one, so 1200 over a stored
                // 1000 gives 200 for modifyLoanOwed.
                if (isEdit) {
                    diff = v - loanOwed.getLoanOwedMoney();
                }
                loanOwed.setLoanOwedMoney(v);
            }

            // A rate is required only with interest on, and it is stored as a fraction: "5"
            // becomes 0.05. With interest off the record keeps its previous rate.
            if (loanOwed.getIsInterest() == 1) {
                String rate = rateEditText.getText().toString();
                if (TextUtils.isEmpty(rate)) {
                    showToast("请输入有效金额");
                    return;
                }
                if (rate.length() > 0) {
                    loanOwed.setRate(Double.valueOf(rate) / 100.0);
                }
            }
            // The memo is trimmed before it is stored.
            String memo = memoEditText.getText().toString().trim();
            loanOwed.setMemo(memo);

            //保存照片
            if (selectedImagePaths.size() > 0) {
                finishOnSave = false;
                saveImages();
            }

            // isEdit picks the call: a new record is inserted, an existing one is modified using
            // the amount difference.
            if (!isEdit) {
                addLoanOwed();
            } else {
                modifyLoanOwed(diff);
            }
        }
    }

    /**
     * 修改借款/欠款
     *
     * @param diff 修改前后的金额差值
     */
    private void modifyLoanOwed(double diff) {
        // Sends the user id, the record, the amount difference and the image rows together; a
        // positive count counts as success.
        addDisposable(DataManager.getInstance().getLoanOwedManager().modifyLoanOwed(this, JZApp.getCurrentUser().getUserId(), this.loanOwed, diff, userImages)
                .a(JZApp.workerSThreadChange())
                .a(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onModifyResult((Integer) o);
                    }

                    public void onModifyResult(Integer data) {
                        if (data > 0) {
                            onSaveSuccess();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onModifyError((Throwable) o);
                    }

                    public void onModifyError(Throwable err) {
                        // A failure is shown as a toast and logged, and the screen stays open.
                        showToast("修改失败");
                        log.d("modifyLoanOwed failed ->", err);
                    }
                }));
    }

    private void addLoanOwed() {
        // Inserts the record along with the image rows prepared by saveImages; a positive count
        // leads to onSaveSuccess.
        DataManager.getInstance().getLoanOwedManager().addLoanOwed(this, this.loanOwed, userImages)
                .a(JZApp.workerSThreadChange())
                .a(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAddResult((Integer) o);
                    }

                    public void onAddResult(Integer data) {
                        if (data > 0) {
                            onSaveSuccess();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAddError((Throwable) o);
                    }

                    public void onAddError(Throwable err) {
                        showToast("添加失败！");
                        log.d("addOrModify failed ->", err);
                    }
                });
    }

    private void saveImages() {
        //压缩并保存图片
        showLoadingDialog();
        final Map<String, String> fileIds = new HashMap<>();
        final Bitmap.CompressFormat format = ImageUtils.IMAGE_FORMAT;

        // Counts stored rows not marked with type 2; new photos take positions from this count
        // upward.
        int dataImgCount = 0;

        if (userImages.size() > 0) {//加载之前保存在数据库的记录
            for (UserImages userImage : userImages) {
                int operatorType = userImage.getOpetatorType();
                if (operatorType != 2) {
                    dataImgCount++;
                }
            }
        }

        int imgPosition = dataImgCount;

            /**
             *     需考虑的情况
             *     当数据库没有已存在的照片（没有userimage)时，此时为添加操作
             *     当数据库有已存在的照片时，此时为编辑操作，有多种：
             *     1.不删除、不添加 ，此时selectedImagePaths无数据
             *     2.不删除，添加照片，此时selectedImagePaths内含用户手动选择的照片路径列表，userimage列表已为当前顺序距离全部的照片
             *     3.删除部分照片，不管添不添加，此时userimage内opetatortype均为1(更改),且imageurl为当前指定位置的url
             *     4.删除全部照片，不管添不添加，此时userimage内opetatortype不全为1，且可能有2;selectedimage内为添加的照片，要overwrite这些位置的旧的userimage
             *
             */

            for (String path : selectedImagePaths) {
                // Each new path gets a random file id. Positions still inside userImages reuse
                // those rows with type 0 and the new image name, and later positions get new rows
                // keyed by loan id and 1-based position. With 3 rows, one marked type 2, and 2 new
                // paths: position 2 reuses row 2 and position 3 creates row loanId_4.
                String fileId = UUID.randomUUID().toString();
                if (imgPosition < userImages.size()) {//覆盖，对应在userImage中以前存在数据库的位置（如果这些位置有存在的话）
                    UserImages userImage = userImages.get(imgPosition);
                    userImage.setOpetatorType(0);
                    userImage.setImageUrl(ImageUtils.getImageName(fileId, format, false));
                    imgPosition++;
                } else {//添加，对应selectedimages内新的图片
                    UserImages ui = new UserImages(loanOwed.getLoanId() + "_" + (imgPosition + 1), loanOwed.getUserId());
                    imgPosition++;
                    ui.setPid(loanOwed.getLoanId());
                    ui.setImageType(2);
                    ui.setOpetatorType(0);
                    ui.setImageUrl(ImageUtils.getImageName(fileId, format, false));
                    userImages.add(ui);
                }
                // fileIds maps each path to its id, so compression writes each file under the id
                // already recorded in its row.
                fileIds.put(path, fileId);
            }

            final File cacheDir = ImageUtils.getImageDir(getApplicationContext());

            // Each selected path is compressed into the image directory from
            // ImageUtils.getImageDir.
            Flowable.e(selectedImagePaths)
                    .o(new Function() {
                        @Override
                        public Object apply(Object o) throws Exception {
                            return compressAndSave((String) o);
                        }

                        public String compressAndSave(String s) throws Exception {
                            return ImageUtils.compressImage(s, cacheDir, fileIds.get(s));
                        }
                    })
                    .a(JZApp.workerFIOThreadChange())
                    .a(new FlowableSubscriber<String>() {

                        @Override
                        public void onSubscribe(Subscription s) {
                            // Requests Long.MAX_VALUE items, the usual way to ask for everything
                            // at once; individual results are ignored in onNext.
                            s.request(Long.MAX_VALUE);
                        }

                        @Override
                        public void onError(Throwable err) {
                            // A compression failure only shows a toast and closes the loading
                            // dialog.
                            showToast("保存图片出错了!");
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onNext(String s) {
                        }

                        @Override
                        public void onComplete() {
                            onSaveSuccess();//图片保存成功,同上步骤一起完成了流水的保存,就finish
                            // Image sync starts only after every file has been written.
                            ImageSyncService.startSync(getApplicationContext());
                            dismissLoadingDialog();
                        }
                    });


        }

        private void onSaveSuccess() {

        // Called by both the record write and the image pipeline. When finishOnSave is false, the
        // first call just sets it back, so the next call completes the save.
        if (finishOnSave) {
            if (isEdit) {
                showToast("修改成功");

                // Edits post LoanOwedEvent code 1. New records post code 0 and open
                // LoanOwedAddSuccessActivity with the loan id and whether it is a loan.
                JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
            } else {
                showToast("添加成功");

                JZApp.getEBus().post(new LoanOwedEvent(0, loanOwed));
                boolean isLoan = loanType == 0;
                startActivity(LoanOwedAddSuccessActivity.getStartIntent(this, loanOwed.getLoanId(), isLoan));

            }

            // Both branches schedule a delayed sync before finishing.
            JZApp.doDelaySync();
            finish();
        } else {
            finishOnSave = true;
        }

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Context context;
        String event;
        String label;
        switch (buttonView.getId()) {
            case R.id.switch_interest:
                // The record's interest flag follows the switch, together with the visibility of
                // the rate row and preview.
                if (!isChecked) {
                    loanOwed.setIsInterest(0);
                    ViewUtils.findView(containerView, R.id.ll_rate).setVisibility(View.GONE);
                    ViewUtils.findView(containerView, R.id.rate_money).setVisibility(View.GONE);
                } else {
                    loanOwed.setIsInterest(1);

                    ViewUtils.findView(containerView, R.id.ll_rate).setVisibility(View.VISIBLE);
                    ViewUtils.findView(containerView, R.id.rate_money).setVisibility(View.VISIBLE);
                }
                if (loanType == 0) {
                    context = JZApp.getAppContext();
                    event = "loan_interest";
                    label = "借出款计息";
                } else {
                    context = JZApp.getAppContext();
                    event = "owed_interest";
                    label = "欠款计息";
                }
                EventTracker.onEvent(context, event, label);
                break;

            case R.id.switch_remind:
                // Turning the switch off sets an existing reminder's state to 0. Turning it on
                // sets state 1, or opens the reminder editor when none exists yet.
                Remind remind = loanOwed.getRemind();
                if (!isChecked) {
                    if (remind != null) {
                        remind.setState(0);
                    }
                } else {
                    if (remind != null) {
                        remind.setState(1);
                    } else {
                        openRemindEditor();
                    }
                }

                // The tracking event name is chosen by loanType.
                if (loanType == 0) {
                    context = JZApp.getAppContext();
                    event = "loan_remind";
                    label = "借出款提醒";
                } else {
                    context = JZApp.getAppContext();
                    event = "owed_remind";
                    label = "欠款计息";
                }

                EventTracker.onEvent(context, event, label);
                break;
        }
    }


    private void openRemindEditor() {
        //进入提醒设置界面
        Remind remind = loanOwed.getRemind();
        // The editor title depends only on whether the record already has a reminder.
        String title = remind == null ? "添加提醒" : "编辑提醒";
        if (remind == null) {
            // A new reminder gets a random id and type 3 for loans or 4 for owed. Its name uses
            // the person and amount when both are filled, otherwise a generic label, and its cycle
            // is set to 7.
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(loanType == 0 ? 3 : 4);
            String person = personEditText.getText().toString();
            String moneyTxt = moneyEditText.getText().toString();
            String remindName;
            if (TextUtils.isEmpty(person) || TextUtils.isEmpty(moneyTxt)) {
                remindName = loanType == 0 ? "借出款提醒" : "欠款提醒";
            } else {
                remindName = loanType == 0 ?
                        "被" + person + "借" + moneyTxt + "元" : "欠" + person + "钱款" + moneyTxt + "元";
            }
            remind.setName(remindName);
            remind.setCycle(7);

            // The reminder start is the due date at 20:00:00, or one month after the start date at
            // 20:00:00 when no due date is set.
            Date recoverDate = loanOwed.getRecoverOrRePayDate();
            Calendar cal = Calendar.getInstance();
            if (recoverDate == null) {
                cal.setTime(loanOwed.getLoanOwedDate());
                cal.add(Calendar.MONTH, 1);
            } else {
                cal.setTime(recoverDate);
            }
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            remind.setStartDate(cal.getTime());
        }
        // The reminder, title, start date in milliseconds and this class name go to
        // AddRemindActivity; the edited reminder comes back under REMIND_REQUEST_CODE.
        Intent intent = AddRemindActivity.getStartIntent(this, remind, false, title, loanOwed.getLoanOwedDate().getTime(), AddLoanOwedActivity.class.getName());
        startActivityForResult(intent, REMIND_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; other result codes leave all state unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REMIND_REQUEST_CODE) {
                Switch remSwitch = (Switch) ViewUtils.findView(containerView, R.id.switch_remind);
                TextView remindDate = (TextView) ViewUtils.findView(containerView, R.id.remind_date);
                // A null reminder in the result clears the switch and the date label and removes
                // the reminder from the record.
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                if (remind != null) {
                    remSwitch.setChecked(true, false);
                    remindDate.setText(AppUtils.formatDate(remind.getStartDate()));
                } else {
                    remSwitch.setChecked(false, false);
                    remindDate.setText("");
                }
                this.loanOwed.setRemind(remind);

            } else if (requestCode == 528) {//拍照
                // ImageUtils.handleTakePhotoResult turns the camera result into a source that
                // appendPhoto stores.
                appendPhoto(ImageUtils.handleTakePhotoResult(getApplicationContext(), requestCode, resultCode, data));
            } else if (requestCode == ALBUM_REQUEST_CODE) {//相册选择
                //Get selected image paths
                selectedImagePaths = data.getStringArrayListExtra("selector_results");
                // The album result replaces selectedImagePaths wholesale with the selector's list
                // before the slots are redrawn.
                assert selectedImagePaths != null;
                refreshImageViews();
            }

        }
    }

    private void appendPhoto(@af y<Result<String>> source) {
        // Does nothing without a record or without a source.
        if (loanOwed == null || source == null) {
            return;
        }
        showToast("存储图片中，请稍后...");
        source.a(JZApp.workerIOThreadChange())
                .j(new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        onImageSaved((Result<String>) o);
                    }

                    public void onImageSaved(Result<String> result) throws Exception {
                        // A present result adds its path to selectedImagePaths and redraws the
                        // slots; an absent result is dropped without a message.
                        if (result.isPresent()) {
                            selectedImagePaths.add(result.get());
                            refreshImageViews();
                        }
                    }
                });
    }

    /**
     * @param lastFund null 则获取默认
     */
    private void loadFundAccounts(final FundAccount lastFund) {

        User user = JZApp.getCurrentUser();

        addDisposable(DataManager.getInstance().getFundAccountManager().getFundAccounts(this.getApplicationContext(), user.getUserId())
                .a(JZApp.workerSThreadChange())
                .a(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAccountsLoaded((List<FundAccount>) o);
                    }

                    // The selector gets the full list and the previous fund. If it ends with no
                    // selection, the first account is chosen only when there was no previous fund;
                    // otherwise null is set.
                    public void onAccountsLoaded(List<FundAccount> list) {
                        accountSelector.setAccounts(list, lastFund);
                        if (accountSelector.getSelectedAccount() == null) {
                            FundAccount defaultAccount = null;
                            if (lastFund == null && list.size() > 0) {
                                defaultAccount = list.get(0);
                            }
                            accountSelector.setSelectedAccount(defaultAccount);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoadError((Throwable) o);
                    }

                    // A failed load is logged and reported by a toast.
                    public void onLoadError(Throwable err) {
                        log.d("load FundAccount failed ->", err);
                        showToast("读取数据失败！");
                    }
                }));

    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null pick falls back to position 0 when the selector holds any accounts; otherwise
        // nothing changes.
        if (fundAccount == null) {
            if (accountSelector.getAccountCount() > 0) {
                accountSelector.setSelectedPosition(0);
            }
        } else {
            // A real pick shows the account's name, icon and color, and stores it as the record's
            // target fund through both setTargetFund and seteTargetFund.
            TextView tv1 = (TextView) ViewUtils.findView(containerView, R.id.account_type_name);
            tv1.setText(fundAccount.getAccountName());
            JZImageView imageView = (JZImageView) ViewUtils.findView(containerView, R.id.account_type_icon);
            imageView.setImageState(
                    new JZImageView.ImageStateBuilder()
                            .imageName(fundAccount.getIcon())
                            .imageColor(fundAccount.getColor()));
            loanOwed.setTargetFund(fundAccount);
            this.loanOwed.seteTargetFund(fundAccount);
        }
    }

    /**
     * Reads the record's own type rather than loanType, and returns false while the record is
     * still null.
     */
    private boolean isLoan() {
        return loanOwed != null && loanOwed.getType() == 0;
    }
}
