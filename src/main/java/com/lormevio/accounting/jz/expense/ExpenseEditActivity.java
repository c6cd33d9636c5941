/*
 * Lets the user create or edit an expense charge: its amount, bill type, fund account, project,
 * pay date, memo, reminder and up to four photos. A charge passed in the intent switches the
 * screen into edit mode; otherwise a new charge with a random id is built. onCreate builds the
 * views, then initData loads bill types, accounts, projects and stored images through DataManager,
 * and an event-bus subscription reloads projects and accounts when they change elsewhere. Photos
 * live in two lists: userImages holds stored rows, where operator type 2 marks a removed row, and
 * selectedImagePaths holds local files. remoteImageCount is derived from userImages and places
 * remote photos before local ones. Saving writes the charge and, when local photos exist, also
 * stores the files; shouldFinish makes the screen close only after both steps report success.
 */
package com.lormevio.accounting.jz.expense;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.jz.ChargeCategoryActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.AccountBigImageActivity;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.AccountSelectDialog;
import com.lormevio.accounting.dialog.ActionDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.dialog.ProjectSelectDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AmountInputFilter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.reactivestreams.Subscription;

/**
 * The activity itself is the listener for every clickable view, for the picture dialog's buttons,
 * for the date picker and for the account dialog, so onClick dispatches on the view id.
 */
