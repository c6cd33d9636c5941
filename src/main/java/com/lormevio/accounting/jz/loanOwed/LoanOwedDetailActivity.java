/*
 * Shows one lent-out or owed money record, with its running totals, its list of change entries,
 * its interest figures and up to four attached images. The intent extras pick the layout and the
 * record id; the record then loads off the main thread. A successful load runs initView,
 * bindLoanInfo, loadChangeRecords and loadLoanImages in that order, and the later steps rely on
 * the views and adapters that initView sets up. Any LoanEvent on the app event bus reloads the
 * record again, so the edit, change and settle screens opened from here refresh this page when
 * they post. Picked or captured images are first written to the image folder, then stored as image
 * rows, and then announced with a LoanEvent.
 */
package com.lormevio.accounting.jz.loanOwed;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.BaseActivity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedChangeAdapter;
import com.lormevio.accounting.adapter.ImageAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.dialog.ActionDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.ItemSpacingDecoration;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.skin.core.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import org.reactivestreams.Subscription;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 借贷详情界面
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener, ImageAdapter.Callback {

    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";

    /**
     * Only this extra picks the layout (0 gives the lent-out layout, any other value the owed
     * one). All the other lent-out versus owed choices come from the loaded record's own type,
     * through isLoan.
     */
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE"; //0贷款，1欠款

    /**
     * Caps the images on one record: the album picker may return at most this value minus
     * imageCount paths.
     */
    private static final int MAX_IMAGE_COUNT = 4;

    private static final int REQUEST_CODE_PICK_IMAGE = 578;

    private ActionDialog pictureDialog;
    private LoanOwed loanOwed;

    private LoanOwedChangeAdapter changeAdapter;
    private ImageAdapter imageAdapter;
    private View containerView;

    /**
     * Both flags start true, matching the up-arrow indicators. Each tap on the matching header
     * flips the flag and shows or hides its list.
     */
    private boolean changeListExpanded = true;
    private boolean imageListExpanded = true;
    /**
     * Set from the last image load. It limits how many more images the album picker offers, and it
     * seeds the numeric suffix of new image ids in saveImageRecords.
     */
    private int imageCount;
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");//格式化数字
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Paths picked or captured but not yet stored. saveImageRecords makes a row for every entry,
     * so loadLoanImages clears it after each reload to keep saved images from being written twice.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();
    private ArrayList<UserImages> loanImages = new ArrayList<>();
    /**
     * Filled only by sumRepaidAmount, so it stays 0 unless the interest branch of bindMoneyViews
     * has run. It is passed to the image viewer in onImageClick.
     */
    private double repaidAmount; //已还款

    /**
     * Builds the launch intent. type follows the same 0 or other rule that setContentLayout reads.
     */
    public static Intent newIntent(Context context, String loanOwedId, int type) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        // With a missing or empty id, nothing loads and the views stay unbound. Event-driven
        // reloads would then query with that same id.
        final String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        if (!TextUtils.isEmpty(loanOwedId)) {
            loadLoanOwed(loanOwedId);
        }
        // Any LoanEvent triggers a reload of this record, even one about a different record.
        // Only a type 2 event for this same loan id closes the page instead, because that loan has
        // been settled.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof LoanEvent) {
                    LoanEvent event = (LoanEvent) o;
                    if (event.loanOwed != null && TextUtils.equals(loanOwedId, event.loanOwed.getLoanId())) {
                        if (event.type == 2) {//已经结清的，关闭借贷详情页
                            finish();
                        } else {
                            loadLoanOwed(loanOwedId);
                        }
                    } else {
                        loadLoanOwed(loanOwedId);
                    }
                }
            }
        }));
    }

    /**
     * Runs on a worker thread and delivers on the main thread. A missing row shows an error toast
     * and closes the page. A row that is ended (isEnd 1) or has operationType 2 closes the page
     * without a toast. On failure it only logs, so the page keeps its previous content.
     */
    private void loadLoanOwed(final String loanOwedId) {
        addDisposable(DataManager.getInstance().getLoanOwedService().getLoanOwedById(this, loanOwedId).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loanOwedResult) throws Exception {
                        loanOwed = loanOwedResult.isPresent() ? loanOwedResult.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                        } else if (loanOwed.getIsEnd() == 1 || loanOwed.getOperationType() == 2) {//没有借贷的详情
                            finish();
                        } else {
                            // initView must run first, because the three calls after it read
                            // containerView, changeAdapter and imageAdapter, which initView
                            // creates. Each successful reload builds fresh adapters.
                            initView();
                            bindLoanInfo();
                            loadChangeRecords();
                            loadLoanImages();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedById failed ->", throwable);
                    }
                }));
    }

    /**
     * 加载贷款或欠款上的图片
     */
    private void loadLoanImages() {
        // Reads the images stored under the loan id. It replaces loanImages and imageCount, and
        // hands the same list to the adapter, so the viewer and the grid show the same order.
        addDisposable(DataManager.getInstance().getUserImagesService().getChargeImages(this, loanOwed.getLoanId()).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> userImages) throws Exception {
                        loanImages.clear();
                        loanImages.addAll(userImages);
                        imageCount = userImages == null ? 0 : userImages.size();
                        imageAdapter.updateData(userImages, false);
                        selectedImagePaths.clear();
                    }
                }));
    }

    private void setContentLayout() {
        // With no extra, the default 0 picks the lent-out layout.
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        setContentView(type == 0 ? R.layout.activity_loan_detail : R.layout.activity_owed_detail);
    }

    private void initView() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();//解决ListView抢占焦点
        ListView changeListView = ViewUtils.findView(containerView, R.id.change_list);
        changeAdapter = new LoanOwedChangeAdapter(this);
        changeListView.setAdapter(changeAdapter);
        changeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bill id decides which editor opens. Ids 7 and 8 swap roles between lent-out
                // and owed, just as in bindMoneyViews: additions are 7 for lent-out and 8 for
                // owed. Any id not listed opens the general change editor.
                UserCharge charge = (UserCharge) changeAdapter.getData().get(position);
                String changeCid = charge.getChargeId();
                String biiType = charge.getBillId();
                if (isLoan()) {//借出款
                    if (biiType.equals("7")) {
                        startAdditionalLoan(changeCid);
                    } else if (biiType.equals("8") || biiType.equals("5")) {
                        startReceiveRefund(changeCid);
                    } else {//修改流水
                        startChangeCharge(changeCid);
                    }
                } else {//欠款
                    if (biiType.equals("8")) {
                        startAdditionalLoan(changeCid);
                    } else if (biiType.equals("7") || biiType.equals("6")) {
                        startReceiveRefund(changeCid);
                    } else {//修改流水
                        startChangeCharge(changeCid);
                    }
                }
            }
        });

        ViewUtils.findView(containerView, R.id.edit_loan_owed).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.change_account).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.close_account).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.rl_img).setOnClickListener(this);
        // Two columns of thumbnails. Spacing comes from a 10dp drawable in the card colour.
        RecyclerView imageList = (RecyclerView) findViewById(R.id.rv_images);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        imageList.setLayoutManager(layoutManager);
        // initView runs again on every reload against the same RecyclerView, so this check keeps
        // the spacing decoration from stacking.
        if (imageList.getItemDecorationCount() == 0) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getCardBackgroundColor());
            int size = AppUtils.dip2px(this, 10);
            drawable.setSize(size, size);
            ItemSpacingDecoration decoration = new ItemSpacingDecoration(drawable);
            imageList.addItemDecoration(decoration);
        }
        imageAdapter = new ImageAdapter(this, this);
        imageList.setAdapter(imageAdapter);

        View llTitle = ViewUtils.findView(containerView, R.id.ll_title);
        // Without an external skin, the header uses a gradient between the linked fund's start and
        // end colours. With one, it uses a flat skin colour with a corner radius of 30 pixels.
        // Color.parseColor throws on a colour string it cannot parse.
        if (!SkinManager.getInstance().isExternalSkin()) {
            llTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount fund = loanOwed.getThisFund();
            int color0 = Color.parseColor(fund.getStartColor());
            int color1 = Color.parseColor(fund.getEndColor());
            llTitle.setBackgroundDrawable(new GradientBackgroundDrawable(this, color0, color1, false));
        } else {
            int color = AppUtils.getColor(this, isLoan() ? R.color.skin_color_bg_loan_detail : R.color.skin_color_bg_owed_detail);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(30);
            llTitle.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Uses -1 from the skin resource manager as "not found" and falls back to the app's own
     * colour. Opaque white is also -1 as an int colour, so a skin value of pure white takes the
     * fallback too.
     */
    private int getCardBackgroundColor() {
        int white = SkinManager.getInstance().getResourceManager().getColor("skin_color_bg_white");
        if (white == -1) {
            white = ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        }
        return white;
    }

    /**
     * 开始另外一个界面，为该笔贷款追加贷款
     */
    private void startAdditionalLoan(String changeId) {
        // Passes the tapped change's id so the screen edits that entry. showChangeDialog passes
        // null instead to start a new one.
        startActivity(AdditionalLoanOwedActivity.buildIntent(this, loanOwed.getLoanId(), loanOwed.getType(), changeId));
    }

    /**
     * 开始另外一个界面- 收款或者还款的时候使用
     */
    private void startReceiveRefund(String changeId) {
        startActivity(ReceiveRefundMoneyActivity.createIntent(this, loanOwed.getLoanId(), loanOwed.getType(), changeId));
    }

    /**
     * 开始另外一个界面- 修改变更的时候调用
     */
    private void startChangeCharge(String changeId) {
        startActivity(LOChangeChargeActivity.getStartIntent(this, loanOwed.getLoanId(), changeId));
    }

    /**
     * Fills the person, start date, memo and either the reminder or the due-date row. The two rows
     * are never shown together: a linked reminder hides the due date.
     */
    private void bindLoanInfo() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
            return;
        }
        TextView loanOwedPerson = ViewUtils.findView(containerView, R.id.loan_owed_person);
        TextView dateStartView = ViewUtils.findView(containerView, R.id.date_start);
        TextView dateEndView = ViewUtils.findView(containerView, R.id.date_end);
        TextView memo = ViewUtils.findView(containerView, R.id.memo);

        loanOwedPerson.setText(loanOwed.getLenderOrBorrower());
        dateStartView.setText(dateFormat.format(loanOwed.getLoanOwedDate()));
        //备注
        if (TextUtils.isEmpty(loanOwed.getMemo())) {
            ViewUtils.findView(containerView, R.id.ll_memo).setVisibility(View.GONE);
        } else {
            ViewUtils.findView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
            memo.setText(loanOwed.getMemo());
        }


        //是否有提醒日期
        if (loanOwed.getRemind() == null) {
            ViewUtils.findView(containerView, R.id.ll_remind_date).setVisibility(View.GONE);
            //判断是否有结束日期
            if (loanOwed.getRecoverOrRePayDate() == null) {
                ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.GONE);
            } else {
                ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.VISIBLE);
                String dateEndStr = dateFormat.format(loanOwed.getRecoverOrRePayDate());
                dateEndView.setText(dateEndStr);
            }
        } else {//使用remindId查询remind
            ViewUtils.findView(containerView, R.id.ll_remind_date).setVisibility(View.VISIBLE);
            ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.GONE);
            String remindId = loanOwed.getRemind().getRemindId();
            addDisposable(DataManager.getInstance().getRemindService().getRemindById(this, remindId).compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<Remind>>() {
                        @Override
                        public void accept(Optional<Remind> remindResult) throws Exception {
                            TextView remindView = ViewUtils.findView(containerView, R.id.remind_date);
                            Remind remind = remindResult.orNull();
                            // If the linked reminder no longer exists, only the date text is
                            // hidden. The reminder row itself stays visible.
                            if (remind != null) {
                                remindView.setVisibility(View.VISIBLE);
                                remindView.setText(dateFormat.format(remind.getStartDate()));
                            } else {
                                remindView.setVisibility(View.GONE);
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("getRemindById failed->", throwable);
                        }
                    }));
        }
    }

    /**
     * The count shown is the size of the full list. filterChanges only reorders, so the count
     * matches the number of rows the adapter receives.
     */
    private void loadChangeRecords() {
        if (loanOwed == null) {
            return;
        }
        addDisposable(DataManager.getInstance().getLoanOwedService().getChangeUcList(this, JZApp.getCurrentUser().getUserId(), loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> changeList) throws Exception {
                        showChangeCount(changeList.size());
                        List<UserCharge> tempList = filterChanges(changeList);
                        bindMoneyViews(tempList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getChangeUcList failed ->", throwable);
                        showToast("查询变更流水失败");
                    }
                }));
    }

    /**
     * 将借出款的3号流水（欠款为4号流水）从原数据列表中移除，在列表的末尾添加该流水项
     */
    private List<UserCharge> filterChanges(List<UserCharge> changeList) {
        // Finds the first change with bill id 3 for a lent-out record, or 4 for an owed one.
        // Example: for lent-out [A(7), B(3), C(8)], B is found.
        UserCharge interestCharge = null;
        for (UserCharge charge : changeList) {
            String changeBillId = charge.getBillId();
            if (changeBillId.equals("3") ||
                    changeBillId.equals("4")) {
                if (isLoan()) {//借出款
                    if (changeBillId.equals("3")) {
                        interestCharge = charge;
                        break;
                    }
                } else {//欠款
                    if (changeBillId.equals("4")) {
                        interestCharge = charge;
                        break;
                    }
                }
            }
        }
        // Drops every entry whose chargeId matches the found change, then appends that change
        // once. So [A(7), B(3), C(8)] becomes [A, C, B]. If nothing matches, the order is
        // unchanged.
        List<UserCharge> tempList = new ArrayList<>();
        for (UserCharge charge : changeList) {
            if (interestCharge != null && interestCharge.getChargeId().equals(charge.getChargeId())) {
                continue;
            }
            tempList.add(charge);
        }
        if (interestCharge != null) {
            tempList.add(interestCharge);
        }
        return tempList;
    }

    /**
     * Shows the count and sets up the expand or collapse toggle. The listener is set again on each
     * reload, replacing the previous one.
     */
    private void showChangeCount(int count) {
        TextView changeCountTv = ViewUtils.findView(containerView, R.id.change_count);
        final JZImageView indicator = ViewUtils.findView(containerView, R.id.indicator0);

        changeCountTv.setText("变更记录:" + count + "条");
        ViewUtils.findView(containerView, R.id.show_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeListExpanded) {
                    changeListExpanded = false;
                    indicator.setImageResource(R.drawable.ic_triangle_down);
                    ViewUtils.findView(containerView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    changeListExpanded = true;
                    indicator.setImageResource(R.drawable.ic_triangle_up);
                    ViewUtils.findView(containerView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fills the original total, the outstanding amount, the received or repaid line and the
     * interest figure. All of them are derived from the stored outstanding amount plus the change
     * list.
     */
    private void bindMoneyViews(List<UserCharge> changeList) {
        TextView loanOwedMoney = ViewUtils.findView(containerView, R.id.loan_owed_money);
        TextView loanOwedLeftMoney = ViewUtils.findView(containerView, R.id.loan_owed_left_money);
        TextView interestType = ViewUtils.findView(containerView, R.id.interest_money_type);
        TextView interestMoney = ViewUtils.findView(containerView, R.id.interest_money);
        TextView totalInterest = ViewUtils.findView(containerView, R.id.total_interest);

        // The adapter gets the list in filterChanges order before the in-place reverse below. It
        // must be set first, because its rows depend on the lent-out or owed type.
        changeAdapter.setType(loanOwed.getType());
        changeAdapter.updateData(changeList, false);

        // After the reverse, the change that filterChanges put last comes first. The period loop
        // below uses only the counted add and repay changes, so it skips that first change.
        Collections.reverse(changeList);

        double allChargeMoney = 0;//贷款或者欠款的变化
        double repayment = 0; //实际还款的金额
        double interestMoneyAll = 0;//所有的利息

        // Sums the changes by role. For lent-out: 7 is added principal, 8 is a receipt and 5 is
        // interest. For owed: 8 is added principal, 7 is a repayment and 6 is interest. Any other
        // bill id is not counted.
        if (changeList.size() > 0) {
            for (UserCharge change : changeList) {
                String modifyPid = change.getBillId();
                if (loanOwed.getType() == 0) {//贷款
                    if (modifyPid.equals("7")) {//追加贷款
                        allChargeMoney += change.getMoney();
                    } else if (modifyPid.equals("8")) {//收款
                        repayment += change.getMoney();
                    } else if (modifyPid.equals("5")) {
                        interestMoneyAll += change.getMoney();
                    }
                } else {//欠款
                    if (modifyPid.equals("7")) {//还款
                        repayment += change.getMoney();
                    } else if (modifyPid.equals("8")) {//追加欠款
                        allChargeMoney += change.getMoney();
                    } else if (modifyPid.equals("6")) {
                        interestMoneyAll += change.getMoney();
                    }
                }
            }
        }

        // temp rebuilds the first principal from the current outstanding amount. Example:
        // outstanding 800, additions 300, repayments 500 gives temp = 800 - 300 + 500 = 1000. The
        // total shown is then 1000 + 300 = 1300.
        double temp = loanOwed.getLoanOwedMoney() - allChargeMoney + repayment;
        allChargeMoney += temp;
        loanOwedMoney.setText(moneyFormat.format(allChargeMoney));
        double leftMoney = loanOwed.getLoanOwedMoney();
        // An owed record shows its outstanding amount with a minus sign. Zero is left unsigned, so
        // it shows 0.00 and not -0.00.
        if (!isLoan() && leftMoney != 0) {
            loanOwedLeftMoney.setText("-" + moneyFormat.format(leftMoney));
        } else {
            loanOwedLeftMoney.setText(moneyFormat.format(leftMoney));
        }
        // Interest figures appear only when the record is marked interest-bearing and the rate is
        // non-zero. Otherwise the last branch hides the interest row.
        if (loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {//带息
            // If no interest change has been recorded, the line shows principal received or
            // repaid. Once one exists, it shows the sum of all 5 and 6 changes instead, and that
            // sum is also kept in repaidAmount.
            if (interestMoneyAll == 0) {//本金
                interestType.setText(isLoan() ? "已收金额" : "已还金额");
                interestMoney.setText(moneyFormat.format(repayment));
            } else {//利息
                interestMoneyAll = sumRepaidAmount(changeList);
                interestType.setText(isLoan() ? "已收利息" : "已还利息");
                interestMoney.setText(moneyFormat.format(interestMoneyAll));
            }

            if (loanOwed.getRecoverOrRePayDate() == null) {/** 没有设置应收/还日期：每日利息=金额*利率/365 */
                ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                ((TextView) ViewUtils.findView(containerView, R.id.text_interest)).setText("每日利息");
                double interest;
                // Interest type 2 bases daily interest on the current outstanding amount; any
                // other type uses the original total. Example: total 1300 at rate 0.0365 gives
                // 1300 × 0.0365 / 365 = 0.13 per day.
                if (loanOwed.getInterestType() == 2) {
                    interest = loanOwed.getLoanOwedMoney() * loanOwed.getRate();
                } else {
                    interest = allChargeMoney * loanOwed.getRate();
                }
                interest /= 365;
                totalInterest.setText(moneyFormat.format(interest));
            } else {/** 有应收/还日期 */
                ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                ((TextView) ViewUtils.findView(containerView, R.id.text_interest)).setText("预期利息");
                double totalInterestLong = 0;
                Date loanOwedCreateDate = loanOwed.getLoanOwedDate(); /**开始计息：借出款/欠款的日期开始（开始计算利息的时间）*/
                Date loanOwedRecoverOrRePayDate = loanOwed.getRecoverOrRePayDate(); /**结束计息：应收/还日期开始（结束计算利息的时间）*/
                double rate = loanOwed.getRate();

                /***收款日期>应收日期不算息***/
                int days = daysBetween(loanOwedCreateDate, loanOwedRecoverOrRePayDate);//一共产生的利息天数
                // Default estimate: the first principal over the whole term. Example: 1000 ×
                // 0.0365 × 365 / 365 = 36.50. It stands when no 7 or 8 change falls on or before
                // the due date, and it is used again for interest type 1.
                double totalInterestYear = temp * rate * days / 365;
                String interestText = moneyFormat.format(totalInterestYear);
                List<UserCharge> changeChargeList = new ArrayList<>();
                UserCharge change;
                // Keeps only the principal changes (7 and 8) dated on or before the due date, in
                // reversed list order. Changes after the due date never affect the estimate.
                for (UserCharge aList : changeList) {
                    change = aList;
                    String pid = change.getBillId();
                    if (pid.equals("7") || pid.equals("8")) {
                        Date d = change.getDate();
                        if (!d.after(loanOwedRecoverOrRePayDate)) {
                            changeChargeList.add(change);
                        }
                    }
                }
                if (changeChargeList.size() > 0) {
                    if (loanOwed.getInterestType() == 1) {
                        interestText = moneyFormat.format(temp * rate * days / 365);
                    } else {
                        // Example for lent-out: temp 1000, rate 0.0365, a 300 addition on day 100
                        // and the due date on day 365. The first period gives 1000 × 0.0365 × 100
                        // / 365 = 10.00, and temp becomes 1300. The final period gives 1300 ×
                        // 0.0365 × 265 / 365 = 34.45, so the estimate is 44.45. If a change is
                        // dated before the one before it, daysBetween returns a negative count,
                        // which lowers the sum.
                        for (int i = 0; i < changeChargeList.size(); i++) {
                            change = changeChargeList.get(i);
                            // Each period earns interest on the principal in force at that time.
                            // The first period runs from the loan date to the first counted change,
                            // and each later period runs between neighbouring changes. After each
                            // period, the principal goes up for an addition and down for anything
                            // else.
                            totalInterestLong += temp * rate * (i == 0 ? daysBetween(loanOwedCreateDate, change.getDate()) : daysBetween(changeChargeList.get(i - 1).getDate(), change.getDate())) / 365;
                            String modifyPid = change.getBillId();
                            if (isLoan() ? (modifyPid.equals("7")) : modifyPid.equals("8")) {
                                temp += change.getMoney();
                            } else {
                                temp -= change.getMoney();
                            }
                        }

                        UserCharge changeCharge2 = changeChargeList.get(changeChargeList.size() - 1);
                        // The final period runs from the last counted change to the due date,
                        // charged on the amount outstanding after the counted changes.
                        int days2 = daysBetween(changeCharge2.getDate(), loanOwedRecoverOrRePayDate);
                        double aboutInterest = 0;
                        aboutInterest += (temp * rate * days2 / 365);//当前利息
                        totalInterestLong += aboutInterest;
                        interestText = moneyFormat.format(totalInterestLong);
                    }
                }
                totalInterest.setText(interestText);
            }
        } else {//无息
            // Interest-free records show only principal received or repaid. The label text differs
            // slightly between lent-out and owed.
            ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.GONE);
            interestType.setText(isLoan() ? "已收金额" : "已还欠款");
            interestMoney.setText(moneyFormat.format(repayment));
        }
    }

    /**
     * Sums bill ids 5 and 6 whatever the record type. It is called only when an interest change
     * exists, and it also stores the result in repaidAmount for the image viewer.
     */
    private double sumRepaidAmount(List<UserCharge> changeList) {
        double sumRepayment = 0d;

        for (UserCharge change : changeList) {
            String modifyPid = change.getBillId();
            if (modifyPid.equals("5") || modifyPid.equals("6")) {
                sumRepayment += change.getMoney();
            }
        }
        repaidAmount = sumRepayment;
        return sumRepayment;
    }


    @Override
    public void onClick(View v) {
        // This handles the page's buttons and the three buttons of the picture dialog. The change
        // dialog sets its own listeners, including its own cancel.
        switch (v.getId()) {
            case R.id.edit_loan_owed:
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_modify", "借出款详情-变更");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_modify", "欠款详情-变更");
                }
                // The editor gets the record id and its fund id. The extra keys are written out
                // here rather than taken from a constant.
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                intent.putExtra("PARAM_THIS_FUND_ID", loanOwed.getThisFund().getFundId());
                startActivity(intent);
                if (isLoan()) {
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_loan", "编辑借出款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_owed", "编辑欠款");
                }
                break;
            case R.id.close_account://结清
                startActivity(EndLoanOwedActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType()));
                if (isLoan()) {
                    EventTracker.onEvent(JZApp.getAppContext(), "end_loan", "借出款结清");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "end_owed", "编辑欠款");
                }
                break;
            case R.id.change_account:
                showChangeDialog();
                break;

            case R.id.rl_img:
                // The image list and its indicator flip together. The arrow points up while the
                // list is shown.
                imageListExpanded = !imageListExpanded;
                ViewUtils.findView(containerView, R.id.rv_images).setVisibility(imageListExpanded ? View.VISIBLE : View.GONE);
                JZImageView jzImageView = (JZImageView) findViewById(R.id.indicator);
                jzImageView.setImageResource(imageListExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
                break;

            case R.id.from_album:
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                // 开始挑选图片
                intent = new Intent(getContext(), ImagesSelectorActivity.class);
                // 设置图片的最大可选数量
                intent.putExtra("selector_max_image_number", MAX_IMAGE_COUNT - imageCount);
                // Example: with 1 stored image, the picker allows at most 3 more. The paths
                // already pending are passed as the starting selection.
                intent.putExtra("selector_min_image_size", 100000);//所选图片大于该值
                // 是否显示拍摄图片，如果可以拍摄，则会在第一个位置增加一个拍摄item
                intent.putExtra("selector_show_camera", false);
                intent.putStringArrayListExtra("selector_initial_selected_list", selectedImagePaths);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                dismissPictureDialog();
                break;

            case R.id.take_picture:
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtils.takePicture(this);
                dismissPictureDialog();
                break;

            case R.id.cancel:
                dismissPictureDialog();
                break;

        }
    }

    /**
     * Safe to call before the dialog exists, and when it is already hidden.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each call. Its layout follows the record type.
     */
    private void showChangeDialog() {
        final Dialog dialog = new ActionDialog(this);
        dialog.setContentView(isLoan() ? R.layout.view_loan_change_dialog : R.layout.view_owed_change_dialog);
        dialog.findViewById(R.id.receive_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_refund", "借出款详情-收款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_refund", "欠款详情-还款");
                }
                // A null change id asks the screen for a new receipt or repayment, rather than
                // editing an existing one.
                startActivity(ReceiveRefundMoneyActivity.createIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_additional", "借出款详情-追加借款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_additional", "欠款详情-追加欠款");
                }
                startActivity(AdditionalLoanOwedActivity.buildIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the loaded record, so it must only be called after a load has set loanOwed. Type 0 is
     * lent-out.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    /**
     * 计算两个日期、时间之间的天数
     * 传入两个Date型的时间 返回相减后的天数（int天）
     */
    private int daysBetween(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        AppUtils.initCalendar(cal1);
        AppUtils.initCalendar(cal2);
        cal1.setTime(date1);
        cal2.setTime(date2);
        long time1 = cal1.getTime().getTime();
        long time2 = cal2.getTime().getTime();
        int betweenDays = (int) ((time2 - time1) / (1000 * 3600 * 24)); //除以毫秒到天

        return (betweenDays);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                // The picker's result replaces the pending list. Since the earlier selection was
                // passed in as its starting list, the result is the full set of paths to store.
                selectedImagePaths = data.getStringArrayListExtra("selector_results");
                assert selectedImagePaths != null;
                saveImageRecords();
            } else if (requestCode == ImageUtils.REQUEST_CAPTURE) {
                storeImages(ImageUtils.handleTakePictureResult(getApplicationContext(), requestCode, resultCode, data));
            }
        }
    }

    /**
     * Waits for the capture result on an IO scheduler. A present path is added to the pending list
     * and everything pending is stored. An empty result does nothing after the toast.
     */
    private void storeImages(@NonNull Observable<Optional<String>> resultYObservable) {
        if (loanOwed == null) {
            return;
        }

        if (resultYObservable == null) {
            return;
        }

        showToast("存储图片中，请稍后...");

        resultYObservable.compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Optional<String>>() {
                    @Override
                    public void accept(Optional<String> result) throws Exception {
                        if (result.isPresent()) {
                            selectedImagePaths.add(result.get());
                            saveImageRecords();
                        }
                    }
                });
    }

    /**
     * 为所选图片生成图片记录，并将图片文件保存到图片目录
     */
    private void saveImageRecords() {
        // Builds one row per pending path, numbered on from imageCount. Example: imageCount 2 and
        // two paths give ids loanId_3 and loanId_4. Each path gets a random UUID, used as both the
        // saved file name and the row's image URL, so a row points at the file written for it.
        showDialog();
        final List<UserImages> userImagesList = new ArrayList<>();
        int count = imageCount;
        final Map<String, String> pathToUuid = new HashMap<>();
        final Bitmap.CompressFormat format = ImageUtils.IMAGE_FORMAT;
        for (String selectedImagePath : selectedImagePaths) {
            String uuid = UUID.randomUUID().toString();
            UserImages images = new UserImages(loanOwed.getLoanId() + "_" + (count + 1), loanOwed.getUserId());
            images.setPid(loanOwed.getLoanId());
            images.setImageType(2);
            images.setOpetatorType(0);
            images.setImageUrl(ImageUtils.getImageUrl(uuid, format, false));
            userImagesList.add(images);
            pathToUuid.put(selectedImagePath, uuid);
            count++;
        }

        final File finalFolder = ImageUtils.getImageDir(getApplicationContext());
        // The rows are inserted only in onComplete, after every file is saved. Any save error
        // shows a toast, closes the progress dialog and inserts no rows.
        Flowable.fromIterable(selectedImagePaths).flatMap(selectedImagePath ->
                ImageUtils.saveImage(selectedImagePath, finalFolder, pathToUuid.get(selectedImagePath)))
                .compose(JZApp.workerFIOThreadChange())
                .subscribe(new FlowableSubscriber<String>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests everything at once, so saving is not limited by backpressure.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(String value) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("保存图片出错了!");
                        dismissDialog();
                    }

                    @Override
                    public void onComplete() {
                        insertImages(userImagesList);
                    }
                });
    }

    /**
     * A positive count reloads the images (which clears the pending paths), starts the image
     * upload and a delayed sync. It also posts a type 1 LoanEvent, which this page's own
     * subscriber picks up to reload the whole record.
     */
    private void insertImages(List<UserImages> userImagesList) {
        DataManager.getInstance().getUserImagesService().saveUserImages(this, userImagesList)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        dismissDialog();
                        if (integer > 0) {
                            showToast("添加图片成功!");
                            loadLoanImages();
                            //通知有更新
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            ImageSyncService.startUpload(getApplicationContext());
                            JZApp.doDelaySync();
                        } else {
                            showToast("保存图片出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissDialog();
                        showToast("保存图片出错了!");
                    }
                });
    }

    /**
     * The viewer gets the same loanImages list the grid shows, plus the tapped position and
     * repaidAmount.
     */
    @Override
    public void onImageClick(int position) {
        EventTracker.onEvent(this, "lo_detail_look_photo", "借欠款详情-查看图片");
        Intent intent = ChargeImageActivity.newIntentForImages(this, loanImages, position, loanOwed, repaidAmount, null);
        startActivity(intent);
    }

    @Override
    public void onAddImageClick() {
        showPictureDialog();
    }

    /**
     * The dialog is built once and reused. Its three buttons route to onClick.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new ActionDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }

        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }
}
