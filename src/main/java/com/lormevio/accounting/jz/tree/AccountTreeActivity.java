/*
 * Runs the account tree screen: it fills the day count, level, bean count, crown tree count and
 * stage progress from the current user's extra record, and sets the window background from a local
 * image file or requests that image's download. Shaking the phone, the bottle button or the
 * strategy dialog's confirm all lead to waterTree, which allows one watering per day and records
 * it through the user extra service. An event-bus subscription ties later updates together: user
 * state events redo the tree info, background events reapply the image, matching download events
 * hide the progress, and a debounced system-settings observer posts a private event that re-reads
 * the sound switch. The busy flag is shared by animations, watering, dialogs and clicks so only
 * one of them runs at a time, and every delayed step goes through one Handler that onDestroy
 * clears.
 */
package com.lormevio.accounting.jz.tree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.TreeBackgroundEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.dialog.TreeStrategyDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.ui.HProgressView;
import com.lormevio.accounting.ui.XGifView;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Listens to the accelerometer for shakes and acts as the single click listener for every button
 * wired in initViews.
 */
public class AccountTreeActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {


    //用于收摇一摇响应消息
    private SensorManager sensorManager;
    /**
     * Created with the activity on the main thread, so every posted animation step runs on the UI
     * thread; onDestroy removes all its callbacks and messages so none fire after the screen is
     * gone.
     */
    private Handler handler = new Handler();

    /**
     * Built once in initSound; rainSoundId is the handle that load returned and the only sound
     * playRainSound plays.
     */
    private SoundPool soundPool;
    private int rainSoundId;

    private View rootView;

    //声音开关状态
    private boolean musicOn;

    /**
     * 从刮刮乐页面返回时重新签到
     */
    private boolean refreshOnResume;

    /**
     * True only when the launching intent carries WIDGET_PARAM_KEY with that same string as its
     * value; back then also calls finishAll.
     */
    private boolean fromWidget;

    /**
     * Set while the bean-gain animation, the watering animation or the already-watered dialog is
     * running; while true, onClick ignores every tap, waterTree returns at once, and the delayed
     * bean animation re-posts itself every 300 ms.
     */
    private boolean busy;

    /**
     * 正在下载的背景图地址
     */
    private String treeUrl;

    private Toolbar toolbar;

    /**
     * The same string serves as the extra's name and as its expected value.
     */
    public static final String WIDGET_PARAM_KEY = "PARAM_WIDGET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since initViews and everything after it look
        // views up through rootView.
        setContentView(R.layout.activity_account_tree);

        initViews();

        // Needs rootView from initViews; it also seeds the per-user stored bean and crown counts
        // on the first visit.
        refreshTreeInfo();

        refreshVoiceIcon();

        registerSettingsObserver();

        initSound();

        SignatureService.startSignature(this);

