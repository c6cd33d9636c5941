/*
 * Lets the signed-in user edit a profile: real name, signature, a birthday that can be set only
 * once, and the avatar. showUserInfo fills the views from JZApp.getCurrentUser() and keeps that
 * object in the user field, which saveUserInfo later changes and persists through saveUser. The
 * avatar flow starts in the chooser dialog and goes to the camera or an image selector. It comes
 * back through onActivityResult and passes through processPickedImage for copying and cropping. It
 * ends in uploadUserImage, which sends the file and stores the returned icon URL. Saving and
 * uploading both post a UserState event, and the subscription made in onCreate reacts by
 * invalidating the cached avatar and redrawing the views. A picked birthday must pass a
 * confirmation dialog before it is saved.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.vip.VipCenterActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.IconUploadResult;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 用户中心
 */

public class UserCenterActivity extends BaseActivity implements
        View.OnClickListener, YearMonthDayPickerDialog.OnDateSelectListener {

    /**
     * Request code for the image selector; onActivityResult handles it alongside request codes 528
     * and 530.
     */
    private final static int REQUEST_CODE_ALBUM = 4705;
    /**
     * Avatar source chooser, built on first use and reused afterwards.
     */
    private Dialog headImageDialog;
    private View rootView;
    /**
     * Profile object loaded in showUserInfo; saveUserInfo writes the edited fields into it before
     * persisting.
     */
    private User user;
    /**
     * Set when a date is picked and cleared once saveUserInfo copies the date into the user; while
     * it is set, the save button goes through the confirmation dialog first.
     */
    private boolean birthdayChanged;
    /**
     * Parts of the picked birthday, with a one-based month, used only to build the confirmation
     * message.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private ConfirmDialog2 confirmDialog;
    /**
     * Picked birthday parsed from the text shown in the view; it is copied into the user only on
     * save.
     */
    private Date birthday;
    private YearMonthDayPickerDialog birthdayDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initViews();
        showUserInfo();
        addDisposable(JZApp.getEBus().toObservable(UserState.class)
                .subscribe(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState userState) {
                        // Each UserState event drops Picasso's cached copy of the current icon URL
                        // so the next avatar load fetches the new image, then refreshes all views
                        // from the current user.
                        String url = AppUtils.prependWebHost(JZApp.getCurrentUser().getIcon());
                        Picasso.with(getApplicationContext()).invalidate(Uri.parse(url));
                        showUserInfo();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Picasso requests tagged with this class by loadAvatar and
        // uploadUserImage, so their results are not delivered to this destroyed screen.
        Picasso.with(this).cancelTag(getClass());
    }

    private void initViews() {
        rootView = findViewById(R.id.user_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        // The signature is capped at 20 characters, and the counter shows how many remain.
        final int MAX_LEN = 20;
        final EditText sigEditText = (EditText) ViewFinder.findView(rootView, R.id.self_signature);
        final TextView sigLenText = (TextView) ViewFinder.findView(rootView, R.id.self_signature_left_len);
        sigEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting inside afterTextChanged fires the watcher again, and that second pass
                // updates the counter; for example a 25-character paste is cut to 20 and the
                // counter then reads 0.
                if (s.length() > MAX_LEN) {
                    s.delete(MAX_LEN, s.length());
                } else {
                    sigLenText.setText(String.valueOf(MAX_LEN - s.length()));
                }
            }
        });
        // Taps on all these views go to onClick below; the chooser dialog's buttons are wired
        // separately when that dialog is built.
        setClickListeners(new int[]{R.id.user_image, R.id.signature_container, R.id.save_user_info,
                R.id.self_signature_upload,R.id.tv_birthday});

    }

    private void showUserInfo() {
        final EditText nameTv = (EditText) ViewFinder.findView(rootView, R.id.real_name);
        final EditText signatureEt = (EditText) ViewFinder.findView(rootView, R.id.self_signature);
        final TextView birthdayTv = (TextView) ViewFinder.findView(rootView, R.id.tv_birthday);
        final TextView vipTv = (TextView) ViewFinder.findView(rootView, R.id.tv_open_vip);
        nameTv.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Names are limited by AppUtils.getStringWidth rather than by character count.
                // Each pass removes the last character, and that edit fires the watcher again, so
                // an over-wide paste is trimmed one character at a time until it fits.
                if (AppUtils.getStringWidth(s.toString()) > 20) {
                    s.delete(s.length() - 1, s.length());
                }
            }
        });
        // The field is replaced with the current user on every refresh, so later edits and saves
        // act on the latest instance.
        user = JZApp.getCurrentUser();
        if (!TextUtils.isEmpty(user.getRealName())) {
            nameTv.setText(AppUtils.removeInvalidChars(user.getRealName()));
            nameTv.setSelection(nameTv.length());
        }
        if (!TextUtils.isEmpty(user.getUserSignature())) {
            String signature = user.getUserSignature();
            signatureEt.setText(signature);
            signatureEt.setSelection(signature.length());
        }
        // The birthday text switches to the primary colour only when a birthday exists; otherwise
        // the view keeps its layout text and colour.
        if (user.getBirthday() != null) {
            birthdayTv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            birthdayTv.setText(DateUtils.formatDate(user.getBirthday()));
        }
        final SpannableStringBuilder defTipStr = new SpannableStringBuilder("开通会员生日当天会给鱼宝送去小惊喜福利，个性签名优先展示哦~");
        // Characters 0 to 4 of the tip become a clickable span in the yellow colour that opens the
        // VIP center; the LinkMovementMethod set below is what lets that span receive taps.
        vipTv.setText(StringUtils.makeClickableText(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EventTracker.onEvent(activity, "personal_info_open_vip", "个人资料-开通会员");
                                            startActivity(VipCenterActivity.newIntent((Context) activity));
                                        }
                                    }, defTipStr, 0,
                4, R.color.yellow_d49b3a,
                this, false));
        vipTv.setMovementMethod(LinkMovementMethod.getInstance());

        loadAvatar(user);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.self_signature_upload:
                uploadSignature();
                EventTracker.onEvent(asContext(),"signature_push","个性签名推送按钮");
                break;
            case R.id.signature_container:
                EditText signatureEt = (EditText) ViewFinder.findView(rootView, R.id.self_signature);
                signatureEt.requestFocus();
                AppUtils.showKeyboard(signatureEt);
                break;
            case R.id.user_image:
                showHeadImageChooser();
                break;
            // The chooser is dismissed after launching, so it is not left open when the user
            // returns.
            case R.id.take_picture:
                ImageUtils.captureImage(this);
                dismissHeadImageChooser();
                break;
            case R.id.from_album:
                Intent i = new Intent(this, ImagesSelectorActivity.class);
                // The selector allows one image and hides its camera entry; onActivityResult reads
                // only the first result.
                i.putExtra("selector_max_image_number", 1);
                i.putExtra("selector_min_image_size", 10000);
                i.putExtra("selector_show_camera", false);
                i.putStringArrayListExtra("selector_initial_selected_list", null);
                startActivityForResult(i, REQUEST_CODE_ALBUM);
                dismissHeadImageChooser();
                break;
            case R.id.save_user_info:
                // A newly picked birthday goes through the confirmation dialog, whose confirm
                // button calls saveUserInfo; otherwise the profile is saved at once.
                if (birthdayChanged) {
                    showSaveConfirmDialog();
                } else {
                    saveUserInfo();
                }
                break;
            case R.id.tv_birthday: {
                EventTracker.onEvent(activity, "personal_information_birthday", "个人资料-生日");
                // This local variable shadows the field. Once a birthday is stored the picker
                // never opens again, which is what makes the birthday unchangeable from this
                // screen.
                User user = JZApp.getCurrentUser();
                if (user.getBirthday() != null) {
                    return;
                }
                showBirthdayPicker();
                break;
            }
        }
    }

    private void showBirthdayPicker() {
        // The picker is built once, with years starting at 1900 and a default selection; later
        // calls only show the existing instance.
        if (birthdayDialog == null) {
            birthdayDialog = new YearMonthDayPickerDialog(this, this);
            birthdayDialog.setTitle("选择生日");
            birthdayDialog.setWeekVisible(false);
            birthdayDialog.setStartYear(1900);
            birthdayDialog.setSelectedDate(1990, 9, 1, false);
        }

        if (!birthdayDialog.isShowing()) {
            birthdayDialog.show();
        }
    }

    private void uploadSignature() {
        final EditText signatureEditText = (EditText) ViewFinder.findView(rootView, R.id.self_signature);
        final EditText realNameEt = (EditText) ViewFinder.findView(rootView, R.id.real_name);
        String realName = realNameEt.getText().toString();
        String signature = signatureEditText.getText().toString();
        // The signature is checked before the name, so only the first missing field is reported.
        // The request sends the on-screen name and signature with the user id but does not change
        // the local user object; persisting those is left to saveUserInfo.
        if (TextUtils.isEmpty(signature)) {
            showToast("签名不可为空！");
        }else if(TextUtils.isEmpty(realName)){
            showToast("请填写昵称");
        } else {
            addDisposable(JZApp.getJzNetApi().updateSignature(realName,signature, JZApp.getCurrentUser()
                    .getUserId())
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse apiResponse) throws Exception {
                            if (apiResponse.isSuccess()) {
                                showToast("上传成功！");
                            } else {
                                showToast("上传失败->code=" + apiResponse.getCode() + "; desc=" + apiResponse
                                        .getDesc());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("上传失败");
                            logger.d("uploadSignature failed!", throwable);
                        }
                    }));
        }
    }

    private void saveUserInfo() {
        boolean changed = false;
        TextView realNameTv = (TextView) ViewFinder.findView(rootView, R.id.real_name);
        TextView signatureTv = (TextView) ViewFinder.findView(rootView, R.id.self_signature);
        // TextUtils.equals treats null and an empty string as different, so a null stored value
        // with an empty field still counts as a change.
        if (!TextUtils.equals(signatureTv.getText().toString(), user.getUserSignature())) {
            user.setUserSignature(signatureTv.getText().toString());
            changed = true;
        }
        if (!TextUtils.equals(realNameTv.getText().toString(), user.getRealName())) {
            user.setRealName(realNameTv.getText().toString());
            changed = true;
        }
        if (birthdayChanged) {
            changed = true;
            // The flag is cleared before saving, so a later save does not ask for confirmation
            // again.
            birthdayChanged = false;
            user.setBirthday(birthday);
        }
        // With nothing changed the screen just closes; otherwise saveUser closes it after the
        // database write completes.
        if (changed) {
            saveUser(user);
        } else {
            finish();
        }
    }

    private void loadAvatar(User user) {
        final JZImageView imageView = (JZImageView) ViewFinder.findView(rootView, R.id.user_image);
        final String iconUrl;
        // The default avatar is set in both branches, so the view is never blank while the remote
        // image loads.
        if (TextUtils.isEmpty(user.getIcon())) {
            imageView.setImageResource(R.drawable.ic_touxiang);
        } else {
            iconUrl = AppUtils.prependWebHost(user.getIcon());
            imageView.setImageResource(R.drawable.ic_touxiang);
            addDisposable(Observable.create(new ObservableOnSubscribe<Bitmap>() {

                @Override
                public void subscribe(ObservableEmitter<Bitmap> e) {
                    try {
                        // Picasso's get() loads synchronously, so it is wrapped in an Observable
                        // and the composed transformer decides the thread; the class tag lets
                        // onDestroy cancel it. Failures are only logged and leave the default
                        // avatar in place.
                        Bitmap bitmap = Picasso.with(getApplicationContext())
                                .load(Uri.parse(iconUrl))
                                .transform(new ImageTransforms.CircleTransform())
                                .tag(getClass())
                                .get();
                        e.onNext(bitmap);
                        e.onComplete();
                    } catch (IOException ex) {
                        e.onError(ex);
                    }
                }
            }).compose(JZApp.workerIOThreadChange())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            imageView.setImageBitmap(bitmap);
                            imageView.setStroke(ContextCompat.getColor(getApplicationContext(), R.color.headline));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("loadAvatar failed!", throwable);
                        }
                    }));
        }
    }

    private void showHeadImageChooser() {
        if (headImageDialog == null) {
            Dialog dialog = new Dialog(this, R.style.dialog2);
            dialog.setContentView(R.layout.view_head_image_chooser);
            Display defaultDisplay = getWindowManager()
                    .getDefaultDisplay();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // The dialog takes 80% of the display width, for example 864 px on a screen 1080
                // px wide.
                attributes.width = (int) (defaultDisplay.getWidth() * 0.8);
                window.setAttributes(attributes);
            }

            // Both buttons use this activity as their listener, so their ids are handled in
            // onClick.
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            headImageDialog = dialog;
        }

        if (!headImageDialog.isShowing()) {
            headImageDialog.show();
        }

    }

    private void dismissHeadImageChooser() {
        if (headImageDialog != null && headImageDialog.isShowing()) {
            headImageDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Path of the shared crop output, the same file processPickedImage crops into and
        // uploadUserImage compares against.
        File imgFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        // Results other than RESULT_OK, such as a cancelled pick, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ALBUM:
                    // Only the first selected path is used; a missing result list becomes an empty
                    // Optional, which processPickedImage ignores.
                    List<String> selectedImages = intent.getStringArrayListExtra("selector_results");
                    processPickedImage(Observable.just(Optional.ofNullable(
                            selectedImages == null ? null : selectedImages.get(0))), requestCode);
                    break;
                case 528:
                    // Request 528 is turned into a path by ImageUtils.handleActivityResult and
                    // then goes through the same crop flow as album images.
                    processPickedImage(ImageUtils.handleActivityResult(this,
                            requestCode, resultCode, intent), requestCode);
                    break;
                case 530:
                    // the cropped image has been written to imgFile
                    if (intent != null) {
                        // A null intent is treated as a failed crop; otherwise the fixed crop file
                        // is uploaded.
                        uploadUserImage(imgFile.getAbsolutePath());
                    } else {
                        showToast("裁剪出错,请重试");
                    }
                    break;
            }
        }
    }

    private void processPickedImage(Observable<Optional<String>> path, int requestCode) {
        final File imgFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        path.compose(JZApp.workerIOThreadChange()).subscribe(new Consumer<Optional<String>>() {
            @Override
            public void accept(Optional<String> path) throws Exception {
                String absPath = path.isPresent() ? path.get() : null;
                if (!TextUtils.isEmpty(absPath)) {
                    // The picked file is first copied into the app's external cache. The crop
                    // reads that copy and writes its result to tmp_croped.jpg.
                    String newPath = getExternalCacheDir() + File.separator
                            + "camera/copyalbumimg.jpg";
                    AppUtils.copyFile(absPath, newPath);
                    boolean success = ImageUtils.cropImage(UserCenterActivity.this,
                            ImageUtils.getFileUri(asContext(), new File(newPath)),
                            ImageUtils.getFileUri(UserCenterActivity.this.asContext(), imgFile));
                    // upload the original image when cropping could not be started
                    if (!success) {
                        uploadUserImage(absPath);
                    }
                }
            }
        });
    }

    private void uploadUserImage(final String path) {
        final File imgFile = new File(path);
        // File.length() returns 0 for both an empty file and a missing one, so either case stops
        // here with a toast.
        if (imgFile.length() == 0) {
            ToastUtil.makeText(this, "获取图片失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        final JZImageView imageView = (JZImageView) ViewFinder.findView(rootView, R.id.user_image);
        Uri fileUri = ImageUtils.getFileUri(asContext(), imgFile);
        // The local file is shown at once as a circular preview, with its cache entry invalidated
        // and the memory cache bypassed so an earlier image at the same URI is not reused.
        Picasso.with(asContext()).invalidate(fileUri);
        Picasso.with(asContext()).load(fileUri)
                .tag(getClass())
                .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[0])
                .placeholder(R.drawable.ic_touxiang)
                .transform(new ImageTransforms.CircleTransform())
                .fit()
                .into(imageView);
        ToastUtil.makeText(this.getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...",
                Toast.LENGTH_LONG).show();
        final User currentUser = JZApp.getCurrentUser();
        // The multipart form carries the image under "icon", with the local path as its file name,
        // and the user id under "cuserid".
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("icon",
                path, RequestBody.create(MediaType.parse("image/jpeg"), imgFile));
        MultipartBody.Part userIdPart = MultipartBody.Part
                .createFormData("cuserid", currentUser.getUserId());
        showProgress();
        addDisposable(JZApp.getJzNetApi()
                .uploadUserIcon(fileBody, userIdPart)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<IconUploadResult>>() {
                    @Override
                    public void accept(ApiResponse<IconUploadResult> apiResponse) throws
                            Exception {
                        if (apiResponse.isSuccess()) {
                            // The server's icon URL replaces the user's icon. The temp crop file
                            // is deleted only when it is the file just uploaded, never an original
                            // album image uploaded after a crop could not start.
                            currentUser.setIcon(apiResponse.getResult().getIconUrl());
                            if (getApplicationContext() != null) {
                                if (imgFile.getAbsolutePath().equals(new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg").getAbsolutePath())) {
                                    imgFile.delete();
                                }
                                // saveUser posts UserState again and finishes the activity once
                                // the write completes, so a successful upload also closes this
                                // screen.
                                saveUser(currentUser);
                                JZApp.getEBus().post(new UserState(currentUser));
                            }
                        } else {
                            // A rejected upload is only logged, with no toast; the progress
                            // indicator is dismissed after either branch.
                            logger.d("send userImage failed!" + apiResponse);
                        }
                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("send userImage failed!", throwable);
                        showToast("上传头像失败！" + throwable.getMessage());
                        dismissProgress();
                    }
                }));
    }

    private void saveUser(final User currentUser) {
        // The save is subscribed on the worker scheduler. After it emits, a UserState event tells
        // subscribers such as the one in onCreate to refresh, and then the screen closes.
        DataManager.getInstance().getUserService().saveUser(getApplicationContext(), currentUser)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        JZApp.getEBus().post(new UserState(currentUser));
                        finish();
                    }
                });
    }

    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        birthdayChanged = true;
        birthYear = year;
        // The picker reports a zero-based month, so one is added; for example 1990, 9, 1 gives
        // birthMonth 10 and the text 1990-10-1, which DateUtils.parseDate turns into the held
        // Date.
        birthMonth = monthOfYear + 1;
        birthDay = dayOfMonth;
        String dateText = String.format("%d-%d-%d", year, monthOfYear + 1, dayOfMonth);
        TextView birthdayTv = (TextView) ViewFinder.findView(rootView, R.id.tv_birthday);
        birthdayTv.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        birthdayTv.setText(dateText);
        birthday = DateUtils.parseDate(dateText);
    }

    private void showSaveConfirmDialog() {
        // The dialog is built once, but its message is rebuilt on every call so it always shows
        // the latest picked date.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog2(this);
            confirmDialog.setTitleText("确认生日日期")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveUserInfo();
                            confirmDialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only closes the dialog; birthdayChanged stays set, so the
                            // next save asks again.
                            confirmDialog.dismiss();
                        }
                    });
        }
        confirmDialog.setMessage(new StringBuilder("您选择的生日为").append(birthYear).append("年").append(birthMonth)
                .append("月").append(birthDay).append("日一旦确定将无法编辑修改。会员生日当天有福利小惊喜哦〜"));
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }
}
