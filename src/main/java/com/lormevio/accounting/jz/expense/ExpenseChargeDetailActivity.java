/*
 * Shows one expense charge with its images and lets the user edit it, settle it, delete it or
 * attach photos. loadCharge fetches the charge, then its extra money and type name, then its
 * images, and stores each in fields before updateViews fills the layout. Settled and unsettled
 * charges show different rows and a different bottom action. Paths picked from the album or camera
 * collect in selectedImages: addPickedImages copies the files under new names, then saveImages
 * stores the image records and a successful save reloads the charge.
 */
package com.lormevio.accounting.jz.expense;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.BaseActivity;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ImageAdapter;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.dialog.ActionDialog;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.ItemSpacingDecoration;
import com.skin.core.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ExpenseChargeDetailActivity extends BaseActivity implements View.OnClickListener,
        ImageAdapter.Callback {

    /**
     * Key for the charge id. onCreate and onNewIntent close the screen if it is missing or empty.
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private static final int REQUEST_CODE_ALBUM = 578;

    /**
     * Caps the images a charge can hold. The album picker is allowed MAX_IMAGES minus
     * existingImageCount more; for example, with 1 existing image it may pick up to 3.
     */
    private static final int MAX_IMAGES = 4;

    /**
     * Count of images stored for the charge, set on each load. It limits the album picker and is
     * the starting suffix for new image ids in addPickedImages.
     */
    private int existingImageCount;

    /**
     * Paths picked but not yet saved. The album result replaces this list and a camera result
     * appends to it. Each successful load clears it.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();

    /**
     * The list the image adapter shows. loadCharge clears and refills it in place, and
     * onImageClick passes it on.
     */
    private ArrayList<UserImages> images = new ArrayList<>();

    private ImageAdapter imageAdapter;

    private String chargeId;

    /**
     * Derived in updateViews from charge.getiEnd() == 1. It picks which rows are shown and what
     * the bottom button does.
     */
    private boolean isSettled;

    private ActionDialog pictureDialog;

    /**
     * Set at the start of every load, before the null check, so a failed load can leave it null.
     */
    ExpenseCharge charge;

    /**
     * Second value from getExtraMoney. Zero hides the extra row, a positive value is labelled as a
     * subsidy and a negative one as a bad debt. It is also added to the head amount of a settled
     * charge.
     */
    private double extraMoney;

    private String chargeTypeName;

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ExpenseChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new id, then reloads. The views
     * from the first onCreate are reused, so initViews is not run again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        loadCharge();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, and initViews must run before loadCharge,
        // because updateViews uses imageAdapter.
        setContentView(R.layout.activity_expense_charge_detail);
        chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        initViews();
        loadCharge();
        addDisposable(JZApp.getEBus().toObservable().subscribe(o -> {
            if (o instanceof RefreshEvent) {
                int type = ((RefreshEvent) o).type;
                // Type 3 is what deleteCharge posts after a delete, so this screen closes itself.
                // Any other type, such as the 4 posted after saving images, reloads the charge.
                if (type == 3) {
                    finish();
                } else {
                    loadCharge();
                }
            }
        }));
    }

    /**
     * Chains three lookups: the charge, then its extra money and type name, then its images. Any
     * error, including the NoDataException thrown for a missing charge or one with operator type
     * 2, goes to the error handler, which shows a toast and closes the screen.
     */
    private void loadCharge() {
        DataManager dm = DataManager.getInstance();
        addDisposable(dm.getExpenseChargeService().getChargeById(getContext(), chargeId)
                .flatMap((Function<ExpenseCharge, SingleSource<Pair<String, Double>>>) charge -> {
                    ExpenseChargeDetailActivity.this.charge = charge;
                    if (charge == null || charge.getOperatorType() == 2) {
                        throw new NoDataException("load expenseCharge null");
                    }

                    // With no settle fund, an empty fund id is passed. The extra-money lookup also
                    // gets the bill id and a key built as the user id followed by "_expense".
                    String fundId = charge.getSettleFund() == null ? "" : charge.getSettleFund().getFundId();

                    return dm.getExpenseChargeService().getExtraMoney(getContext(), charge.getId(), fundId,
                            charge.getBillId(), charge.getUserId() + "_expense");
                })
                .flatMap((Function<Pair<String, Double>, SingleSource<List<UserImages>>>) pair -> {
                    chargeTypeName = pair.first;
                    extraMoney = pair.second;
                    return dm.getUserImagesService().getChargeImages(getContext(), chargeId);
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe((Consumer<List>) images -> {
                    // Resets the shown images and the pending picks from the fresh result before
                    // redrawing, so a reload after saving does not keep the old picks.
                    existingImageCount = images != null ? images.size() : 0;
                    ExpenseChargeDetailActivity.this.images.clear();
                    ExpenseChargeDetailActivity.this.images.addAll(images);
                    selectedImages.clear();
                    updateViews();
                }, e -> {
                    logger.d("load expensecharge failed ", e);
                    showToast("加载数据出错了..");
                    finish();
                }));
    }

    private void updateViews() {
        if (charge == null) {
            showToast("获取数据失败!");
            finish();
        }
        // Pay date, settle date and remind date all use this year-month-day format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        isSettled = charge.getiEnd() == 1;
        TextView tvType = (TextView) findViewById(R.id.tv_type);
        TextView tvHeadMoney = (TextView) findViewById(R.id.tv_head_money);
        TextView tvHeadName = (TextView) findViewById(R.id.tv_head_name);
        TextView tvEmoney = (TextView) findViewById(R.id.tv_emoney);
        TextView tvFund = (TextView) findViewById(R.id.tv_fund);
        TextView tvSettleFund = (TextView) findViewById(R.id.tv_settlefund);
        TextView tvRemind = (TextView) findViewById(R.id.tv_remind);
        TextView tvPayDate = (TextView) findViewById(R.id.tv_paydate);
        TextView tvSettleDate = (TextView) findViewById(R.id.tv_settledate);
        TextView tvPName = (TextView) findViewById(R.id.tv_pname);
        TextView tvMemo = (TextView) findViewById(R.id.tv_memo);
        TextView tvBtnBottom = (TextView) findViewById(R.id.btn_bottom);

        tvPayDate.setText(dateFormat.format(charge.getPayDate()));

        tvType.setText(chargeTypeName);

        FundAccount fundAccount = charge.getPayFund();
        if (fundAccount != null)
            tvFund.setText(fundAccount.getAccountName());

        ExpenseProject project = charge.getProject();
        if (project != null) {
            tvPName.setText(project.getpName());
        }
        // The project row appears only when the charge has a project, so an old project name
        // cannot stay visible.
        findViewById(R.id.rl_p).setVisibility(project != null ? View.VISIBLE : View.GONE);

        String memo = charge.getMemo();
        if (TextUtils.isEmpty(memo)) {
            findViewById(R.id.rl_memo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_memo).setVisibility(View.VISIBLE);
            tvMemo.setText(memo);
        }

        final View extraContainer = findViewById(R.id.ll_extra);
        // Settled charges cannot be edited, so the edit button is hidden and the bottom button
        // turns into delete.
        if (isSettled) {
            findViewById(R.id.btn_edit).setVisibility(View.GONE);

            if (extraMoney == 0) {
                extraContainer.setVisibility(View.GONE);
            } else {
                extraContainer.setVisibility(View.VISIBLE);
                TextView tvExtra = (TextView) findViewById(R.id.tv_extra_money);
                TextView tvExtraName = (TextView) findViewById(R.id.tv_extra_name);
                tvExtraName.setText(extraMoney > 0 ? "补贴金额" : "坏账金额");
                tvExtra.setText(AppUtils.formatMoneyText(extraMoney, true, false));
            }

            // For example, money 100 with extraMoney 20 shows 120 at the head, and with extraMoney
            // -30 it shows 70. The charge's own money is shown separately in tv_emoney.
            tvHeadMoney.setText(AppUtils.formatMoney(charge.getMoney() + extraMoney));
            tvHeadName.setText("已领款金额");
            tvEmoney.setText(AppUtils.formatMoney(charge.getMoney()));
            tvSettleDate.setText(dateFormat.format(charge.getSettleDate()));
            tvSettleFund.setText(charge.getSettleFund().getAccountName());
            tvBtnBottom.setText("删除");
        } else {
            extraContainer.setVisibility(View.GONE);
            tvHeadMoney.setText(AppUtils.formatMoney(charge.getMoney()));
            tvHeadName.setText("待报销金额");

            // A reminder date is shown only if a remind exists, its operation type is not 2 and
            // its state is 1. In every other case the row is hidden.
            Remind remind = charge.getRemind();
            boolean showRemind = remind != null && remind.getOperationType() != 2 &&
                    remind.getState() == 1;
            if (showRemind) {
                tvRemind.setText(dateFormat.format(remind.getStartDate()));
            }
            findViewById(R.id.rl_remind).setVisibility(showRemind ? View.VISIBLE : View.GONE);
            tvBtnBottom.setText("领款结清");
        }
        // The done mark, the settled amount, the settle date and the settle fund rows show only
        // for a settled charge.
        findViewById(R.id.iv_done).setVisibility(isSettled ? View.VISIBLE : View.GONE);

        findViewById(R.id.ll_emoney).setVisibility(isSettled ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sdate).setVisibility(isSettled ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sfund).setVisibility(isSettled ? View.VISIBLE : View.GONE);

        // The photo section stays visible for an unsettled charge even with no images, so photos
        // can still be added. A settled charge shows it only if it already has images.
        boolean showImages = existingImageCount > 0 || !isSettled;
        findViewById(R.id.tv_photo).setVisibility(showImages ? View.VISIBLE : View.GONE);
        findViewById(R.id.rv_images).setVisibility(showImages ? View.VISIBLE : View.GONE);
        if (showImages) {
            imageAdapter.setImages(images, isSettled);
        }


    }

    /**
     * Sets up the toolbar and button listeners, plus a two-column image grid. The grid's 10dp gaps
     * are drawn in the skin background color.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.btn_bottom).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);

        final RecyclerView rvImages = (RecyclerView) findViewById(R.id.rv_images);
        int spanSpacing = AppUtils.dip2px(this, 10);
        rvImages.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        final GradientDrawable spanSpacingDrawable = new GradientDrawable();
        spanSpacingDrawable.setColor(getSkinBackgroundColor());
        spanSpacingDrawable.setSize(spanSpacing, spanSpacing);
        final ItemSpacingDecoration decoration = new ItemSpacingDecoration(spanSpacingDrawable);
        rvImages.addItemDecoration(decoration);
        imageAdapter = new ImageAdapter(this, this);
        rvImages.setAdapter(imageAdapter);
    }

    // 皮肤未提供颜色(-1)时，使用color资源skin_color_bg_white
    private int getSkinBackgroundColor() {
        int result = SkinManager.getInstance().getResourceManager().getColor("skin_color_bg_white");
        if (result == -1) {
            result = ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        }
        return result;
    }

    /**
     * One listener serves the detail buttons and the three buttons of the picture dialog. Each
     * dialog action closes the dialog afterwards.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_edit:
                EventTracker.onEvent(getContext(), "ec_edit_btn", "单条流水详情--编辑");
                intent = ExpenseEditActivity.newChargeIntent(this, charge);
                startActivity(intent);
                break;
            case R.id.btn_bottom:
                // A settled charge is deleted after confirmation. An unsettled one opens the
                // settle screen for this charge.
                if (isSettled) {
                    EventTracker.onEvent(getContext(), "ec_delete", "单条结清流水详情--删除");
                    confirmDelete();
                } else {
                    EventTracker.onEvent(getContext(), "ec_settle", "单条流水详情--领款结清");
                    intent = ExpenseSettleActivity.newIntent(getContext(), charge);
                    startActivity(intent);
                }
                break;
            case R.id.from_album:
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                intent = new Intent(getContext(), ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number", MAX_IMAGES - existingImageCount);
                // min size of image which will be shown; to filter tiny images
                intent.putExtra("selector_min_image_size", 100000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                // pass current selected images as the initial value
                intent.putStringArrayListExtra("selector_initial_selected_list", selectedImages);

                // The picked paths come back in onActivityResult under REQUEST_CODE_ALBUM.
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
                dismissPictureDialog();
                break;
            case R.id.take_picture:
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.openCamera(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    /**
     * Only the confirm button deletes; cancel just closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("确定要删除此流水吗？")
                .setPositiveButton("确认", (dialog, which) -> {
                    deleteCharge();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null);
        b.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                // The picker was given selectedImages as its starting selection, so its result
                // replaces the list rather than being added to it.
                selectedImages = data.getStringArrayListExtra("selector_results");
                assert selectedImages != null;
                addPickedImages();
            } else if (requestCode == 528) {
                Observable<Optional<String>> source =
                        ImageUtils.onCameraResult(getApplicationContext(), requestCode, resultCode, data);
                handleImageResult(source);
            }
        }
    }

    /**
     * Returns without doing anything when no charge is loaded or no source was given. Each present
     * path is added to selectedImages and all pending images are saved; an empty Optional adds
     * nothing.
     */
    private void handleImageResult(@Nullable Observable<Optional<String>> single) {
        if (charge == null || single == null)
            return;
        showToast("存储图片中，请稍后...");
        single.compose(JZApp.workerIOThreadChange())
                .subscribe(stringResult -> {
                    if (stringResult.isPresent()) {
                        selectedImages.add(stringResult.get());
                        addPickedImages();
                    }
                }, e -> showToast("保存图片出错了!"));
    }

    /**
     * Builds the image records first, then copies the files, and stores the records only after
     * every copy completes. Record ids continue after the existing images: with 2 stored and 2
     * picked, the new ids are the charge id plus "_3" and "_4".
     */
    private void addPickedImages() {

        showLoadingDialog();

        final List<UserImages> newImages = new ArrayList<>();

        int imgCount = existingImageCount;
        final Map<String, String> rawToDestMap = new HashMap<>();
        final Bitmap.CompressFormat compressFormat = ImageUtils.DEFAULT_FORMAT;
        for (String imgPath : selectedImages) {
            // A random file name per source path. It is used both for the record's image url and,
            // through rawToDestMap, as the copy's destination, so record and file match.
            final String dstFileName = UUID.randomUUID().toString();

            UserImages image = new UserImages(charge.getId() + "_" + (++imgCount), charge.getUserId());
            image.setPid(charge.getId());
            image.setImageType(1);
            image.setOpetatorType(0);
            image.setImageUrl(ImageUtils.getImageName(dstFileName, compressFormat, false));
            newImages.add(image);

            rawToDestMap.put(imgPath, dstFileName);
        }

        final File expenseDir = ImageUtils.getImageDir(getApplicationContext());
        Flowable.fromIterable(selectedImages)
                .flatMap(src -> ImageUtils.saveImage(src, expenseDir, rawToDestMap.get(src)))
                .compose(JZApp.workerFIOThreadChange())
                .subscribe(new FlowableSubscriber<String>() {
                    @Override
                    public void onComplete() {
                        saveImages(newImages);
                    }

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription d) {
                        // Requests unbounded demand so every save is emitted. Without a request
                        // the copies would not be delivered and onComplete would not run.
                        d.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(String s) {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // If any copy fails, no record is saved and the loading dialog is closed.
                        showToast("保存图片出错了!");
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * A count above zero counts as success. It then posts RefreshEvent(4), reloads this charge and
     * starts the image upload and a delayed sync. A count of zero or an error only shows a toast.
     */
    private void saveImages(List<UserImages> images) {

        DataManager dm = DataManager.getInstance();
        dm.getUserImagesService().saveUserImages(this, images)
                .compose(JZApp.workerSThreadChange())
                .subscribe(integer -> {
                    dismissLoadingDialog();
                    if (integer > 0) {
                        showToast("添加图片成功!");
                        JZApp.getEBus().post(new RefreshEvent(4));
                        loadCharge();

                        ImageSyncService.startUpload(getApplicationContext());
                        JZApp.doDelaySync();
                    } else {
                        showToast("保存图片出错了!");
                    }
                }, e -> {
                    dismissLoadingDialog();
                    showToast("保存图片出错了!");
                });
    }

    /**
     * A successful delete posts RefreshEvent(3), which this activity's own subscriber handles by
     * finishing. A result of zero shows nothing.
     */
    private void deleteCharge() {
        addDisposable(DataManager.getInstance().getExpenseChargeService().deleteCharge(this, charge)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new RefreshEvent(3));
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
    public void onImageClick(int position) {
        // Opens the image viewer at the tapped position, along with the charge, its extra money
        // and its type name.
        startActivity(ChargeImageActivity.newIntentForImages(this, images, position, charge, extraMoney, chargeTypeName));
    }

    @Override
    public void onAddImageClick() {
        EventTracker.onEvent(getContext(), "ec_detail_add_photo", "单条流水详情--添加相片");
        showPictureDialog();
    }

    /**
     * The dialog is built once and then reused. Its three buttons route to onClick, and show is
     * skipped if it is already visible.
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

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }
}