        // Subscribed last, so events are only handled once the views, sound pool and observer
        // exist.
        subscribeEvents();
    }


    //订阅事件总线
    private void subscribeEvents() {

        // Each event type maps to one reaction; any other object on the bus is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {

                if (o instanceof TreeRefreshEvent) {

                    refreshVoiceIcon();
                } else if (o instanceof UserState) {
                    refreshTreeInfo();
                } else if (o instanceof TreeBackgroundEvent) {
                    dismissProgress();
                    updateBackground();
                } else if (o instanceof DownloadService.DownloadEvent) {
                    DownloadService.DownloadEvent event = (DownloadService.DownloadEvent) o;
                    String url = event.task.getUrl();
                    // Only a state-2 event for the exact URL stored in treeUrl hides the progress;
                    // downloads of other URLs leave it shown, and while treeUrl is still null no
                    // event matches.
                    if (event.state == 2 && url.equals(treeUrl)) {
                        dismissProgress();
                    }
                }
            }
        }));
    }

    //初始化视图
    private void initViews() {
        Intent intent = getIntent();
        // Calling equals on the constant means a missing extra (null) simply gives false.
        fromWidget = WIDGET_PARAM_KEY.equals(intent.getStringExtra(WIDGET_PARAM_KEY));
        if (fromWidget) {
            EventTracker.onEvent(this, "widget_signin", "小插件_签到");
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rootView = findViewById(R.id.rootview);
        // Both the visibility here and the click listener below assume the layout has a share
        // view.
        rootView.findViewById(R.id.share).setVisibility(BuildConfig.HIDE_SOCIAL_ENTRIES ? View.GONE : View.VISIBLE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.share).setOnClickListener(this);

        //帮助
        findViewById(R.id.iv_help).setOnClickListener(this);
        //声音
        findViewById(R.id.iv_voice).setOnClickListener(this);
        //领奖
        findViewById(R.id.iv_prize).setOnClickListener(this);
        //金豆
        findViewById(R.id.btn_gold).setOnClickListener(this);
        //攻略
        findViewById(R.id.iv_skill).setOnClickListener(this);
        //浇水
        findViewById(R.id.iv_bottle).setOnClickListener(this);
        //皇冠树
        findViewById(R.id.rl_crown_tree).setOnClickListener(this);

        View v_bottle = ViewFinder.find(rootView, R.id.iv_bottle);
        View v_tree_progress = ViewFinder.find(rootView, R.id.rl_tree_progress);
        View v_huangguan = ViewFinder.find(rootView, R.id.v_huangguan);

        // The three bottom views are each raised by the same offset once; calling
        // adjustBottomMargin again would subtract it a second time.
        adjustBottomMargin(v_bottle);
        adjustBottomMargin(v_tree_progress);
        adjustBottomMargin(v_huangguan);
    }

    //按底部偏移量减小下边距
    private void adjustBottomMargin(View view) {

        // The cast requires the view's parent to be a RelativeLayout; other layout params would
        // throw ClassCastException.
        RelativeLayout.LayoutParams lp_change = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int diff = AppUtils.getBottomOffset(this);
        // The offset is subtracted in place, for example a bottom margin of 40 with an offset of
        // 10 becomes 30.
        lp_change.bottomMargin -= diff;
        view.setLayoutParams(lp_change);
    }

    @Override
    public void updateBackground() {

        // The decor view's first child is the window's top content container.
        ViewGroup vg = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
        View root = vg;

        //兼容滑动
        if (isSwipeBackEnabled()) {
            // With swipe-back enabled the real content sits one level deeper, so the background
            // goes on that inner child instead.
            root = vg.getChildAt(0);
        }

        // The default color is applied first, so it stays when there is no user extra, no URL, no
        // file or the decode fails.
        root.setBackgroundResource(R.color.skin_color_def_bg);

        User user = JZApp.getCurrentUser();
        UserExtra treeInfo = user.getUserExtra();
        if (treeInfo != null) {
            String backgroundUrl = treeInfo.getTreeUrl();
            if (!TextUtils.isEmpty(backgroundUrl)) {

                // A relative path is turned into a full URL by prefixing the base URL; anything
                // starting with "http" is used as is.
                if (!backgroundUrl.startsWith("http")) {
                    backgroundUrl = AppConfig.getBaseUrl() + backgroundUrl;
                }

                // The local file name comes from the URL, so the same URL always maps to the same
                // cached file in the account tree directory.
                String name = DownloadService.fileNameForUrl(backgroundUrl);

                //应用背景
                File file = new File(SignatureService.getAccountTreeFile(this), name);
                if (file.exists()) {
                    Bitmap bitmap = decodeScaledBitmap(file.getAbsolutePath());
                    if (bitmap != null) {

                        Drawable drawable;
                        byte[] chunk = bitmap.getNinePatchChunk();
                        // A bitmap that carries a valid nine-patch chunk is drawn stretchable; any
                        // other bitmap becomes a plain BitmapDrawable.
                        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                            drawable = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), file.getName());
                        } else {
                            drawable = new BitmapDrawable(getResources(), bitmap);
                        }
                        root.setBackgroundDrawable(drawable);
                    }
                } else {
                    // Without a file and without network the screen cannot get its background, so
                    // it shows a toast and closes itself.
                    if (!AppUtils.isNetworkAvailable(this)) {
                        showToast("未连接到网络");
                        finish();
                    } else {
                        //下载背景图
                        treeUrl = backgroundUrl;
                        SignatureService.downloadAccountTree(this, backgroundUrl);
                        showProgress();
                    }
                }

            }
        }
    }

    /**
     * Decodes the image at a power-of-two sample size so the bitmap is not much larger than the
     * screen; the caller treats a null return as no background.
     */
    private Bitmap decodeScaledBitmap(String pathName) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first decode only fills outWidth and outHeight and returns no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Bitmap bitmap;
        if (imageWidth > width || imageHeight > height) {
            int scale = 1;
            // Doubles the sample size while both reduced sides still reach the screen size.
            // Example on a 1080x1920 screen: a 4320x7680 image goes 1, 2, 4, 8 and stops at 8 (540
            // < 1080), while a 2000x1000 image stays at 1 because its height is already below
            // 1920.
            while (imageWidth / scale >= width && imageHeight / scale >= height) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(pathName, options);
        } else {
            bitmap = BitmapFactory.decodeFile(pathName);
        }

        return bitmap;

    }


    /**
     * Fills the tree views from the current user's extra record and decides whether to animate a
     * bean gain or show the crown dialog, by comparing against counts stored per user id in
     * UserPrefs.
     */
    @SuppressLint("DefaultLocale")
    private void refreshTreeInfo() {

        User user = JZApp.getCurrentUser();

        refreshUserAvatar(user);

        UserExtra treeInfo = user.getUserExtra();
        if (treeInfo != null) {
            TextView tv_day = ViewFinder.find(rootView, R.id.tv_day);
            TextView tv_level = ViewFinder.find(rootView, R.id.tv_level);
            TextView tv_tree = ViewFinder.find(rootView, R.id.tv_tree);
            TextView tv_bean_num = ViewFinder.find(rootView, R.id.tv_bean_num);
            int treeDays = treeInfo.getTotalDays();
            // The day label uses getTotalDays, while updateTreeLevel works from getTreeDays.
            tv_day.setText(String.format("%d天", treeDays));
            tv_level.setText(String.format("L%d", treeInfo.getUserLevel()));
            tv_tree.setText(updateTreeLevel(treeInfo));

            final int beans = treeInfo.getUserBeans();
            //每600天一棵皇冠树
            final int crownCount = treeDays / 600;
            final String userId = user.getUserId();

            if (crownCount > 0) {
                findViewById(R.id.rl_crown_tree).setVisibility(View.VISIBLE);

                TextView tree_count = (TextView) findViewById(R.id.tree_count);
                tree_count.setText(String.format("x%d", crownCount));

            } else {
                findViewById(R.id.rl_crown_tree).setVisibility(View.GONE);
            }

            // The value -1 marks a never-stored key; seeding it with the current count on the
            // first visit means nothing is animated that time.
            if (UserPrefs.getInt(this, "SP_LAST_BEAN" + userId, -1) == -1) {
                //首次记录时保存当前金豆数
                UserPrefs.putInt(asContext(), "SP_LAST_BEAN" + userId, beans);

            }
            if (UserPrefs.getInt(asContext(), "SP_LAST_CROWN" + userId, -1) == -1) {
                //首次记录时保存当前皇冠树数
                UserPrefs.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
            }
            tv_bean_num.setText(String.format("金豆%d", beans));

            //金豆 动画
            if (beans > UserPrefs.getInt(this, "SP_LAST_BEAN" + userId, 0)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (busy) {
                            //如果正在动画的话,延迟执行
                            handler.postDelayed(this, 300);
                        } else {
                            showBeanGain(crownCount, userId);
                        }
                    }
                }, 500);//0.5秒后开始动画

            } else {
                // A positive count shows the number unless an animation owns its alpha, zero hides
                // it, and a negative count leaves the alpha unchanged.
                if (beans > 0 && !busy) {
                    tv_bean_num.setAlpha(1);
                } else if (beans == 0) {
                    tv_bean_num.setAlpha(0);
                }

                //皇冠树 动画
                if (crownCount > UserPrefs.getInt(asContext(), "SP_LAST_CROWN" + userId, 0)) {
                    showCrownDialog(crownCount);

                    //存入皇冠树 只存一次 dialog显示出来才存
                    UserPrefs.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
                }
            }

            //上次存入金豆数
            UserPrefs.putInt(this, "SP_LAST_BEAN" + userId, beans);

        }
    }

    /**
     * Plays the bean gif, fades the count in from 1.7 s to 3.4 s, and at 3 s hides the gif, shows
     * the crown dialog if the crown count rose, stores it and clears busy.
     */
    private void showBeanGain(final int crownCount, final String userId) {

        busy = true;
        final XGifView view = (XGifView) findViewById(R.id.bean_add);
        view.setVisibility(View.VISIBLE);
        view.setResourceId(R.drawable.bean_add, true);
        view.setMovieTime(0);
        view.setPaused(false);

        //延迟1.7秒后，显示金豆数的View的alpha在1.7秒内渐变为1，即金豆数显示出来
        final TextView tv_bean_num = (TextView) ViewFinder.find(rootView, R.id.tv_bean_num);
        // Hidden first so the fade starts from fully transparent whatever the earlier alpha was.
        tv_bean_num.setAlpha(0f);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_bean_num.animate().alpha(1f).setDuration(1700);
            }
        }, 1700);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the resource id after pausing means the gif holds no frames while
                // hidden.
                view.setVisibility(View.GONE);
                view.setPaused(true);
                view.setResourceId(-1, false);
                //皇冠树 动画
                if (crownCount > UserPrefs.getInt(asContext(), "SP_LAST_CROWN" + userId, 0)) {
                    showCrownDialog(crownCount);
                }
                //记录皇冠树数目
                UserPrefs.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
                busy = false;
            }
        }, 3000);
    }


    private void showCrownDialog(int count) {

        // The count is inserted into the message, so reaching 1200 total days reads as the 2nd
        // crown tree.
        String text = "恭喜您获得第" + count + "棵皇冠树,后续\n将从种子开始积累下一棵皇冠\n树哦！";
        final Dialog mDialog = new Dialog(this, R.style.dialog2);
        mDialog.setContentView(R.layout.dialog_crown);
        TextView tv_desc = (TextView) mDialog.findViewById(R.id.tv_tree_desc);
        tv_desc.setText(text);
        mDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // The next button closes the dialog and opens the crown tree screen.
        mDialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDialog.dismiss();

                startActivity(new Intent(asContext(), CrownTreeActivity.class));
            }
        });
        mDialog.show();
    }


    private void refreshVoiceIcon() {
        // The sound counts as on only when the stored switch is on and the music stream volume is
        // above zero; a stored true with volume 0 shows the off icon and plays no rain.
        musicOn = UserPrefs.getBoolean(getApplicationContext(), "isMusic");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (musicOn) {
            // The result is not written back, so raising the volume later turns the sound on again
            // at the next refresh.
            musicOn = streamVolume > 0;
        }
        //设置图标
        ImageView imageView = ViewFinder.find(rootView, R.id.iv_voice);
        imageView.setImageResource(musicOn ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
    }

    @Override
    public void onBackPressed() {

        // When opened from the widget, finishAll runs before the normal back handling.
        if (fromWidget) {
            finishAll();
        }
        super.onBackPressed();

    }

    private void refreshUserAvatar(User user) {
        ImageView iv_crown = ViewFinder.find(rootView, R.id.iv_crown);
        TextView tv_speed = ViewFinder.find(rootView, R.id.tv_speed);
        // VIP users get the yellow crown, the doubled-speed text and a yellow text color; others
        // keep the layout's text color.
        iv_crown.setBackgroundResource(user.isVipUser() ? R.drawable.icon_yellow_crown : R.drawable.icon_gray_crown);
        tv_speed.setText(user.isVipUser() ? "2倍加速中" : "慢速中");
        if (user.isVipUser()) {
            tv_speed.setTextColor(ContextCompat.getColor(this, R.color.yellow_d49b3a));
        }
        final ImageView imageView = ViewFinder.find(rootView, R.id.iv_head);
        // The default avatar is set first and stays if the user has no icon or loading fails.
        imageView.setImageResource(R.drawable.ic_touxiang);
        if (!TextUtils.isEmpty(user.getIcon())) {
            String icon = user.getIcon();
            if (!icon.startsWith("http")) {
                icon = AppConfig.getBaseUrl() + icon;
            }
            final String avatarUrl = icon;
            final Context context = asContext().getApplicationContext();
            Single<Bitmap> avatarLoad = Single.create(new SingleOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {

                    //强制重新加载
                    if (UserPrefs.getBoolean(context, "refreshUserIcon", false)) {
                        // When the refreshUserIcon flag is set, Picasso's cached copy for this URL
                        // is dropped so the avatar is fetched again; the flag itself is not reset
                        // here.
                        Picasso.with(context).invalidate(Uri.parse(avatarUrl));
                    }
                    // Picasso's get() loads synchronously and cannot run on the main thread, so
                    // the load lives inside a Single that is composed with workerSThreadChange
                    // before it is subscribed.
                    emitter.onSuccess(Picasso.with(context).load(Uri.parse(avatarUrl)).transform(new ImageTransforms.CircleTransform()).get());

                }
            });

            addDisposable(avatarLoad.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) throws Exception {
                    imageView.setImageBitmap(bitmap);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // A failed load is only logged, so the default avatar remains.
                    logger.d("load user icon failed.", throwable);
                }
            }));
        }
    }


    /**
     * Maps the tree day count to a stage, updates the progress bar, rank labels and colors, and
     * returns the stage name shown in tv_tree.
     */
    private String updateTreeLevel(UserExtra userExtra) {
        int treeDays = userExtra.getTreeDays();
        //超过600天后按600天循环
        if (treeDays > 600) {
            // Only values above 600 wrap: 650 becomes 50 (young tree), 1200 becomes 0 (seed),
            // while exactly 600 falls through to the crown branch.
            treeDays %= 600;
        }
        String now;
        int idx;
        int leftDay;
        float max;
        String next;//下一个

        // Stage bounds are 8, 31, 51, 101, 181, 301, 451 and 600 days; leftDay counts down to the
        // next bound and max is the divisor used for progress.
        if (treeDays >= 0 && treeDays < 8) {
            now = "种子";
            idx = 1;
            leftDay = 8 - treeDays;
            max = 8;
            next = "树苗";
        } else if (treeDays >= 8 && treeDays < 31) {
            now = "树苗";
            idx = 2;
            leftDay = 31 - treeDays;
            max = 24;
            next = "小树";

        } else if (treeDays >= 31 && treeDays < 51) {
            now = "小树";
            idx = 3;
            leftDay = 51 - treeDays;
            max = 21;
            next = "壮树";

        } else if (treeDays >= 51 && treeDays < 101) {
            now = "壮树";
            idx = 4;
            leftDay = 101 - treeDays;
            max = 51;
            next = "大树";

        } else if (treeDays >= 101 && treeDays < 181) {
            now = "大树";
            idx = 5;
            leftDay = 181 - treeDays;
            max = 81;
            next = "银树";

        } else if (treeDays >= 181 && treeDays < 301) {
            now = "银树";
            idx = 6;
            leftDay = 301 - treeDays;
            max = 121;
            next = "金树";

        } else if (treeDays >= 301 && treeDays < 451) {
            now = "金树";
            idx = 7;
            leftDay = 451 - treeDays;
            max = 151;
            next = "钻石树";

        } else if (treeDays >= 451 && treeDays < 600) {
            now = "钻石树";
            idx = 8;
            leftDay = 600 - treeDays;
            max = 150;
            next = "皇冠树";

        } else {// 600
            now = "皇冠树";
            idx = 9;
            leftDay = 1;
            max = 1;
            next = "皇冠树";
        }

        TextView now_rank = ((TextView) findViewById(R.id.now_rank));
        TextView next_rank = ((TextView) findViewById(R.id.next_rank));
        TextView tv_left_day = ((TextView) findViewById(R.id.tv_left_day));
        HProgressView hprogress = ((HProgressView) findViewById(R.id.hprogress));
        if (idx == 9) {
            //皇冠树不显示进度
            findViewById(R.id.rl_tree_progress).setVisibility(View.GONE);
            findViewById(R.id.v_huangguan).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_tree_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.v_huangguan).setVisibility(View.GONE);

            // For 40 days in the young tree stage this reads "40天 / 51天".
            tv_left_day.setText(treeDays + "天" + " / " + (treeDays + leftDay) + "天");

            // Progress is one minus the remaining share: 0 days gives 0, 8 days gives 1 - 23/24 ≈
            // 0.04, and 50 days gives 1 - 1/21 ≈ 0.95.
            hprogress.setProgress(1f - leftDay / max, true);

            now_rank.setText(now);
            next_rank.setText(next);
        }


        //如果是6--9级 工具栏图标变为浅色
        if (idx >= 6) {
            applyToolbarTheme(false);
        } else {
            // Stages 3 to 5 change nothing, so they keep the last theme applied or the layout's
            // colors.
            if (idx <= 2) {//1、2级变为深色
                applyToolbarTheme(true);
            }
        }

        //浇水增加天数的文字颜色
        TextView view = (TextView) findViewById(R.id.tv_day_add);
        // Stages 8 and 9 get the light day-added text; all others get the dark green.
        if (idx >= 8) {
            view.setTextColor(Color.parseColor("#FAF9E4"));
        } else {
            view.setTextColor(Color.parseColor("#2A5727"));
        }

        return now;
    }


    /**
     * Tints the toolbar back arrow and title and recolors the gold label, divider and rank texts;
     * dark uses dark tones, otherwise white and a light yellow.
     */
    private void applyToolbarTheme(boolean dark) {

        if (toolbar != null) {
            Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);

            // Mutating keeps the color filter on this instance instead of on the drawable state
            // shared by other users of the same resource.
            arrow.mutate();

            if (dark) {
                arrow.setColorFilter(ContextCompat.getColor(this, R.color.text_third), PorterDuff.Mode.SRC_IN);
            } else {
                arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            toolbar.setNavigationIcon(arrow);

            if (dark) {
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
            } else {
                toolbar.setTitleTextColor(Color.WHITE);
            }
        }
        //金豆颜色
        TextView tvGold = ViewFinder.find(rootView, R.id.tv_gold);
        int color = Color.parseColor("#fff769");
        if (dark) {
            //深色
            color = Color.parseColor("#276323");
        }
        // The text recoloring runs even when there is no toolbar.
        tvGold.setTextColor(color);

        View divider = ViewFinder.find(rootView, R.id.divider_tv);
        divider.setBackgroundColor(color);

        TextView nowRank = ViewFinder.find(rootView, R.id.now_rank);
        TextView nextRank = ViewFinder.find(rootView, R.id.next_rank);
        TextView tvLeftDay = ViewFinder.find(rootView, R.id.tv_left_day);
        nowRank.setTextColor(color);
        nextRank.setTextColor(color);
        tvLeftDay.setTextColor(color);


    }

    private void initSound() {

        // From Lollipop the builder defaults are used; older versions get a pool with one stream
        // on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        rainSoundId = soundPool.load(this, R.raw.rain_sound, 1);
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //摇一摇监听
        if (sensorManager != null) {
            // Registered on every resume and removed in onPause, so shakes are only read while the
            // screen is in front.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Set when the scratch card page is opened; the flag is cleared before the call so signing
        // in runs only once per return.
        if (refreshOnResume) {
            refreshOnResume = false;
            SignatureService.startSignature(this);
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        float[] value = event.values;
        if (type == Sensor.TYPE_ACCELEROMETER) {

            // Values are in m/s²: both x and y above 8, or any axis above 15, counts as a shake.
            // Lying still reads about 9.8 on one axis and does not trigger; x=9 with y=9 does.
            if ((Math.abs(value[0]) > 8 && Math.abs(value[1]) > 8)
                    || Math.abs(value[0]) > 15 || Math.abs(value[1]) > 15 || Math.abs(value[2]) > 15) {
                //摇一摇事件
                EventTracker.onEvent(getApplicationContext(), "account_tree_shake", "摇一摇");

                // Every reading that qualifies calls waterTree; the busy flag inside it drops
                // repeats while an animation runs.
                waterTree();
            }
        }
    }

    private void waterTree() {
        if (!busy) {
            // Busy is set before any check, so every exit path has to clear it: here directly, in
            // the dialog's delayed step, or at the end of the watering animation.
            busy = true;
            User user = JZApp.getCurrentUser();
            final UserExtra userExtra = user.getUserExtra();
            if (userExtra == null) {
                busy = false;
                return;
            }
            //是否已经浇过水
            if (userExtra.getTodayHasWater()) {
                // An already-watered day only shows the dialog; watering is not started again.
                showWaterDialog();
            } else {

                //进入到浇水状态
                SignatureService.startWatering(this);

                final XGifView view = ViewFinder.find(rootView, R.id.watering);
                view.setVisibility(View.VISIBLE);
                view.setMovieTime(0);
                view.setPaused(false);
                // The gif plays once and is hidden after 2 s, when onWaterAnimationEnd takes over.
                view.setAutoStop(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                        onWaterAnimationEnd();
                    }
                }, 2000);

                // The rain sound follows musicOn, which is already off when the music volume is
                // zero.
                if (musicOn) {
                    playRainSound();
                }
            }
        }
    }

    //播放结束
    private void onWaterAnimationEnd() {

        // The added-day text floats up and right while fading out over 1.5 s; busy is cleared
        // right away, so taps work again during the float.
        TextView tv_day = ViewFinder.find(rootView, R.id.tv_day_add);
        tv_day.setVisibility(View.VISIBLE);
        ViewCompat.animate(tv_day).translationXBy(120f).translationYBy(-300f).alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(1500L).start();
        busy = false;

        //标记今日已浇水
        markWateredToday();
    }

    /**
     * Shows a watering result image for 2.1 s, then closes it and clears busy. waterTree calls
     * this only when the day is already marked; the other branch marks it itself.
     */
    private void showWaterDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_water_whether_dialog);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.watering_picture);

        if (JZApp.getCurrentUser().getUserExtra().getTodayHasWater()) {
            imageView.setImageResource(R.drawable.bg_water_already);
        } else {
            imageView.setImageResource(R.drawable.bg_water_succeed);
            markWateredToday();
        }

        dialog.show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                busy = false;
            }
        }, 2100);

    }

    private void markWateredToday() {
        // The in-memory flag is set first, so later checks see the day as watered whether or not
        // the save below succeeds.
        JZApp.getCurrentUser().getUserExtra().setTodayHasWater(true);

        // The update's result is not observed.
        DataManager.getInstance().getUserExtraService().updateUserExtra(asContext(), JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    private void playRainSound() {
        if (soundPool != null) {
            // Full left and right volume, priority 1, no loop and normal playback rate.
            soundPool.play(rainSoundId, 1, 1, 1, 0, 1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (sensorManager != null) {
            // Unregistering stops accelerometer readings while the screen is not in front.
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    protected void onDestroy() {

        if (settingsObserver != null) {
            try {
                // Unregister failures are only logged; the field is cleared either way so this
                // runs at most once.
                getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception e) {
                logger.d("unregister settings observer failed.", e);
            }
            settingsObserver = null;
        }

        // Passing null removes every pending runnable, including the bean animation, the gif hides
        // and the dialog dismissals.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private ContentObserver settingsObserver;

    /**
     * Watches every Settings.System entry including its descendants, such as volume changes, so
     * the sound icon can follow them.
     */
    private void registerSettingsObserver() {

        settingsObserver = new SettingsObserver(JZApp.getDefaultUIHandler());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    /**
     * Private marker type: only SettingsObserver posts it and subscribeEvents answers it by
     * re-reading the sound switch.
     */
    private static class TreeRefreshEvent {

    }

    @Override
    public void onClick(View v) {

        // Every tap is dropped while busy, so no screen opens or watering starts during an
        // animation.
        if (busy) {
            //正在动画或其他操作中
        } else {
            switch (v.getId()) {

                case R.id.share:
                    startActivity(new Intent(this, TreeShareActivity.class));
                    EventTracker.onEvent(activity, "tree_level_share", "分享树等级");
                    break;
                case R.id.iv_help:
                    startActivity(new Intent(this, AccountTreeHelpActivity.class));
                    break;
                case R.id.iv_voice:
                    // The toggle flips the displayed state and stores it, without checking the
                    // volume; the next refreshVoiceIcon can turn it off again if the volume is
                    // zero.
                    musicOn = !musicOn;
                    //存储新状态
                    UserPrefs.putBoolean(this, "isMusic", musicOn);
                    //设置图标
                    ImageView imageView = ViewFinder.find(rootView, R.id.iv_voice);
                    imageView.setImageResource(musicOn ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
                    break;
                case R.id.iv_prize:
                    AppUtils.openWebPage(this, "金豆刮刮乐", AppConfig.GOLD_SCRATCH_URL);
                    // Makes onResume run the sign-in again once the user comes back from the
                    // scratch card page.
                    refreshOnResume = true;
                    EventTracker.onEvent(asContext(), "account_tree_award", "记账树-奖");
                    break;
                case R.id.btn_gold:
                    startActivity(new Intent(this, GoldDetailActivity.class));
                    EventTracker.onEvent(asContext(), "account_tree_beans", "记账树-我的金豆明细");
                    break;
                case R.id.iv_bottle:
                    //浇水
                    waterTree();
                    //埋点统计点击浇水按钮
                    EventTracker.onEvent(asContext(), "account_tree_water", "记账树-浇水");
                    break;
                case R.id.iv_skill:
                    new TreeStrategyDialog(this, new TreeStrategyDialog.Callback() {
                        @Override
                        public void onConfirm() {//走浇水流程
                            waterTree();
                        }
                    }).show();
                    //记账树-攻略
                    EventTracker.onEvent(asContext(), "account_tree_strategy", "记账树-攻略");
                    break;
                case R.id.rl_crown_tree:
                    //跳转到皇冠树界面
                    startActivity(new Intent(this, CrownTreeActivity.class));
                    break;
            }
        }
    }

    /**
     * 系统设置变化时延迟发送刷新事件
     */
    private static class SettingsObserver extends ContentObserver {

        /**
         * Kept so onChange can post and cancel the refresh on the same handler the observer was
         * created with.
         */
        private Handler handler;

        public SettingsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Debounces change notifications: each change cancels the pending post and schedules a
            // new one, so a burst produces one event 500 ms after the last change.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 500);
        }

        /**
         * A single shared instance is required, since removeCallbacks only cancels posts of this
         * same Runnable object.
         */
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                JZApp.getEBus().post(new TreeRefreshEvent());
            }
        };
    }
}
