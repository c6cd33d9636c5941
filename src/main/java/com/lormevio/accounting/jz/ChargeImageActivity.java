/*
 * Shows record images full-screen in a ViewPager, in one of two modes chosen by whether a
 * non-empty charge id extra is present. Charge mode (chargeType 0) loads the current user's
 * charges that have images for the given books and expands each charge into one page per attached
 * image. It then jumps to the requested charge plus a focus offset. Image-list mode shows a passed
 * list of UserImages for a LoanOwed record (type 1) or an ExpenseCharge record (type 2), together
 * with an amount and a bill name. updateTitle sets the toolbar to the date of the current page or
 * of the record, and hides the toolbar when the adapter reports the title as invisible. Saving
 * looks up the URL, date and memo for the record type, then writes the bitmap to MediaStore off
 * the main thread.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeImagePagerAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.event.IntHolder;
import com.lormevio.accounting.event.ParcelableHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.UserImagesDao;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.StatusBarUtils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 流水大图展示界面：普通流水的图片，或借还、报销记录的多张图片
 */
public class ChargeImageActivity extends BaseActivity {

    /**
     * The extra keys are private, so intents for this screen are built only through the static
     * factory methods below.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String EXTRA_FOCUS_IMG_IDX = "PARAM_FOCUS_IMG_IDX";
    private static final String EXTRA_UIS = "PARAM_UIS";
    private static final String EXTRA_DETAIL = "PARAM_DETAIL";
    private static final String EXTRA_MONEY = "PARAM_MONEY";
    private static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    private static final String EXTRA_CUR_POS = "PARAM_CUR_POS";
    private Toolbar toolbar;
    private ViewPager pager;
    private Bitmap bitmap;
    private ChargeImagePagerAdapter imageAdapter;
    /**
     * The loan or expense record in image-list mode. It stays null in charge mode.
     */
    private Parcelable detail;
    private ArrayList<Parcelable> images;
    private double money;
    private String billName;
    // 区分类型chargeType   0 流水nothing，1 借出借入loan，2 报销reim
    private int chargeType;
    /**
     * True when a non-empty charge id was passed, which selects charge mode.
     */
    private boolean hasCharge;