public class ExpenseEditActivity extends  BaseActivity
        implements View.OnClickListener,YearMonthDayPickerDialog.OnDateSelectListener, AccountSelectDialog.FundAccountPickedListener{
    /**
     * A charge under this key opens edit mode; a project under the next key only preselects that
     * project for a new charge.
     */
    private static final String EXTRA_EXPENSE_CHARGE = "PARAM_EXPENSE_CHARGE";
    private static final String EXTRA_EXPENSE_PROJECT = "PARAM_EXPENSE_PROJECT";
    /**
     * These request codes are the values onActivityResult compares against to tell the results
     * apart.
     */
    private static final int REQUEST_BILL_TYPE = 0x117;
    private static final int REQUEST_REMIND = 0x118;
    /**
     * Caps live remote photos plus local paths together, matching the four photo slots in the
     * layout.
     */
    private static final int MAX_PHOTO_COUNT =4 ;
    private static final int REQUEST_ALBUM=0x231;

    /**
     * Set by loadBillTypes or the category picker; showBillType copies its bill id into the
     * charge.
     */
    private UserBillType billType;
    private ExpenseProject project;
    private ExpenseCharge charge;
    private AccountSelectDialog fundDialog;
    private ProjectSelectDialog projectDialog;
    private EditText moneyEdit;
    private YearMonthDayPickerDialog datePickerDialog;
    /**
     * True only when a charge arrived in the intent. It selects the toolbar title, delete button
     * visibility, the date source, whether images load, and update versus add on save.
     */
    private boolean editMode;
    private ArrayList<String> selectedImagePaths=new ArrayList<>();//相册选择的图片集合或拍照生成的地址
    private int remoteImageCount;//远程图片的个数
    private List<UserImages> userImages=new ArrayList<>();//显示远程图片或者上传结束后返回的远程图片对象
    private boolean shouldFinish=true;//使得每次保存结束后退出
    /**
     * The pid of the project the charge had when it was opened. It is passed to updateCharge
     * unchanged, even if another project is picked later.
     */
    private String projectId;
    /**
     * Created lazily on first use by showPictureDialog and reused afterwards.
     */
    private ActionDialog pictureDialog;

    @Override
    public boolean isStatusBarTranslucent() {
        // The translucent bar is used only above KitKat; in that case setupViews pads the toolbar
        // by the status bar height.
        return super.isStatusBarTranslucent() && Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT;
    }

    /**
     * Builds the intent for editing an existing charge; onCreate reads it back under the same key.
     */
    public static Intent newChargeIntent(Context context, ExpenseCharge charge) {
        Intent intent = new Intent(context, ExpenseEditActivity.class);
        intent.putExtra(EXTRA_EXPENSE_CHARGE, charge);
        return intent;
    }

    /**
     * Builds the intent for a new charge that starts with the given project selected.
     */
    public static Intent newProjectIntent(Context context, ExpenseProject project) {
        Intent intent = new Intent(context, ExpenseEditActivity.class);
        intent.putExtra(EXTRA_EXPENSE_PROJECT, project);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_edit);
        charge = getIntent().getParcelableExtra(EXTRA_EXPENSE_CHARGE);
        project = getIntent().getParcelableExtra(EXTRA_EXPENSE_PROJECT);
        // In edit mode the charge's own project wins over any project extra and is remembered as
        // projectId for the update call.
        editMode = charge != null;
        if (editMode && charge.getProject() != null) {
            project = charge.getProject();
            projectId = charge.getProject().getPid();
        }
        // setupViews must run first: initData's callbacks use moneyEdit, fundDialog and
        // projectDialog, which only setupViews creates.
        setupViews();
        initData();
        // The subscription is held through addDisposable like the loaders' subscriptions, and it
        // reacts only to RefreshEvent and AccountChangeEvent.
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof RefreshEvent) {
                    RefreshEvent projectChangedEvent = (RefreshEvent) event;
                    // Only type 1 changes the selection, and only when it carries a project. Every
                    // RefreshEvent of that type reloads the list.
                    if (projectChangedEvent.type == 1) {
                        ExpenseProject toSelected = (ExpenseProject) projectChangedEvent.data;
                        if (toSelected != null) {
                            project = toSelected;
                        }
                        loadProjects();
                    }
                } else if (event instanceof AccountChangeEvent) {
                    AccountChangeEvent accountChangeEvent = (AccountChangeEvent) event;
                    // Account event type 0 replaces the charge's pay account; any account event
                    // then reloads the list with the charge's current account as default.
                    if (accountChangeEvent.type == 0) {
                        charge.setPayFund(accountChangeEvent.account);
                    }
                    loadFunds(charge.getPayFund());
                }
            }
        }));
    }

    /**
     * Creates the charge for a new entry first, because every loader below and updateDateView read
     * from it.
     */
    private void initData() {
        if (charge == null) {
            charge = new ExpenseCharge(UUID.randomUUID().toString());
            charge.setUserId(JZApp.getCurrentUser().getUserId());
        }
        loadBillTypes(JZApp.getCurrentUser().getUserId());
        loadFunds(charge.getPayFund());
        loadProjects();
        // For a new charge this also stores today as the pay date, which openRemindEditor and
        // saveCharge's project date check rely on.
        updateDateView();
       // Only an existing charge can have stored images to load.
       if(editMode){
           loadImages();
       }
        showProject(project);


        if (editMode) {
            Remind remind = charge.getRemind();
            TextView remindDate = (TextView) findViewById(R.id.remind_date);
            remindDate.setVisibility(remind != null ? View.VISIBLE : View.GONE);
            // A reminder with operation type 2 still makes the date view visible, but neither the
            // switch nor the date text is filled.
            if (remind != null&&!(remind.getOperationType()==2)) {
                Switch switchView = (Switch) findViewById(R.id.switch_remind);
                switchView.setChecked(remind.getState() == 1, false);
                remindDate.setText(AppUtils.formatDate(remind.getStartDate()));
            }
            ((EditText) findViewById(R.id.et_memo)).setText(charge.getMemo());
            // The formatted amount is shown with the cursor placed after its last character, and
            // the field takes focus.
            String moneyStr = AppUtils.formatMoney(charge.getMoney());
            moneyEdit.setText(moneyStr);
            moneyEdit.setSelection(moneyStr.length());
            moneyEdit.requestFocus();

        }
    }

    /**
     * Appends the charge's stored images to userImages and redraws the slots; an empty result
     * leaves all slots hidden.
     */
    private void loadImages(){
        addDisposable(DataManager.getInstance().getUserImagesService().getChargeImages(this,charge.getId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<UserImages>>() {
            @Override
            public void accept(List<UserImages> userImages) throws Exception {
                if(userImages.size()>0){
                    ExpenseEditActivity.this.userImages.addAll(userImages);
                    refreshPhotos();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load images error ", throwable);
            }
        }));
    }

    /**
     * Hands the user's projects and the current selection to the project dialog. A null or empty
     * list clears the selection, resets the label and closes the dialog if it is open.
     */
    private void loadProjects() {
        addDisposable(DataManager.getInstance().getExpenseProjectService().getUserExpenseProjects(this, JZApp.getCurrentUser().getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ExpenseProject>>() {
            @Override
            public void accept(List<ExpenseProject> projects) throws Exception {
                projectDialog.setProjects(projects, project);
                if (projects == null || projects.size() == 0) {
                    project = null;
                    showProject((ExpenseProject) null);
                    if (projectDialog.isShowing()) {
                        projectDialog.dismiss();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load project error ", throwable);
            }
        }));
    }

    /**
     * Edit mode shows the stored pay date as yyyy-MM-dd. A new charge builds the text by hand:
     * month is Calendar's zero-based value plus one and is not padded, while the day is padded.
     * Month value 2 and day 5 give "-3-05" after the year.
     */
    private void updateDateView() {
        TextView dateView = (TextView) findViewById(R.id.tv_out_date);
        if (editMode) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateView.setText(dateFormat.format(charge.getPayDate()));
        } else {
            Calendar calendar = Calendar.getInstance();
            AppUtils.truncateToDay(calendar);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            dateView.setText(year + "-" + (month + 1) + (day < 10 ? ("-0" + day) : ("-" + day)));
            // Stores today's date, truncated to the day, as the new charge's pay date.
            charge.setPayDate(calendar.getTime());
        }
    }

    /**
     * Wires the toolbar, click listeners, memo limit, amount filter, reminder switch and both
     * selection dialogs; initData depends on the fields set here.
     */
    private void setupViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTranslucent()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        if (editMode) {
            toolbar.setTitle("编辑报销");
        }
        // Deleting is offered only for an existing charge.
        View btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        btnDelete.setOnClickListener(this);

        setSupportActionBar(toolbar);
        findViewById(R.id.ll_expense_type).setOnClickListener(this);
        findViewById(R.id.ll_expense_fund).setOnClickListener(this);
        findViewById(R.id.ll_expense_pj).setOnClickListener(this);
        findViewById(R.id.ll_out_date).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        // The add-photo row, the four image views and the four delete buttons all route through
        // onClick.
        findViewById(R.id.ll_add_photo).setOnClickListener(this);
        findViewById(R.id.rl_remind).setOnClickListener(this);
        findViewById(R.id.del1).setOnClickListener(this);
        findViewById(R.id.del2).setOnClickListener(this);
        findViewById(R.id.del3).setOnClickListener(this);
        findViewById(R.id.del4).setOnClickListener(this);
        findViewById(R.id.iv1).setOnClickListener(this);
        findViewById(R.id.iv2).setOnClickListener(this);
        findViewById(R.id.iv3).setOnClickListener(this);
        findViewById(R.id.iv4).setOnClickListener(this);

        final EditText etMemo = (EditText) findViewById(R.id.et_memo);
        etMemo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the memo to 10 characters. The setText call fires this watcher again, but
                // the second pass has exactly 10 characters and stops there.
                if (s.length() > 10) {
                    CharSequence chars = s.subSequence(0, 10);
                    etMemo.setText(chars);
                    etMemo.setSelection(chars.length());
                    showToast("备注限制10字以内哦");
                }
            }
        });
        moneyEdit = (EditText) findViewById(R.id.et_money);

        // The amount field accepts input only through AmountInputFilter; saveCharge parses the
        // result with Double.valueOf.
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new AmountInputFilter();
        moneyEdit.setFilters(filters);
        ((Switch) findViewById(R.id.switch_remind)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Remind remind = charge.getRemind();
                int state;
                if (isChecked) {
                    if (remind != null) {
                        state = 1;
                    } else {
                        openRemindEditor();
                        return;
                    }
                } else {
                    if (remind != null) {
                        state = 0;
                    } else return;
                }
                remind.setState(state);
            }
        });
        // The project dialog sends each pick through showProject, so the field and the label
        // change together.
        fundDialog = new AccountSelectDialog(this, this);
        projectDialog = new ProjectSelectDialog(this, expenseProject -> showProject(expenseProject));
    }

    /**
     * Edits the charge's reminder, or builds a new one named after the bill type when no project
     * is set, or after the project label otherwise. A missing start date is taken from the pay
     * date; with no pay date it stops with a toast. The result comes back under REQUEST_REMIND.
     */
    private void openRemindEditor() {

        Remind remind = charge.getRemind();
        String title = remind == null ? "添加提醒" : "编辑提醒";
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(7);
            // When a project is set, the name comes from the project label, which showProject
            // keeps in step with the project.
            remind.setName(project == null ? "报销" + ((TextView) findViewById(R.id.tv_type)).getText().toString() : ((TextView) findViewById(R.id.tv_project)).getText().toString());
            remind.setCycle(7);
        }
        if (remind.getStartDate() == null) {
            if (charge.getPayDate() == null) {
                showToast("添加提醒前请先设置期限");
                return;
            }
            remind.setStartDate(charge.getPayDate());
        }
        Intent intent = AddRemindActivity.getStartIntent(this, remind, false, title, -1L, ExpenseEditActivity.class.getName());
        startActivityForResult(intent, REQUEST_REMIND);

    }

    /**
     * Sets both the field and the label; null shows the placeholder text instead of a project
     * name.
     */
    private void showProject(ExpenseProject project) {
        this.project = project;
        ((TextView) findViewById(R.id.tv_project)).setText((project == null ? "选择项目" : this.project.getpName()));
    }

    /**
     * Queries types for the user's expense key. Edit mode picks the type whose bill id equals the
     * charge's; a new charge takes the first type in the list. showBillType then writes that type
     * back into the charge.
     */
    private void loadBillTypes(String userId) {
        addDisposable(DataManager.getInstance().getUserBillTypeService().queryBillTypes(getApplicationContext(), userId, userId + "_expense", 1).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<UserBillType>>() {
            @Override
            public void accept(List<UserBillType> userBillTypes) throws Exception {
                if (editMode) {
                    for (UserBillType userBillType : userBillTypes) {
                        if (userBillType.getBillId().equals(charge.getBillId())) {
                            billType = userBillType;
                            break;
                        }
                    }
                } else {
                    billType = userBillTypes.get(0);
                }
                showBillType();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("loadUserBill failed!", throwable);
                showToast("读取类型失败！");
            }
        }));
    }

    /**
     * Copies the type's bill id into the charge; this is where a new charge gets its bill id, and
     * the category picker result passes through here too.
     */
    private void showBillType() {
        charge.setBillId(billType.getBillId());
        JZImageView icon = (JZImageView) findViewById(R.id.iv_type);
        TextView name = (TextView) findViewById(R.id.tv_type);
        icon.setImageState(new JZImageView.ImageStateBuilder()
                .image(billType.getIcon())
                .imageColor(billType.getColor())
                .backgroundColor(billType.getColor()));
        name.setText(billType.getName());
    }

    /**
     * Fills the account dialog with the user's accounts, using def both as the default and as the
     * selected account. The label and the charge's pay account change in onFundAccountPicked.
     */
    private void loadFunds(FundAccount def) {

        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<FundAccount>>() {
            @Override
            public void accept(List<FundAccount> data) throws Exception {
                fundDialog.setAccounts(data, def);
                fundDialog.setSelectedAccount(def);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger().d("loadFundAccount failed ->", throwable);
                showToast("读取数据失败！");
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_expense_type:
                startActivityForResult(ChargeCategoryActivity.newIntent(this, billType, "ExpenseEditActivity"), REQUEST_BILL_TYPE);
                break;
            case R.id.ll_expense_fund:
                fundDialog.show();
                break;
            case R.id.ll_expense_pj:
                // The user is sent to AddProjectActivity only when the dialog's project list is
                // null; otherwise the picker opens.
                EventTracker.onEvent(getContext(),"ec_select_project","添加报销--选择项目");
                if(projectDialog.getProjects()!=null){
                    projectDialog.show();
                }else{
                    startActivity(AddProjectActivity.createIntent(this,null));

                }
                break;
            case R.id.ll_out_date:
                showDatePicker();
                break;
            case R.id.btn_next:
                saveCharge();
                break;
                case R.id.ll_add_photo:
                    //图片已满4张时给出提示，否则弹出选择框选择相机或者相册
                    if((MAX_PHOTO_COUNT-remoteImageCount-selectedImagePaths.size())<=0){
                        showToast("最多可添加四张图片");
                    }else {
                        EventTracker.onEvent(getContext(),"ec_add_photo","添加报销--上传照片");
                        showPictureDialog();
                    }
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;
            case R.id.rl_remind:
                if (charge.getRemind() != null) {
                    openRemindEditor();
                }
                break;
                case R.id.iv1://查看大图
                    viewPhoto(0);break;
                case R.id.del1://删除图片
                    removePhoto(0);break;

                case R.id.iv2:
                    viewPhoto(1);break;
                case R.id.del2:
                    removePhoto(1);break;

                case R.id.iv3:
                    viewPhoto(2);break;
                case R.id.del3:
                    removePhoto(2);break;

                case R.id.iv4:
                    viewPhoto(3);break;
                case R.id.del4:
                    removePhoto(3);break;
                case R.id.cancel:
                    dismissPictureDialog();
                    break;
                case R.id.from_album:
                    EventTracker.onEvent(this,"addRecord_album","记一笔-相册");
                    // The selector may return up to 4 - remoteImageCount paths and starts from the
                    // current local list, so its result replaces selectedImagePaths in
                    // onActivityResult.
                    Intent intent = new Intent(ExpenseEditActivity.this, ImagesSelectorActivity.class);
                    // max number of images to be selected
                    intent.putExtra("selector_max_image_number", 4-remoteImageCount);
                    // min size of image which will be shown; to filter tiny images (mainly icons)
                    intent.putExtra("selector_min_image_size", 100000);
                    // show camera or not
                    intent.putExtra("selector_show_camera", false);
                    // pass current selected images as the initial value
                    intent.putStringArrayListExtra("selector_initial_selected_list", selectedImagePaths);
                    // start the selector
                    startActivityForResult(intent, REQUEST_ALBUM);
                    dismissPictureDialog();
                    break;
                case R.id.take_picture:
                    EventTracker.onEvent(this,"addRecord_camera","记一笔-拍照");
                    // The captured image comes back through onActivityResult and is handled by
                    // ImageUtils.handleCameraResult.
                    ImageUtils.openCamera(this);
                    dismissPictureDialog();
                    break;


        }
    }



    /**
     * Slot indexes put remote photos first and then local ones. With remoteImageCount 1, index 2
     * opens local path 1 and index 0 opens the first stored image URL.
     */
    private void viewPhoto(int index){
        Uri uri;
        if(index>=remoteImageCount){
            uri=Uri.fromFile(new File(selectedImagePaths.get(index-remoteImageCount)));
        }else{
            uri = ImageUtils.getImageUri(getContext(), userImages.get(index).getImageUrl());
        }
        Intent intent = new Intent(this,AccountBigImageActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The charge is deleted only after the positive button is pressed; the negative button just
     * closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("确定要删除此流水吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCharge();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null);
        alertDialog.show();
    }

    /**
     * Counts live stored rows, meaning those not marked 2, and ignores an index past all shown
     * photos. Removing a stored photo shifts each later URL down one row and marks the last live
     * row 2. For live rows A, B, C, removing index 0 leaves B, C live and the third row marked. A
     * local photo is removed at index minus the live count.
     */
    private void removePhoto(int index) {
        int newRemoteCount = 0;
        if (userImages.size() > 0) {
            for (UserImages userImage : userImages) {
                if(userImage.getOpetatorType()!=2){
                    newRemoteCount++;
                }
            }
        }


        if (newRemoteCount + selectedImagePaths.size() <= index) {
            return;
        }
        if (index < newRemoteCount) {//移除远程图片
            for (int i = index; i < userImages.size(); i++) {
                if (newRemoteCount <= i + 1) {
                    userImages.get(i).setOpetatorType(2);
                } else {
                    UserImages remotePath = userImages.get(i);
                    remotePath.setImageUrl(userImages.get(i + 1).getImageUrl());
                    remotePath.setOpetatorType(1);
                }
            }
        } else {//移除本地图片
            selectedImagePaths.remove(index - newRemoteCount);
        }
        refreshPhotos();
    }

    /**
     * Safe to call when the dialog was never built or is already closed.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Built once; its album, camera and cancel buttons use this activity as listener, so their
     * clicks arrive in onClick.
     */
    private void showPictureDialog() {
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
    /**
     * A positive row count shows a toast, posts RefreshEvent 3, schedules a sync and closes the
     * screen. A zero count does nothing, and an error shows a toast.
     */
    private void deleteCharge() {
        addDisposable(DataManager.getInstance().getExpenseChargeService().deleteCharge(this, charge).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    showToast("删除成功");
                    JZApp.getEBus().post(new RefreshEvent(3));
                    JZApp.doDelaySync();
                    finish();

                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("delete expensecharge failed ", throwable);
                showToast("删除出错了");
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BILL_TYPE) {
                billType = data.getParcelableExtra("USER_BILL");
                showBillType();
            } else if (requestCode == REQUEST_REMIND) {
                // A null reminder hides the date, unchecks the switch and is stored, which clears
                // the charge's reminder.
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                Switch switchView = (Switch) findViewById(R.id.switch_remind);
                TextView remindDate = (TextView) findViewById(R.id.remind_date);
                remindDate.setVisibility(remind != null ? View.VISIBLE : View.GONE);
                if (remind != null) {
                    switchView.setChecked(remind.getState() == 1, false);
                    remindDate.setText(AppUtils.formatDate(remind.getStartDate()));
                } else {
                    switchView.setChecked(false, false);
                }
                charge.setRemind(remind);
            }else if (requestCode == 528) {//拍照结果
                // The camera result is parsed into an optional saved path, then uploadPhoto adds
                // it to the local list.
                Observable<Optional<String>> getFile = ImageUtils.handleCameraResult(
                        getApplicationContext(), requestCode, resultCode, data);
                uploadPhoto(getFile);
            }  else if (requestCode == REQUEST_ALBUM) {//多图片选择
                //接收相册返回的图片集合
                selectedImagePaths = data.getStringArrayListExtra("selector_results");
                assert selectedImagePaths != null;
                refreshPhotos();
            }
        }
    }
    /**
     * Only records the captured file as a local path and redraws the slots; files are written to
     * the image folder only when saving, by uploadImagesThenSave.
     */
    private void uploadPhoto(@NonNull Observable<Optional<String>> getFile) {

        if (charge == null || getFile == null) return;
        showToast("存储图片中，请稍后...");
        addDisposable(getFile.compose(JZApp.workerIOThreadChange()).subscribe(new Consumer<Optional<String>>() {
            @Override
            public void accept(Optional<String> t) {
                if (t.isPresent()) {
                    String path = t.get();
                    // A successful camera save adds one local path. A failed Optional is dropped
                    // without a message.
                    selectedImagePaths.add(path);
                    refreshPhotos();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("save camera image error ", throwable);
            }
        }));


    }

    /**
     * This rebuilds all four slots. Slots are hidden first, then filled with live remote images
     * followed by local paths. remoteImageCount is recomputed here and is read by viewPhoto, by
     * the add-photo limit, by the album limit and by uploadImagesThenSave.
     */
    private void refreshPhotos() {

        int totalSize = 0;
        TextView photoTip = (TextView) findViewById(R.id.tv_photo_num);
        // All slots are hidden first, so slots beyond the new total stay hidden after a removal.
        findViewById(R.id.p1).setVisibility(View.INVISIBLE);
        findViewById(R.id.p2).setVisibility(View.INVISIBLE);
        findViewById(R.id.p3).setVisibility(View.INVISIBLE);
        findViewById(R.id.p4).setVisibility(View.INVISIBLE);

        List<String> imagePaths=new ArrayList<>();

        if(userImages.size()>0){
            for (UserImages userImage : userImages) {
                if(userImage.getOpetatorType()!=2){
                    imagePaths.add(userImage.getImageUrl());
                }
            }
        }
        // With 1 live remote photo and 2 local paths, the total is 3 and the tip reads "3 / 4".
        // Slot 1 shows the remote URL, and slots 2 and 3 show local paths 0 and 1 through i -
        // remoteImageCount - 1.
        totalSize =imagePaths.size() + selectedImagePaths.size();
        remoteImageCount=imagePaths.size();
        if (totalSize > 0) {
            photoTip.setText(totalSize + " / 4");
            ImageView iv;
            Picasso picasso;
            Uri imgUri = null;
            for (int i = 1; i <= totalSize; i++) {
                if (i > imagePaths.size()) {//超出远程图片数量时取本地图片
                    imgUri = Uri.fromFile(new File(selectedImagePaths.get(i - remoteImageCount - 1)));
                } else {
                    imgUri = ImageUtils.getImageUri(getContext(), imagePaths.get(i - 1));
                }
                switch (i) {
                    case 1:
                        findViewById(R.id.p1).setVisibility(View.VISIBLE);
                        iv=(ImageView) findViewById(R.id.iv1);
                        picasso=Picasso.with(this);
                        break;
                    case 2:
                        findViewById(R.id.p2).setVisibility(View.VISIBLE);
                        iv=(ImageView) findViewById(R.id.iv2);
                        picasso=Picasso.with(this);
                        break;
                    case 3:
                        findViewById(R.id.p3).setVisibility(View.VISIBLE);
                        iv=(ImageView) findViewById(R.id.iv3);
                        picasso=Picasso.with(this);
                        break;
                    case 4:
                        findViewById(R.id.p4).setVisibility(View.VISIBLE);
                        iv=(ImageView) findViewById(R.id.iv4);
                        picasso=Picasso.with(this);
                        break;
                    // Positions past the fourth have no slot and are skipped without loading.
                    default:
                        continue;
                }
                // Each photo is loaded at 400 by 400 pixels with center cropping into its slot's
                // image view.
                picasso.load(imgUri).resize(400,400).centerCrop().into(iv);
            }

        } else  photoTip.setText("添加照片");

    }

    /**
     * A null pick selects the first account when any exist and leaves the charge untouched.
     * Otherwise it shows the account's icon and name and stores it as the charge's pay account.
     */
    @Override
    public void onFundAccountPicked(FundAccount fundAccount) {
        if (fundAccount == null) {
            if (fundDialog.getAccountCount() > 0) {
                fundDialog.setSelectedPosition(0);
            }
            return;
        }
        JZImageView icon = (JZImageView) findViewById(R.id.iv_fund);
        TextView name = (TextView) findViewById(R.id.tv_fund);
        icon.setImageState(new JZImageView.ImageStateBuilder()
                .image(fundAccount.getIcon())
                .backgroundColor(fundAccount.getColor()));
        name.setText(fundAccount.getAccountName());
        charge.setPayFund(fundAccount);
    }

    /**
     * The picker is created once; each opening sets its title again, shows the close button and
     * hides the clear button.
     */
    private void showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new YearMonthDayPickerDialog(this, this);
        }
        datePickerDialog.setTitle("支出日期");
        datePickerDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
        datePickerDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        datePickerDialog.show();
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        AppUtils.truncateToDay(calendar);
        Calendar instance = Calendar.getInstance();
        AppUtils.truncateToDay(instance);
        if (calendar.getTime().after(instance.getTime())) {
            showToast("不支持未来日期报销");
            return;
        }
        TextView dateView = (TextView) findViewById(R.id.tv_out_date);
        dateView.setText(year + "-" + (month + 1) + (dayOfMonth < 10 ? ("-0" + dayOfMonth) : ("-" + dayOfMonth)));
        charge.setPayDate(calendar.getTime());
    }

    /**
     * An empty or zero amount stops with a toast. A pay date earlier than the project's date is
     * refused. Otherwise the project, memo and amount are written to the charge before storing.
     */
    private void saveCharge() {
        String amount = moneyEdit.getText().toString();
        if (!TextUtils.isEmpty(amount) && Double.valueOf(amount) != 0) {
            if (project != null && project.getpDate().after(charge.getPayDate())) {
                showToast("流水日期不可以早于项目日期哦");
                return;
            }
            charge.setProject(project);
            EditText memo = (EditText) findViewById(R.id.et_memo);
            charge.setMemo(memo.getText().toString());
            charge.setMoney(Double.valueOf(amount));
            // uploadImagesThenSave adds or reuses image rows synchronously before returning, so
            // the loop below already includes the rows for the new local photos.
            if(selectedImagePaths.size()>0){
                shouldFinish=false;//使得保存流水后图片上传结束后才退出
                uploadImagesThenSave();
            }
            // The store keeps every image it is handed as live and marks deleted the ones it is not
            // handed, so the rows removePhoto marked 2 are left out.
            List<UserImages> keptImages=new ArrayList<>();
            for (UserImages userImage : userImages) {
                if(userImage.getOpetatorType()!=2){
                    keptImages.add(userImage);
                }
            }
            DataManager dataManager = DataManager.getInstance();
            // An existing charge is updated with the project it had when opened; a new charge is
            // added.
            Single<Integer> errorFlowable = editMode ?
                    dataManager.getExpenseChargeService().updateCharge(ExpenseEditActivity.this, charge,keptImages, projectId) :
                    dataManager.getExpenseChargeService().addCharge(ExpenseEditActivity.this, charge,keptImages);
            addDisposable(errorFlowable.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    // Only a positive row count counts as success; zero does nothing and gives no
                    // message.
                    if (integer > 0) {
                        onSaveSuccess();

                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logger.d("add or modify expensecharge failed ", throwable);
                    showToast("保存出错了!");
                }
            }));
        } else {
            showToast("请输入有效金额");
        }
    }

    /**
     * With photos, both the charge save and the image save call this, in either order. The first
     * call only sets shouldFinish back to true, and the second finishes. A new charge then opens
     * its project's detail page, or its own detail page when it has no project. Both cases post
     * RefreshEvent 4 and schedule a sync.
     */
    private void onSaveSuccess() {
        if(shouldFinish){
            if (!editMode) {
                Intent intent;
                if (charge.getProject() != null) {
                    intent = ExpenseProjectDetailActivity.createIntent(getContext(), charge.getProject().getPid(), false);
                } else {
                    intent = ExpenseChargeDetailActivity.createIntent(getContext(), charge.getId());
                }
                startActivity(intent);
            }
            JZApp.getEBus().post(new RefreshEvent(4));
            JZApp.doDelaySync();
            showToast("保存成功");
            finish();
        }else shouldFinish=true;
    }
    /**
     * Gives each local path a random file name and a row: an existing row at that position is
     * reused, otherwise a new row with id chargeId_(position + 1) is appended. With
     * remoteImageCount 1 and two paths on a charge without extra rows, the new ids end in _2 and
     * _3. All rows are set to operator type 0.
     */
    private void uploadImagesThenSave(){
        showLoadingDialog();
        final Map<String,String> map=new HashMap<>();//本地路径：图片文件名
        // Local photos start after the remote images shown. A save whose photos failed leaves the
        // rows it built for them live; starting here, saving again reuses those rows.
        int i=remoteImageCount;
        Bitmap.CompressFormat eFormat= ImageUtils.COMPRESS_FORMAT;

        for (String path : selectedImagePaths) {
            String random= UUID.randomUUID().toString();
            if(i<userImages.size()){
                UserImages userImages1= userImages.get(i);
                userImages1.setOpetatorType(0);
                userImages1.setImageUrl( ImageUtils.buildImageName(random,eFormat,false));
                i++;
            } else {
                UserImages userImages1=new UserImages(charge.getId() + "_" + (i + 1),charge.getUserId());
                i++;
                userImages1.setPid(charge.getId());
                userImages1.setImageType(1);
                userImages1.setOpetatorType(0);
                userImages1.setImageUrl(ImageUtils.buildImageName(random,eFormat,false));
                userImages.add(userImages1);
            }
            // Maps each local path to its random name, so the saving step below writes each file
            // under the name its row refers to.
            map.put(path,random);
        }
        final  File file= ImageUtils.getImageDir(getApplicationContext());
       // Saves each local file into the app image folder under its mapped name. An error shows a
       // toast and closes the loading dialog without finishing the screen. Completion runs
       // onSaveSuccess and then starts ImageSyncService.
       Flowable.fromIterable(selectedImagePaths).flatMap(new Function<String, Flowable<String>>() {
            @Override
            public Flowable<String> apply(String s) throws Exception {
                return ImageUtils.saveImage(s,file,map.get(s));
            }
        }).compose(JZApp.workerFIOThreadChange()).subscribe(new FlowableSubscriber<String>() {
            @Override
            public void onSubscribe(Subscription s) {
                // Requesting an unbounded amount lets every saved path flow through without
                // further requests; onNext ignores the values.
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(String s) {

            }

            @Override
            public void onError(Throwable t) {
                showToast("保存图片出错了!");
                dismissLoadingDialog();
            }

            @Override
            public void onComplete() {
                onSaveSuccess();
                ImageSyncService.startUpload(getApplicationContext());
                dismissLoadingDialog();
            }
        });


    }
}
