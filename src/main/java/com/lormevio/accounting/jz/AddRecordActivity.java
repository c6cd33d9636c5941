/*
 * Screen for entering or editing one bookkeeping record: an income or expense charge, or a
 * transfer between two fund accounts. onCreate takes one of three starting paths: load a stored
 * charge by id, take a charge built from voice input, or build a new one. updateBillType then
 * starts the DataManager loads of bill types, funds, members and books, and their results come
 * back through subscriber callbacks. The charge, transferCycle and the picker dialogs are shared
 * state that view handlers, the app event bus and onActivityResult all change. Saving runs
 * validateCharge or validateTransfer first, then either closes the screen or resets the form for
 * another entry.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import cn.dreamtobe.kpswitch.widget.KPSwitchPanelRelativeLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BooksAdapter;
import com.lormevio.accounting.adapter.ChargeTypeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundBillTypeDataSource;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DateTimePickerDialog;
import com.lormevio.accounting.dialog.FundPickerDialog;
import com.lormevio.accounting.dialog.ImagePickerDialog;
import com.lormevio.accounting.dialog.MemberSelectDialog;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.event.BillTypeUpdateEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.MutableBillType;
import com.lormevio.accounting.event.RefreshEvent2;
import com.lormevio.accounting.event.SelectionHolder;
import com.lormevio.accounting.event.Blank;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.sync.BookSyncCounter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ColorAnimator;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.autoAccount.AddAutoAccountActivity;
import com.lormevio.accounting.jz.fundAccount.ChargeInstallmentActivity;
import com.lormevio.accounting.net.data.PunchResult;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.NumEquationView;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;
import com.lormevio.accounting.ui.SimpleTextWatcher;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

/**
 * Implements the member, date-time and fund picker callbacks, so those dialogs write their choices
 * straight into charge or transferCycle. It is also the click listener for the input rows that
 * initViews registers.
 */
public class AddRecordActivity extends BaseActivity implements View.OnClickListener, MemberSelectDialog.OnMembersSelectListener, DateTimePickerDialog.OnDateTimeSelectListener, FundPickerDialog.OnFundSelectListener {

    /**
     * Values of the PARAM_IN_OUT extra. VALUE_IN stores bill type 0 and VALUE_OUT bill type 1 in
     * the per-user SP_CUR_BT preference, which updateBillType reads when the charge has no bill
     * type yet.
     */
    public static final String VALUE_IN = "0";
    public static final String VALUE_OUT = "1";
    public static final String PARAM_IN_OUT = "PARAM_IN_OUT";
    public static final String PARAM_WIDGET = "PARAM_WIDGET";
    /**
     * Result extras written by setResultCharge: the saved charge and, as a separate list, its
     * member charges.
     */
    public static final String RESULT_ADD_RECORD = "RESULT_ADD_RECORD";
    public static final String RESULT_ADD_RECORD_MEMBER_CHARGES = "RESULT_ADD_RECORD_MEMBER_CHARGES";
    /**
     * Request codes checked in onActivityResult. The code 528, also handled there as an image
     * choice result, has no named constant.
     */
    public static final int REQUEST_USER_BILL = 53;
    public static final int REQUEST_SELECT_IMAGES = 294;
    private static final int TYPE_TRANSFER = 2;
    /**
     * Values of fundPickCode. They tell onFundSelected and showFundPicker which side of a transfer
     * the fund dialog is picking for.
     */
    private static final int PICK_FUND_IN = 34;
    private static final int PICK_FUND_OUT = 35;
    /**
     * Matched in onActivityResult for the automatic cycle screen; openInstallmentEditor passes the
     * same value 17 as a literal.
     */
    private static final int REQUEST_AUTO_CONFIG = 17;
    /**
     * Values of currentShowType and of the PARAM_SHOW_TYPE extra: 0 adds a new charge, and 1
     * modifies the charge named by PARAM_CHARGE_ID.
     */
    private static final int SHOW_TYPE_ADD = 0;
    private static final int SHOW_TYPE_MODIFY = 1;
    private static final String PARAM_SHOW_TYPE = "PARAM_SHOW_TYPE";
    private static final String PARAM_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String PARAM_CHARGE_DATE = "PARAM_CHARGE_DATE";
    private static final String PARAM_BILL_DATE = "billdate";
    private static final String PARAM_FUND = "PARAM_FUND";
    private static final String PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT = "PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT";
    private static final String PARAM_SEVEN_DAYS = "seven_days";
    private static final String PARAM_ACTIVITY_ID = "activityId";
    private static final String PARAM_VOICE_CHARGE = "PARAM_VOICE_CHARGE";
    private static final String PARAM_VOICE_FILE = "PARAM_VOICE_FILE";
    private static final String PARAM_VOICE_MEMBERS = "PARAM_VOICE_MEMBERS";
    private static final int REQUEST_EDIT_IMAGE = 51;
    private static final int REQUEST_LOCATION = 295;
    private Logger logger = new Logger();
    /**
     * The record being edited. In modify mode it stays null until loadCharge finishes, which is
     * why most handlers check it for null first.
     */
    private UserCharge charge;
    /**
     * Clone of the last charge saved through the add-again key. A back press returns it as the
     * activity result, so the caller still gets the most recent entry even though the form was
     * reset.
     */
    private UserCharge backupCharge;
    /**
     * Transfer being built on the transfer tab. Its start date follows every date chosen for the
     * charge, and submitTransfer stores it.
     */
    private TransferCycle transferCycle;
    /**
     * chargeImages holds image paths while the image dialog has not been opened; once imageDialog
     * exists its own list is read instead. oldChargeImages holds the images already stored for a
     * charge loaded for modification.
     */
    private ArrayList<String> chargeImages = new ArrayList<>(4);
    private ArrayList<String> oldChargeImages = new ArrayList<>(4);
    private View rootView;
    /**
     * True while saveImages is uploading picked images. onKeyboardDone and onKeyboardNext refuse
     * to save until it is cleared again.
     */
    private boolean imageSaving = false;
    /**
     * modifyMode: a stored charge is being edited. fromFundPreset: a fund came in with the intent,
     * so the bill type no longer picks the fund. fromVoice: the charge came from voice input, and
     * its audio file is imported when saving.
     */
    private boolean modifyMode = false;
    private boolean fromFundPreset = false;
    private boolean fromVoice = false;

    private ChargeTypeAdapter chargeTypeAdapter;
    private FundPickerDialog fundDialog;
    private DateTimePickerDialog calendarDialog;
    private ImagePickerDialog imageDialog;
    private BottomSheetBehavior bottomSheet;
    private MemberSelectDialog memberDialog;

    private boolean fromWidget;
    private boolean fromSevenDays;
    /**
     * currentShowType mirrors the PARAM_SHOW_TYPE extra. currentType is the active tab: 0 for
     * income, 1 for expense, 2 for transfer; 1 is the starting value.
     */
    private int currentShowType = 0;
    private int currentType = 1;
    /**
     * fundPickCode is PICK_FUND_IN or PICK_FUND_OUT during a transfer pick. The two indexes
     * remember each side's position in the fund list, with -1 meaning nothing chosen, so
     * showFundPicker can check it again.
     */
    private int fundPickCode;
    private int outFundIndex = -1;
    private int inFundIndex = -1;

    /**
     * An empty chargeId gives show type 0 (add); any other id gives show type 1 (modify that
     * charge). The tracking event is sent only in the add case.
     */
    public static Intent createWithChargeId(Context context, String chargeId) {
        if (TextUtils.isEmpty(chargeId)) {
            EventTracker.onEvent(context, "ab_accounting", "记一笔账");
        }
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(PARAM_SHOW_TYPE, TextUtils.isEmpty(chargeId) ? 0 : 1);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * No show type is put here, so onCreate treats it as add mode. The account becomes the charge
     * fund and, through presetOutAccount, the transfer's outgoing account.
     */
    public static Intent createWithFund(Context context, FundAccount account) {
        EventTracker.onEvent(context, "ab_accounting", "记一笔账");
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(PARAM_FUND, account);
        return intent;
    }

    /**
     * Starts add mode from voice input. onCreate takes the charge and splits its money across the
     * members, and saveChargeRecords later imports voiceFile under the charge id.
     */
    public static Intent createVoice(Context context, UserCharge charge, ArrayList<Member> members, String voiceFile) {
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(PARAM_VOICE_CHARGE, charge);
        intent.putExtra(PARAM_VOICE_MEMBERS, members);
        intent.putExtra(PARAM_VOICE_FILE, voiceFile);
        return intent;
    }

    /**
     * Add mode with a preset date given as epoch milliseconds; onCreate also takes the time of day
     * from it.
     */
    public static Intent createWithDate(Context context, long dateLong) {
        EventTracker.onEvent(context, "ab_accounting", "记一笔账");

        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(PARAM_SHOW_TYPE, 0);
        intent.putExtra(PARAM_CHARGE_DATE, dateLong);

        return intent;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SourceMarker {
    }

    /**
     * Views are wired before any data arrives so that later callbacks can find them. A fresh start
     * reads the intent, and a restart rebuilds state from the bundle written by
     * onSaveInstanceState. Both paths end by checking registration and subscribing to app events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        initViews();
        if (savedInstanceState == null) {
            String param = getIntent().getStringExtra(PARAM_WIDGET);
            // PARAM_WIDGET counts only when its value is the literal string "PARAM_WIDGET".
            // fromWidget later makes a save close every activity instead of only this one.
            fromWidget = "PARAM_WIDGET".equals(param);
            fromSevenDays = PARAM_SEVEN_DAYS.equals(getIntent().getStringExtra(PARAM_SEVEN_DAYS));
            if (fromWidget) {
                EventTracker.onEvent(this, "widget_account", "小插件记一笔");
            }
            param = getIntent().getStringExtra(PARAM_IN_OUT);
            // The preferred type is written before any load, so updateBillType picks it up for a
            // new charge, which has no bill type of its own.
            if (VALUE_IN.equals(param)) {
                EventTracker.onEvent(this, "widget_account_in", "小插件-记收入");
                UserPrefs.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 0);
            } else if (VALUE_OUT.equals(param)) {
                EventTracker.onEvent(this, "widget_account_out", "小插件-记支出");
                UserPrefs.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 1);
            }

            currentShowType = getIntent().getIntExtra(PARAM_SHOW_TYPE, 0);
            fromVoice = getIntent().getParcelableExtra(PARAM_VOICE_CHARGE) != null;
            // The transfer draft is made on every fresh start, so the date handling below can move
            // its start date as well.
            initTransferCycle();
            if (currentShowType == 1) {
                param = getIntent().getStringExtra(PARAM_CHARGE_ID);
                modifyMode = true;
                // Loads asynchronously. refreshView and loadImages run only when the charge
                // arrives, and charge stays null until then.
                loadCharge(param);
            } else if (fromVoice) {
                charge = getIntent().getParcelableExtra(PARAM_VOICE_CHARGE);
                ArrayList<Member> members = getIntent().getParcelableArrayListExtra(PARAM_VOICE_MEMBERS);
                // Money is split evenly across the voice members. For example, 90.0 across three
                // members gives 30.0 each.
                double eachMoney = charge.getMoney() / members.size();
                ArrayList<MemberCharge> memberCharges = new ArrayList<>(members.size());
                for (Member member : members) {
                    memberCharges.add(new MemberCharge(charge, member, eachMoney));
                }
                charge.setMemberCharges(memberCharges);
                refreshView();
            } else {
                // A new charge gets a random id, the current user and the current book. Its date
                // comes from the first of the sources below that is present.
                charge = new UserCharge(UUID.randomUUID().toString());
                charge.setUserId(JZApp.getCurrentUser().getUserId());
                charge.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());
                // -1 means the PARAM_CHARGE_DATE extra is absent.
                long dateLong = getIntent().getLongExtra(PARAM_CHARGE_DATE, -1);
                param = getIntent().getStringExtra(PARAM_BILL_DATE);

                // 有时间选择才更新时间
                if (dateLong != -1) {
                    Date date = new Date(dateLong);
                    charge.setDate(date);
                    transferCycle.setStartDate(date);
                    charge.setDetailTime(DateUtils.getTimeFormat().format(date));
                } else if (!TextUtils.isEmpty(param)) {
                    // The billdate extra is parsed with DateUtils' date format, and the time of
                    // day is taken from now. If parsing fails, both dates are built from dateLong,
                    // which is -1 on this branch.
                    try {
                        charge.setDate(DateUtils.getDateFormat().parse(param));
                        transferCycle.setStartDate(DateUtils.getDateFormat().parse(param));
                    } catch (ParseException e) {
                        charge.setDate(new Date(dateLong));
                        transferCycle.setStartDate(new Date(dateLong));
                    }
                    charge.setDetailTime(DateUtils.getTimeFormat().format(new Date()));
                } else {
                    // With no date extra, the charge and the transfer both start at the current
                    // moment.
                    Date now = new Date();
                    charge.setDate(now);
                    transferCycle.setStartDate(now);
                    charge.setDetailTime(DateUtils.getTimeFormat().format(now));
                }

                // With a preset fund the charge keeps that account, and choosing a bill type no
                // longer selects a fund. Without one, loadSharedFlag sets up the fund dialog and
                // then refreshes the view.
                FundAccount fundAccount = getIntent().getParcelableExtra(PARAM_FUND);
                if (fundAccount != null) {
                    fromFundPreset = true;
                    charge.setFundAccount(fundAccount);
                    refreshView();
                    presetOutAccount(fundAccount);
                } else {
                    loadSharedFlag();
                }
            }
        } else {
            // Restore path. The intent is not read again, so the widget, seven-day and voice flags
            // keep their default values.
            charge = savedInstanceState.getParcelable("mCharge");
            modifyMode = savedInstanceState.getBoolean("isModifyCharge");
            transferCycle = savedInstanceState.getParcelable("mTransferCycle");

            chargeImages = savedInstanceState.getStringArrayList("mChargeImages");
            oldChargeImages = savedInstanceState.getStringArrayList("mOldChargeImages");
            currentShowType = savedInstanceState.getInt("mCurrentShowType");

            // Member charges are stored under their own key. They are copied into a typed array
            // because getParcelableArray returns Parcelable[], which cannot be cast to
            // MemberCharge[].
            Parcelable[] parcelable = savedInstanceState.getParcelableArray("mCharge.memberCharges");
            if (parcelable != null) {
                MemberCharge[] array = new MemberCharge[parcelable.length];
                System.arraycopy(parcelable, 0, array, 0, parcelable.length);
                charge.setMemberCharges(new ArrayList<MemberCharge>(Arrays.asList(array)));
            }
            refreshView();
        }
        // Runs on both paths, so the login hint and the event subscription exist however the
        // screen was started.
        checkRegistration();
        subscribeEvents();
    }

    /**
     * Fresh transfer draft: random id, current user, operation type 0, state 1, cycle type -1,
     * starting now. Date choices later move the start date.
     */
    private void initTransferCycle(){
        transferCycle = new TransferCycle(UUID.randomUUID().toString());
        transferCycle.setUserId(JZApp.getCurrentUser().getUserId());
        transferCycle.setOperationType(0);
        transferCycle.setState(1);
        transferCycle.setCycleType(-1);
        transferCycle.setStartDate(new Date());
    }

    /**
     * booksName is the label text restored when leaving the transfer tab. shareBookOnly hides the
     * book switch arrow when there is at most one book.
     */
    private String booksName;
    private boolean shareBookOnly = false;

    /**
     * When modifying a charge in a shared book the book cannot change, so the list is not loaded
     * at all. Otherwise the books load asynchronously and onBooksLoaded decides which one the
     * adapter marks.
     */
    private void loadAccountBooks() {
        boolean isShareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
        if (modifyMode && isShareBook) {
            findViewById(R.id.books_type).setClickable(false);
            findViewById(R.id.show_book_type).setVisibility(View.GONE);
        } else {
            addDisposable(DataManager.getInstance().getBooksTypeService().getAccountBooks(this, JZApp.getCurrentUser().getUserId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onBooksLoaded((List<AccountBook>) o);
                        }

                        public void onBooksLoaded(List<AccountBook> books) {
                            // Picks the marked index. findIndex is the charge's book (the current
                            // book when adding) and selectedIndex is the current book. Example:
                            // books A, B, C, current B, editing a charge in C gives findIndex 2
                            // and selectedIndex 1, so C is marked. If neither is found, index
                            // stays 0, the charge loses its book id, and A becomes the current
                            // book and is saved.
                            int index = 0;
                            if (books != null && books.size() > 1) {
                                AddRecordActivity.this.shareBookOnly = false;
                                String currentBooksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
                                String modifyBooksId = currentBooksId;
                                if (AddRecordActivity.this.modifyMode && AddRecordActivity.this.charge.getBooksId() != null) {
                                    modifyBooksId = AddRecordActivity.this.charge.getBooksId();
                                }
                                TextView typeValue = (TextView) ViewFinder.find(AddRecordActivity.this.rootView, R.id.books_type);
                                int selectedIndex = -1;
                                int findIndex = -1;
                                for (int i = 0; i < books.size(); i++) {
                                    AccountBook book = books.get(i);
                                    if (modifyBooksId.equals(book.getBooksId())) {
                                        // On the transfer tab the label shows the transfer title,
                                        // so only booksName is updated here.
                                        if (AddRecordActivity.this.currentType != 2){
                                            typeValue.setText(books.get(i).getName());
                                        }
                                        AddRecordActivity.this.booksName = books.get(i).getName();
                                        findIndex = i;
                                    }
                                    if (book.getBooksId().equals(currentBooksId)) {
                                        selectedIndex = i;
                                    }
                                }
                                if (findIndex == -1) {
                                    if (selectedIndex != -1) {
                                        index = selectedIndex;
                                    }
                                    AddRecordActivity.this.charge.setBooksId(null);
                                } else if (selectedIndex != -1 || AddRecordActivity.this.modifyMode) {
                                    index = findIndex;
                                }
                                // The current book is not in the list, so books.get(index)
                                // replaces it and the change is persisted.
                                if (selectedIndex == -1) {
                                    JZApp.getCurrentUser().getUserExtra().setAccountBook(books.get(index));
                                    saveCurrentBooksType();
                                }
                                AddRecordActivity.this.booksAdapter.setData(books, index);
                            } else {
                                // With one book or none there is nothing to switch to. The book
                                // row is locked, its arrow hidden, and the current book's name is
                                // kept for the label.
                                AddRecordActivity.this.findViewById(R.id.books_type).setClickable(false);
                                AddRecordActivity.this.findViewById(R.id.show_book_type).setVisibility(View.GONE);

                                AddRecordActivity.this.shareBookOnly = true;
                                AddRecordActivity.this.booksName = JZApp.getCurrentUser().getUserExtra().getAccountBook().getName();
                            }
                        }
                    }));
        }
    }

