/*
 * Full-screen image pager over a list of URIs passed in an Intent, showing an "n/total" counter
 * for the current page. Each page loads its image with Glide behind a progress indicator. A tap
 * closes the activity, and a long press opens a save sheet when the latest load succeeded. Saving,
 * from the download button or the sheet, first checks storage permission and asks for it when it
 * is missing; otherwise it writes the view held in imageViewer to a JPEG. The pager adapter keeps
 * imageViewer pointing at the current primary page, so a save works on the visible image.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.ui.JZImageViewer;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StatusBarUtils;
import com.belnorex.yyad.utils.GlideCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看器
 */
public class TopicPicActivity extends BaseActivity implements View.OnClickListener {

    private static final String IMG_LIST_KEY = "PARAM_IMG_LIST";
    private static final String POSITION_KEY = "PARAM_POSITION";
    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * Set by setPrimaryItem to the current page's object; while it is null, saving writes no file.
     */
    public JZImageViewer imageViewer;
    private List<Uri> imageList;
    private int position;
    private ViewPager viewPager;
    private PicPagerAdapter pagerAdapter;
    private TextView hintView;
    private BaseBottomDialog saveDialog;
    /**
     * One flag shared by all pages and set by whichever load finished last; it decides whether a
     * long press opens the save sheet.
     */
    private boolean imageLoaded = false;

    /**
     * The list is cast to ArrayList so it can travel as a Serializable extra, so callers must pass
     * an ArrayList or the cast throws ClassCastException.
     */
    public static Intent newIntent(Context context, List<Uri> images, int position) {
        Intent intent = new Intent(context, TopicPicActivity.class);
        intent.putExtra(IMG_LIST_KEY, (ArrayList<Uri>) images);
        intent.putExtra(POSITION_KEY, position);
        return intent;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_topic);
        readIntent(getIntent());
        initViews();
        // Only the download button is wired here; the save sheet's buttons are wired when the
        // sheet is built.
        setClickListeners(new int[]{R.id.iv_download});
    }

    private void readIntent(Intent intent) {
        if (intent != null) {
            imageList = (ArrayList<Uri>) intent.getSerializableExtra(IMG_LIST_KEY);
            // A missing position extra defaults to 1, which is the second image.
            position = intent.getIntExtra(POSITION_KEY, 1);
        }
    }

    /**
     * 应用状态栏样式并初始化图片列表
     */
    private void initViews() {
        StatusBarUtils.apply(this);
        viewPager = findViewById(R.id.viewpager);
        hintView = (TextView) findViewById(R.id.hint);
        pagerAdapter = new PicPagerAdapter(this, imageList);
        viewPager.setCurrentItem(position);
        viewPager.setAdapter(pagerAdapter);
        // Selecting the item again after setAdapter is what takes effect, because a ViewPager
        // without an adapter has no pages to select.
        viewPager.setCurrentItem(position);
        // The counter is one-based, so position 0 of 5 images shows 1/5; imageList must not be
        // null here.
        hintView.setText((position + 1) + "/" + imageList.size());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hintView.setText((position + 1) + "/" + imageList.size());
            }
        });
    }

    /**
     * Builds the save sheet once, routes both of its buttons to this activity's onClick, and after
     * that only shows it again.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            BaseBottomDialog dialog = new BaseBottomDialog(this);
            dialog.setContentView(R.layout.bottom_save_pic_dialog);
            dialog.findViewById(R.id.tv_save_pic).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            saveDialog = dialog;
        }
        if (!saveDialog.isShowing()) {
            saveDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_download:
                checkPermissionAndSave();
                break;
            case R.id.tv_save_pic:
                saveFromDialog();
                break;
            case R.id.cancel:
                if (saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
                break;
        }
    }

    private void saveFromDialog() {
        checkPermissionAndSave();
        // The sheet closes straight after the save or the permission request has started.
        saveDialog.dismiss();
    }

    private void checkPermissionAndSave() {
        // On API 23 and above without read-storage permission, it asks for both read and write
        // storage, first showing an explanation when the system says a rationale is due. The save
        // is not started again from here after permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(TopicPicActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //解释原因
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setMessage("请授予读取存储卡权限，不然无法读取相册图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } else {
            // The file name comes from the current time in milliseconds, so each save gets a new
            // name.
            String fileName = System.currentTimeMillis() + ".jpg";
            if (imageViewer != null) {
                AppUtils.saveViewAsImage(this, imageViewer, fileName);
            }
            showToast("保存本地图库成功");
        }
    }

    /**
     * Inner class so it can use the activity's progress, toast, save sheet and imageViewer
     * members.
     */
    public class PicPagerAdapter extends PagerAdapter {

        private Context context;
        private List<Uri> uris;
        private ViewGroup container;

        public PicPagerAdapter(Context context, List<Uri> uris) {
            this.context = context;
            this.uris = uris;
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page's root view as its key, so the key and the view are
            // compared by identity.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (this.container == null) {
                this.container = container;
            }
            View root = LayoutInflater.from(context).inflate(R.layout.vp_item_image, container, false);
            JZImageViewer imageView = root.findViewById(R.id.image);
            Uri currentImage = uris.get(position);
            // A progress indicator is shown for every page created. It is dismissed when the load
            // finishes, fails, or cannot be started.
            showProgress();
            // When GlideCompat reports that no request can be made, the progress is dismissed at
            // once and the page gets no image.
            if (GlideCompat.canDoRequest(activity)) {
                com.bumptech.glide.Glide.with(activity)
                        .load(currentImage)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showToast("加载图片失败了,请重试");
                                dismissProgress();
                                imageLoaded = false;
                                // Both listeners return false so Glide still updates the target
                                // itself with the error or the loaded drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                imageLoaded = true;
                                dismissProgress();
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                dismissProgress();
            }
            // A tap on the image closes the viewer; context is the activity passed in by
            // initViews, so the cast holds.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no loaded image the long press is still consumed but opens nothing.
                    if (imageLoaded) {
                        showSaveDialog();
                    }
                    // Returning true consumes the long press so the click does not also fire.
                    return true;
                }
            });
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added, using the key it returned.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Called for the page the pager treats as current, with the key that instantiateItem
            // returned; this is what keeps imageViewer on the visible page.
            imageViewer = (JZImageViewer) object;
        }
    }
}
