/*
 * Shows one bookkeeping record (a UserCharge) read from the repository by the id passed in the
 * launching Intent, and lets the user delete it, edit it, open its images or remove its voice
 * note. Loading is asynchronous: loadCharge fetches the record, then loadShareInfo,
 * showDeleteBooksType, showBalanceChange and refreshView each start their own background queries
 * and fill in parts of the screen as results come back. The loaded charge, shareStatus,
 * isSampleData and installmentStatus are shared state that decide which action buttons show, and
 * updateActionButtons reads shareStatus. App-wide bus events make the screen reload or redraw
 * itself, and deleting a record posts a bus event so other listeners can react. Every subscription
 * except openInstallmentEditor and deleteVoice is registered with addDisposable.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.BooksTypeSource;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.TextHolder;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.fundAccount.ChargeInstallmentActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.VoicePlayView;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the edit screen; onActivityResult closes this screen when that screen
     * returns RESULT_OK.
     */
    private static final int REQUEST_CODE_EDIT = 0x101;
    private static final String PARAM_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String PARAM_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String PARAM_INSTALLMENT_STATUS = "PARAM_INSTALLMENT_STATUS";

    /**
     * Builds an Intent for a normal record; sample mode is off.
     */
    public static Intent newIntent(Context context, @NonNull String chargeId) {
        return newIntent(context, chargeId, false);
    }

    /**
     * The sample flag makes loadCharge and showDeleteBooksType read from the sample sources, and
     * it disables delete and edit in the UI.
     */
    public static Intent newIntent(Context context, @NonNull String chargeId, boolean isSampleData) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        intent.putExtra(PARAM_IS_SAMPLE_DATA, isSampleData);
        return intent;
    }

    /**
     * This Intent carries no sample flag, so onCreate reads isSampleData as false. An installment
     * status of 1 hides the delete and edit buttons in refreshView.
     */
    public static Intent newInstallmentIntent(Context context, @NonNull String chargeId, int installmentStatus) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        intent.putExtra(PARAM_INSTALLMENT_STATUS, installmentStatus);
        return intent;
    }

    /**
     * The record being shown. It stays null until the first load succeeds; code on the event bus
     * path checks it for null before use.
     */
    private UserCharge charge;
    private View rootView;
    /**
     * True while the voice delete prompt is visible. Clicking the root view or stopping the
     * activity hides the prompt and clears this flag.
     */
    private boolean voiceDeleteShown = false;

    /**
     * Member status in the shared book. It stays -1 until getMemberStatus returns, and it is only
     * fetched when the current user owns the record. updateActionButtons hides both buttons while
     * it is -1, shows them for 0, and shows an exit tip for any other value.
     */
    private int shareStatus = -1;
    boolean isSampleData;
    /**
     * The field starts at -1, but onCreate overwrites it with the extra, or 0 when the extra is
     * absent.
     */
    private int installmentStatus = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both extras must be read before loadCharge, because loadCharge picks the sample or real
        // repository from isSampleData.
        isSampleData = getIntent().getBooleanExtra(PARAM_IS_SAMPLE_DATA,false);
        installmentStatus = getIntent().getIntExtra(PARAM_INSTALLMENT_STATUS,0);

        loadCharge();
        subscribeEvents();

        // All eight ids share this activity's onClick, which dispatches on the view id.
        setClickListeners(new int[]{R.id.delete, R.id.modify, R.id.charge_image1, R.id.charge_image2,
                R.id.charge_image3, R.id.charge_image4, R.id.tv_voice_delete, R.id.rootView});

    }

    /**
     * Listens to the app bus for the whole lifetime of the activity. A DataChangedEvent2 flagged
     * needRefresh re-queries the record. A BillChangedEvent is handled by onBillChanged. A
     * ChargeEvent redraws only when its imageUrl is null or matches the record's image url. A
     * TextHolder redraws only when its text equals this record's id. Any other event type is
     * ignored.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                       if (o instanceof DataChangedEvent2) {
                           if (((DataChangedEvent2) o).needRefresh)
                                loadCharge();
                        } else if (o instanceof BillChangedEvent) {
                            onBillChanged((BillChangedEvent) o);
                        } else if (o instanceof ChargeEvent) {
                            // A redraw needs the loaded record. Events that arrive before the
                            // first load completes are dropped here.
                            if (null != charge) {
                                ChargeEvent chargeEvent = (ChargeEvent) o;
                                if (chargeEvent.imageUrl == null || chargeEvent.imageUrl.equals(charge.getImgUrl())) {
                                    refreshView();
                                }
                            }
                       } else if(o instanceof TextHolder) {
                           if (null != charge) {
                               TextHolder textHolder = (TextHolder) o;
                               if(charge.getChargeId().equals(textHolder.text)) {
                                   refreshView();
                               }
                           }
                       }
                    }
                }));
    }

    /**
     * Reads the charge id from the Intent on every call, so a reload always targets the same
     * record. An empty Optional or a load error logs the id and finishes the activity.
     */
    private void loadCharge() {
        final String charId = getIntent().getStringExtra(PARAM_CHARGE_ID);
        ChargeRepository chargeRepository = DataManager.getInstance().getChargeRepository();
        addDisposable((isSampleData ? chargeRepository.getSampleChargeDetail(this, charId) : chargeRepository.getChargeDetail(this, charId))
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onChargeLoaded((Optional<UserCharge>) o);
                            }

                            public void onChargeLoaded(Optional<UserCharge> optional) {
                                charge = optional.orNull();
                                if (charge == null) {
                                    new Logger().d("未找到指定的UserCharge->chargeId=" + (charId));
                                    ChargeDetailActivity.this.finish();
                                } else {
                                    // These steps run in this order once the record is present,
                                    // but each starts its own async query. Their results can
                                    // therefore land in any order; only refreshView fills its
                                    // views synchronously, apart from the nested loads it starts
                                    // itself.
                                    loadShareInfo();
                                    showDeleteBooksType();
                                    showBalanceChange();
                                    refreshView();
                                }
                            }
                        },
                        new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onChargeLoadFailed((Throwable) o);
                            }

                            public void onChargeLoadFailed(Throwable e) {
                                new Logger().d("未找到指定的UserCharge->chargeId=" + (charId), e);
                                ChargeDetailActivity.this.finish();
                            }
                        }));

    }

    /**
     * Shows the fund account balance before and after this record. The view is hidden for a type-6
     * record owned by another user, and for a record without a fund account. The balance lookup
     * needs a full timestamp: the record's day, its detail time, and the seconds and milliseconds
     * of the client add time.
     */
    private void showBalanceChange() {
        if (charge != null) {
            boolean isShare = charge.getType() == 6;
            if (isShare && !TextUtils.equals(charge.getUserId(), JZApp.getCurrentUserId())) {
                findViewById(R.id.rl_account_left_money).setVisibility(View.GONE);
                return;
            }
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date time = charge.getDate();
            // A client add time formatted with the timestamp pattern is 23 characters long.
            // Cutting the first 16 characters ("yyyy-MM-dd HH:mm") keeps the ":ss.SSS" tail. For
            // example, a client add time ending "10:15:42.123" yields ":42.123".
            String clientDate = timestampFormat.format(charge.getClientAddDate()).substring("yyyy-MM-dd HH:mm".length());
            String dayText = dayFormat.format(time);
            String detailTimeStr = charge.getDetailTime();
            Date date = null;
            try {
                // The parse text has the form "day detailTime:ss.SSS", so detailTime must fill the
                // "HH:mm" slot. If it does not, the ParseException is printed and the method
                // returns, leaving the balance row as laid out.
                date = timestampFormat.parse(dayText + " " + detailTimeStr + clientDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            FundAccount fundAccount = charge.getFundAccount();
            if (fundAccount == null) {
                findViewById(R.id.rl_account_left_money).setVisibility(View.GONE);
                return;
            }
            // The balance up to the built timestamp is queried for the record's own user and fund
            // account. The handler below then derives the after value from it.
            addDisposable(DataManager.getInstance().getFundAccountService().getBalanceBefore(this, charge.getUserId(), fundAccount.getFundId(), date)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double aDouble) throws Exception {
                            onBalanceLoaded(aDouble);
                        }

                        public void onBalanceLoaded(Double beforeBalanceDouble) throws Exception {
                            String beforeBalance = String.format("%.2f", beforeBalanceDouble);
                            UserBillType userBillType = charge.getUserBillType();
                            double afterBalanceDouble;
                            // For bill ids 27 and 28, the after balance is the record's money, not
                            // before plus or minus money. It is negated only when the bill type is
                            // nonzero and money is negative. For example, type 1 with money -50
                            // gives 50.00.
                            if ("27".equals(userBillType.getBillId()) || "28".equals(userBillType.getBillId())) {
                                if (userBillType.getType() == 0 || charge.getMoney() >= 0) {
                                    afterBalanceDouble = charge.getMoney();
                                }else {
                                    afterBalanceDouble = -charge.getMoney();
                                }
                            } else {
                                // A bill type of 0 adds money and any other type subtracts it. For
                                // example, a before balance of 100.00 and money 25 gives 125.00
                                // for type 0 and 75.00 otherwise.
                                if (userBillType.getType() == 0) {
                                    afterBalanceDouble = beforeBalanceDouble + charge.getMoney();
                                } else {
                                    afterBalanceDouble = beforeBalanceDouble - charge.getMoney();
                                }
                            }
                            String afterBalance = String.format("%.2f", afterBalanceDouble);
                            TextView tvBeforeBalance = (TextView) findViewById(R.id.money_before);
                            TextView tvAfterBalance = (TextView) findViewById(R.id.money_after);
                            tvBeforeBalance.setText(String.format("变更前：%s", beforeBalance));
                            tvAfterBalance.setText(String.format("变更后：%s", afterBalance));
                        }
                    }));
        }
    }

    /**
     * Skipped for type-6 records, whose book name comes from loadShareInfo instead. It also only
     * runs when the bill id has at least four characters. It then looks up the record's book: a
     * missing book hides the books row, and a found book shows its name.
     */
    private void showDeleteBooksType() {
        if (charge.getType() != 6) {
            if (charge.getBillId().length() >= 4) {
                BooksTypeSource booksTypeSource = DataManager.getInstance().getBooksTypeService();
                // Sample mode reads the sample source with this activity as context, while the
                // real source gets the application context.
                addDisposable((isSampleData ? booksTypeSource.getSampleBooksTypeById(this, charge.getBooksId()) :
                        booksTypeSource.getBooksTypeById(getApplicationContext(), charge.getBooksId()))
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Optional<BooksType>>() {
                            @Override
                            public void accept(Optional<BooksType> booksTypeOptional) throws Exception {
                                onBooksTypeLoaded(booksTypeOptional);
                            }

                            public void onBooksTypeLoaded(Optional<BooksType> booksTypeOptional) throws Exception {
                                if (!booksTypeOptional.isPresent()) {
                                    ViewFinder.find(ChargeDetailActivity.this.rootView, R.id.ll_books_type).setVisibility(View.GONE);
                                } else {
                                    TextView tvBooksType = (TextView) ViewFinder.find(ChargeDetailActivity.this.rootView, R.id.books_type);
                                    tvBooksType.setText(booksTypeOptional.get().getName());
                                }
                            }
                        }));
            }
        }

    }

    /**
     * Only type-6 records load anything here. In sample mode a toast is shown and nothing is
     * fetched. Otherwise up to three independent queries run: the shared book name, the member
     * name, and the member status, which is fetched only for records the current user owns.
     */
    private void loadShareInfo() {
        if (charge != null) {
            boolean isShareCharge = charge.getType() == 6;
            if (isShareCharge) {
                if (isSampleData) {
                    showToast("...");
                    return;
                }
                addDisposable(DataManager.getInstance().getShareBooksService()
                        .getChargeShareBooks(this, charge.getChargeId())
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<ShareBooks>() {
                            @Override
                            public void accept(ShareBooks shareBooks) throws Exception {
                                onShareBooksLoaded(shareBooks);
                            }

                            public void onShareBooksLoaded(ShareBooks shareBooks) {
                                if (shareBooks == null) {
                                    logger.d("getChargeShareBooks, ShareBooks get null!");
                                } else {
                                    TextView tvName = ((TextView) ViewFinder.find(rootView, R.id.books_type));
                                    // The shared book name goes into the same books_type view that
                                    // showDeleteBooksType fills for other records. The two never
                                    // both write, because that method skips type 6.
                                    tvName.setText(String.format("%s(共享账本)", shareBooks.getName()));
                                }
                            }
                        }));

                addDisposable(DataManager.getInstance().getShareBooksService()
                        .getMemberName(this, JZApp.getCurrentUser().getUserId(), charge.getUserId(), charge.getTypeId())
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                onMemberNameLoaded(s);
                            }

                            public void onMemberNameLoaded(String memberName) {
                                TextView tvMember = (TextView) ViewFinder.find(rootView, R.id.member);
                                tvMember.setText(memberName);
                            }
                        }));

                // For another user's record, shareStatus stays -1. updateActionButtons then takes
                // its first branch, which depends only on the owner check.
                if (charge.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                    addDisposable(DataManager.getInstance().getShareBooksService()
                            .getMemberStatus(this, charge.getBooksId(), charge.getUserId())
                            .compose(JZApp.workerSThreadChange())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    onShareStatusLoaded(integer);
                                }

                                public void onShareStatusLoaded(Integer result) {
                                    // Storing the status before the call matters, because
                                    // updateActionButtons reads the field rather than a parameter.
                                    shareStatus = result;
                                    updateActionButtons();
                                }
                            }));
                }

            }
        }
    }

    /**
     * Sets the modify, delete and tip views for type-6 records only; other records are left
     * unchanged. Ownership is checked first, so another user's record always gets the no-modify
     * tip whatever shareStatus holds.
     */
    private void updateActionButtons() {
        boolean isShareCharge = charge.getType() == 6;
        if (isShareCharge) {
            TextView tvModify = (TextView) ViewFinder.find(rootView, R.id.modify);
            View btnDel = ViewFinder.find(rootView, R.id.delete);
            TextView tvStatusTip = (TextView) ViewFinder.find(rootView, R.id.status_tip);

            if (!TextUtils.equals(charge.getUserId(), JZApp.getCurrentUser().getUserId())) {
                btnDel.setVisibility(View.GONE);
                tvModify.setVisibility(View.GONE);
                tvStatusTip.setVisibility(View.VISIBLE);
                tvStatusTip.setText(R.string.tipNoModifyOthersCharge);
            } else if (shareStatus == -1) {
                tvModify.setVisibility(View.GONE);
                btnDel.setVisibility(View.GONE);
                tvStatusTip.setVisibility(View.GONE);
            } else if (shareStatus != 0) {
                btnDel.setVisibility(View.GONE);
                tvModify.setVisibility(View.GONE);
                tvStatusTip.setVisibility(View.VISIBLE);
                tvStatusTip.setText(R.string.tipNoModifyExitCharge);
            } else {
                tvModify.setVisibility(View.VISIBLE);
                btnDel.setVisibility(View.VISIBLE);
                tvStatusTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws every field from the in-memory record. It is safe to call repeatedly from bus events
     * because it returns early when no record is loaded, and it cancels earlier Picasso loads
     * before starting new ones. The action button rules near the end can finish the activity for
     * some special records.
     */
    private void refreshView() {
        if (null == charge) return;
        JZImageView icon = (JZImageView) ViewFinder.find(rootView, R.id.type_icon);
        final TextView typeName = (TextView) ViewFinder.find(rootView, R.id.type_name);
        TextView money = (TextView) ViewFinder.find(rootView, R.id.money);
        TextView time = (TextView) ViewFinder.find(rootView, R.id.time);
        TextView detailTime = (TextView) ViewFinder.find(rootView, R.id.detail_time);
        TextView fundType = (TextView) ViewFinder.find(rootView, R.id.fund_type);
        TextView member = (TextView) ViewFinder.find(rootView, R.id.member);
        TextView memo = (TextView) ViewFinder.find(rootView, R.id.memo);

        View imgContainer = ViewFinder.find(rootView, R.id.charge_image_container);
        ImageView ivChargeImage1 = (ImageView) ViewFinder.find(rootView, R.id.charge_image1);
        ImageView ivChargeImage2 = (ImageView) ViewFinder.find(rootView, R.id.charge_image2);
        ImageView ivChargeImage3 = (ImageView) ViewFinder.find(rootView, R.id.charge_image3);
        ImageView ivChargeImage4 = (ImageView) ViewFinder.find(rootView, R.id.charge_image4);
        final Context context = asContext();
        CardView cardContent = (CardView) ViewFinder.find(rootView, R.id.card_content);
        final VoicePlayView voicePlayView = (VoicePlayView) ViewFinder.find(rootView, R.id.voice_control);
        final String voiceUrl = charge.getAudioUrl();
        // An audio url of four characters or fewer counts as no voice note, because the duration
        // prefix alone leaves no file part.
        if (voiceUrl != null && voiceUrl.length() > 4) {
            voicePlayView.setVisibility(View.VISIBLE);
            // the first four characters of the audio url hold the duration
            voicePlayView.setVoiceDuration(Integer.valueOf(voiceUrl.substring(0, 4)));
            // A locally cached file is preferred. Otherwise the player streams from AUDIO_BASE_URL
            // followed by the stored url, prefix included.
            addDisposable(DataManager.getInstance().getImageSaver().findCachedImageFile(this, voiceUrl)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<Optional<File>>() {
                        @Override
                        public void accept(Optional<File> fileOptional) throws Exception {
                            onVoiceFileLoaded(fileOptional);
                        }

                        public void onVoiceFileLoaded(Optional<File> fileOptional) throws Exception {
                            if (fileOptional.isPresent()) {
                                voicePlayView.setAudioUri(Uri.fromFile(fileOptional.get()));
                            } else {
                                voicePlayView.setAudioUri(Uri.parse(AppConfig.AUDIO_BASE_URL + voiceUrl));
                            }
                        }

                    }));

            // The delete request only reveals the tv_voice_delete prompt. The actual deletion
            // happens when that prompt is clicked, in onClick. Another user's voice note gets a
            // toast instead.
            voicePlayView.setOnDeleteClickListener(new VoicePlayView.OnDeleteClickListener() {
                @Override
                public void onDelete() {
                    if (!TextUtils.equals(charge.getUserId(), JZApp.getCurrentUser().getUserId())) {
                        Toast.makeText(activity, "共享账本不可删除他人语音哦！", Toast.LENGTH_SHORT).show();
                    } else {
                        ViewFinder.find(rootView, R.id.tv_voice_delete).setVisibility(View.VISIBLE);
                        voiceDeleteShown = true;
                    }
                }
            });
        } else {
            voicePlayView.setVisibility(View.GONE);
        }

        int bgColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_bg_dialog");
        // A value of -1 from the skin manager is treated as "no skin color", and the card falls
        // back to the app's own color resource.
        cardContent.setCardBackgroundColor(bgColor == -1 ? android.support.v4.content.ContextCompat.getColor(context, R.color.skin_color_bg_dialog) : bgColor);

        boolean isShareCharge = charge.getType() == 6;
        UserBillType userBillType = charge.getUserBillType();
        if (userBillType != null) {
            // Normal bills, and special bills marked as old match accounts, get 3dp padding and a
            // tinted icon. Other special bills get only a background color with their icon.
            if (!userBillType.isSpecialBill() || userBillType.isOldMatchAccount()) {
                int padding = AppUtils.dpToPx(context, 3.0F);
                icon.setPadding(padding, padding, padding, padding);
                icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(userBillType.getIcon())
                        .setIconColor(userBillType.getColor()).setBgColor(userBillType.getColor()));
            } else {
                icon.setImageState(new JZImageView.ImageStateBuilder().setBgColor(userBillType.getColor()).setIcon(userBillType.getIcon()));
            }
        }
        String billId = charge.getBillId();
        // Bill ids 3 and 4 use the two accounts of a transfer as the title. The paired charges are
        // fetched and merged, and the title reads "out account 转至 in account".
        if ("3".equals(billId) || "4".equals(billId)) {
            addDisposable(DataManager.getInstance().getChargeRepository().getTransferCharges(context, charge.getChargeId())
                    .map(new Function() {
                        @Override
                        public Object apply(Object o) throws Exception {
                            return mergeTransferCharges((UserCharge[]) o);
                        }

                        public FundTransferMergeData mergeTransferCharges(UserCharge[] userCharge) throws Exception {
                            // A null or too short array is turned into a RuntimeException. That
                            // exception reaches the error consumer below, which shows its message
                            // as a toast.
                            if (userCharge == null || userCharge.length < 2) {
                                throw new RuntimeException("Could not find pair transfer charge->" + charge);
                            }
                            return new FundTransferMergeData(userCharge[0], userCharge[1], userCharge[2]);
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<FundTransferMergeData>() {
                        @Override
                        public void accept(FundTransferMergeData transferMergeData) throws Exception {
                            onTransferMergeLoaded(transferMergeData);
                        }

                        public void onTransferMergeLoaded(FundTransferMergeData transferMergeData) throws Exception {
                            String name = transferMergeData.getOutCharge().getFundAccount().getAccountName()
                                    + "转至"
                                    + transferMergeData.getInCharge().getFundAccount().getAccountName();
                            typeName.setText(name);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onTransferMergeFailed(throwable);
                        }

                        public void onTransferMergeFailed(Throwable e) throws Exception {
                            showToast(e.getMessage());
                            logger.d("find pair fund transform UserCharge failed!", e);
                        }
                    }));
        } else if ("1".equals(billId) || "2".equals(billId)) {
            // Bill ids 1 and 2 get a fixed title instead of the bill type name.
            typeName.setText("余额变更");
        } else {
            typeName.setText(null == userBillType ? null : userBillType.getName());
        }

        // Type-0 bills show money as is, and every other type shows it negated. This line reads
        // getUserBillType without the null check used above.
        money.setText(AppUtils.formatMoneyGrouped(charge.getUserBillType().getType() == 0 ? charge.getMoney() : -charge.getMoney()));
        time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));
        detailTime.setText(charge.getDetailTime());
        // The fund account row shows for non-shared records and for the current user's own shared
        // records. It is hidden for other members' shared records.
        if (!isShareCharge || JZApp.getCurrentUserId().equals(charge.getUserId())) {
            ViewFinder.find(rootView, R.id.fund_type_container).setVisibility(View.VISIBLE);
            fundType.setText(charge.getFundAccount().getAccountName());
        } else {
            ViewFinder.find(rootView, R.id.fund_type_container).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(charge.getAddress())) {
            // The address is stored as "short;long" and shown as "long short". For example, "A;B"
            // displays "B A". An address with no ';' hides the location row, as an empty address
            // does.
            int index = charge.getAddress().indexOf(';');
            if (index != -1) {
                ViewFinder.find(rootView, R.id.location_container).setVisibility(View.VISIBLE);
                String shortLocation = charge.getAddress().substring(0, index);
                String longLocation = charge.getAddress().substring(index + 1, charge.getAddress().length());
                TextView loction = (TextView) ViewFinder.find(rootView, R.id.location);
                loction.setText(longLocation + " " + shortLocation);
            } else {
                ViewFinder.find(rootView, R.id.location_container).setVisibility(View.GONE);
            }
        } else {
            ViewFinder.find(rootView, R.id.location_container).setVisibility(View.GONE);
        }
        if (charge.isSpecialTypeCharge()) {
            ViewFinder.find(rootView, R.id.member_container).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.member_container).setVisibility(View.VISIBLE);
            // Shared records show "我" only when the current user owns them. Otherwise the builder
            // stays empty, and the member text set by loadShareInfo is kept.
            StringBuilder membersName = new StringBuilder();
            if (isShareCharge) {
                if (JZApp.getCurrentUser().getUserId().equals(charge.getUserId())) {
                    membersName.append("我");
                }
            } else {
                if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                    membersName.append("我");
                } else {
                    // Each member name is followed by a comma, and the last comma is then removed.
                    // For example, members A and B give "A,B,", which becomes "A,B". This runs
                    // only when the list is non-empty, so the deleteCharAt always has a character
                    // to remove.
                    for (MemberCharge memberCharge : charge.getMemberCharges()) {
                        membersName.append(memberCharge.getMember().getName()).append(",");
                    }
                    membersName.deleteCharAt(membersName.length() - 1);
                }
            }

            if (membersName.length() > 0)
                member.setText(membersName);
        }

        // Old match-account records show a fixed memo chosen by whether the bill id is "1", in
        // place of the stored memo.
        if (null != userBillType && userBillType.isOldMatchAccount()) {
            memo.setText(
                    "1".equals(billId) ? "平账收入" : "平账支出");
            memo.setVisibility(View.VISIBLE);
        } else {
            memo.setVisibility(TextUtils.isEmpty(charge.getMemo()) ? View.GONE : View.VISIBLE);
            memo.setText(charge.getMemo());
        }
        // Cancelling every load tagged with this class stops an earlier redraw's images from
        // landing after the views are reset below.
        Picasso.with(asContext()).cancelTag(ChargeDetailActivity.class);
        if (TextUtils.isEmpty(charge.getImgUrl())) {
            imgContainer.setVisibility(View.GONE);
            ivChargeImage1.setImageResource(0);
            ivChargeImage2.setImageResource(0);
            ivChargeImage3.setImageResource(0);
            ivChargeImage4.setImageResource(0);
        } else {
            imgContainer.setVisibility(View.VISIBLE);
            loadImages();
        }

        // Decides the action buttons. Special records with bill id 1, 2, 27 or 28 can only be
        // deleted, and their books row is hidden. Special transfer records close this screen.
        // Shared records defer to updateActionButtons. Sample records hide both buttons and show
        // the sample mark. An installment status of 1 hides both buttons.
        if (charge.isSpecialTypeCharge() && ("1".equals(billId) || "2".equals(billId)
                || "27".equals(billId) || "28".equals(billId))) {
            ViewFinder.find(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.modify).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (charge.isSpecialTypeCharge() && ("3".equals(billId)
                || "4".equals(billId))) {
            finish();
        } else if (isShareCharge) {
            updateActionButtons();
        } else {
            if (isSampleData) {
                ViewFinder.find(rootView, R.id.delete).setVisibility(View.GONE);
                ViewFinder.find(rootView, R.id.modify).setVisibility(View.GONE);
                ViewFinder.find(rootView, R.id.sample_data_curve_mark).setVisibility(View.VISIBLE);
            } else {
                boolean isFromInstallment = this.installmentStatus == 1;
                ViewFinder.find(rootView, R.id.delete).setVisibility(isFromInstallment ? View.GONE : View.VISIBLE);
                ViewFinder.find(rootView, R.id.modify).setVisibility(isFromInstallment ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The record's own imgUrl always comes first, followed by each extra image from the images
     * service in order. The url at index i goes to the ith of the four image views, matching the
     * indexes onClick passes to ChargeImageActivity. Views without a url are hidden.
     */
    private void loadImages() {
        addDisposable(DataManager.getInstance().getUserImagesService()
                .getChargeImages(this, charge.getChargeId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> userImages) throws Exception {
                        onImagesLoaded(userImages);
                    }

                    public void onImagesLoaded(List<UserImages> images) throws Exception {
                        List<String> imageUrls = new ArrayList<>(4);
                        imageUrls.add(charge.getImgUrl());
                        for (UserImages image : images) {
                            imageUrls.add(image.getImageUrl());
                        }
                        ImageView[] imageViews = new ImageView[]{ViewFinder.find(rootView, R.id.charge_image1),
                                ViewFinder.find(rootView, R.id.charge_image2),
                                ViewFinder.find(rootView, R.id.charge_image3),
                                ViewFinder.find(rootView, R.id.charge_image4)};
                        int i = 0;
                        for (; i < imageUrls.size(); i++) {
                            loadImage(imageUrls.get(i), imageViews[i]);
                        }

                        for (int j = imageUrls.size(); j < imageViews.length; j++) {
                            imageViews[j].setVisibility(View.GONE);
                        }
                    }
                }));
    }

    /**
     * The tag lets refreshView and onDestroy cancel these loads as a group. With fit plus
     * onlyScaleDown, an image is shrunk to the view size but never enlarged.
     */
    private void loadImage(String url, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        Picasso.with(asContext())
                .load(ImageUtils.getImageUri(this, url))
                .onlyScaleDown()
                .fit()
                .tag(ChargeDetailActivity.class)
                .into(imageView);
    }

    @Override
    protected void onStop() {
        // Hides a pending voice delete prompt, so it is not still showing when the user comes
        // back.
        if (voiceDeleteShown) {
            ViewFinder.find(rootView, R.id.tv_voice_delete).setVisibility(View.GONE);
            voiceDeleteShown = false;
        }
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and stops any image load still pending for this screen.
        Picasso.with(asContext()).cancelTag(ChargeDetailActivity.class);
    }

    private void onBillChanged(BillChangedEvent event) {
        // Only events about this record are handled; any other action value reloads it from
        // storage. This uses charge without a null check, so the record is expected to be loaded
        // before such an event arrives.
        if (null != event.charge && event.charge.getChargeId().equals(charge.getChargeId())) {
            // action 2: the charge was deleted
            if (event.action == 2) {
                this.finish();
            } else {
                loadCharge();
            }
        }
    }

    /**
     * Only the positive button goes on to deleteCharge. Both buttons dismiss the dialog first.
     */
    private void confirmDelete() {
        new ConfirmDialog(this)
                .setMessage("是否确定要删除该项记录？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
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
     * Checks first whether the record is linked to an installment. A linked record is blocked and
     * the user is sent to the installment warning; otherwise the record is deleted right away.
     */
    private void deleteCharge() {
        addDisposable(DataManager.getInstance().getInstallmentChargeService()
                .hasChargeRelation(asContext(), charge.getChargeId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean needBlockDel) throws Exception {
                        onDeleteCheck(needBlockDel);
                    }

                    public void onDeleteCheck(Boolean needBlockDel) throws Exception {
                        if (needBlockDel) {
                            showInstallmentDeleteWarning();
                        } else {
                            deleteChargeRecord();
                        }
                    }
                }));
    }

    private void showInstallmentDeleteWarning() {
        // The dialog is built on the current top activity rather than on this one. Its message
        // names the record's bill type.
        new ConfirmDialog(BaseActivity.getTopActivity())
                .setMessage(String.format("“%s”已进行交易分期，不可删除，请先删除此分期再删除流水。", charge.getUserBillType().getName()))
                .setPositiveButton("去删除分期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openInstallmentEditor();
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
     * Rebuilds everything the installment editor needs from storage: the record, the credit
     * details of its fund account, the repayment tied to the record, and that repayment's
     * installment list. The blockingGet calls run inside flatMap, on whatever thread the composed
     * transformer uses for upstream work. A missing record, credit or repayment throws
     * NoSuchElementException, and the error consumer only logs it.
     */
    private void openInstallmentEditor() {
        final DataManager dataManager = DataManager.getInstance();
        dataManager.getChargeRepository().getChargeDetail(asContext(), charge.getChargeId())
                .flatMap(new Function<Optional<UserCharge>, SingleSource<Intent>>() {
                    @Override
                    public SingleSource<Intent> apply(Optional<UserCharge> optional) throws Exception {
                        return buildInstallmentIntent(optional);
                    }

                    public SingleSource<Intent> buildInstallmentIntent(Optional<UserCharge> optional) throws Exception {
                        UserCharge userCharge = optional.orNull();
                        if (userCharge == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        FundAccount fundAccount = userCharge.getFundAccount();
                        CreditExtra creditExtra = dataManager.getCreditExtraService()
                                .getCreditByFundId(asContext(), fundAccount.getFundId())
                                .blockingGet()
                                .orNull();
                        CreditRepayment repayment = dataManager.getCreditRepaymentService()
                                .getRepaymentByChargeId(asContext(), userCharge.getChargeId())
                                .blockingGet()
                                .orNull();
                        if (creditExtra == null || repayment == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        List<InstallmentCharge> installmentItems = dataManager.getInstallmentChargeService()
                                .getInstallmentCharges(asContext(), JZApp.getCurrentUserId(), fundAccount.getFundId(),
                                        repayment.getRepaymentId())
                                .blockingGet();
                        // The repayment month is formatted with the app's month format before it
                        // is passed to the editor.
                        String repaymentMonth = DateUtils.getMonthFormat().format(repayment.getRepaymentMonth());
                        Intent installmentIntent = ChargeInstallmentActivity.createIntent(asContext(),
                                repaymentMonth, fundAccount, creditExtra, repayment,
                                (ArrayList<InstallmentCharge>) installmentItems);
                        return Single.just(installmentIntent);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        startIntent(intent);
                    }

                    public void startIntent(Intent intent) throws Exception {
                        asContext().startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("open installment editor failed!", throwable);
                    }
                });
    }

    /**
     * Uses the count returned by the repository as the success test: above zero counts as deleted.
     * On success, a BillChangedEvent with action 2 goes to the bus, so other screens, and this
     * one's onBillChanged, see the deletion. A zero count and an error both show the failure
     * toast.
     */
    private void deleteChargeRecord() {
        addDisposable(DataManager.getInstance().getChargeRepository().deleteChargeRecord(getApplicationContext(), charge)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onChargeDeleted(integer);
                    }

                    public void onChargeDeleted(Integer integer) {
                        if (integer > 0) {
                            showToast("已删除");
                            // The event must be posted before finish, so that listeners still
                            // receive the deleted record.
                            JZApp.getEBus().post(new BillChangedEvent(charge, 2));
                            finish();
                        } else {
                            showToast("删除失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDeleteFailed(throwable);
                    }

                    public void onDeleteFailed(Throwable e) {
                        showToast("删除失败！");
                    }
                }));
    }

    /**
     * Every id registered in onCreate is handled here. The four image ids open ChargeImageActivity
     * at positions 0 to 3, the same order loadImages uses to fill them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                if(isSampleData) {
                    showToast("样例数据不可删除哦");
                } else {
                    confirmDelete();
                }
                break;
            case R.id.modify:
                // Editing is refused for sample data and for a record not yet loaded. Special
                // records only log and stay on this screen; other records open AddRecordActivity
                // for a result.
                if (null != charge && !isSampleData) {
                    if (charge.isSpecialTypeCharge()) {
                        logger.d("open special userCharge detail!");
                    } else {
                        startActivityForResult(AddRecordActivity.createWithChargeId(
                                this, charge.getChargeId()),REQUEST_CODE_EDIT);
                    }
                }else {
                    showToast("样例数据不可删除哦");
                }
                break;
            case R.id.charge_image1:
                startActivity(
                        ChargeImageActivity.newIntentForChargeAt(this,
                                charge.getChargeId(), null, 0));
                break;
            case R.id.charge_image2:
                startActivity(
                        ChargeImageActivity.newIntentForChargeAt(this,
                                charge.getChargeId(), null, 1));
                break;
            case R.id.charge_image3:
                startActivity(
                        ChargeImageActivity.newIntentForChargeAt(this,
                                charge.getChargeId(), null, 2));
                break;
            case R.id.charge_image4:
                startActivity(
                        ChargeImageActivity.newIntentForChargeAt(this,
                                charge.getChargeId(), null, 3));
                break;
            // A tap anywhere on the root dismisses the voice delete prompt, if one is showing.
            case R.id.rootView:
                if (voiceDeleteShown) {
                    ViewFinder.find(rootView, R.id.tv_voice_delete).setVisibility(View.GONE);
                    voiceDeleteShown = false;
                }
                break;
            case R.id.tv_voice_delete:
                ViewFinder.find(rootView, R.id.tv_voice_delete).setVisibility(View.GONE);
                deleteVoice();
                break;
        }
    }

    /**
     * A result above zero clears the in-memory audio url and hides the player. It then posts a
     * DataChangedEvent2 so listeners refresh, and schedules a delayed sync. A zero result does
     * nothing visible; an error logs and shows an application-level toast.
     */
    private void deleteVoice() {
        DataManager.getInstance().getChargeRepository().deleteVoiceItemCharge(activity, charge.getChargeId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onVoiceDeleted(integer);
                    }

                    public void onVoiceDeleted(Integer result) throws Exception {
                        if (result > 0) {
                            charge.setAudioUrl("");
                            ViewFinder.find(rootView, R.id.voice_control).setVisibility(View.GONE);
                            JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                            showToast("删除录音成功!");
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onVoiceDeleteFailed(throwable);
                    }
                    public void onVoiceDeleteFailed(Throwable e) throws Exception {
                        logger.d("deleteVoiceItemCharge failed!", e);
                        ToastUtil.makeText(asContext().getApplicationContext(), "删除录音失败！", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the edit request is consumed here, and a successful edit closes this detail screen.
        // Every other request code goes to the superclass.
        if(requestCode == REQUEST_CODE_EDIT) {
            if(resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the page background. An external skin uses the skin's drawable, then the saved custom
     * background uri, then the default charge detail drawable. Without an external skin, the
     * default drawable is used directly.
     */
    @Override
    public void updateBackground() {
        ViewGroup list = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
        // With swipe-back enabled, the visible content sits one level deeper inside the decor
        // child, so the background goes on that inner view.
        View content = isSwipeBackEnabled() ? list.getChildAt(0) : list;
        if (SkinManager.getInstance().isExternalSkin()) {
            Drawable drawable = SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_activity");
            String uriStr = UserPrefs.getString(this, "SP_CUSTOM_BG_URI");
            if (drawable == null && !TextUtils.isEmpty(uriStr)) {
                drawable = SkinBgHelper.loadDrawable(this, (Uri.parse(uriStr)));
            }
            if (drawable == null) {
                drawable = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.bg_charge_detail);
            }
            // Only bitmap drawables can be blurred, at a scale of 0.25 and a radius of 5. Any
            // other drawable, or blur turned off, uses the drawable as is. Either way the result
            // is kept in background.
            if (isBlurBackground() && (drawable instanceof BitmapDrawable)) {
                Bitmap srcBmp = ((BitmapDrawable) drawable).getBitmap();
                background = new BitmapDrawable(AppUtils.blurBitmap(this, srcBmp, 0.25f, 5));
                content.setBackgroundDrawable(background);
            } else {
                background = drawable;
                content.setBackgroundDrawable(drawable);
            }
        } else {
            content.setBackgroundResource(R.drawable.bg_charge_detail);
        }
    }

}