    /**
     * Only the charge id is set. loadChargeImages therefore receives a null booksId, and the focus
     * index defaults to 0.
     */
    public static Intent newIntentForChargeItem(Context context, ChargeItemData data) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, data.getChargeId());
        return intent;
    }

    /**
     * The list is written under EXTRA_UIS twice. The later putParcelableArrayListExtra replaces
     * the value from the first call.
     */
    public static Intent newIntentForImages(Context context, ArrayList<UserImages> userImages,
                                            int position, Parcelable detail, Double money, String
                                                    billName) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_UIS, userImages);
        intent.putExtra(EXTRA_DETAIL, detail);
        intent.putParcelableArrayListExtra(EXTRA_UIS, userImages);
        intent.putExtra(EXTRA_CUR_POS, position);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        intent.putExtra(EXTRA_MONEY, money);
        return intent;
    }

    /**
     * Opens charge mode on the first image of the charge (focus offset 0).
     */
    public static Intent newIntentForCharge(Context context, String chargeId, String booksId) {
        return newIntentForChargeAt(context, chargeId, booksId, 0);
    }

    public static Intent newIntentForChargeAt(Context context, String chargeId, String booksId,
                                              int focusIdx) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        intent.putExtra(EXTRA_FOCUS_IMG_IDX, focusIdx);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        hasCharge = !TextUtils.isEmpty(chargeId);
        if (hasCharge) {
            // The focus offset is counted from the charge's own first page in the expanded list.
            int focusImgIdx = getIntent().getIntExtra(EXTRA_FOCUS_IMG_IDX, 0);
            chargeType = 0;
            initViews();
            loadChargeImages(chargeId, getIntent().getStringExtra(EXTRA_BOOKS_ID), focusImgIdx);
        } else {
            detail = getIntent().getParcelableExtra(EXTRA_DETAIL);
            images = getIntent().getParcelableArrayListExtra(EXTRA_UIS);
            money = getIntent().getDoubleExtra(EXTRA_MONEY, 0.0);
            billName = getIntent().getStringExtra(EXTRA_BILL_NAME);
            // If detail is neither record type, chargeType keeps its field default of 0.
            if (detail instanceof ExpenseCharge) {
                chargeType = 2;
            } else if (detail instanceof LoanOwed) {
                chargeType = 1;
            }
            // initViews creates imageAdapter and pager, so it has to run before they are
            // used below.
            initViews();
            int curPos = getIntent().getIntExtra(EXTRA_CUR_POS, 0);
            updateTitle();
            imageAdapter.setItems(images);
            imageAdapter.setDetail(detail, money, billName);
            pager.setCurrentItem(curPos);
        }
        // This subscription runs in both modes. IntHolder events are matched but do nothing.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof IntHolder) {

                } else if (event instanceof ParcelableHolder) {
                    final ParcelableHolder holder = (ParcelableHolder) event;
                    // A true flag opens the save dialog for the carried item. A false flag only
                    // refreshes the title and the toolbar visibility.
                    if (holder.flag) {
                        showSaveDialog(holder.parcelable);
                    } else {
                        updateTitle();
                    }
                }
            }
        }));
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // For loan and expense records the title is that record's date. In charge mode,
        // updateTitle sets it per page instead.
        if (detail != null) {
            if (chargeType == 1) {
                LoanOwed owed = (LoanOwed) detail;
                toolbar.setTitle(owed == null ? "" : DateFormat.getDateInstance()
                        .format(owed.getLoanOwedDate()));
            } else if (chargeType == 2) {
                ExpenseCharge charge = (ExpenseCharge) detail;
                toolbar.setTitle(charge == null ? "" : DateFormat.getDateInstance()
                        .format(charge.getPayDate()));
            }
        }
        setSupportActionBar(toolbar);
        // mutate gives this icon its own drawable state, so the white tint does not carry over to
        // other users of the same drawable.
        Drawable drawable = toolbar.getNavigationIcon().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        toolbar.setTitleTextColor(Color.WHITE);
        imageAdapter = new ChargeImagePagerAdapter(this);
        pager.setAdapter(imageAdapter);
        // Each page change refreshes the title. With 5 pages, the last-page toast appears when
        // position 4 is selected.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
                if (position == imageAdapter.getCount() - 1) {
                    showToast("已经是最后一张咯");
                }
            }
        });
        StatusBarUtils.setStatusBarStyle(getWindow(), false);
        // The download button saves whatever item backs the currently shown page.
        findViewById(R.id.download_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parcelable chargeItem = imageAdapter.getItemAt(pager.getCurrentItem());
                saveImage(chargeItem);
            }
        });
    }

    /**
     * Both buttons dismiss the dialog. Only the save button writes the image first.
     */
    private void showSaveDialog(final Parcelable image) {
        final BaseBottomDialog dialog = new BaseBottomDialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_save_to_album);
        dialog.findViewById(R.id.save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage(image);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * In charge mode the item itself is a UserCharge that carries the URL, date and memo. In types
     * 1 and 2 only the URL comes from the UserImages, while the date and memo come from the detail
     * record. A null item still reaches saveImageToAlbum with a null URL.
     */
    private void saveImage(Parcelable image) {
        String imageUrl = null;
        Date date = null;
        String memo = null;
        if (chargeType == 0) {
            UserCharge charge = (UserCharge) image;
            if (charge != null) {
                imageUrl = charge.getImgUrl();
                date = charge.getDate();
                memo = charge.getMemo();
            }
        } else if (chargeType == 1) {
            UserImages userImages = (UserImages) image;
            LoanOwed owed = (LoanOwed) detail;
            if (userImages != null) {
                imageUrl = userImages.getImageUrl();
            }
            date = owed.getLoanOwedDate();
            memo = owed.getMemo();
        } else if (chargeType == 2) {
            UserImages userImages = (UserImages) image;
            ExpenseCharge charge = (ExpenseCharge) detail;
            if (userImages != null) {
                imageUrl = userImages.getImageUrl();
            }
            date = charge.getPayDate();
            memo = charge.getMemo();
        }
        saveImageToAlbum(imageUrl, date, memo);
    }

    /**
     * Picasso's get() loads the bitmap synchronously, so the work runs in Single.create and is
     * scheduled by workerSIOThreadChange. insertImage uses the date as "yyyy-MM-dd" for the title
     * and the memo for the description. It counts as saved when the returned URI string is
     * non-null. Thrown errors are caught by the error consumer, which shows the failure toast and
     * logs.
     */
    private void saveImageToAlbum(final String imageUrl, final Date date, final String memo) {
        addDisposable(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                Uri uri = ImageUtils.getSyncImageUri(asContext(), imageUrl);
                Picasso picasso = Picasso.with(asContext());
                Bitmap bitmap = picasso.load(uri).get();
                java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale
                        .getDefault());
                emitter.onSuccess(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, format
                        .format(date), memo) != null);
            }
        }).compose(JZApp.<Boolean>workerSIOThreadChange()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean saved) throws Exception {
                showToast(saved ? "已保存到相册" : "保存失败");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("保存失败");
                logger.d("saveImageToAlbum failed!", throwable);
            }
        }));
    }

    /**
     * In charge mode every page can belong to a different charge, so the date is taken from the
     * current page's UserCharge. Loan and expense modes always show the record's date. Toolbar
     * visibility is synced even when the title is not set.
     */
    private void updateTitle() {
        if (imageAdapter.isTitleVisible()) {
            if (chargeType == 0) {
                UserCharge image = (UserCharge) imageAdapter.getItemAt(pager.getCurrentItem());
                toolbar.setTitle(image == null ? "" : DateFormat.getDateInstance().format(image
                        .getDate()));
            } else if (chargeType == 1) {
                LoanOwed owed = (LoanOwed) detail;
                toolbar.setTitle(owed == null ? "" : DateFormat.getDateInstance().format(owed
                        .getLoanOwedDate()));
            } else if (chargeType == 2) {
                ExpenseCharge charge = (ExpenseCharge) detail;
                toolbar.setTitle(charge == null ? "" : DateFormat.getDateInstance().format
                        (charge.getPayDate()));
            }
        }
        toolbar.setVisibility(imageAdapter.isTitleVisible() ? View.VISIBLE : View.GONE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    /**
     * Builds the page list as each charge followed by one clone per attached image, with imgUrl
     * set to that image. For example, charge A with two images and charge B with none gives A, A1,
     * A2, B. blockingGet waits for each image query in turn inside the mapping function.
     */
    private void loadChargeImages(final String chargeId, String booksId, final int focusImgIdx) {
        final Context context = getApplicationContext();
        addDisposable(DataManager.getInstance().getChargeRepository().getImageCharges(this,
                JZApp.getCurrentUser().getUserId(), booksId).map(new Function<List<UserCharge>,
                List<UserCharge>>() {
            @Override
            public List<UserCharge> apply(List<UserCharge> charges) throws Exception {
                List<UserCharge> all = new ArrayList<>(charges.size());
                final UserImagesDao uis = DataManager.getInstance().getUserImagesService();
                for (UserCharge charge : charges) {
                    all.add(charge);
                    List<UserImages> images = uis.getChargeImages(context, charge.getChargeId()).blockingGet();
                    for (UserImages img : images) {
                        UserCharge copy = charge.clone();
                        copy.setImgUrl(img.getImageUrl());
                        all.add(copy);
                    }
                }
                return all;
            }
        })
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        // idx counts the entries before the first entry with the charge id, then
                        // adds the focus offset. With A, A1, A2, B and focus 2 on A, idx is 2,
                        // which is A2. A focus of 3 would give 3, which is B's page.
                        int idx = 0;
                        for (UserCharge charge : charges) {
                            if (TextUtils.equals(charge.getChargeId(), chargeId)) {
                                idx += focusImgIdx;
                                break;
                            }
                            idx++;
                        }
                        // An id that is not found leaves idx equal to the list size. An offset
                        // past the end also reaches this check. Both cases fall back to page 0.
                        if (idx >= charges.size()) {
                            logger.d("focus charge image not found!!!!!!");
                            idx = 0;
                        }
                        // The entries are copied into a List<Parcelable> because a
                        // List<UserCharge> cannot be passed where that type is expected.
                        List<Parcelable> list = new ArrayList<>();
                        list.addAll(charges);
                        imageAdapter.setItems(list);
                        // The jump is made without animation. updateTitle is called directly
                        // because onPageSelected does not fire when idx is 0 and the page does not
                        // change.
                        pager.setCurrentItem(idx, false);
                        updateTitle();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A load failure is only logged, so the pager stays empty.
                        logger.d("loadChargeImages failed!", throwable);
                    }
                }));
    }
}
