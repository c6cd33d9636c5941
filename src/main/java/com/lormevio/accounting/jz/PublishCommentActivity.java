/*
 * Lets the user write up to 1000 characters, attach up to nine images and post both as a multipart
 * request for the topic ID from the launching intent. Images come from the intent, from the album
 * selector or from the ImageUtils capture flow. They are held in ImageAdapter, whose list feeds
 * both the grid and the upload. On publish, each image is re-encoded into a private cache
 * directory by saveImageToCache, then sent through JZApp's network API inside an Observable;
 * success posts two bus events, sets result 1000 and finishes. In punch mode a day-numbered
 * drawable goes first and PunchImageActivity opens over an anchor view with a shared-element
 * transition.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CommentAddedEvent;
import com.lormevio.accounting.event.SelectionHolder;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PublishCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Caps the single-image and batch add paths and sets the album selector's remaining-count
     * extra; the add tile shows a toast instead of the dialog once the list holds this many.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    public static final String TOPIC_ID = "topicID";
    public static final String PARAM_DAYS = "days";
    public static final String PARAM_IMAGES = "PARAM_IMAGES";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    private static final String PARAM_PUNCH = "PARAM_PUNCH";
    /**
     * Request code for the album selector; onActivityResult matches it to read the
     * "selector_results" path list.
     */
    private static final int REQUEST_PICK_IMAGE = 0x10;
    private BaseBottomDialog pictureDialog;
    private ImageAdapter imageAdapter;
    private TextView publishButton;
    /**
     * Used both as the cache subdirectory under getFilesDir() and as the prefix of each cached
     * file name.
     */
    private static final String IMAGE_CACHE_DIR = "commentImgCache";
    /**
     * Set from PARAM_PUNCH, forced on by a non-empty PARAM_DAYS extra, and off again if that extra
     * cannot become a drawable URI; it picks the default title and whether the punch transition
     * starts.
     */
    private boolean punchMode;

    /**
     * Passes no images, no punch flag and no title, so initViews falls back to the comment title.
     */
    public static Intent createIntent(Context context, String topicId) {
        return createIntent(context, topicId, null);
    }

    public static Intent createIntent(Context context, String topicId, ArrayList<Uri> images) {
        return createIntent(context, topicId, images, false);
    }

    public static Intent createIntent(Context context, String topicId, ArrayList<Uri> images,
            boolean punchFlag) {
        Intent intent = new Intent(context, PublishCommentActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        intent.putExtra(PARAM_IMAGES, images);
        intent.putExtra(PARAM_PUNCH, punchFlag);
        return intent;
    }

    /**
     * Same extras as the four-argument overload plus PARAM_TITLE; none of these overloads sets
     * PARAM_DAYS, which onCreate also reads.
     */
    public static Intent createIntent(Context context, String topicId, String title,
            ArrayList<Uri> images, boolean punchFlag) {
        Intent intent = new Intent(context, PublishCommentActivity.class);
        intent.putExtra(TOPIC_ID, topicId);
        intent.putExtra(PARAM_IMAGES, images);
        intent.putExtra(PARAM_PUNCH, punchFlag);
        intent.putExtra(PARAM_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_comment);
        punchMode = getIntent().getBooleanExtra(PARAM_PUNCH, false);
        @SuppressWarnings("unchecked")
        ArrayList<Uri> images = (ArrayList<Uri>) getIntent().getSerializableExtra(PARAM_IMAGES);
        final List<Uri> imageList = new ArrayList<>();
        if (images != null) {
            imageList.addAll(images);
        }
        // PARAM_DAYS arrives as a string; for example "7" resolves the drawable named punch_day7
        // and inserts its URI at index 0, ahead of any passed images. If Integer.valueOf or the
        // lookup throws, punch mode is switched off even when PARAM_PUNCH was true, and nothing is
        // inserted because the add is the last step.
        String days = getIntent().getStringExtra(PARAM_DAYS);
        if (!TextUtils.isEmpty(days)) {
            punchMode = true;
            try {
                int dayCount = Integer.valueOf(days);
                int imageId = getResources().getIdentifier("punch_day" + dayCount, "drawable", getPackageName());
                Uri imageUri = AppUtils.getDrawableUri(asContext(), imageId);
                imageList.add(0, imageUri);
            } catch (Exception e) {
                punchMode = false;
            }

        }
        // initViews must run before images are added because it creates imageAdapter, and it reads
        // punchMode for the title, so punchMode has to be settled first.
        initViews();
        if (imageList != null && imageList.size() > 0) {
            // The adapter is still empty here, so its cap check passes and the intent images
            // appear before any the user adds.
            imageAdapter.addImages(imageList);
            if (punchMode) {
                // 等锚点视图布局完成后再启动打卡图片的过渡动画
                final View anchor = findViewById(R.id.punch_anchor);
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        // Index 0 is the punch drawable when PARAM_DAYS was used, otherwise the
                        // first image passed in the intent.
                        Intent intent = PunchImageActivity.createIntent(asContext(), imageList.get(0));
                        ActivityOptionsCompat options
                                = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(getBaseActivity(), anchor, getResources().getString(R.string.t_punch_img));
                        ActivityCompat.startActivity(asContext(), intent, options.toBundle());
                    }
                });
            }
        }
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Requires both the base class's answer and an API level above KITKAT, that is 20 or
        // newer.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (useImmersiveStatusBar()) {
            // With an immersive status bar the toolbar is padded down by the status bar height so
            // its content sits below it.
            toolbar.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
        }
        String title = getIntent().getStringExtra(PARAM_TITLE);
        if (TextUtils.isEmpty(title)) {
            // Without PARAM_TITLE the title depends on punchMode, which onCreate settles before
            // calling here.
            title = punchMode ? "发布动态" : "发表评论";
        }
        setTitle(title);
        final EditText editText = (EditText) findViewById(R.id.comment);
        final TextView leftWords = (TextView) findViewById(R.id.left_words);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Input is cut to 1000 characters; pasting up to 1005 deletes characters 1000 to
                // 1005, the delete re-enters this watcher with length 1000, and that pass updates
                // the counter to "1000 / 1000".
                if (length > 1000) {
                    showToast("不能超过1000字哦~");
                    s.delete(1000, length);
                } else {
                    leftWords.setText(String.format("%s / 1000", length));
                }
            }
        });

        final RecyclerView imageList = (RecyclerView) findViewById(R.id.img_list);
        imageList.setLayoutManager(new GridLayoutManager(this, 5));
        // The same pixel value feeds the decoration and the adapter's height calculation, so cells
        // and gaps add up to the row width.
        final int space = AppUtils.dpToPx(this, 5.0F);
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = space;
                outRect.bottom = space;
                outRect.top = 0;
            }
        });
        // The third argument is the span count and must match the GridLayoutManager's 5 columns
        // for adjustItemHeight to fill a row.
        imageAdapter = new ImageAdapter(this, space, 5);
        imageList.setAdapter(imageAdapter);

        publishButton = (TextView) findViewById(R.id.publish);
        publishButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.skin_btn_solid_selector));
        publishButton.setOnClickListener(this);
    }

    private void publishComment() {
        // Disabled first so repeated taps cannot start a second upload; the outcomes below
        // re-enable it.
        publishButton.setEnabled(false);
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResource(R.string.network_not_connected);
            publishButton.setEnabled(true);
        } else {
            final MultipartBody.Part topicId = MultipartBody.Part.createFormData("topicId", getIntent().getStringExtra(TOPIC_ID));
            String text = ((EditText) findViewById(R.id.comment)).getText().toString();
            final MultipartBody.Part content = MultipartBody.Part.createFormData("content", text);
            final List<MultipartBody.Part> files = new ArrayList<>();
            List<Uri> images = imageAdapter.getImages();
            // A post needs text or at least one image; StringUtils.isEmpty decides what counts as
            // empty text.
            if (StringUtils.isEmpty(text) && images.isEmpty()) {
                showToast("说点什么吧～");
                publishButton.setEnabled(true);
                return;
            }
            // Images are re-encoded here on the calling thread, before the progress indicator
            // shows; an image whose cache path comes back empty is skipped rather than failing the
            // post.
            for (Uri image : images) {
                String path = saveImageToCache(image);
                if (!TextUtils.isEmpty(path)) {
                    File imageFile = new File(path);
                    RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
                    // Every part uses the form name "imageFiles" with the cached file's name, so
                    // the images travel as one repeated field.
                    files.add(MultipartBody.Part.createFormData("imageFiles", imageFile.getName(), body));
                }
            }
            showProgress();
            addDisposable(
                    Observable.create(new ObservableOnSubscribe<ApiResponse>() {
                        @Override
                        public void subscribe(ObservableEmitter<ApiResponse> e) throws Exception {
                            // blockingGet turns the API's single result into one onNext; the
                            // threads for this and for the callbacks come from
                            // JZApp.workerIOThreadChange.
                            e.onNext(JZApp.getJzNetApi().publishComment(topicId, content, files).blockingGet());
                            e.onComplete();
                        }
                    }).compose(JZApp.<ApiResponse>workerIOThreadChange()).subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse response) throws Exception {
                            dismissProgress();
                            if (response.isSuccess()) {
                                // Success notifies bus listeners with SelectionHolder(0) and
                                // CommentAddedEvent, returns result code 1000 to the caller and
                                // closes the screen.
                                JZApp.getEBus().post(new SelectionHolder(0));
                                showToast("发表成功");
                                publishButton.setEnabled(true);
                                File cacheDir = new File(getFilesDir(), IMAGE_CACHE_DIR);
                                cacheDir.delete();
                                JZApp.getEBus().post(new CommentAddedEvent());
                                setResult(1000);
                                finish();
                            } else if (response.getCode() == -402) {
                                showToast(response.getMessage());
                                publishButton.setEnabled(true);
                            } else {
                                showToast("发表失败");
                                publishButton.setEnabled(true);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            // Network or parsing errors end here; the progress is dismissed and
                            // the button re-enabled just as for failed responses.
                            dismissProgress();
                            PublishCommentActivity.this.showToast("发表失败");
                            publishButton.setEnabled(true);
                            logger.d("publishComment failed->", t);
                        }
                    })
            );
        }
    }

    /**
     * Copies or re-encodes one image into the cache directory and returns the new file's path, or
     * null when the direct copy fails. The first decode reads only the bounds, to choose a
     * power-of-two sample size.
     */
    private String saveImageToCache(Uri imageUri) {
        FileOutputStream fileOutputStream = null;
        InputStream fileInputStream = null;
        boolean isFile = "file".equals(imageUri.getScheme());
        // File URIs keep ".gif" when the path ends in gif and get ".png" otherwise; other schemes
        // such as content URIs get ".jpg". Names are made unique by the current time in
        // milliseconds.
        String fileExt = isFile ?
                (imageUri.getPath().endsWith("gif") ? ".gif" : ".png") : ".jpg";
        String fileName = IMAGE_CACHE_DIR + "_" + System.currentTimeMillis() + fileExt;
        File imageDir = new File(getFilesDir(), IMAGE_CACHE_DIR);
        imageDir.mkdirs();
        File imageFile = new File(imageDir, fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            fileInputStream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(fileInputStream, null, options);
            int imageSize = Math.max(options.outWidth, options.outHeight);
            int scale = 1;
            // Doubles the sample size until the longest side fits 1920; for 4000 px, 4000/1 and
            // 4000/2 = 2000 exceed it, 4000/4 = 1000 does not, so scale is 4.
            while (imageSize / scale > 1920) {
                scale *= 2;
            }
            int degree = 0;
            // Only file URIs have a path for ImageUtils.readPictureDegree, so other schemes always
            // take the full decode with degree 0.
            if (isFile) {
                String path = imageUri.getPath();
                degree = ImageUtils.readPictureDegree(path);
                //如果图片不需要缩放，并且没有旋转角度，则直接复制到目标文件不进行压缩;
                if (scale == 1 && degree == 0) {
                    if (AppUtils.copyFile(path, imageFile.getPath())) {
                        return imageFile.getPath();
                    } else {
                        return null;
                    }
                }
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            // The first stream was consumed by the bounds decode, so it is closed and the URI
            // reopened for the full decode.
            AppUtils.closeQuietly(fileInputStream);
            fileInputStream = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            if (degree != 0) {
                Bitmap unRatatedBit = bitmap;
                bitmap = ImageUtils.rotateBitmap(degree, bitmap);
                // rotateBitmap may return the same instance, so the original is recycled only when
                // a new bitmap was produced.
                if (bitmap != unRatatedBit) {
                    unRatatedBit.recycle();
                }
            }
            fileOutputStream = new FileOutputStream(imageFile);
            // File URIs are written as JPEG and others as PNG, at quality 60, which PNG ignores
            // because it is lossless.
            bitmap.compress(isFile ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 60, fileOutputStream);
            bitmap.recycle();
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeQuietly(fileOutputStream);
            AppUtils.closeQuietly(fileInputStream);
        }
        // Also reached after a caught IOException, so the path is returned in that case as well.
        return imageFile.getPath();
    }

    /**
     * Caches the views of view_image_item; image and add tiles share that layout and
     * onBindViewHolder toggles which parts are visible.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView deleteButton;
        ImageView addButton;
        View deleteLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            addButton = (ImageView) itemView.findViewById(R.id.add);
            deleteLayout = itemView.findViewById(R.id.delete_layout);
        }
    }

    /**
     * Backs the grid with the image list plus one trailing add tile, and is also where
     * publishComment and the album selector read the current images.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        private final static int TYPE_IMAGE = 0;
        private final static int TYPE_ADD = 1;
        private List<Uri> images = new ArrayList<>();
        private Context context;
        private int spacing;
        /**
         * Cell side in pixels from adjustItemHeight, reused as Picasso's resize target; it is
         * recomputed each time a holder is created.
         */
        private int itemHeight;
        private int spanCount;

        private ImageAdapter(Context context, int spacing, int itemCount) {
            this.context = context;
            this.spacing = spacing;
            this.spanCount = itemCount;
        }

        /**
         * Null URIs and any add once MAX_IMAGE_COUNT is reached are dropped; the item goes in at
         * the old size, just before the add tile.
         */
        public void addImage(Uri image) {
            int size = images.size();
            if (image == null || size >= MAX_IMAGE_COUNT) {
                return;
            }
            images.add(image);
            notifyItemInserted(size);
        }

        public void addImages(List<Uri> images) {
            int size = this.images.size();
            // The cap is checked against the size before the batch, and the batch is then added
            // whole.
            if (images == null || images.isEmpty() || size >= MAX_IMAGE_COUNT) {
                return;
            }
            this.images.addAll(images);
            notifyItemRangeInserted(size, images.size());
        }

        /**
         * Returns the adapter's own list rather than a copy.
         */
        public List<Uri> getImages() {
            return images;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent
                , int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.view_image_item, parent, false);
            // The height is set at creation so itemHeight is ready when onBindViewHolder resizes
            // the image.
            adjustItemHeight(parent, itemView);
            final ImageViewHolder viewHolder = new ImageViewHolder(itemView);

            // Listeners are attached once per holder by view type, and positions are read at click
            // time with getAdapterPosition so they stay correct after deletions.
            if (viewType == TYPE_ADD) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (images.size() >= MAX_IMAGE_COUNT) {
                            showToast("最多可添加9张图片哦~");
                        } else {
                            showPictureDialog();
                        }
                    }
                });
            } else if (viewType == TYPE_IMAGE) {
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = viewHolder.getAdapterPosition();
                        // TopicPicActivity receives the whole list and the tapped index.
                        startActivity(TopicPicActivity.newIntent(context, images, position));
                    }
                });
                viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = viewHolder.getAdapterPosition();
                        // NO_POSITION means the holder no longer maps to an item, for example a
                        // second tap while its removal is pending; returning avoids removing index
                        // -1.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        notifyItemRemoved(position);
                        images.remove(position);
                    }
                });
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_IMAGE) {
                holder.addButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                // Skips the memory cache, rounds corners by 4 dp and only scales down, to fit an
                // itemHeight square.
                Picasso.with(context).load(images.get(position))
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .transform(new ImageTransforms.CornerTransform(AppUtils.dpToPx(context, 4.0F)))
                        .resize(itemHeight, itemHeight).onlyScaleDown().into(holder.imageView);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                holder.imageView.setImageResource(R.drawable.bg_add_comment_img);
            }
        }

        @Override
        public int getItemCount() {
            // One extra for the trailing add tile, which stays even when nine images are held.
            return images.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 images, positions 0 to 2 are images and 3 is the add tile; with none,
            // position 0 is the add tile.
            if (images.isEmpty() || position == images.size()) {
                return TYPE_ADD;
            }
            return TYPE_IMAGE;
        }

        private void adjustItemHeight(ViewGroup recyclerView, View itemView) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            int paddings = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();
            int totalSpacing = spacing * (spanCount - 1);
            // Side = (parent width − horizontal padding − spacing × (spanCount − 1)) / spanCount;
            // for width 1080, no padding and spacing 15 that is (1080 − 0 − 60) / 5 = 204. It
            // reads the parent's measured width, so an unmeasured parent gives 0.
            layoutParams.height = (recyclerView.getMeasuredWidth() - paddings - totalSpacing) / spanCount;
            itemView.setLayoutParams(layoutParams);
            itemHeight = layoutParams.height;
        }
    }

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Built once and reused; its three buttons share the activity's onClick with the publish
     * button.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismissPictureDialog();
                break;
            case R.id.from_album:
                // The selector limit is the remaining room, so with 3 images held 6 more can be
                // picked.
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number",
                        MAX_IMAGE_COUNT - imageAdapter.getImages().size());

                // min size of image which will be shown
                intent.putExtra("selector_min_image_size", 10000);

                // show camera or not
                intent.putExtra("selector_show_camera", false);

                // max size of image which will be shown;
                intent.putExtra("selector_max_image_size", 5 * 1024 * 1024);


                // start the selector
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                dismissPictureDialog();
                break;
            case R.id.publish:
                publishComment();
                break;
            case R.id.take_picture:
                // The captured image comes back through onActivityResult under request code 528.
                ImageUtils.captureImage(this);
                dismissPictureDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 528) {
                // ImageUtils.handleActivityResult turns the result into an Observable of an
                // optional path, or null.
                Observable<Optional<String>> observable = ImageUtils.handleActivityResult(this, requestCode, resultCode, data);
                addResultImages(observable);
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                List<String> pathList = data.getStringArrayListExtra("selector_results");
                addPickedImages(pathList);
            }
        }
    }

    /**
     * A null observable, an empty Optional or an empty path adds nothing, and addImage still
     * applies the cap.
     */
    private void addResultImages(@Nullable Observable<Optional<String>> observable) {
        if (observable == null) {
            return;
        }
        addDisposable(observable
                .compose(JZApp.<Optional<String>>workerIOThreadChange())
                .subscribe(new Consumer<Optional<String>>() {
                    @Override
                    public void accept(Optional<String> path) throws Exception {
                        String imagePath = path.orNull();
                        if (!TextUtils.isEmpty(imagePath)) {
                            imageAdapter.addImage(Uri.fromFile(new File(imagePath)));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        logger.d("addResultImages failed->", t);
                    }
                })
        );
    }

    /**
     * Selector paths become file URIs, so they take the same file-scheme branch in
     * saveImageToCache as captured images.
     */
    private void addPickedImages(List<String> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            return;
        }
        List<Uri> images = new ArrayList<>(pathList.size());
        for (String path : pathList) {
            images.add(Uri.fromFile(new File(path)));
        }
        imageAdapter.addImages(images);
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

}
