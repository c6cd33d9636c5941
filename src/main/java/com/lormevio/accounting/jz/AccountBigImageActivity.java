/*
 * Shows one charge image full screen and lets the user replace it from the camera or an album,
 * delete it, or hand it back to the caller. The image comes either from an Intent data Uri, which
 * hides the operation bar, or from an image name that ImageUtils.getSyncImageUri resolves to a
 * Uri. Replacement follows the path onActivityResult → saveImage → the image saver → imageName
 * updated → loadImage. The fields imageName, imageUri and saving are shared by these steps. Save
 * and delete end the screen with an Intent under RESULT_IMAGE_NAME: the current name on save, null
 * on delete.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.IOException;
import java.util.List;

public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result extra key. The caller reads the current imageName here after save, or an explicit
     * null after delete.
     */
    public static final String RESULT_IMAGE_NAME = "RESULT_IMAGE_NAME";

    /**
     * 打开相册选择的参数
     */
    private static final int REQUEST_PICK_IMAGE = 4706;
    private Logger logger = new Logger();
    private ImageView imageView;
    /**
     * Set from the start of saveImage until its success or error callback runs. While it is set,
     * the save button shows a toast instead of finishing.
     */
    private boolean saving;

    private static final String PARAM_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String PARAM_AUTO_ACCOUNT_ID = "PARAM_AUTO_ACCOUNT_ID";
    private static final String PARAM_IMAGE_NAME = "PARAM_IMAGE_NAME";

    private String imageName;
    private String chargeId;
    /**
     * When set, loadImage loads this Uri directly. When null, loadImage resolves it from imageName
     * and caches it here. saveImage clears it so the new name gets resolved.
     */
    private Uri imageUri;
    private BaseBottomDialog pickerDialog;
    private String autoConfigId;
    /**
     * Decides whether onSaveInstanceState stores autoConfigId or chargeId.
     */
    private boolean fromAutoAccount;

    /**
     * Intent for an existing charge. It carries no data Uri, so the operation bar stays visible.
     */
    public static Intent createIntent(Context context, String chargeId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(PARAM_IMAGE_NAME, imageName);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * Intent for an auto-account config. A non-empty configId makes loadIntentData set
     * fromAutoAccount.
     */
    public static Intent createAutoAccountIntent(Context context, String configId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(PARAM_IMAGE_NAME, imageName);
        intent.putExtra(PARAM_AUTO_ACCOUNT_ID, configId);
        return intent;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_img);
        imageView = (ImageView) findViewById(R.id.image);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.image_change).setOnClickListener(this);
        findViewById(R.id.delete_container).setOnClickListener(this);
        findViewById(R.id.image_save).setOnClickListener(this);
        // A saved state restores the ids, the image name and imageUri, but fromAutoAccount is
        // not part of it, so after re-creation it starts as false.
        if (savedInstanceState == null) {
            loadIntentData(getIntent());
        } else {
            chargeId = savedInstanceState.getString("mChargeId");
            imageName = savedInstanceState.getString("mImageName");
            autoConfigId = savedInstanceState.getString("mAutoConfigId");
            imageUri = savedInstanceState.getParcelable("mImageUri");
            if (imageUri != null && imageName == null) {
                findViewById(R.id.rl_operate).setVisibility(View.GONE);
            }
            loadImage();
        }
        // Every ChargeEvent posted on the app bus while this screen lives is passed to
        // onChargeChanged.
        addDisposable(JZApp.getEBus().ofType(ChargeEvent.class)
                .subscribe(new Consumer<ChargeEvent>() {
                    @Override
                    public void accept(ChargeEvent chargeEvent) {
                        onChargeChanged(chargeEvent);
                    }
                }));
    }

    /**
     * Reloads when the event has no image name, or when it names a substring of the current name;
     * for example, event "abc" matches "abc.webp". If imageName is null and the event names an
     * image, nothing is reloaded.
     */
    public void onChargeChanged(ChargeEvent event) {
        //重新加载图片
        if (event.imageName == null) {
            loadImage();
        } else if (imageName != null && imageName.contains(event.imageName)) {
            loadImage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Fields are read from the new Intent before super runs, and the image is reloaded at
        // once.
        loadIntentData(intent);
        super.onNewIntent(intent);
    }

    private void loadIntentData(Intent intent) {
        // With a data Uri, the charge and config extras are not read, so earlier values stay. The
        // operation bar is also hidden, so change, delete and save can't be reached.
        imageUri = intent.getData();
        if (imageUri == null) {
            chargeId = intent.getStringExtra(PARAM_CHARGE_ID);
            imageName = intent.getStringExtra(PARAM_IMAGE_NAME);
            autoConfigId = intent.getStringExtra(PARAM_AUTO_ACCOUNT_ID);
            fromAutoAccount = !TextUtils.isEmpty(autoConfigId);
        } else {
            findViewById(R.id.rl_operate).setVisibility(View.GONE);
        }
        loadImage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.image_save:
                // Blocks finishing while a replacement is still being stored, so the returned name
                // is never the one being overwritten.
                if (saving) {
                    showToast("保存图片中，请稍后...");
                } else {
                    //流水图片下载点击次数
                    EventTracker.onEvent(asContext(), "user_charge_download", "流水图片下载");
                    // After a replacement, this is the saved name with ".webp" appended, not the
                    // name the screen was opened with.
                    Intent data = new Intent();
                    data.putExtra(RESULT_IMAGE_NAME, imageName);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case R.id.image_change:
                showPictureDialog();
                break;
            case R.id.delete_container:
                // Delete is told apart from save only by the null name value under the same key
                // and the same RESULT_OK.
                Intent data = new Intent();
                data.putExtra(RESULT_IMAGE_NAME, (String) null);
                setResult(RESULT_OK, data);
                finish();
                break;
            // Picks from the dialog close it after their action starts; the camera result comes
            // back through onActivityResult with request code ImageUtils.REQUEST_CAPTURE.
            case R.id.take_picture:
                //使用相机获取照片
                ImageUtils.captureImage(this);
                // The dialog is closed right after the capture request starts. The photo is
                // handled later in onActivityResult.
                dismissPictureDialog();
                break;
            case R.id.from_album:
                // 从相册中获取照片
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number", 1);
                // min size of image which will be shown; to filter tiny images (mainly icons)
                intent.putExtra("selector_min_image_size", 10000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                // pass current selected images as the initial value
                intent.putStringArrayListExtra("selector_initial_selected_list", null);
                // start the selector
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                // Closed after the selector starts; its pick returns under REQUEST_PICK_IMAGE.
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only one of the two ids is written. On restore, all three keys are read, and the missing
        // one comes back as null.
        if (fromAutoAccount) {
            outState.putString("mAutoConfigId", autoConfigId);
        } else {
            outState.putString("mChargeId", chargeId);
        }
        outState.putString("mImageName", imageName);
        outState.putParcelable("mImageUri", imageUri);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        // Closes the picker dialog if it is showing and cancels Picasso requests tagged with this
        // class.
        dismissPictureDialog();
        Picasso.with(this).cancelTag(getClass());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks or captures are ignored, so the current image stays.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                // 相册返回
                List<String> images = data.getStringArrayListExtra("selector_results");
                // Only the first selected path is used, matching the selector limit of one. A null
                // list becomes an empty Optional, which saveImage sends to its error callback.
                String path = images == null ? null : images.get(0);
                saveImage(Observable.just(Optional.ofNullable(path)));
            } else if (requestCode == ImageUtils.REQUEST_CAPTURE) {
                // If this returns null, saveImage does nothing at all: no toast, no progress and
                // no saving flag.
                saveImage(ImageUtils.handleActivityResult(getApplicationContext(),
                        requestCode, resultCode, data));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the picked file as the replacement for imageName, then shows it. The Observable emits
     * at most the path of the new file.
     */
    private void saveImage(@Nullable Observable<Optional<String>> imageUri) {
        if (imageUri != null) {
            showToast("存储图片中，请稍后...");
            showProgress();
            saving = true;
            addDisposable(imageUri
                    .flatMap(new Function<Optional<String>, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Optional<String> uri) {
                            if (uri.isPresent()) {
                                String filePath = uri.get();
                                // The file path and the current imageName are passed to the image
                                // saver. The value it emits is used as the new base name.
                                return DataManager.getInstance().getImageSaver()
                                        .addImageUpload(asContext(), filePath, imageName, true, 0)
                                        .toObservable();
                            } else {
                                // A missing path turns into an error, which goes to the error
                                // callback: progress ends, saving is reset and a failure toast is
                                // shown.
                                throw new RuntimeException();
                            }
                        }
                    })
                    .compose(JZApp.workerIOThreadChange())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object savedName) {
                            // Example: a saved name "x1" becomes "x1.webp". Clearing imageUri
                            // makes loadImage look up the new name instead of reusing the old Uri.
                            imageName = savedName + ".webp";
                            AccountBigImageActivity.this.imageUri = null;
                            loadImage();
                            // Cleared only after the reload has been started. Until then, the save
                            // button still refuses to finish.
                            saving = false;
                            dismissProgress();
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object e) {
                            // On failure, imageName and imageUri keep their old values, so the
                            // previous image stays shown.
                            saving = false;
                            dismissProgress();
                            showToast("获取图片失败！");
                            new Logger().error("获取图片失败！", (Throwable) e);
                        }
                    }));
        }
    }

    /**
     * 加载图片到imageView
     */
    private void loadImage() {
        // Picasso's synchronous get() blocks, so the thread it runs on is set by the
        // JZApp.workerIOThreadChange() transformer composed below.
        addDisposable(Observable.create(new ObservableOnSubscribe<Optional<Bitmap>>() {
            @Override
            public void subscribe(ObservableEmitter<Optional<Bitmap>> emitter) {
                try {
                    // The resolved Uri is written back to the field, so later reloads skip the
                    // lookup until saveImage clears it.
                    if (imageUri == null) {
                        imageUri = ImageUtils.getSyncImageUri(AccountBigImageActivity.this, imageName);
                        if (imageUri != null) {
                            logger.info("image url->%s", imageUri.toString());
                        }
                    }

                    // The bitmap is wrapped in an Optional, so an empty result clears the
                    // ImageView instead of emitting null.
                    emitter.onNext(Optional.ofNullable(Picasso.with(getApplicationContext())
                            .load(imageUri)
                            .get()));
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Optional<Bitmap>>() {
                    @Override
                    public void accept(Optional<Bitmap> bitmapOpt) {
                        imageView.setImageBitmap(bitmapOpt.isPresent() ? bitmapOpt.get() : null);
                        dismissProgress();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) {
                        logger.error("load image failed!", (Throwable) throwable);
                        dismissProgress();
                    }
                }));
    }

    /**
     * 关闭对话框
     */
    private void dismissPictureDialog() {
        // Does nothing if the dialog was never created or is already hidden, so onDestroy and
        // every picker button can call it.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    private void showPictureDialog() {
        // The dialog is built once and reused. Its three buttons route to this activity's onClick,
        // which handles them next to the screen buttons.
        if (pickerDialog == null) {
            BaseBottomDialog dialog = new BaseBottomDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pickerDialog = dialog;
        }
        if (!pickerDialog.isShowing()) {
            pickerDialog.show();
        }
    }

}
