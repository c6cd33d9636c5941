/*
 * Runs the launch screen, which chooses what to show, stores any incoming deep link and then opens
 * MainActivity, or the lock screen first when a gesture or fingerprint password exists. If a user
 * already exists at creation, onCreate goes straight on. Otherwise it shows one of three things: a
 * fixed new-logo splash for recent installs, a one-time guide, or cached start content (video,
 * text-image, Lottie, bitmap or default drawable). Every exit runs through enterMainScreen, which
 * keeps retrying in 10 ms steps until a current user exists. Timers and the video countdown share
 * uiHandler; postEnterDelayed, postFragmentEnterDelayed and onPrepared each clear it before
 * scheduling, so a later timer replaces an earlier one.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.airbnb.lottie.Cancellable;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.NewLogoIntroEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.net.data.StartPageData;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.ResizeVideoView;
import com.jsoniter.JsonIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 启动页
 */

public class StartActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Preference flag written as true once the new-logo splash is shown or a NewLogoIntroEvent
     * arrives.
     */
    public static final String SP_HAS_SHOW_NEW_LOGO_INTRO_KEY = "SP_HAS_SHOW_NEW_LOGO_INTRO";

    /**
     * Intent extra; when true, enterMainScreen goes straight to MainActivity even if a gesture or
     * fingerprint password is set.
     */
    public static final String PARAM_NO_LOCK_KEY = "PARAM_NO_LOCK";

    /**
     * Extra put on the MainActivity intent when the user picked the VIP option on the splash or in
     * the guide.
     */
    public static final String PARAM_OPEN_VIP_KEY = "PARAM_OPEN_VIP";

    /**
     * Minimum time a non-video splash stays up; also the floor for a Lottie animation's display
     * time.
     */
    private static final long SPLASH_DURATION_MS = 2_200L;

    /**
     * App-wide handler; removeCallbacksAndMessages(null) on it drops every pending runnable and
     * message it holds, not only those posted here.
     */
    private final Handler uiHandler = JZApp.getDefaultUIHandler();

    /**
     * Set by the VIP text or the guide's start button; enterMainScreen reads it only when no
     * unlock is required.
     */
    private boolean openVipOnEnter;

    private ResizeVideoView videoView;

    private LottieAnimationView bgLottieView;

    /**
     * Playback position in ms, saved in onPause and refreshed on each countdown tick; onResume
     * seeks back to it.
     */
    private int videoPosition;

    private boolean videoPaused;

    /**
     * Mute toggle state; false means the video plays at full volume.
     */
    private boolean videoMuted;

    private TextView skipButton;

    /**
     * Async Lottie load handle, cancelled in onDestroy so the load callback cannot touch this
     * screen after it is gone.
     */
    private Cancellable lottieTask;

    private boolean noLock;

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }


    /**
     * Empty override, so the base-class lock check does nothing here; locking is handled when
     * enterMainScreen routes to LockPwdActivity.
     */
    @Override
    protected void checkLockPassword() {

    }

    /**
     * Empty override, so the base-class data refresh does nothing on this screen.
     */
    @Override
    protected void checkRefreshData() {

    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    public boolean isTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        bgLottieView = findViewById(R.id.bg_start);
        noLock = getIntent().getBooleanExtra(PARAM_NO_LOCK_KEY, false);
        skipButton = (TextView) findViewById(R.id.btn_next);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.logEvent(activity, "lunch_skip", "启动页-跳过");
                enterMainScreen();
            }
        });
        // Non-null means start content is never shown: onUserReady(true) at the end of onCreate
        // goes directly to enterMainScreen.
        final boolean userIsMaybeReady = JZApp.getCurrentUserNoGenerate() != null;

        if (!userIsMaybeReady) {
            showStartContent();
        }
        TextView vipText = (TextView) findViewById(R.id.tv_vip);
        vipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logEvent(activity, "lunch_remove_ad", "启动页-会员去广告");
                openVipOnEnter = true;
                enterMainScreen();
            }
        });
        // Hides the remove-ads button for users who already have VIP.
        if(JZApp.getCurrentUser().isVipUser()){
            vipText.setVisibility(View.GONE);
        }
        // For VIP users this may end the splash early (see applyTextScale).
        applyTextScale();
        initAutoConfigKeywords();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        final String action = intent.getAction();
        // Calendar custom-event launches carry their target in the customAppUri extra, which
        // replaces the intent data when it is non-empty.
        if ("android.provider.calendar.action.HANDLE_CUSTOM_EVENT".equals(action)) {
            final String customAppUri = intent.getStringExtra("customAppUri");
            if (!TextUtils.isEmpty(customAppUri)) {
                uri = Uri.parse(customAppUri);
            }
        }
        if (uri != null) {
            // A link such as /joinShareBook?code=X is rewritten to a jump URI for
            // JoinShareBooksActivity with PARAM_CODE=X. Any other URI is stored unchanged as the
            // pending URI.
            if ("/joinShareBook".equals(uri.getPath())) {
                String code = uri.getQueryParameter("code");
                Map<String, String> param = new HashMap<>(1);
                param.put("PARAM_CODE", code);
                uri = AppUtils.buildJumpUri(JoinShareBooksActivity.class, param);
            }
            JZApp.setPendingUri(uri);
        }


        //触发同步
        SyncService.startSyncForUser(getApplicationContext(), true, null);
        SkinManageHelper.checkSkinUpdate();

        // Without a user, navigation waits for a UserState event. onUserReady(false) only leaves
        // at once when a pending URI exists; otherwise the splash timer, the video or a button
        // decides when to leave.
        if (userIsMaybeReady) {
            onUserReady(true);
        } else {
            addDisposable(JZApp.getEBus().observe(UserState.class).subscribe(new Consumer<UserState>() {
                @Override
                public void accept(UserState userState) throws Exception {
                    onUserReady(false);
                }
            }));
        }
    }

    /**
     * Loads the VIP user's privilege config asynchronously. A skipLaunchPage value of 1 jumps
     * straight to the main screen. An empty Optional or any other value leaves the splash running.
     */
    private void applyTextScale() {
        if (JZApp.getCurrentUser().isVipUser()) {
            addDisposable(DataManager.getInstance().getPrivilegeConfigService().getPrivilegeConfig(activity, JZApp.getCurrentUserId()).subscribe(new Consumer<Optional<PrivilegeConfig>>() {
                @Override
                public void accept(Optional<PrivilegeConfig> optional) throws Exception {
                    PrivilegeConfig privilegeConfig = optional.orNull();
                    if (privilegeConfig != null && privilegeConfig.getSkipLaunchPage() == 1) {
                        enterMainScreen();
                    }
                }
            }));
        }
    }

    private void showStartContent() {
        // 259200000ms = 3天
        if (AppConfig.newLogoEnabled && AppUtils.getInstallDuration(asContext()) < 259200000L) {
            // Within three days of install, the logo block and skip button are hidden, so this
            // splash always lasts the full SPLASH_DURATION_MS.
            findViewById(R.id.rl_logo).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
            bgLottieView.setImageResource(R.drawable.bg_start);
            UserPrefs.putBoolean(asContext(), SP_HAS_SHOW_NEW_LOGO_INTRO_KEY, true);
            postEnterDelayed(SPLASH_DURATION_MS);
        } else {
            // A non-empty INTRO_VERSION_10 means the guide was already shown. It is set to "1"
            // right after the guide is added, so later launches fall through to the cached
            // content.
            boolean guideShown = !TextUtils.isEmpty(UserPrefs.getString(asContext(), "INTRO_VERSION_10"));
            if (!guideShown) {
                showNewUserGuide();
                UserPrefs.putString(asContext(), "INTRO_VERSION_10", "1");
            } else {
                showCachedStartContent();
            }
        }
    }

    /**
     * Plays a loaded composition and restarts the exit timer. The wait is the longer of the
     * animation and 2200 ms: a 1500 ms animation waits 2200 ms, a 3000 ms one waits 3000 ms.
     */
    private void showLottieComposition(LottieComposition composition, ImageAssetDelegate imageAssetDelegate) {
        bgLottieView.setComposition(composition);
        bgLottieView.setImageAssetDelegate(imageAssetDelegate);
        bgLottieView.playAnimation();
        long delayMs = Math.max(composition.getDuration(), SPLASH_DURATION_MS);
        postEnterDelayed(delayMs);
    }

    /**
     * Picks cached start content by priority: video, then text-image, then Lottie, then bitmap,
     * then the default drawable. clearOldStartCache runs first and clears the image, Lottie and
     * text-image keys but not SP_START_VIDEO.
     */
    private void showCachedStartContent() {
        clearOldStartCache();
        String videoPath = UserPrefs.getString(this, "SP_START_VIDEO");

        final String startUri = UserPrefs.getString(this, "SP_START_URI");
        String startImgPath = UserPrefs.getString(this, "SP_START_BG1");
        final String startLottie = UserPrefs.getString(this, "SP_START_LOTTIE");
        String txtImg = UserPrefs.getString(this, "SP_START_TEXTIMG");

        TextView nameOfLanuch = ((TextView) findViewById(R.id.name));

        nameOfLanuch.setText(getResources().getString(R.string.app_name));

        // When a start URI is cached, tapping the content makes it the pending URI and leaves at
        // once.
        if (!TextUtils.isEmpty(startUri)) {
            findViewById(R.id.rl_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(startUri)) {
                        JZApp.setPendingUri(Uri.parse(startUri));
                        enterMainScreen();
                    }
                }
            });
        }

        // The video branch posts no timer. It leaves through onCompletion, onError or the skip
        // button, and onPrepared also clears any timer already pending.
        if (!TextUtils.isEmpty(videoPath)) {
            findViewById(R.id.rl_logo).setVisibility(View.GONE);
            playVideo(videoPath);
        } else {

            if (!TextUtils.isEmpty(txtImg)) {
                // Text-image mode reuses the cached background image path as its backdrop.
                loadTextImage(txtImg, startImgPath);
            } else if (!TextUtils.isEmpty(startLottie)) {
                loadLottieAnimation(startLottie);
            } else if (!TextUtils.isEmpty(startImgPath)) {
                try {
                    InputStream inputStream = new FileInputStream(startImgPath);
                    Bitmap bitmap = decodeBitmap(inputStream);
                    // A file that exists but will not decode comes back as null. Throwing here
                    // sends it to the same fallback as a missing file.
                    if (bitmap == null) {
                        throw new NullPointerException();
                    }
                    bgLottieView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Clearing the path stops the next launch from retrying a broken image.
                    UserPrefs.putString(this, "SP_START_BG1", "");
                    bgLottieView.setImageResource(R.drawable.bg_start);
                }
            } else {
                bgLottieView.setImageResource(R.drawable.bg_start);
            }
            // Posted for every non-video branch. For Lottie this 2200 ms timer stays as the
            // fallback if loading fails; a successful load replaces it through
            // showLottieComposition.
            postEnterDelayed(SPLASH_DURATION_MS);
        }
    }

    /**
     * Starts playback of a cached video, with this activity handling prepare, completion and
     * error.
     */
    private void playVideo(String filePath) {
        videoView = (ResizeVideoView) findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(filePath);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        final ImageView voiceView = (ImageView) findViewById(R.id.iv_voice);
        voiceView.setVisibility(View.VISIBLE);
        voiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    // Toggles the volume: when not muted, the first tap sets volume 0.0 and shows
                    // the muted icon, then flips videoMuted.
                    videoView.setVolume(videoMuted ? 1.0F : 0.0F);
                    voiceView.setImageResource(videoMuted ? R.drawable.ic_voice_yes : R.drawable.ic_voice_no);
                    videoMuted = !videoMuted;
                }
            }
        });
    }

    /**
     * Reads a JSON TextImageConfig from the file, shows one random text with its editor and VIP
     * crown, and shows the days since the user's stored start date. The two catch blocks fall back
     * differently: a NullPointerException keeps the texts and only drops the background, while any
     * other exception drops the whole text-image cache.
     */
    private void loadTextImage(final String filePath, final String bgimg) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(filePath));
            StartPageData.StartConfig.TextImageConfig entity = JsonIterator.deserialize(JZApp.getJsoniterConfig(), AppUtils.readStream(is), StartPageData.StartConfig.TextImageConfig.class);
            findViewById(R.id.rl_texts).setVisibility(View.VISIBLE);

            TextView textTv = (TextView) findViewById(R.id.text);
            TextView editorTv = (TextView) findViewById(R.id.editor);
            TextView registerDateTv = (TextView) findViewById(R.id.account_days);
            ImageView vipCrown = (ImageView) findViewById(R.id.iv_vip_crown);

            // With an immersive status bar, the days label moves below it: topMargin = status bar
            // height + 30 dp.
            if (useImmersiveStatusBar()) {
                int statusBarHeight = AppUtils.getStatusBarHeight(this);
                int topMargin = statusBarHeight + AppUtils.dpToPx(this, 30f);
                RelativeLayout.LayoutParams registerDateParams = (RelativeLayout.LayoutParams) registerDateTv.getLayoutParams();
                registerDateParams.topMargin = topMargin;
                registerDateTv.setLayoutParams(registerDateParams);
            }
            List<StartPageData.StartConfig.TextImageConfig.TextItem> texts = entity.getTexts();
            // Random.nextInt(0) throws IllegalArgumentException for an empty list, which the
            // general catch block handles by removing the text-image cache.
            int position = new Random().nextInt(texts.size());
            textTv.setText(texts.get(position).getText());
            editorTv.setText(texts.get(position).getEditor());
            // A null vip flag raises NullPointerException, which the first catch block handles.
            vipCrown.setVisibility(texts.get(position).getVipFlag().equals("1") ? View.VISIBLE : View.GONE);
            Date today = new Date();
            // -1 means no start date is stored for this user id, so the days label and its
            // sub-message are hidden.
            long registerDate = UserPrefs.getLong(this, "SP_START_DATE" + JZApp.getCurrentUser().getUserId(), -1);
            if (registerDate == -1) {
                registerDateTv.setVisibility(View.GONE);
                findViewById(R.id.sub_msg).setVisibility(View.GONE);
            } else {
                // Whole days, rounded down: 216,000,000 ms (2.5 days) divided by 86,400,000 shows
                // "2天". A zero or negative difference hides both labels.
                long theDays = today.getTime() - registerDate;
                if (theDays > 0) {
                    registerDateTv.setText((int) ((theDays) / (1000 * 60 * 60 * 24)) + "天");
                } else {
                    registerDateTv.setVisibility(View.GONE);
                    findViewById(R.id.sub_msg).setVisibility(View.GONE);
                }
            }


            if (!TextUtils.isEmpty(bgimg)) {
                Bitmap bitmap = decodeBitmap(new FileInputStream(bgimg));
                if (bitmap == null) {
                    // An undecodable background goes to the NullPointerException handler, which
                    // switches to a white background.
                    throw new NullPointerException();
                }
                bgLottieView.setImageBitmap(bitmap);
            } else {
                bgLottieView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
        } catch (NullPointerException ne) {
            logger.d("load txtimg failed..", ne);
            UserPrefs.putString(this, "SP_START_BG1", "");
            bgLottieView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } catch (Exception e) {
            logger.d("loadBgDrawable textimg failed ", e);
            findViewById(R.id.rl_texts).setVisibility(View.GONE);
            UserPrefs.putString(this, "SP_START_TEXTIMG", "");
            UserPrefs.putString(this, "SP_START_BG1", "");
            UserPrefs.putInt(this, "SP_START_VERSION", -1);
            bgLottieView.setImageResource(R.drawable.bg_start);
        } finally {
            // Closes the config stream; the background stream is closed inside decodeBitmap.
            AppUtils.closeQuietly(is);
        }
    }

    /**
     * Decodes with inDensity set to DENSITY_DEFAULT (160 dpi). Returns null for undecodable data,
     * and the finally block closes the stream whether or not decoding succeeds.
     */
    private Bitmap decodeBitmap(InputStream is) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            AppUtils.closeQuietly(is);
        }
    }


    /**
     * Throws if still called without a user. Enters the main screen when a user existed at
     * creation or a deep link is pending; otherwise it only reports the user init.
     */
    private void onUserReady(boolean userIsReady) {
        if (JZApp.getCurrentUser() == null) {
            throw new RuntimeException("onUserInit but user still null!");
        }
        EventTracker.onUserInit(this);
        if (userIsReady || JZApp.getPendingUri() != null) {
            enterMainScreen();
        }
    }

    /**
     * Clears the handler, then after the delay polls every 10 ms until a user exists before
     * entering. For example, with a 2200 ms delay and a user appearing at 2235 ms, entry happens
     * at about 2240 ms.
     */
    private void postEnterDelayed(long delayMills) {
        this.uiHandler.removeCallbacksAndMessages(null);
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (JZApp.getCurrentUserNoGenerate() == null) {
                    uiHandler.postDelayed(this, 10);
                } else {
                    enterMainScreen();
                }
            }
        }, delayMills);
    }

    /**
     * Same polling timer as postEnterDelayed, but it ends by showing the new-logo intro instead of
     * leaving.
     */
    private void postFragmentEnterDelayed(long delayMills) {
        this.uiHandler.removeCallbacksAndMessages(null);
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (JZApp.getCurrentUserNoGenerate() == null) {
                    uiHandler.postDelayed(this, 10);
                } else {
                    showNewLogoIntro();
                }
            }
        }, delayMills);
    }

    /**
     * Builds the intro fragment by reflection from a class name. Any failure, such as the class
     * not being found, not being a Fragment or having no usable no-arg constructor, is logged and
     * the screen is left at once.
     */
    private void showNewLogoIntro() {
        try {
            Class clazz = Class.forName("com.jz.belnorex.NewLogoIntroFragment");
            Fragment fragment = (Fragment) clazz.newInstance();

            // commitNow attaches the fragment synchronously before the event subscription below
            // starts.
            getSupportFragmentManager().beginTransaction().add(R.id.rootView, fragment).commitNow();

            addDisposable(JZApp.getEBus().observe(NewLogoIntroEvent.class).subscribe(new Consumer<NewLogoIntroEvent>() {
                @Override
                public void accept(NewLogoIntroEvent newLogoIntroEvent) throws Exception {
                    UserPrefs.putBoolean(asContext(), SP_HAS_SHOW_NEW_LOGO_INTRO_KEY, true);
                    enterMainScreen();
                }
            }));
        } catch (Exception e) {
            logger.d("showBelnorexNewLogoIntro failed!", e);
            enterMainScreen();
        }
    }

    /**
     * Unlock is needed when the user has a gesture password or a fingerprint password.
     */
    private boolean needsUnlock() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        return userExtra.hasGesturePwd() || userExtra.hasFingerPwd(asContext());
    }

    /**
     * Adds the intro guide fragment and clears the background to white. No timer is posted, so the
     * guide stays until one of its callbacks, or another exit path, calls enterMainScreen.
     */
    private void showNewUserGuide() {
        EventTracker.logEvent(asContext(), "start_new_guide", "新手引导");
        IntroFragmentVip fragment = new IntroFragmentVip();
        getSupportFragmentManager().beginTransaction().add(R.id.rootView, fragment).commitAllowingStateLoss();
        fragment.setListener(new IntroFragmentVip.OnIntroListener() {
            @Override
            public void onStart() {
                EventTracker.logEvent(activity, "guide_open_vip", "引导页-立即开通");
                openVipOnEnter = true;
                enterMainScreen();
            }

            @Override
            public void onSkip() {
                EventTracker.logEvent(activity, "guide_skip", "引导页-跳过");
                enterMainScreen();
            }
        });

        final LottieAnimationView bgView = (LottieAnimationView) findViewById(R.id.bg_start);
        bgView.cancelAnimation();
        bgView.setImageDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    /**
     * Without a user yet, schedules itself again 10 ms later through postEnterDelayed. With a
     * user, it clears pending timers, opens the target and finishes.
     */
    private void enterMainScreen() {

        if (JZApp.getCurrentUserNoGenerate() == null) {
            postEnterDelayed(10);
        } else {
            this.uiHandler.removeCallbacksAndMessages(null);
            // The lock screen wraps the MainActivity intent and takes priority over the VIP
            // choice. On that branch PARAM_OPEN_VIP_KEY is not added.
            if (!noLock && needsUnlock()) {
                Intent intent = new Intent(this, MainActivity.class);
                Intent toUnlock = LockPwdActivity.createIntent(StartActivity.this, intent);
                startActivity(toUnlock);
            } else if (openVipOnEnter) {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(PARAM_OPEN_VIP_KEY, true);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }

            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only after an onPause has saved a position, so the first onResume does not seek.
        if (videoView != null && videoPaused) {
            videoView.seekTo(videoPosition);
            videoView.start();
            videoPaused = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoPosition = videoView.getCurrentPosition();
            videoPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending timers, the Lottie load and video playback before the base-class
        // teardown.
        this.uiHandler.removeCallbacksAndMessages(null);
        if (lottieTask != null) {
            lottieTask.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
    }



    /**
     * Seeds the default keyword set only when the stored set comes back null. A stored set, even
     * an empty one, is left unchanged.
     */
    private void initAutoConfigKeywords() {
        //初始化自动配置的关键字
        Set<String> autoConfigKeyWords = UserPrefs.getStringSet(this, "SP_AUTOCONFIG_KEY");
        if (autoConfigKeyWords == null) {
            autoConfigKeyWords = new HashSet<>();
            autoConfigKeyWords.add("居住");
            autoConfigKeyWords.add("房租");
            autoConfigKeyWords.add("租房");
            autoConfigKeyWords.add("住房");
            autoConfigKeyWords.add("房贷");
            autoConfigKeyWords.add("车贷");
            autoConfigKeyWords.add("工资");
            autoConfigKeyWords.add("公积金");
            autoConfigKeyWords.add("社保金");
            UserPrefs.putStringSet(this, "SP_AUTOCONFIG_KEY", autoConfigKeyWords);
        }
    }

    private void clearOldStartCache() {
        // A stored version below 828 clears the image, Lottie and text-image keys and then stores
        // 828. For example, a first run (default 0) clears them, while a stored 828 leaves them
        // alone until -1 is written again.
        int jzVersionCode = 828;
        int lastVersionCode = UserPrefs.getInt(this, "SP_START_VERSION", 0);
        if (jzVersionCode > lastVersionCode) {
            UserPrefs.putString(this, "SP_START_BG1", "");
            UserPrefs.putString(this, "SP_START_LOTTIE", "");
            UserPrefs.putString(this, "SP_START_TEXTIMG", "");
            UserPrefs.putInt(this, "SP_START_VERSION", jzVersionCode);
        }
    }

    /**
     * Opens the Lottie JSON, finds its image folder, then parses it asynchronously. A missing file
     * or a failure in findDir clears the cached path and shows the default image.
     */
    private void loadLottieAnimation(String jsonPath) {

        File jsonFile = new File(jsonPath);
        final File dir;
        InputStream inputStream;
        try {
            if (!jsonFile.exists()) {
                throw new NullPointerException();
            } else {
                inputStream = new FileInputStream(jsonFile);
                dir = findDir(jsonFile.getParentFile());
            }
        } catch (Exception e) {
            UserPrefs.putString(this, "SP_START_LOTTIE", "");
            bgLottieView.setImageResource(R.drawable.bg_start);
            return;
        }

        lottieTask = LottieComposition.Factory.fromInputStream(getApplicationContext(), inputStream, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(@Nullable LottieComposition composition) {
                // A null composition means parsing failed; the cached path is cleared so the next
                // launch does not retry it.
                if (composition == null) {
                    UserPrefs.putString(StartActivity.this, "SP_START_LOTTIE", "");
                    bgLottieView.setImageResource(R.drawable.bg_start);
                    return;
                }
                showLottieComposition(composition, new ImageAssetDelegate() {
                    @Override
                    public Bitmap fetchBitmap(LottieImageAsset lottieImageAsset) {
                        // Image assets are resolved inside the directory found by findDir. An
                        // unreadable file is logged and returned as null.
                        final File imageFile = new File(dir, lottieImageAsset.getFileName());
                        Bitmap result = null;
                        try {
                            InputStream is = new FileInputStream(imageFile);
                            result = decodeBitmap(is);
                        } catch (FileNotFoundException fe) {
                            logger.d("Unable read lottie image->" + imageFile.getAbsolutePath());
                        }
                        return result;
                    }
                });
            }
        });
    }

    /**
     * Returns the first subdirectory in the order given by File.list(), which has no guaranteed
     * order, or null if there is none. A null list throws NullPointerException, which the caller's
     * catch block handles.
     */
    private File findDir(File parentDir) {
        String[] filePaths = parentDir.list();
        for (int i = 0, length = filePaths.length; i < length; i++) {
            File file = new File(parentDir, filePaths[i]);
            if (file.isDirectory()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Starts playback and cancels the splash timer, so the video alone controls how long this
        // screen stays.
        mediaPlayer.start();
        uiHandler.removeCallbacksAndMessages(null);

        final int duration = mediaPlayer.getDuration();
        // Rounds to the nearest second: 5400 ms shows 5, 5600 ms shows 6.
        final int totalSeconds = (duration + 500) / 1000;
        skipButton.setText(totalSeconds + "秒  跳过");
        // 对齐到下一整秒
        long uptimeMillis = SystemClock.uptimeMillis();
        // The first tick lands on the next whole second of uptime, so an uptime of 12345 ms
        // schedules it at 13000 ms.
        uiHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                videoPosition = videoView.getCurrentPosition();
                // Remaining time is recomputed from the real position on each tick. With a
                // duration of 5400 and a position of 4950, (450+500)/1000 gives 0, so ticking
                // stops; onCompletion handles the exit.
                final int remainingSeconds = (duration - videoPosition + 500) / 1000;
                skipButton.setText(remainingSeconds + "秒  跳过");
                if (remainingSeconds > 0) {
                    long now = SystemClock.uptimeMillis();
                    uiHandler.postAtTime(this, now + 1000 - now % 1000);
                }
            }
        }, uptimeMillis + 1000 - uptimeMillis % 1000);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        enterMainScreen();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Hides the video and shows the default image, then leaves at once. Returning true marks
        // the error handled, so MediaPlayer does not also call onCompletion.
        videoView.setVisibility(View.GONE);
        bgLottieView.setImageResource(R.drawable.bg_start);
        enterMainScreen();
        return true;
    }
}