    /**
     * Persists the user extra that holds the current book, then posts BookActionEvent with action
     * 2. onBooksSelectEvent handles that event by updating the label and reloading bill types for
     * the new book.
     */
    private void saveCurrentBooksType() {
        addDisposable(DataManager.getInstance().getUserExtraService().updateUserExtra(this, JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleBooksTypeSaved(integer);
                    }

                    public void handleBooksTypeSaved(Integer result) throws Exception {
                        logger.debug("saveCurrentBooksType ok");
                    }
                }));
        JZApp.getEBus().post(new BookActionEvent(2, false));
    }

    /**
     * A single bus subscription dispatches events by class. It is added to the disposables so it
     * ends with the activity.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof MutableBillType) {
                    onChargeTypeEvent((MutableBillType) event);
                } else if (event instanceof AccountChangedEvent) {
                    onFundEvent((AccountChangedEvent) event);
                } else if (event instanceof BillTypeUpdateEvent) {
                    onBillTypeEvent((BillTypeUpdateEvent) event);
                } else if (event instanceof DataChangedEvent2) {
                    onBooksChangedEvent((DataChangedEvent2) event);
                } else if (event instanceof Blank) {
                    toggleEditMode((Blank) event);
                } else if (event instanceof AccountBookChangedEvent) {
                    // A member added elsewhere, action 0, joins the current selection in
                    // multi-member mode or replaces it in single mode. loadMembers then rebinds
                    // the member dialog in every case.
                    if (charge != null) {
                        AccountBookChangedEvent modifyEvent = (AccountBookChangedEvent) event;
                        if (modifyEvent.action == 0) {
                            if (memberDialog.getSelectType().equals("TYPE_MULTI_MEMBER")) {
                                charge.getMemberCharges().add(new MemberCharge(null, modifyEvent.member, 0.0));
                            } else {
                                charge.getMemberCharges().clear();
                                charge.getMemberCharges().add(new MemberCharge(null, modifyEvent.member, 0.0));
                            }
                        }
                        loadMembers();
                    }
                } else if (event instanceof BookActionEvent) {
                    AddRecordActivity.this.onBooksSelectEvent((BookActionEvent) event);
                } else if (event instanceof RefreshEvent2) {
                    onFundBillEvent((RefreshEvent2) event);
                } else if (event instanceof BillTypeEvent) {
                    // Bill type changes from other screens update the grid in place. Action 2 is
                    // skipped, and a change only applies when the type belongs to the current book
                    // and matches the active tab.
                    BillTypeEvent billTypeEvent = (BillTypeEvent) event;
                    if (billTypeEvent.action != 2 && chargeTypeAdapter != null) {
                        UserBillType billType = billTypeEvent.billType;
                        if (billType != null && TextUtils.equals(billType.getBooksId(), JZApp.getCurrentUser().getBooksType().getBooksId())) {
                            if (billType.getType() == currentType) {
                                chargeTypeAdapter.updateItem(billType);
                            }
                        }
                    }
                }
            }
        }));
    }

    /**
     * DateUtils.resetTime resets the time fields of the picked date, and the time is kept
     * separately as "HH:mm". For example, hour 9 and minute 5 give "09:05".
     */
    @Override
    public void onDateTimeSelected(Date date, int hour, int min) {
        if (charge != null) {
            Calendar selected = Calendar.getInstance();
            selected.setTime(date);
            DateUtils.resetTime(selected);

            charge.setDate(selected.getTime());
            transferCycle.setStartDate(selected.getTime());

            String timeStr = (hour < 10 ? "0" + hour : "" + hour) + ":" + (min < 10 ? "0" + min : "" + min);
            charge.setDetailTime(timeStr);

            refreshTexts();
        }
    }

    /**
     * Runs only for users who are not registered. If hasLoginUser reports true, a snackbar warns
     * that data will not reach the account and offers the login screen.
     */
    private void checkRegistration() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            addDisposable(DataManager.getInstance().getUserService().hasLoginUser(this).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                @Override
                public void accept(Object registered) throws Exception {
                    handleRegistration((Boolean) registered);
                }

                public void handleRegistration(Boolean registered) {
                    if (registered) {
                        Snackbar.make(rootView, "未登录数据会无法保存到账号哦", Snackbar.LENGTH_LONG)
                                .setAction("登录", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = LoginsActivity.createIntent(AddRecordActivity.this, 0);
                                        AddRecordActivity.this.startActivity(intent);
                                    }
                                })
                                .show();
                    }
                }
            }));
        }
    }

    /**
     * Images picked in the dialog are copied into chargeImages first, so the bundle holds the
     * latest picks. Member charges are written as a separate array key, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mCharge", charge);
        outState.putBoolean("isModifyCharge", modifyMode);
        outState.putInt("mCurrentShowType", currentShowType);
        outState.putParcelable("mTransferCycle", transferCycle);

        if (imageDialog != null) {
            chargeImages.clear();
            chargeImages.addAll(imageDialog.getImages());
        }
        outState.putStringArrayList("mChargeImages", chargeImages);
        outState.putStringArrayList("mOldChargeImages", oldChargeImages);

        Collection<MemberCharge> memberCharges = charge == null ? null : charge.getMemberCharges();
        if (memberCharges != null) {
            outState.putParcelableArray("mCharge.memberCharges", memberCharges.toArray(new MemberCharge[memberCharges.size()]));
        } else {
            outState.putParcelableArray("mCharge.memberCharges", null);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * 加载待修改的charge数据
     */
    private void loadCharge(String chargeId) {
        // The charge detail query feeds handleCharge. An absent charge only shows a toast, and a
        // failing query is logged and closes the screen.
        addDisposable(DataManager.getInstance().getChargeRepository().getChargeDetail(this, chargeId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<UserCharge>>() {
                    @Override
                    public void accept(Optional<UserCharge> charge) throws Exception {
                        handleCharge(charge);
                    }

                    public void handleCharge(Optional<UserCharge> charge) {
                        if (!charge.isPresent()) {
                            showToast("读取失败！");
                        } else {
                            UserCharge userCharge = charge.get();

                            // 共享账本非本人禁止修改
                            if (userCharge.getType() == 6 && !userCharge.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                                // A shared-book charge (type 6) owned by another user is refused
                                // by throwing instead of being loaded.
                                throw new RuntimeException("Modify other people charge!!!");
                            }

                            AddRecordActivity.this.charge = userCharge;
                            refreshView();
                            loadImages();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        handleLoadError(e);
                    }

                    public void handleLoadError(Throwable e) {
                        logger.error("initModify failed!", e);
                        finish();
                    }
                }));
    }

    /**
     * Runs only when the charge has a main image. The list starts with the charge's imgUrl,
     * followed by each stored image, so a main image plus two extras gives three paths. The loaded
     * list fills chargeImages only if nothing was restored from the bundle.
     */
    private void loadImages() {
        if (!TextUtils.isEmpty(charge.getImgUrl())) {
            addDisposable(DataManager.getInstance().getUserImagesService().getChargeImages(asContext(), charge.getChargeId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<UserImages>>() {
                        @Override
                        public void accept(List<UserImages> images) throws Exception {
                            handleImages(images);
                        }

                        public void handleImages(List<UserImages> images) throws Exception {
                            ArrayList<String> oldList = new ArrayList<>(images.size() + 1);
                            oldList.add(charge.getImgUrl());
                            for (UserImages image : images) {
                                oldList.add(image.getImageUrl());
                            }
                            oldChargeImages = oldList;
                            if (chargeImages.size() == 0) {
                                chargeImages.addAll(oldList);
                            }
                            if (imageDialog != null) {
                                imageDialog.setImages(oldList);
                            } else {
                                refreshTexts();
                            }
                        }
                    }));
        }
    }

    /**
     * Whether the user has shared books sets the fund dialog's share flag. On the new-charge path
     * without a preset fund, refreshView runs only after this answer arrives.
     */
    private void loadSharedFlag() {
        addDisposable(DataManager.getInstance().getChargeService().hasShareBooks(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean fromShareBook) throws Exception {
                        handleSharedFlag(fromShareBook);
                    }

                    public void handleSharedFlag(Boolean fromShareBook) {
                        updateFundPicker(fromShareBook);
                        refreshView();
                    }
                }));
    }

    /**
     * Creates the fund dialog on first use, with default funds filtered, and applies the share
     * flag every time.
     */
    private void updateFundPicker(boolean fromShareBook) {
        if (fundDialog == null) {
            fundDialog = new FundPickerDialog(this, this);
            fundDialog.setFilterDefaultFund(true);
        }
        fundDialog.setHasShareBooks(fromShareBook);
    }

    /**
     * A null charge ends the screen. Zero money leaves the input untouched so typing starts empty;
     * a non-zero amount is shown formatted, and the next key press replaces it.
     */
    private void refreshView() {
        if (charge == null) {
            finish();
        } else {
            NumInputView moneyView = (NumInputView) ViewFinder.find(rootView, R.id.account_money);
            if (charge.getMoney() != 0) {
                moneyView.setText(AppUtils.formatMoney(charge.getMoney()));
                moneyView.setClearTextOnNextChange();
                moneyView.moveCursorToEnd();
            }
            EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
            memoEdit.setText(charge.getMemo());

            TextView booksTypeLayout = (TextView) ViewFinder.find(rootView, R.id.books_type);
            // The label starts with the current book's name; loadAccountBooks may replace it once
            // the books arrive.
            booksTypeLayout.setText(JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());

            //修改模式下且是共享账本，无法选择账本
            boolean isShareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
            if (modifyMode && isShareBook) {
                ViewFinder.find(rootView, R.id.layout_books_select).setClickable(false);
                ViewFinder.find(rootView, R.id.show_book_type).setVisibility(View.GONE);
            }

            // updateBillType starts the async loads, and refreshTexts fills the row labels from
            // what charge already holds.
            updateBillType();
            refreshTexts();
        }
    }

    @Override
    protected boolean isBlurBackground() {
        return false;
    }

    /**
     * 从model层更新收支类型
     */
    private void updateBillType() {
        if (charge == null) {
            logger.error("update data with null Charge!");
        } else {
            // The charge's own bill type decides the tab. Otherwise the type saved by finish or by
            // the widget extra is used, with 1 (expense) as the default.
            if (charge.getUserBillType() != null) {
                currentType = charge.getUserBillType().getType();
            } else {
                currentType = UserPrefs.getInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 1);
            }

            applyBillTypeTab(currentType);
            // Fund loading is posted to the view's message queue, so it runs after the current
            // main-thread work finishes.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    loadFundAccounts();
                }
            });
            loadMembers();
            loadAccountBooks();
        }
    }

    private TabLayout tabLayout;
    private BooksAdapter booksAdapter;
    private PopupWindow booksPopup;

    /**
     * Wires every view listener once. It reads no charge data, so it can run before charge exists.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        rootView = findViewById(R.id.rootView);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(null);

        booksAdapter = new BooksAdapter(this);

        ViewFinder.find(rootView, R.id.account_type_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_camera_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_date_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_member_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_location_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_edit_finish).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.layout_books_select).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_memo_ok).setOnClickListener(this);

        final RecyclerView chargeTypes = (RecyclerView) ViewFinder.find(rootView, R.id.charge_types);
        final View bottomSheetView = ViewFinder.find(rootView, R.id.bottom_sheet);

        CoordinatorLayout.LayoutParams bottomLp = (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
        bottomLp.setBehavior(new BottomSheetBehavior());

        // The grid has five columns, or four when the text scale preference is above 1. For
        // example, a factor of 1.2 gives four columns.
        int spanCount= 5;
        float textFactor= UserPrefs.getFloat(AddRecordActivity.this, "SP_SCALE_TEXT_FACTOR", 1.0F);
        if(textFactor>1f){
            spanCount = 4;
        }
        chargeTypes.setLayoutManager(new GridLayoutManager(this, spanCount));
        // Posted so that both heights are measured. The bottom padding becomes the smaller of the
        // list height and the sheet height; for example, a list of 600px and a sheet of 400px get
        // 400px.
        chargeTypes.post(new Runnable() {
            @Override
            public void run() {
                // 动态设置RecyclerView的底部，非编辑模式式RecyclerView才可滚动
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(), chargeTypes.getPaddingRight(),
                        Math.min(chargeTypes.getHeight(), bottomSheetView.getHeight()));
            }
        });
        chargeTypes.setHasFixedSize(true);

        chargeTypeAdapter = new ChargeTypeAdapter(chargeTypes);
        chargeTypes.setAdapter(chargeTypeAdapter);

        // Turns the first move of each gesture into a bottom-sheet decision. If the grid cannot
        // scroll in the drag direction, the sheet toggles; otherwise it collapses. flingFlag
        // limits this to once per gesture, edit mode (1) skips it, and returning false lets the
        // grid still scroll.
        chargeTypes.setOnTouchListener(new View.OnTouchListener() {
            boolean flingFlag = false;
            float y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        flingFlag = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!flingFlag && chargeTypeAdapter.getMode() != 1) {
                            boolean isScrollDown = false;
                            // A positive offset means the finger moved down since the last
                            // recorded y.
                            float offset = event.getY() - y;
                            if (offset > 0) {
                                isScrollDown = true;
                            }
                            y = event.getY();

                            boolean canScrollDown = v.canScrollVertically(1);
                            boolean canScrollUp = v.canScrollVertically(-1);
                            if ((!canScrollUp && !canScrollDown) || (isScrollDown && !canScrollDown) || (!isScrollDown && !canScrollUp)) {
                                toggleBottomSheet();
                            } else {
                                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }

                            flingFlag = true;
                        }
                        break;
                }

                return false;
            }
        });


        // The custom keyboard writes into both the plain amount field and the equation field. Its
        // save and add-again keys map to onKeyboardDone and onKeyboardNext.
        final EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
        final NumInputView moneyInput = (NumInputView) ViewFinder.find(rootView, R.id.account_money);
        final NumEquationView equationInput = (NumEquationView) ViewFinder.find(rootView, R.id.money_equation);
        final NumKeyboardView keyboard = (NumKeyboardView) ViewFinder.find(rootView, R.id.numKeyboard);
        keyboard.setInputView(moneyInput, equationInput);
        moneyInput.moveCursorToEnd();

        keyboard.setKeyboardListener(new NumKeyboardView.KeyboardActionListener() {
            @Override
            public void onSave() {
                onKeyboardDone();
            }

            @Override
            public void onAddAgain() {
                onKeyboardNext();
            }
        });

        // The sheet starts expanded, so the category grid and keyboard are visible when the screen
        // opens.
        bottomSheet = BottomSheetBehavior.from(ViewFinder.find(rootView, R.id.bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Gaining focus is only tracked. On losing focus the keyboard refreshes its mode before
        // the amount selection is restored.
        memoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EventTracker.onEvent(JZApp.getAppContext(), "addRecord_memo", "记一笔-备注");
                } else {
                    keyboard.refreshMode();

                    // 解决获得焦点失焦后选中状态消失的问题
                    if (keyboard.getEditType() == 1) {
                        final int start = moneyInput.getSelectionStart();
                        final int end = moneyInput.getSelectionEnd();
                        moneyInput.post(new Runnable() {
                            @Override
                            public void run() {
                                moneyInput.setSelection(start, end);
                            }
                        });
                    }
                }
            }
        });

        // The memo is capped at 500 characters. Longer text, such as a paste that reaches 520, is
        // cut back to 500 with a toast.
        memoEdit.addTextChangedListener(new SimpleTextWatcher() {
            private final int maxLength = 500;

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("最多支持输入500个字哦...");
                    s.delete(maxLength, s.length());
                }
            }
        });
        // While the finger drags inside the memo, the parents are asked not to intercept, so the
        // memo scrolls its own text instead of the sheet moving. The request is released on up or
        // cancel.
        memoEdit.setOnTouchListener(new View.OnTouchListener() {
            boolean intercepting;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        intercepting = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!intercepting) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            intercepting = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // Shared by the amount and equation fields. Gaining focus hides the system keyboard and
        // shows the custom one, posted so it runs after the focus change completes. Losing focus
        // re-enables the amount field only when neither field still holds focus.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    moneyInput.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideKeyboard(v);
                            showKeyboard();
                        }
                    });
                } else {
                    if (!moneyInput.hasFocus() && !equationInput.hasFocus()) {
                        moneyInput.setEnabled(true);
                    }
                }
            }
        };
        moneyInput.setOnFocusChangeListener(listener);
        equationInput.setOnFocusChangeListener(listener);

        moneyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //当输入框被点击时，显示bottomSheet
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        //拖动bottom sheet自动隐藏输入法
        bottomSheet.setHideable(false);
        // Reacts once per distinct state. Every state other than settling and expanded hides the
        // system keyboard and collapses the sheet; reaching expanded requests a layout so the
        // content resizes.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            private int lastState;

            @Override
            public void onSlide(@android.support.annotation.NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@android.support.annotation.NonNull View bottomSheet, int newState) {
                if (newState != lastState) {
                    if (newState != BottomSheetBehavior.STATE_SETTLING) {
                        if (newState != BottomSheetBehavior.STATE_EXPANDED) {
                            AppUtils.hideKeyboard(rootView);
                            AddRecordActivity.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                    lastState = newState;
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.requestLayout();
                }
            }
        });

        // The panel keeps its own height instead of the library's recommended one. When the system
        // keyboard appears, the memo OK button is shown, and if an amount field still has focus
        // that keyboard is hidden again. When the system keyboard hides, the custom keyboard
        // returns.
        KPSwitchPanelRelativeLayout kpRootLayout = (KPSwitchPanelRelativeLayout) ViewFinder.find(rootView, R.id.numKeyboard_container);
        kpRootLayout.setIgnoreRecommendHeight(true);
        cn.dreamtobe.kpswitch.util.KeyboardUtil.attach(this, kpRootLayout, new cn.dreamtobe.kpswitch.util.KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean visible) {
                if (visible) {
                    hideMemoConfirm();
                    if (moneyInput.hasFocus() || equationInput.hasFocus()) {
                        AppUtils.hideKeyboard(moneyInput);
                    }
                } else {
                    showKeyboard();
                }
            }
        });

        //设置支出/收入/转账 tabLayout
        tabLayout = (TabLayout) ViewFinder.find(rootView, R.id.ll_out_in);
        tabLayout.addTab(tabLayout.newTab().setText("支出"));
        tabLayout.addTab(tabLayout.newTab().setText("收入"));
        tabLayout.addTab(tabLayout.newTab().setText("转账"));
        // Each tab sets currentType (1 for the first tab, 0 for the second, 2 for the third),
        // expands the sheet and applies the tab. Only the first two send tracking events.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getText().equals("支出")) {
                    EventTracker.onEvent(activity, "addRecord_type_out", "记一笔-支出");
                    currentType = 1;
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);//自动展开bottomSheet
                    applyBillTypeTab(currentType);

                } else if (tab.getText().equals("收入")) {
                    EventTracker.onEvent(activity, "addRecord_type_in", "记一笔-收入");
                    currentType = 0;
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);//自动展开bottomSheet
                    applyBillTypeTab(currentType);

                } else if (tab.getText().equals("转账")) {
                    currentType = 2;
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);//自动展开bottomSheet
                    applyBillTypeTab(currentType);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Posted so the tab strip's children exist before their margins change.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                applyTabPadding(tabLayout, 30, 30);
            }
        });
    }

    /**
     * Reads TabLayout's private mTabStrip field by reflection and gives every tab equal weight
     * with side margins converted from dp. For example, 30dp at density 2.0 becomes 60px. If the
     * field is absent or inaccessible, the stack trace is printed and the tabs keep their default
     * layout.
     */
    private void applyTabPadding(TabLayout tabs, int leftDip, int rightDip) {
        Class<?> tabLayout = tabs.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayout.getDeclaredField("mTabStrip");

            tabStrip.setAccessible(true);
            LinearLayout llTab = (LinearLayout) tabStrip.get(tabs);

            int left = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics()));
            int right = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics()));

            for (int i = 0; i < llTab.getChildCount(); i++) {
                View child = llTab.getChildAt(i);
                // Width 0 with weight 1 shares the strip evenly; a height of -1 matches the
                // parent.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
                params.weight = 1;
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 展开或收起bottomSheet
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            // The memo OK button fades out before the sheet expands.
            toggleMemoConfirm(false);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Brings back the custom number keyboard: the panel becomes visible, the sheet expands, the
     * memo OK button fades out, and focus goes to the amount or equation field depending on the
     * keyboard's edit type.
     */
    private void showKeyboard() {
        ViewFinder.find(rootView, R.id.numKeyboard_container).setVisibility(View.VISIBLE);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        NumKeyboardView keyboard = (NumKeyboardView) ViewFinder.find(rootView, R.id.numKeyboard);
        toggleMemoConfirm(false);
        if (keyboard.getEditType() == 1) {
            ViewFinder.find(rootView, R.id.account_money).requestFocus();
        } else {
            ViewFinder.find(rootView, R.id.money_equation).requestFocus();
        }
    }

    /**
     * Fades the memo OK button in; called when the system keyboard opens.
     */
    private void hideMemoConfirm() {
        toggleMemoConfirm(true);
    }

    /**
     * hide true fades the button in from alpha 0. false fades it out and sets it GONE when the
     * fade ends or is cancelled. The fade-in clears the listener so that an earlier fade-out
     * cannot hide the button afterwards.
     */
    private void toggleMemoConfirm(boolean hide) {
        final View memoOk = ViewFinder.find(rootView, R.id.account_memo_ok);
        if (hide) {
            memoOk.setAlpha(0);
            memoOk.setVisibility(View.VISIBLE);
            memoOk.animate().alpha(1).setListener(null).start();
        } else if (memoOk.getVisibility() == View.VISIBLE) {
            memoOk.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    memoOk.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
        // The transfer account rows get their click handlers here, so they respond only after this
        // method has run, which showKeyboard and toggleBottomSheet cause.
        ViewFinder.find(rootView, R.id.tv_fund_out).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.tv_fund_in).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.iv_change).setOnClickListener(this);
    }

    /**
     * In category edit mode the save key only leaves edit mode. Otherwise it waits for image
     * uploads to finish, then saves a transfer or a charge. A charge goes through saveCharge,
     * which may offer an automatic cycle first.
     */
    private void onKeyboardDone() {
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0);
        } else {
            if (imageSaving) {
                showToast("图片保存中，请稍后...");
            } else {
                EventTracker.onEvent(this, "addRecord_save", "记一笔-保存");
                //如果是转账类型则调用转账保存接口，否则调用一般流水保存接口
                if(currentType == 2){
                    saveTransfer(false);
                }else{
                    saveCharge();
                }
            }
        }
    }

    /**
     * Add-again key. A validated charge goes straight to saveNormalCharge with nextFlag true,
     * which skips the auto-cycle prompt. A transfer passes true so the form resets after saving.
     */
    private void onKeyboardNext() {
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0);
        } else {
            if (imageSaving) {
                showToast("图片保存中，请稍后...");
            } else {
                //如果是转账类型则调用转账保存接口，否则调用一般流水保存接口
                if(currentType == 2){
                    saveTransfer(true);
                }else{
                    if(!validateCharge()){
                        return;
                    }else{
                        saveNormalCharge(true);
                    }
                }
            }
        }
    }

    /**
     * Fills the row labels from charge: the fund name unless there is none or its operation type
     * is 2, the date, the members, the image count and the location colour.
     */
    private void refreshTexts() {
        if (charge != null) {
            TextView fundSelect = (TextView) ViewFinder.find(rootView, R.id.account_type);
            if (charge.getFundAccount() != null && charge.getFundAccount().getOperationType() != 2) {
                fundSelect.setText(charge.getFundAccount().getAccountName());
            } else {
                fundSelect.setText("选择账户");
            }

            // Only the current year is read from this calendar before it moves to the charge date;
            // it decides the date format below.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);

            calendar.setTime(charge.getDate());
            TextView dateSelect = (TextView) ViewFinder.find(rootView, R.id.account_date);
            if (calendar.get(Calendar.YEAR) != year) {
                // 非当年，显示.xxxx.xx.xx
                dateSelect.setText(new SimpleDateFormat("yyyy.M.d", Locale.CHINA).format(calendar.getTime()));
            } else {
                dateSelect.setText(new SimpleDateFormat("MM.dd", Locale.CHINA).format(calendar.getTime()));
            }

            TextView memberSelect = (TextView) ViewFinder.find(rootView, R.id.account_member);
            if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                //共享账本固定显示"我"
                memberSelect.setText("我");
            } else {
                memberSelect.setVisibility(View.VISIBLE);
                Collection<MemberCharge> memberCharges = charge.getMemberCharges();
                if (memberCharges == null || memberCharges.size() == 0) {
                    memberSelect.setText("我");
                } else {
                    // One member shows that member's name, and several show the count; for
                    // example, three members show "3人".
                    if (memberCharges.size() == 1) {
                        //只有一个成员则显示成员名称
                        memberSelect.setText(memberCharges.iterator().next().getMember().getName());
                    } else {
                        //多成员则显示成员个数
                        memberSelect.setText(memberCharges.size() + "人");
                    }
                }
            }


            // The count comes from the dialog once it exists, else from chargeImages. Two images,
            // for example, give the label followed by "(2)" in the primary text colour.
            int imageCount;
            if (imageDialog != null) {
                imageCount = imageDialog.getImages().size();
            } else {
                imageCount = chargeImages.size();
            }
            TextView imageView = (TextView) ViewFinder.find(rootView, R.id.account_camera);
            imageView.setTextColor(imageCount == 0 ? AppUtils.getColor(this, R.color.skin_color_text_second) : AppUtils.getColor(this, R.color.skin_color_text_primary));
            imageView.setText("相片");
            if (imageCount > 0)
                imageView.append("(" + imageCount + ")");

            // The location text turns primary once a coordinate is set.
            TextView locationView = (TextView) ViewFinder.find(rootView, R.id.account_location);
            locationView.setTextColor(charge.getLngLat() == null ?
                    AppUtils.getColor(this, R.color.skin_color_text_second) :
                    AppUtils.getColor(this, R.color.skin_color_text_primary));
        }
    }

    /**
     * Holds the running colour animation so a new one can cancel it first.
     */
    ColorAnimator moneyAnimator;

    private void animateChargeTypeColor(int start, int end) {
        View chargeTypeMoner = ViewFinder.find(rootView, R.id.charge_type_money);
        if (moneyAnimator != null)
            moneyAnimator.cancel();
        moneyAnimator = new ColorAnimator(chargeTypeMoner, start, end).start();
    }

    /**
     * Remembers the charge's bill type for this user, so the next opening starts on the same tab,
     * then plays the slide-out animation.
     */
    @Override
    public void finish() {
        if (charge != null && charge.getUserBillType() != null) {
            int billType = charge.getUserBillType().getType();
            UserPrefs.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), billType);
        }
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.bottom_out);
    }

    /**
     * Each chosen member gets a MemberCharge with 0 money. validateCharge splits the amount among
     * them when saving.
     */
    @Override
    public void onMembersSelected(Set<Member> members) {
        if (charge != null) {
            ArrayList<MemberCharge> memberCharges = new ArrayList<>(members.size());
            for (Member member : members) {
                memberCharges.add(new MemberCharge(null, member, 0d));
            }

            charge.setMemberCharges(memberCharges);
            refreshTexts();
        }
    }

    /**
     * In edit mode a back press only leaves edit mode, by clicking the finish button. Otherwise a
     * backed-up charge becomes the result, and a widget start closes all activities first.
     */
    @Override
    public void onBackPressed() {
        if (chargeTypeAdapter.getMode() == 1) {
            ViewFinder.find(rootView, R.id.account_edit_finish).performClick();
        } else {
            if (backupCharge != null) {
                setResultCharge(backupCharge);
            }
            if (fromWidget) {
                finishAll();
            }
            super.onBackPressed();
        }
    }

    /**
     * RESULT_OK carries the charge and, as a separate list, its member charges.
     */
    private void setResultCharge(UserCharge charge) {
        Intent data = new Intent();
        data.putExtra(RESULT_ADD_RECORD, charge);
        data.putParcelableArrayListExtra(RESULT_ADD_RECORD_MEMBER_CHARGES, charge.getMemberCharges());
        setResult(RESULT_OK, data);
    }

    /**
     * On the transfer tab the pick fills the side named by fundPickCode. The FundAccount is built
     * from the item's name, code and tag, and the position is remembered. Otherwise the pick sets
     * the charge fund, and the item's name is saved as the last chosen fund.
     */
    @Override
    public void onFundSelected(CategoryItem item, int position) {
        if (charge != null) {
            if (currentType == 2) {
                if (fundPickCode == PICK_FUND_IN) {
                    TextView tvFundIn = (TextView) ViewFinder.find(rootView, R.id.tv_fund_in);
                    JZImageView ivFundIn = (JZImageView) ViewFinder.find(rootView, R.id.iv_fund_in);
                    tvFundIn.setText(item.getCode());
                    tvFundIn.setTextColor(ContextCompat.getColor(activity, com.lormevio.accounting.R.color.text_primary));
                    ivFundIn.setImageName(item.getTag());
                    transferCycle.setInAccount(new FundAccount(item.getName(), item.getCode(), item.getTag()));
                    inFundIndex = position;
                } else if (fundPickCode == PICK_FUND_OUT) {
                    TextView tvFundOut = (TextView) ViewFinder.find(rootView, R.id.tv_fund_out);
                    JZImageView ivFundOut = (JZImageView) ViewFinder.find(rootView, R.id.iv_fund_out);
                    tvFundOut.setText(item.getCode());
                    tvFundOut.setTextColor(ContextCompat.getColor(activity, com.lormevio.accounting.R.color.text_primary));
                    ivFundOut.setImageName(item.getTag());
                    transferCycle.setOutAccount(new FundAccount(item.getName(), item.getCode(), item.getTag()));
                    outFundIndex = position;
                }
            }else{
                TextView fundSelect = (TextView) ViewFinder.find(rootView, R.id.account_type);
                // A null item clears the fund. If the dialog is not already at position 0 it is
                // moved there; otherwise the placeholder text is shown.
                if (item == null) {
                    charge.setFundAccount(null);
                    if (fundDialog != null && fundDialog.getSelectedPosition() != 0) {
                        fundDialog.setSelectedPosition(0);
                    } else {
                        fundSelect.setText("选择账户");
                    }
                } else {
                    fundSelect.setText(item.getCode());
                    FundAccount fundAccount = new FundAccount(item.getName());
                    fundAccount.setAccountName(item.getCode());
                    charge.setFundAccount(fundAccount);
                }
                if (item != null) {
                    UserPrefs.putString(asContext(), "SP_KEY_LAST_CHOOSE_FUND_ID", item.getName());
                }
            }
        }
    }

    /**
     * Loads the current user's fund items and passes them to onFundListLoaded; a failure shows a
     * toast.
     */
    private void loadFundAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundItems(this, JZApp.getCurrentUserId(),
                false).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleFunds((List<CategoryItem>) o);
                    }

                    public void handleFunds(List<CategoryItem> funds) throws Exception {
                        onFundListLoaded(funds);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleFundsError((Throwable) throwable);
                    }

                    public void handleFundsError(Throwable throwable) throws Exception {
                        showToast("读取账户失败");
                    }
                }));
    }

    /**
     * Queries members and keeps the active ones (state 1). In modify mode, members already on the
     * charge are kept even when not active, so an old record still shows them.
     */
    private void loadMembers() {
        if (charge != null) {
            addDisposable(DataManager.getInstance().getMemberService().queryMembers(this, JZApp.getCurrentUser().getUserId())
                    .map(new Function() {
                        @Override
                        public Object apply(Object o) throws Exception {
                            return filterMembers((List<Member>) o);
                        }

                        public List<Member> filterMembers(List<Member> allMembers) {
                            Collection<MemberCharge> memberCharges = charge.getMemberCharges();
                            Set<Member> members = null;
                            if (memberCharges != null) {
                                members = new HashSet<Member>(memberCharges.size());
                                for (MemberCharge memberCharge : memberCharges) {
                                    members.add(memberCharge.getMember());
                                }
                            }

                            // 过滤掉已删除的成员
                            List<Member> filterList = new ArrayList<>(allMembers.size());
                            for (Member member : allMembers) {
                                if (member.getState() == 1 || (modifyMode && members != null && members.contains(member))) {
                                    filterList.add(member);
                                }
                            }
                            return filterList;
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleMembers((List<Member>) o);
                        }

                        public void handleMembers(List<Member> members) {
                            bindMembers(members);
                        }
                    }));
        }
    }

    /**
     * Creates the member dialog on first use, marks the charge's current members as selected,
     * gives it the list, then the book's default members.
     */
    private void bindMembers(List<Member> members) {
        if (charge != null) {
            if (memberDialog == null) {
                memberDialog = createMemberDialog();
            }
            Collection<MemberCharge> memberCharges = charge.getMemberCharges();
            if (memberCharges != null) {
                Set<Member> selectedMembers = new HashSet<>(memberCharges.size());
                for (MemberCharge memberCharge : memberCharges) {
                    if (memberCharge.getMember() != null) {
                        selectedMembers.add(memberCharge.getMember());
                    }
                }
                memberDialog.setSelectedMembers(selectedMembers);
            }
            memberDialog.setMembers(members);

            applyDefaultMembers();
        }
    }

    /**
     * Default member ids come from the book's comma-separated list, or the user's id with "-0"
     * when that list is empty. For example, an empty list for user u1 gives the single id "u1-0".
     */
    private void applyDefaultMembers() {
        String defaultMembers = JZApp.getCurrentUser().getBooksType().getDefMember();
        List<String> memberIds = Arrays.asList(
                (TextUtils.isEmpty(defaultMembers) ? (JZApp.getCurrentUserId() + "-0") : defaultMembers).split(","));
        memberDialog.setDefaultMembers(memberIds);
    }

    /**
     * The fund list reaches the dialog with the charge fund preselected unless its operation type
     * is 2. When the intent says the user has no fund account, the picker opens once and the extra
     * is removed, so later reloads do not open it again.
     */
    private void onFundListLoaded(List<CategoryItem> funds) {
        if (charge != null) {
            if (fundDialog == null) {
                fundDialog = new FundPickerDialog(this, this);
                fundDialog.setFilterDefaultFund(true);
            }
            FundAccount fundAccount = charge.getFundAccount();
            if (fundAccount != null && fundAccount.getOperationType() != 2) {
                fundDialog.setFundList(funds, fundAccount.getFundId());
            } else {
                fundDialog.setFundList(funds, null);
            }

            //如果没有账户则显示资金列表
            if (!getIntent().getBooleanExtra(PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT, true)) {
                getIntent().removeExtra(PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT);
                showFundPicker(true);
            }
        }
    }

    /**
     * Dispatches row clicks. The fund, camera and date rows expand the sheet before opening their
     * pickers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_type_layout:
                EventTracker.onEvent(this, "addRecord_fund", "记一笔-资金");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED); //自动展开bottomSheet
                showFundPicker(true);
                break;
            case R.id.iv_change:
                swapTransferAccounts();
                break;
            case R.id.tv_fund_out:
                fundPickCode = PICK_FUND_OUT;
                showFundPicker(false);
                break;
            case R.id.tv_fund_in:
                fundPickCode = PICK_FUND_IN;
                showFundPicker(false);
                break;
            case R.id.account_camera_layout:
                if (charge != null) {
                    EventTracker.onEvent(this, "addRecord_photo", "记一笔-相机");
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED); //自动展开bottomSheet
                    showImagePicker();
                }
                break;
            case R.id.account_date_layout:
                EventTracker.onEvent(this, "addRecord_calendar", "记一笔-日历");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED); //自动展开bottomSheet
                showDatePicker();
                break;
            case R.id.account_member_layout:
                if (JZApp.getCurrentUser().getBooksType().isShareBook()) {
                    showToast("共享账本不能选择成员");
                } else {
                    EventTracker.onEvent(this, "addRecord_member", "记一笔-成员");
                    showMemberDialog();
                }
                break;
            case R.id.account_location_layout:
                // 检测位置权限
                checkLocationPermission();
                break;
            // Toggles category edit mode between 0 and 1, then applies the matching layout change.
            case R.id.account_edit_finish:
                if (chargeTypeAdapter.getMode() == 0) {
                    chargeTypeAdapter.setMode(1);
                } else {
                    chargeTypeAdapter.setMode(0);
                }
                EventTracker.onEvent(this, "addRecord_manage", "记一笔-管理");
                toggleEditMode((Blank) null);
                break;
            case R.id.layout_books_select:
                // The popup is built on the first click. It opens only with more than one book,
                // rotating the arrow, and the click also leaves category edit mode.
                initBooksPopup();

                if (!booksPopup.isShowing()) {
                    EventTracker.onEvent(this, "addRecord_changeBooks", "记一笔-切换账本");
                    if (booksAdapter.getItemCount() > 1) {
                        booksPopup.showAsDropDown(v, 0, AppUtils.dpToPx(asContext(), -10.0F));
                        ViewFinder.find(rootView, R.id.show_book_type).animate().rotation(180f).start();
                    }
                    if (chargeTypeAdapter.getMode() == 1) {
                        chargeTypeAdapter.setMode(0);
                        toggleEditMode((Blank) null);
                    }
                }
                break;
            // Memo OK button. Focus returns to the amount, any pending equation is evaluated, and
            // the record is then saved as the save key would, but without the image-saving check.
            case R.id.account_memo_ok:
                ViewFinder.find(rootView, R.id.account_money).requestFocus();
                ((NumKeyboardView) ViewFinder.find(rootView, R.id.numKeyboard)).calculate();
                //如果是转账类型则调用转账保存接口，否则调用一般流水保存接口
                if (currentType == 2) {
                    saveTransfer(false);
                } else {
                    saveCharge();
                }
                break;
            default:
                break;
        }
    }

    /**
     * With location permission already granted, the map picker opens. Otherwise an in-app dialog
     * asks first, and only after that is the system permission requested.
     */
    private void checkLocationPermission() {
        if (hasPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"})) {
            EventTracker.onEvent(this, "addRecord_location", "记一笔地理位置");
            Intent intent = AddRecordLocationActivity.createIntent(asContext(), charge.getLngLat(), charge.getAddress());
            startActivityForResult(intent, REQUEST_LOCATION);
        } else {
            String systemName = getString(R.string.app_name);
            new ConfirmDialog(asContext())
                    .setMessage("允许\"" + systemName + "\"在您使用该应用时访问您的位置吗？")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestLocationPermission();
                        }
                    })
                    .setNegativeButton("不允许", null)
                    .show();
        }
    }

    /**
     * Each permission result is handled on its own. A grant opens the map picker. A denial where
     * the system no longer shows a rationale offers the app settings, and other denials do
     * nothing.
     */
    private void requestLocationPermission() {
        com.tbruyelle.rxpermissions2.RxPermissions rxPermissions = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        addDisposable(rxPermissions
                .requestEach("android.permission.ACCESS_FINE_LOCATION").subscribe(new Consumer<com.tbruyelle.rxpermissions2.Permission>() {
                    @Override
                    public void accept(com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
                        handlePermission(permission);
                    }

                    public void handlePermission(com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
                        if (permission.granted) {
                            Intent intent = AddRecordLocationActivity.createIntent(asContext(), charge.getLngLat(), charge.getAddress());
                            startActivityForResult(intent, REQUEST_LOCATION);
                        }else{
                            if(!permission.shouldShowRequestPermissionRationale){
                                new ConfirmDialog(asContext())
                                        .setMessage("开启定位服务才能正常使用位置功能哦")
                                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppUtils.openAppSettings(activity);
                                            }
                                        })
                                        .setNegativeButton("取消", null)
                                        .show();
                            }
                        }
                    }
                }));
    }

    /**
     * An existing dialog gets setSelectType with its own current type before showing.
     */
    private void showMemberDialog() {
        if (memberDialog == null) {
            memberDialog = createMemberDialog();
        } else {
            memberDialog.setSelectType(memberDialog.getSelectType());
        }
        memberDialog.show();
    }

    /**
     * Starts in multi-member mode when an edited charge has more than one member, or when a new
     * charge's book default list has several ids. For example, "a,b" splits into two ids.
     */
    private MemberSelectDialog createMemberDialog() {
        String initType;
        if (modifyMode) {    //账单成员大于1选择多成员
            initType = charge.getMemberCharges().size() > 1 ?
                    "TYPE_MULTI_MEMBER" : "TYPE_SINGLE_MEMBER";
        } else {        //默认成员大于1选择多成员
            String defaultMember = JZApp.getCurrentUser().getBooksType().getDefMember();
            initType = defaultMember == null || defaultMember.split(",").length <= 1 ?
                    "TYPE_SINGLE_MEMBER" : "TYPE_MULTI_MEMBER";
        }
        return new MemberSelectDialog(this, this, initType);
    }

    /**
     * Above six books the height is fixed at 255dp so the list scrolls; otherwise it wraps its
     * content (-2). The empty bitmap background lets outside touches dismiss the popup.
     */
    private void initBooksPopup() {
        if (booksPopup == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null);

            RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.rv_account_books_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(booksAdapter);

            if (booksAdapter.getItemCount() > 6) {
                booksPopup = new PopupWindow(popupView, AppUtils.dpToPx(asContext(), 166.0F), AppUtils.dpToPx(asContext(), 255.0F), true);
            } else {
                booksPopup = new PopupWindow(popupView, AppUtils.dpToPx(asContext(), 166.0F), -2, true);
            }

            booksPopup.setTouchable(true);
            booksPopup.setOutsideTouchable(true);
            booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
            booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The arrow rotates back 100ms after the popup is dismissed.
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewFinder.find(rootView, R.id.show_book_type).animate().rotation(0f).start();
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * 提交前校验记账数据
     */
    private boolean validateCharge() {
        if (charge == null) {
            return false;
        } else {
            // Checks stop at the first failure, with a toast: fund (also reopening the picker),
            // bill type, then members unless the book is shared.
            if (charge.getFundAccount() == null) {
                showFundPicker(true);
                showToast("请选择账户");
                return false;
            } else if (charge.getBillId() == null) {
                showToast("请选择收支类型");
                return false;
            } else {
                // 共享账本不保存成员数据
                AccountBook accountBook = JZApp.getCurrentUser().getUserExtra().getAccountBook();
                if (accountBook.isShareBook()) {
                    charge.setMemberCharges(null);
                } else if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                    showToast("请选择成员");
                    return false;
                }

                NumInputView moneyEdit = (NumInputView) ViewFinder.find(rootView, R.id.account_money);
                try {
                    // !(money >= 0) also rejects NaN, which fails every comparison. A parse
                    // exception gives the invalid-amount toast.
                    double money = AppUtils.parseMoney(moneyEdit.getText().toString());
                    if (!(money >= 0)) {
                        showToast("金额不能为负数哦");
                        return false;
                    } else {
                        charge.setMoney(money);
                    }
                } catch (Exception e) {
                    showToast("请输入有效金额");
                    return false;
                }

                EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
                charge.setMemo(memoEdit.getText().toString());
                if (charge.getUserId() == null) {
                    charge.setUserId(JZApp.getCurrentUser().getUserId());
                }
                if (TextUtils.isEmpty(charge.getDetailTime())) {
                    charge.setDetailTime(DateUtils.format(new Date(), "HH:mm"));
                }
                // The charge is filed under the current book. Shared books mark it type 6 with the
                // book id as typeId; new private charges get type 0 and no typeId; edited private
                // charges keep their type.
                charge.setBooksId(accountBook.getBooksId());

                if (!accountBook.isShareBook()) {
                    if (!modifyMode) {
                        charge.setType(0);
                        charge.setTypeId(null);
                    }
                } else {
                    charge.setType(6);
                    charge.setTypeId(accountBook.getBooksId());
                }
                // Private books split the amount evenly and link each member charge back to
                // charge. For example, 100.0 over three members gives 33.333... each.
                if (!accountBook.isShareBook()) {
                    double money = charge.getMoney() / charge.getMemberCharges().size();
                    for (MemberCharge memberCharge : charge.getMemberCharges()) {
                        memberCharge.setUserCharge(charge);
                        memberCharge.setMoney(money);
                    }
                }
                // Only new charges get a client add date, so an edit keeps the date it was first
                // added.
                if (!modifyMode) {
                    charge.setClientAddDate(new Date());
                }

                return true;
            }
        }
    }

    /**
     * 转账前业务校验，通过后提交
     * @param nextflag 是否连续记录
     */
    private void saveTransfer(boolean nextflag) {
        if (validateTransfer()) {
            submitTransfer(nextflag);
        }
    }

    /**
     * 提交转账数据，判断是否是连续记录
     */
    private void submitTransfer(final boolean nextflag) {
        // A count above 0 means saved. With nextFlag the form resets for another transfer;
        // otherwise the screen closes, or every screen after a widget start. After any result,
        // unregistered users get the change counted locally, registered users get a delayed sync,
        // and the progress is dismissed.
        addDisposable(DataManager.getInstance().getTransferService().addTransferCycle(this, transferCycle)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        handleTransferSaved(count);
                    }

                    public void handleTransferSaved(Integer count) throws Exception {
                        if (count > 0) {
                            showToast("添加转账成功");
                            JZApp.getEBus().post(new TransferChangedEvent(0));
                            if (nextflag) {
                                resetTransferInputs();
                                showSuccessDialog();
                                //当添加转账成功后启动流水更新
                                JZApp.doDelaySync();
                            } else {
                                if (fromWidget) {
                                    showToast("转账成功");
                                    BaseActivity.finishAll();
                                } else {
                                    finish();
                                }
                            }
                        }
                        User user = JZApp.getCurrentUser();
                        // 未注册用户记录本地变更，已注册用户执行同步
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            BookSyncCounter.markChanged(asContext(), user);
                        } else {
                            JZApp.doDelaySync();
                        }
                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleTransferError(throwable);
                    }

                    public void handleTransferError(Throwable throwable) throws Exception {
                        logger.error("addTransferCycle failed->", throwable);
                        showToast("添加转账失败");
                        dismissProgress();
                    }
                }));
    }

    /**
     * 重置转账页面输入
     */
    private void resetTransferInputs() {
        // Memo, fee and amount are cleared, while the accounts and date stay. The new cycle id
        // makes the next transfer a separate record.
        EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
        memoEdit.getText().clear();
        EditText serviceCharge = (EditText) ViewFinder.find(rootView, R.id.et_service_charge);
        serviceCharge.getText().clear();

        NumKeyboardView keyboard = (NumKeyboardView) ViewFinder.find(rootView, R.id.numKeyboard);
        keyboard.reset();

        transferCycle.setCycleId(UUID.randomUUID().toString());
        transferCycle.setMemo(null);
        transferCycle.setPoundage(0.0);
        transferCycle.setMoney(0.0);
    }

    /**
     * 转账前业务校验
     */
    private boolean validateTransfer(){

        EditText serviceCharge = (EditText) ViewFinder.find(rootView, R.id.et_service_charge);
        // An empty fee field means a fee of 0. A fee that cannot be parsed shows a toast and stops
        // the save.
        if(serviceCharge.length()>0){
            try {
                transferCycle.setPoundage(AppUtils.parseMoney(serviceCharge.getText().toString()));
            } catch (Exception e) {
                showToast("请输入有效金额");
                return false;
            }
        }else{
            transferCycle.setPoundage(0.0);
        }
        // The amount must parse and be at least 0; NaN fails !(money >= 0) as well.
        NumInputView moneyEdit = (NumInputView) ViewFinder.find(rootView, R.id.account_money);

        try {
            Double money = AppUtils.parseMoney(moneyEdit.getText().toString());
            if (!(money >= 0)) {
                showToast("金额不能为负数哦");
                return false;
            } else {
                transferCycle.setMoney(money);
            }
        } catch (Exception e) {
            showToast("请输入有效金额");
            return false;
        }

        // The order of checks is: amount against fee, then both accounts set, then different fund
        // ids. For example, 3 with a fee of 5 is refused, and 5 with a fee of 5 passes. The memo
        // is copied only when it is not empty.
        if(transferCycle.getMoney()<transferCycle.getPoundage()){
            showToast("转账金额不可少于手续费金额！");
            return false;
        }else if(transferCycle.getOutAccount()==null){
            showToast("请选择转出账户");
            return false;
        } else if(transferCycle.getInAccount()==null){
            showToast("请选择转入账户");
            return false;
        }else if(transferCycle.getOutAccount().getFundId().equals(transferCycle.getInAccount().getFundId())){
            showToast("不可向同账户转账");
            return false;
        }else{
            EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
            if(StringUtils.isNotEmpty(memoEdit.getText().toString())){
                transferCycle.setMemo(memoEdit.getText().toString());
            }
            return true;
        }
    }

    /**
     * 转账账户交换
     */
    private void swapTransferAccounts() {

        TextView tvFundIn = (TextView) ViewFinder.find(rootView, R.id.tv_fund_in);
        JZImageView ivFundIn = (JZImageView) ViewFinder.find(rootView, R.id.iv_fund_in);
        TextView tvFundOut = (TextView) ViewFinder.find(rootView, R.id.tv_fund_out);
        JZImageView ivFundOut = (JZImageView) ViewFinder.find(rootView, R.id.iv_fund_out);

        // Three cases: only the out account set moves it to in; only the in account set moves it
        // to out; both set swaps them. Labels, icons and remembered list positions follow, and the
        // emptied side shows the placeholder hint and default icon.
        if(transferCycle.getInAccount()==null && transferCycle.getOutAccount()==null){
            showToast("请选择转出/转入账户哦");
        }else {
            if (transferCycle.getOutAccount() != null && transferCycle.getInAccount()==null) {
                FundAccount tempOut = transferCycle.getOutAccount();
                transferCycle.setInAccount(tempOut);
                transferCycle.setOutAccount(null);
                tvFundIn.setText(tempOut.getAccountName());
                ivFundIn.setImageName(tempOut.getColorIcon());
                tvFundOut.setText(null);
                tvFundOut.setHint("请选择账户");
                ivFundOut.setImageName("default_transfer_out");
                inFundIndex = outFundIndex;
                outFundIndex = -1;
            } else if(transferCycle.getOutAccount()==null && transferCycle.getInAccount()!=null){
                FundAccount tempIn = transferCycle.getInAccount();
                transferCycle.setOutAccount(tempIn);
                transferCycle.setInAccount(null);
                tvFundOut.setText(tempIn.getAccountName());
                ivFundOut.setImageName(tempIn.getColorIcon());
                tvFundIn.setText(null);
                tvFundIn.setHint("请选择账户");
                ivFundIn.setImageName("default_transfer_in");
                outFundIndex = inFundIndex;
                inFundIndex = -1;
            }else{
                FundAccount tempIn = transferCycle.getInAccount();
                FundAccount tempOut = transferCycle.getOutAccount();
                transferCycle.setInAccount(tempOut);
                transferCycle.setOutAccount(tempIn);
                tvFundIn.setText(tempOut.getAccountName());
                ivFundIn.setImageName(tempOut.getColorIcon());
                tvFundOut.setText(tempIn.getAccountName());
                ivFundOut.setImageName(tempIn.getColorIcon());
                int temp = outFundIndex;
                outFundIndex = inFundIndex;
                inFundIndex = temp;
            }
        }
    }


    /**
     * 保存一般流水，判断是否需要提示自动周期记账
     */
    private void saveCharge() {

        // Validation fills in the charge before checkAutoConfig may save it. The time-selection
        // event fires when the charge time differs from the one noted when the date picker opened.
        if (charge != null) {
            if (validateCharge()) {
                checkAutoConfig();
            }
            if (!TextUtils.equals(charge.getDetailTime(), selectedDetailTime)) {
                EventTracker.onEvent(this, "add_record_time_select", "记一笔日历-选时分");
            }
        }
    }

    /**
     * Shared books and bill types not listed in the SP_AUTOCONFIG_KEY set are saved at once;
     * listed types go through showAutoConfigDialog. With no bill type nothing is saved here.
     */
    private void checkAutoConfig() {
        if (charge.getUserBillType() != null) {
            if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                saveNormalCharge(false);
            } else {
                final Set<String> autoConfigKeys = UserPrefs.getStringSet(this, "SP_AUTOCONFIG_KEY");
                if (autoConfigKeys == null || !autoConfigKeys.contains(charge.getUserBillType().getName())) {
                    saveNormalCharge(false);
                } else {
                    showAutoConfigDialog(autoConfigKeys);
                }
            }
        }
    }

    /**
     * With two or more matching past charges, the auto-cycle prompt appears and the type name
     * leaves the set, so each name is offered once. Fewer matches, or a failed count, save
     * normally.
     */
    private void showAutoConfigDialog(final Set<String> autoConfigKeys) {
        addDisposable(DataManager.getInstance().getChargeRepository().countSameCharges(this, charge)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleSameFlowCount(integer);
                    }

                    public void handleSameFlowCount(Integer integer) {
                        if (integer >= 2) {
                            openInstallmentEditor();
                            autoConfigKeys.remove(charge.getUserBillType().getName());
                            UserPrefs.putStringSet(asContext(), "SP_AUTOCONFIG_KEY",
                                    autoConfigKeys);
                        } else {
                            saveNormalCharge(false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleSameFlowError(throwable);
                    }

                    public void handleSameFlowError(Throwable throwable) {
                        saveNormalCharge(false);
                        logger.error("query same flow failed..", throwable);
                    }
                }));
    }

    /**
     * Close saves normally. Next opens AddAutoAccountActivity with the charge and the member ids
     * joined by commas; for example, members a and b give "a,b" once the trailing comma is cut.
     * onActivityResult finishes on RESULT_OK and otherwise saves normally.
     */
    private void openInstallmentEditor() {
        final Dialog dialog = new Dialog(AddRecordActivity.this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_open_auto_config);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("是否将【" + charge.getUserBillType().getName() + "】添加为自动周期记账?");
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNormalCharge(false);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MemberCharge> memberCharges = charge.getMemberCharges();
                StringBuilder ids = new StringBuilder();
                if(!(memberCharges == null || memberCharges.size() <= 0)){
                    for(MemberCharge memberCharge:memberCharges){
                        ids.append(memberCharge.getMember().getMemberId());
                        ids.append(",");
                    }
                }
                Intent intent = AddAutoAccountActivity.createIntent(asContext(), charge,ids.substring(0,ids.length()-1));
                startActivityForResult(intent, 17);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * New charges save directly. An edited charge first checks whether it belongs to an
     * installment; if so, the stored copy is read again, and any change of money, fund, date or
     * bill id blocks the save with a warning naming the stored bill type.
     */
    private void saveNormalCharge(boolean nextFlag) {
        if (!modifyMode) {
            saveChargeRecords(nextFlag);
        } else {
            addDisposable(DataManager.getInstance().getInstallmentChargeService().hasChargeRelation(asContext(), charge.getChargeId())
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object inRepayment) throws Exception {
                            return checkChanged((Boolean) inRepayment);
                        }

                        public SingleSource<Pair<Boolean, String>> checkChanged(Boolean inRepayment)
                                throws Exception {
                            boolean changed = false;
                            String name = null;
                            if (inRepayment) {
                                UserCharge rawCharge =  DataManager.getInstance().getChargeRepository()
                                        .getChargeDetail(asContext(), charge.getChargeId())
                                        .blockingGet().orNull();
                                if (rawCharge != null) {
                                    if (rawCharge.getMoney() != charge.getMoney()
                                            || !rawCharge.getFundAccount().equals(charge.getFundAccount())
                                            || !rawCharge.getDate().equals(charge.getDate())
                                            || !rawCharge.getBillId().equals(charge.getBillId())) {
                                        changed = true;
                                    }
                                    name = rawCharge.getUserBillType().getName();
                                }
                            }
                            return Single.just(Pair.create(changed, name));
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Pair<Boolean, String>>() {
                        @Override
                        public void accept(Pair<Boolean, String> pair) throws Exception {
                            handleCheckPair(pair);
                        }

                        public void handleCheckPair(Pair<Boolean, String> pair) throws Exception {
                            if (pair.first) {
                                showInstallmentWarning(pair.second);
                            } else {
                                saveChargeRecords(nextFlag);
                            }
                        }
                    }));
        }
    }

    /**
     * Offers to open the installment screen, so the installment can be removed before the charge
     * is edited.
     */
    private void showInstallmentWarning(String name) {
        new ConfirmDialog(getTopActivity())
                .setMessage(String.format("“%s”已进行交易分期，不可编辑，请先删除此分期再编辑流水。", name))
                .setPositiveButton("去删除分期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRepaymentEditor();
                        dialog.dismiss();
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

    /**
     * Builds the installment screen's intent from the stored charge, its fund's credit data, the
     * repayment linked to the charge and that repayment's installment charges. An absent charge,
     * credit record or repayment throws NoSuchElementException inside flatMap, which reaches the
     * error toast.
     */
    private void openRepaymentEditor() {
        final DataManager manager = DataManager.getInstance();
        addDisposable(manager.getChargeRepository()
                .getChargeDetail(asContext(), charge.getChargeId())
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object charges) throws Exception {
                        return buildRepaymentIntent((Optional<UserCharge>) charges);
                    }

                    public SingleSource<Intent> buildRepaymentIntent(Optional<UserCharge> charges) throws Exception {
                        UserCharge charge = charges.orNull();
                        if (charge == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        FundAccount fundAccount = charge.getFundAccount();
                        CreditExtra extra = manager.getCreditExtraService()
                                .getCreditByFundId(asContext(), fundAccount.getFundId())
                                .blockingGet().orNull();
                        CreditRepayment repayment = manager.getCreditRepaymentService()
                                .getRepaymentByChargeId(asContext(), charge.getChargeId())
                                .blockingGet().orNull();
                        if (extra == null || repayment == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        List<InstallmentCharge> emptyList = manager.getInstallmentChargeService()
                                .getInstallmentCharges(asContext(), JZApp.getCurrentUserId(),
                                        fundAccount.getFundId(), repayment.getRepaymentId()).blockingGet();
                        // The month label uses DateUtils' month format on the repayment month.
                        String monthLabel = DateUtils.getMonthFormat().format(repayment.getRepaymentMonth());
                        Intent intent = ChargeInstallmentActivity.createIntent(asContext(), monthLabel,
                                fundAccount, extra, repayment, (ArrayList<InstallmentCharge>) emptyList);
                        return Single.just(intent);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        startRepayment(intent);
                    }

                    public void startRepayment(Intent intent) throws Exception {
                        asContext().startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("open installment failed", throwable);
                        showToast("读取失败！");
                    }
                }));
    }

    /**
     * 保存流水及图片
     *
     * @param nextFlag 是否连续记录
     */
    private void saveChargeRecords(final boolean nextFlag) {
        // Images come from the dialog if it was opened, else from chargeImages. Each becomes a
        // UserImages row with id chargeId_index, type 3 and the charge as parent; the third image
        // of charge c1, for example, gets id c1_2.
        final List<String> images;
        if (imageDialog != null) {
            images = imageDialog.getImages();
        } else {
            images = chargeImages;
        }

        List<UserImages> imagesList = new ArrayList<>(images.size());
        for (int i = 0; i < images.size(); i++) {
            UserImages image = new UserImages(charge.getChargeId() + "_" + i, charge.getUserId());
            image.setImageUrl(images.get(i));
            image.setImageType(3);
            image.setPid(charge.getChargeId());
            imagesList.add(image);
        }
        // After the save succeeds, a charge started by voice also has its audio file imported
        // under the charge id, and this finishes before results reach the UI callback.
        addDisposable(DataManager.getInstance().getChargeRepository().addOrModifyChargeRecordWithImages(asContext(), charge, true, imagesList)
                .doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleSaveCount(integer);
                    }

                    public void handleSaveCount(Integer integer) throws Exception {
                        // 语音记账保存音频文件
                        if (fromVoice) {
                            File file = new File(getIntent().getStringExtra(PARAM_VOICE_FILE));
                            String url = DataManager.getInstance().getImageSaver()
                                    .importImageFile(asContext(), file.getAbsolutePath(), charge.getChargeId())
                                    .blockingGet();
                        }
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        handleSaved(count);
                    }

                    // Without add-again: post the event, sync, then close every screen (widget
                    // start), punch the seven-day clock, or return the charge and finish. With
                    // add-again: post the event, reset the form and show a short success dialog.
                    public void handleSaved(Integer count) {
                        if (count <= 0) {
                            showToast("保存失败");
                            return;
                        } else {
                            if (!nextFlag) {
                                postChargeSavedEvent();
                                JZApp.doDelaySync();
                                if (fromWidget) {
                                    showToast("记账成功");
                                    BaseActivity.finishAll();
                                } else if (fromSevenDays) {
                                    punchClock();
                                } else {
                                    setResultCharge(charge);
                                    finish();
                                }
                            } else {
                                postChargeSavedEvent();
                                resetChargeForm();
                                showSuccessDialog();
                                JZApp.doDelaySync();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleSaveError(throwable);
                    }

                    public void handleSaveError(Throwable throwable) {
                        showToast("保存失败");
                        logger.error("保存失败", throwable);
                    }
                }));
    }

    /**
     * Calls the punch API with the activity id. On success it posts SelectionHolder(-1) and opens
     * the comment screen with the drawable named punch_day plus the day; day 3, for example, looks
     * up punch_day3. Success, failure and error all end by returning the charge and finishing.
     */
    private void punchClock() {
        final String activityId = getIntent().getStringExtra(PARAM_ACTIVITY_ID);
        JZApp.getJzNetApi().punchTheClock(activityId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<PunchResult>>() {
                    @Override
                    public void onSuccess(ApiResponse<PunchResult> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        AddRecordActivity.this.addDisposable(disposable);
                    }

                    public void handleResponse(ApiResponse<PunchResult> response) {
                        if (response.isSuccess()) {
                            JZApp.getEBus().post(new SelectionHolder(-1));
                            PunchResult result = response.getResult();
                            int day = result.getDay();
                            int dayResId = getResources().getIdentifier("punch_day" + day, "drawable",
                                    getPackageName());

                            ArrayList<Uri> images = new ArrayList<>(1);
                            Uri imageUri = AppUtils.getResourceUri(asContext(), dayResId);
                            images.add(imageUri);
                            Intent intent = PublishCommentActivity.createIntent(asContext(), activityId, images, true);
                            startActivity(intent);
                        }
                        setResultCharge(charge);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("punchTheClock failed ", e);
                        setResultCharge(charge);
                        finish();
                    }
                });
    }

    /**
     * 提交成功后通用事件
     */
    private void postChargeSavedEvent() {
        // Action 0 for an added charge, or 1 when the screen was opened to modify one.
        JZApp.getEBus().post(new BillChangedEvent(charge, currentShowType != 1 ? 0 : 1));
    }

    /**
     * 重置记账表单
     */
    private void resetChargeForm() {
        // The clone keeps the saved record for the back-press result. The charge keeps its book,
        // type, fund, date and members for the next entry, but gets a new id with per-record
        // fields cleared. Removing the voice extras and fromVoice stops the audio from being
        // imported again.
        backupCharge = charge.clone();
        // 修改id，准备重新提交
        charge.setChargeId(UUID.randomUUID().toString());
        charge.setImgUrl(null);
        charge.setImgThumbUrl(null);
        charge.setMemo(null);
        charge.setDetailTime(null);
        charge.setAudioUrl(null);

        getIntent().removeExtra(PARAM_VOICE_MEMBERS);
        getIntent().removeExtra(PARAM_VOICE_CHARGE);
        getIntent().removeExtra(PARAM_VOICE_FILE);
        fromVoice = false;

        NumKeyboardView keyboard = (NumKeyboardView) ViewFinder.find(rootView, R.id.numKeyboard);
        keyboard.reset();
        EditText memoEdit = (EditText) ViewFinder.find(rootView, R.id.account_memo);
        memoEdit.getText().clear();
        refreshTexts();
    }

    /**
     * 记账成功窗口
     */
    private void showSuccessDialog() {
        // The success dialog dismisses itself after 1000ms.
        final Dialog dialog = new Dialog(this, R.style.dialog3);
        dialog.setContentView(R.layout.view_add_record_success_dialog);
        dialog.show();

        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 1000);
    }

    /**
     * Leaves category edit mode first. Types 0 and 1 select the matching tab and load their bill
     * types; type 2 selects no tab and switches to the transfer layout.
     */
    private void applyBillTypeTab(int type) {
        if (chargeTypeAdapter.getMode() == 1) {
            chargeTypeAdapter.setMode(0);
            toggleEditMode((Blank) null);
        }
        if (type == 0) {
            tabLayout.getTabAt(1).select();
        } else if (type == 1) {
            tabLayout.getTabAt(0).select();
        }
        if (type == 2) {
            showTransferLayout();
        } else {
            loadBillTypes(type);
        }
    }

    /**
     * 转账界面
     */
    private void showTransferLayout() {
        // Book switching is locked, and the category grid, its manage button and the charge data
        // rows are hidden while the transfer form shows; loadBillTypes reverses each of these.
        ViewFinder.find(rootView, R.id.layout_books_select).setClickable(false);
        ViewFinder.find(rootView, R.id.show_book_type).setVisibility(View.GONE);
        TextView viewTypeName1 = (TextView) ViewFinder.find(rootView, R.id.books_type);
        viewTypeName1.setText("资金转账");
        findViewById(R.id.charge_type_money).setBackgroundColor(ContextCompat.getColor(this, R.color.red_color_ee4f4f));
        TextView typeName = (TextView) findViewById(R.id.type_name);
        typeName.setText("转账金额");
        findViewById(R.id.account_edit_finish).setVisibility(View.GONE);
        findViewById(R.id.charge_types).setVisibility(View.GONE);
        findViewById(R.id.ll_account_data).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.charge_loading).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.layout_transfer).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the passed fund as the transfer's outgoing account. It then finds that fund's position
     * in the fund list by comparing the fund id with each item name, so the picker can check it;
     * the last match wins.
     */
    private void presetOutAccount(FundAccount fundAccount) {
        TextView tvFundOut = (TextView) ViewFinder.find(rootView, R.id.tv_fund_out);
        JZImageView ivFundOut = (JZImageView) ViewFinder.find(rootView, R.id.iv_fund_out);
        tvFundOut.setText(fundAccount.getAccountName());
        tvFundOut.setTextColor(ContextCompat.getColor(activity, com.lormevio.accounting.R.color.text_primary));
        ivFundOut.setImageName(fundAccount.getColorIcon());
        transferCycle.setOutAccount(new FundAccount(fundAccount.getFundId(), fundAccount.getAccountName(), fundAccount.getColorIcon()));

        addDisposable(DataManager.getInstance().getFundAccountService().getFundItems(this, JZApp.getCurrentUserId(), false).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<CategoryItem>>() {
                    @Override
                    public void accept(List<CategoryItem> categoryItems) throws Exception {
                        handleFundIndex(categoryItems);
                    }

                    public void handleFundIndex(List<CategoryItem> categoryItems) throws Exception {
                        for (int i = 0; i < categoryItems.size(); i++) {
                            if (fundAccount.getFundId().equals(categoryItems.get(i).getName())) {
                                outFundIndex = i;
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleFundIndexError(throwable);
                    }

                    public void handleFundIndexError(Throwable throwable) throws Exception {
                        showToast("读取账户失败");
                    }
                }));
    }

    /**
     * Each time the screen becomes visible again, updateBillType reloads bill types, funds,
     * members and books.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (charge != null) {
            updateBillType();
        }
    }

    /**
     * Time as "HH:mm", noted when the date picker opens; saveCharge compares the charge time
     * against it for tracking.
     */
    private String selectedDetailTime;

    /**
     * 更新收支类型
     */
    private void loadBillTypes(final int type) {
        // Restores the non-transfer layout and shows a loading view. Shared-book charges (type 6)
        // keep their book id in typeId, so that id decides which book's types are queried; without
        // a charge the current book is used.
        ViewFinder.find(rootView, R.id.layout_books_select).setClickable(true);
        ViewFinder.find(rootView, R.id.show_book_type).setVisibility(shareBookOnly ? View.GONE : View.VISIBLE);
        TextView viewTypeName = (TextView) ViewFinder.find(rootView, R.id.books_type);
        if (StringUtils.isNotEmpty(booksName)) {
            viewTypeName.setText(booksName);
        }
        findViewById(R.id.account_edit_finish).setVisibility(View.VISIBLE);
        findViewById(R.id.charge_types).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_account_data).setVisibility(View.VISIBLE);
        ViewFinder.find(rootView, R.id.layout_transfer).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);

        User user = JZApp.getCurrentUser();
        String booksId;
        if (charge != null) {
            if (charge.getType() == 6) {    //修改共享账本账单
                booksId = charge.getTypeId();
            } else {    //新增、修改私有账本账单
                booksId = charge.getBooksId();
            }
        } else {
            booksId = user.getUserExtra().getAccountBook().getBooksId();
        }
        addDisposable(DataManager.getInstance().getUserBillTypeService().queryBillTypes(this, user.getUserId(), booksId, type)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        handleBillTypes(userBillTypes);
                    }

                    public void handleBillTypes(final List<UserBillType> userBillTypes) {
                        ViewFinder.find(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        ViewFinder.find(rootView, R.id.charge_types).setVisibility(View.VISIBLE);
                        // Display is posted so the grid is already visible when the data is
                        // applied.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                showBillTypes(userBillTypes, type);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleBillTypesError(throwable);
                    }

                    public void handleBillTypesError(Throwable throwable) {
                        ViewFinder.find(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        showToast("读取类型失败！");
                        logger.error("loadUserBill failed!", throwable);
                    }
                }));
    }


    /**
     * 显示收支类型
     */
    private void showBillTypes(List<UserBillType> types, int currentType) {
        // A charge bill type for this tab whose operation type is not 2 stays selected, even if
        // the adapter cannot find it. Otherwise position 0 is selected when the adapter reports
        // more than one item, and the charge takes the first data entry, or null.
        if (charge != null) {
            // 加载收支类型
            chargeTypeAdapter.setData(types, false);
            chargeTypeAdapter.setType(currentType);

            UserBillType initType = charge.getUserBillType();
            if (initType != null && initType.getOperationType() != 2 && initType.getType() == currentType) {
                if (!chargeTypeAdapter.selectBillType(initType)) {
                    onChargeTypeEvent(new MutableBillType(initType));
                }
            } else {
                chargeTypeAdapter.setSelection(chargeTypeAdapter.getItemCount() > 1 ? 0 : -1);

                if (chargeTypeAdapter.getData().size() > 0) {
                    charge.setUserBillType(chargeTypeAdapter.getData().get(0));
                } else {
                    charge.setUserBillType(null);
                }
                onChargeTypeEvent(new MutableBillType(charge.getUserBillType()));
            }

            if (!fromFundPreset && !modifyMode) {
                // 按所选类型预选资金账户
                loadFundForBillType(chargeTypeAdapter.getSelected());
            }
            refreshTexts();
        }
    }

    /**
     * Open dialogs and the popup are dismissed before the activity is destroyed, so no window
     * outlives it.
     */
    @Override
    protected void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Transfer picks check the side's remembered position again; other picks highlight the last
     * chosen fund id from preferences.
     */
    private void showFundPicker(boolean filterDefaultFund) {
        if (fundDialog == null) {
            fundDialog = new FundPickerDialog(this, this);
        }

        if (currentType == 2) {
            if (fundPickCode == PICK_FUND_IN) {
                fundDialog.setCheckedPosition(inFundIndex);
            } else if (fundPickCode == PICK_FUND_OUT) {
                fundDialog.setCheckedPosition(outFundIndex);
            }
        } else {
            String recordFundId = UserPrefs.getString(asContext(), "SP_KEY_LAST_CHOOSE_FUND_ID");
            fundDialog.setLastChooseFundId(recordFundId);
        }
        fundDialog.setFilterDefaultFund(filterDefaultFund);
        fundDialog.show();
    }

    private void dismissDialogs() {
        if (fundDialog != null && fundDialog.isShowing()) {
            fundDialog.dismiss();
        }

        if (calendarDialog != null && calendarDialog.isShowing()) {
            calendarDialog.dismiss();
        }

        if (imageDialog != null && imageDialog.isShowing()) {
            imageDialog.dismiss();
        }

        if (booksPopup != null && booksPopup.isShowing()) {
            booksPopup.dismiss();
        }
    }

    /**
     * Modify mode always uses the detail-time picker; new charges use the saved calendar type,
     * with TYPE_CALENDAR as the default. With a stored time like "08:30" the dialog opens on it
     * and that time is noted; otherwise the current time is noted.
     */
    private void showDatePicker() {
        if (charge != null) {
            if (calendarDialog == null) {
                String type;
                if (modifyMode) {
                    type = "TYPE_DETAIL_TIME";
                } else {
                    type = UserPrefs.getString(this, "SP_SEL_CALENDAR_TYPE");
                    if (TextUtils.isEmpty(type)) {
                        type = "TYPE_CALENDAR";
                    }
                }
                calendarDialog = new DateTimePickerDialog(this, this, type);

            }

            if (charge.getDate() != null && charge.getDetailTime() != null) {
                String[] timeStr = charge.getDetailTime().split(":");
                selectedDetailTime = timeStr[0] + ":" + timeStr[1];

                calendarDialog.updateSelection(charge.getDate(), Integer.valueOf(timeStr[0]), Integer.valueOf(timeStr[1]));
            } else {
                selectedDetailTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            }

            calendarDialog.show();
        }
    }

    /**
     * Returns the colour with alpha 127 when the skin named skinSky is applied, and fully opaque
     * otherwise; RGB stays the same. For example, ee4f4f becomes 7Fee4f4f under that skin.
     */
    public int applySkinAlpha(int color) {

        com.skin.core.SkinManager skinManager = com.skin.core.SkinManager.getInstance();
        int alpha = 255;
        if (skinManager.isSkinApplied() && "skinSky".equals(skinManager.getSkinResources().getString("app_name"))) {
            alpha = 127;
        }

        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Applies a bill type. The name and colour go on the type header, animated from the previously
     * selected colour when the view is attached, laid out and shown, and set directly otherwise;
     * the keyboard shows outside edit mode. A null type clears the name and uses card_1. The
     * charge then takes the type, picks a fund unless preset or editing, and the grid scrolls to
     * the selection.
     */
    private void onChargeTypeEvent(MutableBillType event) {
        UserBillType data = event.getBillType();
        TextView typeText = (TextView) ViewFinder.find(rootView, R.id.type_name);

        if (data != null) {
            if (typeText.getWindowToken() != null && ViewCompat.isLaidOut(typeText) && typeText.isShown()) {
                int fromColor;
                String originColor = chargeTypeAdapter.getSelectedColor();
                if (TextUtils.isEmpty(originColor)) {
                    fromColor = ContextCompat.getColor(getApplicationContext(), R.color.card_1);
                } else {
                    fromColor = AppUtils.parseColor(originColor);
                }
                typeText.setText(data.getName());
                animateChargeTypeColor(fromColor, applySkinAlpha(AppUtils.parseColor(data.getColor())));
            } else {
                typeText.setText(data.getName());
                ViewFinder.find(rootView, R.id.charge_type_money).setBackgroundColor(applySkinAlpha(AppUtils.parseColor(data.getColor())));
            }

            if (chargeTypeAdapter.getMode() != 1) {
                showKeyboard();
            }
        } else {
            typeText.setText("");
            ViewFinder.find(rootView, R.id.charge_type_money).setBackgroundColor(applySkinAlpha(ContextCompat.getColor(getApplicationContext(), R.color.card_1)));
        }

        if (charge != null) {
            charge.setUserBillType(data);
            //根据账单更新资金账户(1,修改流水时不更新,2存在初始资金账户时不更新)
            if (!fromFundPreset && !modifyMode) {
                loadFundForBillType(data);
            }
            RecyclerView types = (RecyclerView) ViewFinder.find(rootView, R.id.charge_types);
            LinearLayoutManager layoutManager = (LinearLayoutManager) types.getLayoutManager();
            layoutManager.scrollToPosition(chargeTypeAdapter.getSelectedPosition());
        }
    }

    /**
     * Action 0 makes the changed account the charge fund; every action reloads the fund list.
     */
    private void onFundEvent(AccountChangedEvent event) {
        if (charge != null) {
            if (event.action == 0) { // selected FundAccount
                charge.setFundAccount(event.fundAccount);
            }
            loadFundAccounts();
        }
    }

    /**
     * Only types of the grid's current kind matter. Action 0 hands the new type to the adapter and
     * selects it; other actions reload the whole list.
     */
    private void onBillTypeEvent(BillTypeUpdateEvent event) {
        if (event.billType != null && event.billType.getType() == chargeTypeAdapter.getType()) {
            if (event.action == 0) {
                List<UserBillType> array = new ArrayList<>(1);
                array.add(event.billType);
                chargeTypeAdapter.setData(array, true);
                chargeTypeAdapter.selectBillType(event.billType);
            } else {
                loadBillTypes(chargeTypeAdapter.getType());
            }
        }
    }

    /**
     * When data changed, funds, members and books reload.
     */
    private void onBooksChangedEvent(DataChangedEvent2 event) {
        if (event.changed && (charge != null)) {
            loadFundAccounts();
            loadMembers();
            loadAccountBooks();
        }
    }

    /**
     * Action 2, also posted by saveCurrentBooksType, switches to the current book: the label and
     * booksName update, the charge moves book, and types reload for its kind. The bill type is
     * cleared right after the async load starts, so showBillTypes then selects the new book's
     * first type.
     */
    private void onBooksSelectEvent(BookActionEvent event) {
        AccountBook accountBook = JZApp.getCurrentUser().getUserExtra().getAccountBook();
        if (event.action == 2) {
            if (booksPopup != null && booksPopup.isShowing()) {
                booksPopup.dismiss();
            }
            TextView viewType = (TextView) ViewFinder.find(rootView, R.id.books_type);
            viewType.setText(accountBook.getName());
            booksName = accountBook.getName();
            charge.setBooksId(accountBook.getBooksId());
            loadBillTypes(charge.getUserBillType() == null ? 1 : charge.getUserBillType().getType());
            charge.setUserBillType(null);

            if (memberDialog != null) {
                applyDefaultMembers();
            }
        }
    }

    /**
     * Action 0 opens fund-bill setup for the charge. Actions 1 and 2 read the binding again: allin
     * and allout bindings come back as they are, and others are resolved to their user bill type.
     * An empty result reapplies the fund only for a preset fund; a kind-wide binding clears the
     * type and reloads or switches tab; a specific type is set and its tab loaded.
     */
    private void onFundBillEvent(RefreshEvent2 event) {
        if (event.action == 0) {
            Intent intent = SetupFundBillTypeActivity.createIntent(this, charge, null);
            startActivity(intent);
        } else if (event.action == 1 || event.action == 2) {
            addDisposable(DataManager.getInstance().getFundBillService()
                    .queryFundBillType(this, event.fundBillId)
                    .toFlowable()
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object fundBill) throws Exception {
                            return buildFundBillResult((Optional<FundBillType>) fundBill);
                        }

                        public Flowable<?> buildFundBillResult(Optional<FundBillType> o) {
                            FundBillType oldValue = o.orNull();
                            Flowable<?> result;
                            if (oldValue == null) {
                                result = Flowable.just(Optional.empty());
                            } else {
                                if (oldValue.getBillId().equals("allin")
                                        || oldValue.getBillId().equals("allout")) {
                                    result = Flowable.just(Optional.of(oldValue));
                                } else {
                                    User currentUser = JZApp.getCurrentUser();
                                    String userId = currentUser.getUserId();
                                    String booksId = currentUser.getBooksType().getBooksId();

                                    result = DataManager.getInstance().getUserBillTypeService()
                                            .queryBillTypeById(asContext(), userId, oldValue.getBillId(), booksId)
                                            .toFlowable();
                                }
                            }
                            return result;
                        }
                    }).compose(JZApp.workerFThreadChange())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object fundBill) {
                            Object raw = ((Optional<FundBillType>) fundBill).orNull();
                            if (raw == null) {
                                if (fromFundPreset) {
                                    loadFundForBillType(charge.getUserBillType());
                                }
                            } else if (raw instanceof FundBillType) {
                                FundBillType newValue = (FundBillType) raw;
                                // allin means income (0); any other binding means expense (1).
                                int type = newValue.getBillId().equals("allin") ? 0 : 1;
                                UserBillType billType = charge.getUserBillType();
                                if (type == billType.getType()) {
                                    charge.setUserBillType(null);
                                    loadBillTypes(type);
                                } else {
                                    charge.setUserBillType(null);
                                    applyBillTypeTab(type);
                                }
                            } else {
                                UserBillType newValue = (UserBillType) raw;
                                UserBillType billType = charge.getUserBillType();
                                if (newValue.getType() != billType.getType()) {
                                    charge.setUserBillType(newValue);
                                    applyBillTypeTab(newValue.getType());
                                } else {
                                    charge.setUserBillType(newValue);
                                    loadBillTypes(newValue.getType());
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Looks for a fund bound to the whole kind (allin for income, allout otherwise) and, failing
     * that, to this bill id. A found account whose operation type is not 2 is selected in the fund
     * dialog, if the dialog exists.
     */
    private void loadFundForBillType(UserBillType userBillType) {
        if (userBillType != null) {
            final String billKind = userBillType.getType() == 0 ? "allin"
                    : "allout";
            final FundBillTypeDataSource fundBillSource = DataManager.getInstance()
                    .getFundBillService();
            final User user = JZApp.getCurrentUser();
            final String booksId = user.getBooksType().getBooksId();
            final AddRecordActivity activity = this;

            addDisposable(fundBillSource.queryFundBillTypeByBill(this, user.getUserId(), booksId, billKind)
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object fundBill) throws Exception {
                            return checkFundBill((Optional<FundBillType>) fundBill);
                        }

                        public SingleSource<Optional<FundBillType>> checkFundBill(Optional<FundBillType> o) {
                            return o.isPresent() ? Single.just(Optional.of(o.get()))
                                    : fundBillSource.queryFundBillTypeByBill(activity, user.getUserId(),
                                    booksId, userBillType.getBillId());
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<FundBillType>>() {
                        @Override
                        public void accept(Optional<FundBillType> result) {
                            handleFundBill(result);
                        }

                        public void handleFundBill(Optional<FundBillType> result) {
                            FundBillType fundBillType = result.orNull();
                            if (fundBillType != null) {
                                FundAccount account = fundBillType.getFundAccount();
                                if (account.getOperationType() != 2 && fundDialog != null) {
                                    fundDialog.selectFund(account.getFundId());
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Edit mode collapses the sheet, relabels the button, and stores the grid's bottom padding in
     * its tag before setting 70dp. Leaving edit mode restores that padding from the tag and
     * applies the selected type again.
     */
    private void toggleEditMode(Blank event) {
        AppUtils.hideKeyboard(rootView);

        TextView editFinish = (TextView) ViewFinder.find(rootView, R.id.account_edit_finish);
        RecyclerView rv = (RecyclerView) ViewFinder.find(rootView, R.id.charge_types);
        if (chargeTypeAdapter.getMode() == 1) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            editFinish.setText("完成");
            rv.setTag(rv.getPaddingBottom());
            rv.setPadding(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(), AppUtils.dpToPx(this, 70.0F));
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            editFinish.setText("管理");
            if (rv.getTag() != null) {
                int originPadding = (int) rv.getTag();
                rv.setPadding(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(), originPadding);
            }
        }
        if (chargeTypeAdapter.getMode() == 0) {
            onChargeTypeEvent(new MutableBillType(chargeTypeAdapter.getSelected()));
        }
    }

    /**
     * Sets imageSaving and shows a non-cancelable progress. It then uploads each picked path
     * through the image saver, appends .webp to each returned key (k1 becomes k1.webp) and adds
     * the list to the image dialog. Both outcomes clear imageSaving and the progress.
     */
    private void saveImages(@android.support.annotation.Nullable Observable<List<String>> handler) {
        if ((charge != null) && handler != null) {
            showProgress();
            setProgressCancelable(false);
            imageSaving = true;
            addDisposable(handler
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object list) throws Exception {
                            return flattenImages((List<String>) list);
                        }

                        public ObservableSource<String> flattenImages(List<String> images) {
                            return Observable.fromIterable(images);
                        }
                    })
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object relativePath) throws Exception {
                            return uploadImage((String) relativePath);
                        }

                        public ObservableSource<String> uploadImage(String relativePath) throws Exception {
                            return DataManager.getInstance().getImageSaver()
                                    .addImageUpload(asContext(), relativePath, charge.getImgUrl(), true, 0)
                                    .toObservable();
                        }
                    })
                    .map(new Function() {
                        @Override
                        public Object apply(Object key) throws Exception {
                            return toWebpName((String) key);
                        }

                        public String toWebpName(String key) throws Exception {
                            return key + ".webp";
                        }
                    })
                    .toList()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> resultList) {
                            handleSavedImages(resultList);
                        }

                        public void handleSavedImages(List<String> resultList) {
                            dismissProgress();
                            imageDialog.addImages(resultList, true);
                            refreshTexts();
                            imageSaving = false;
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            handleImageError(throwable);
                        }

                        public void handleImageError(Throwable throwable) {
                            dismissProgress();
                            imageSaving = false;
                            dismissProgress();
                            showToast("获取图片失败！");
                            new Logger().error("获取图片失败！", throwable);
                        }
                    }));
        }
    }

    /**
     * The dialog is created on first use with the images already stored for the charge; its
     * callback refreshes the count label.
     */
    private void showImagePicker() {
        if (imageDialog == null) {
            imageDialog = new ImagePickerDialog(this, new Runnable() {
                @Override
                public void run() {
                    refreshTexts();
                }
            });
            imageDialog.setImages(oldChargeImages);
        }
        if (!imageDialog.isShowing())
            imageDialog.show();
    }

    /**
     * Only RESULT_OK results are handled, except that a cancelled auto-cycle screen still saves
     * the charge normally.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_IMAGES) {
                Observable<List<String>> handler = Observable.just(data
                        .getStringArrayListExtra("selector_results"));
                saveImages(handler);
            } else if (requestCode == 528) {
                Observable<List<String>> handler = ImageUtils.parseChooseResult(getApplicationContext(), requestCode, resultCode, data)
                        .map(new Function() {
                            @Override
                            public Object apply(Object o) throws Exception {
                                return toImageList((Optional<String>) o);
                            }

                            public List<String> toImageList(Optional<String> optional) throws Exception {
                                if (!optional.isPresent()) {
                                    return Collections.emptyList();
                                } else {
                                    return Collections.singletonList(optional.get());
                                }
                            }
                        });
                saveImages(handler);
            } else if (requestCode == REQUEST_EDIT_IMAGE) {
                if (charge == null) {
                    return;
                }
                // An empty name clears both image fields; otherwise the thumbnail name is derived,
                // so a.webp gives a-thumb.webp.
                String imageName = data.getStringExtra("RESULT_IMAGE_NAME");
                if (TextUtils.isEmpty(imageName)) {
                    charge.setImgThumbUrl(null);
                    charge.setImgUrl(null);
                } else {
                    charge.setImgUrl(imageName);
                    charge.setImgThumbUrl(imageName.replace(".webp", "-thumb.webp"));
                }
                refreshTexts();
            } else if (requestCode == REQUEST_USER_BILL) {
                UserBillType result = data.getParcelableExtra("RESULT_USER_BILL");
                chargeTypeAdapter.updateItem(result);
            } else if (requestCode == REQUEST_AUTO_CONFIG) {
                // The auto-cycle screen took over the record, so this screen just closes.
                finish();
            } else if (requestCode == REQUEST_LOCATION) {   //地图选择返回数据
                charge.setLngLat(data.getStringExtra("PARAM_LNG_LAT"));
                charge.setAddress(data.getStringExtra("PARAM_ADDRESS"));
                refreshTexts();
            }
        } else if (requestCode == REQUEST_AUTO_CONFIG) {
            saveNormalCharge(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
