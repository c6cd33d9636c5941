/*
 * Hosts the app's main tabbed screen and its side drawer of personal and shared account books.
 * onCreate builds the views first, because the pager adapter and both book adapters must exist
 * before the async loaders, event handlers and handleIntent touch them. Most work runs as RxJava
 * streams whose results come back to UI callbacks. Each stream is registered through addDisposable
 * so it follows the activity lifecycle. A single event-bus subscription routes book, account, data
 * and visibility events into refreshes of the book lists, totals, tab configuration and voice
 * guide. Startup dialogs run as a chain: invitation popup, forced update, version notice, VIP
 * hint, then the rating prompt.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBooksAdapter;
import com.lormevio.accounting.adapter.BookItemAnimator;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.AccountBookDraft;
import com.lormevio.accounting.data.BookTotals;
import com.lormevio.accounting.data.FragmentInfo;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AdRefreshEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.FragmentVisibilityEvent;
import com.lormevio.accounting.event.IntroShownEvent;
import com.lormevio.accounting.event.LoadFinishedEvent;
import com.lormevio.accounting.event.LoadingEvent;
import com.lormevio.accounting.event.OpenAccountBooksEvent;
import com.lormevio.accounting.event.RefreshEvent3;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.setup.MigrateBookActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.jz.vip.VipCenterActivity;
import com.lormevio.accounting.jz.voice.VoiceFragment;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityTopicData;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.VoiceGuidePopup;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.MessageCache;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;
import com.squareup.picasso.Picasso;
import com.belnorex.yyad.ServiceAdDataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Request code for SyncLoadingActivity; onActivityResult matches it to show the sync hint and
     * post a LoadingEvent.
     */
    private static final int REQUEST_SYNC_LOADING = 18;
    private static final String BOOK_TYPE_PARAM = "PARAM_BOOK_TYPE";
    /**
     * Two back presses must fall within this many milliseconds to leave the activity; see
     * onBackPressed.
     */
    private static final int BACK_EXIT_INTERVAL_MS = 1500;

    /**
     * Notice text for the invitation popup; showInvitationPopup highlights its final parenthetical
     * sentence, so that sentence must stay an exact substring of this constant.
     */
    public static final String UPGRADE_NOTICE = "亲爱的用户，为了更好的打造青禾集团产品，我们将对品牌进行升级。" +
            "此后APP将更名为“青禾账本”，logo(商标）也将更换，你现使用的APP将不再进行维护和更新。请及时升级，体验“青禾账本”更到位的服务吧！（升级后请重新登录哦)";

    private ViewPager pager;
    private LinearLayout pagerTitles;
    private DrawerLayout drawerLayout;
    private RecyclerView accountBooksView;
    private AccountBooksAdapter personalBooksAdapter;
    private AccountBooksAdapter shareBooksAdapter;
    private MainPagerAdapter pagerAdapter;
    private TextView manageButton;

    /**
     * Banner response cache in the app's private files directory, written after every successful
     * network fetch and read back first on the next start.
     */
    private final static String BANNER_CACHE_FILE = "jz_banner.json";
    private ImageView onlineVipIcon;
    private Dialog updateDialog;
    /**
     * Banner entry from the latest BannerData; null when none was received, and
     * hideSharedDrawerItems and the banner click handler both check it before using it.
     */
    private BannerData.BannerInfo bannerInfo;
    /**
     * Set when the user closes the banner or the data carries no displayable banner; manage mode
     * and hideSharedDrawerItems check it so they do not show a banner that was dismissed.
     */
    private boolean bannerClosed = false;
    private PopupWindow upgradePopup;
    /**
     * Latest banner payload, either from the cache or from the network; exposed through
     * getBannerData and announced with AdRefreshEvent.
     */
    private BannerData bannerData;
    /**
     * Kept so a DataChangedEvent2 refresh can close this dialog once the data has arrived.
     */
    private ConfirmDialog syncHintDialog;

    /**
     * Time of the last back press that only showed the exit toast; 0 until the first press.
     */
    private long lastBackPressTime;
    private VoiceFragment voiceFragment;
    private VoiceGuidePopup voiceGuidePopup;
    /**
     * Last privilege config loaded by refreshMicVisibility; refreshVoiceIcon hides the guide when
     * it is non-null and does not enable the mic.
     */
    private PrivilegeConfig privilegeConfig;
    /**
     * Flag exposed to other code through isTabSelectable and applyTextScale; this class sets it
     * nowhere except in setTabSelectable.
     */
    private boolean tabSelectable = true;

    public BannerData getBannerData() {
        return bannerData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initViews creates pagerAdapter and both book adapters, and the
        // refresh calls, event subscription and handleIntent below all dereference them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        checkLoginHint();

        DownloadService.checkUpdate(this);
        SignatureService.startSignature(this);

        refreshBookLists();
        refreshBookTotalsAmount();

        loadBanner();
        initPermissions();
        refreshAdTabs();
        pollRedDots();
        updateOnlineVipIcon();
        subscribeEvents();

        // The invitation/update dialog chain only starts on a fresh launch, so a recreated
        // activity such as one after rotation does not show it again.
        if (savedInstanceState == null) {
            scheduleInvitationPopup();
        }

        // After a two-second delay on the worker scheduler, uploads any existing backup and checks
        // downloaded skins for updates, keeping that work away from the first frame.
        addDisposable(Observable.timer(2L, TimeUnit.SECONDS, JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        SignatureService.uploadExistingBackup();
                        SkinManageHelper.autoCheckAndUpdateDownloadedSkins();
                    }
                }));

        handleIntent(getIntent());
    }


    protected boolean isTabSelectable() {
        return tabSelectable;
    }

    public void setTabSelectable(boolean tabSelectable) {
        this.tabSelectable = tabSelectable;
    }

    public boolean applyTextScale() {
        return tabSelectable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reads the "fragment" extra, which must be a fully qualified fragment class name. It selects
     * the matching top-level page, or for a grouped page it selects the page and then the matching
     * child tab. It can also start a sync, and it opens the VIP center when PARAM_OPEN_VIP is set.
     */
    private void handleIntent(Intent intent) {
        String target = intent.getStringExtra("fragment");
        if (!TextUtils.isEmpty(target)) {
            List<FragmentInfo> infos = pagerAdapter.getFragmentInfos();
            for (int i = 0; i < infos.size(); i++) {
                FragmentInfo info = infos.get(i);
                // Ungrouped pages are matched by their own fragmentClass; grouped pages only
                // through their children, which are expected to be non-empty.
                if (!info.grouped) {
                    if (info.fragmentClass != null && target.equals(info.fragmentClass.getName())) {
                        pager.setCurrentItem(i, false);
                        break;
                    }
                } else {
                    List<FragmentInfo> children = info.children;
                    assert children != null && children.size() > 0;
                    int targetChild = -1;
                    for (int j = 0; j < children.size(); j++) {
                        if (target.equals(children.get(j).fragmentClass.getName())) {
                            targetChild = j;
                            break;
                        }
                    }
                    // For a grouped page, the page is selected first and selectChild then chooses
                    // the child tab; if no child matches, the pager is left where it was.
                    if (targetChild != -1) {
                        pager.setCurrentItem(i, false);
                        pagerAdapter.selectChild(i, targetChild);
                    }
                }
            }
            // A true boolean under LoginsActivity's class name asks for a sync. It only takes
            // effect with a non-empty "fragment" extra, because it is read inside that branch.
            boolean needSync = intent.getBooleanExtra(LoginsActivity.class.getName(), false);
            if (needSync) {
                String curUserId = SyncService.getCurrentSyncUserId();
                // With an existing sync user id, the full-screen loading activity handles the sync
                // and reports back through REQUEST_SYNC_LOADING. Otherwise the current user is
                // synced in the background, and failures are only logged.
                if (!TextUtils.isEmpty(curUserId)) {
                    Intent i = new Intent(this, SyncLoadingActivity.class);
                    startActivityForResult(i, REQUEST_SYNC_LOADING);
                } else {
                    String userId = JZApp.getCurrentUser().getUserId();
                    DataManager.getInstance().getUserService()
                            .syncUser(this, userId).subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    logger.error("syncUser failed->", throwable);
                                }
                            });
                }
            }
            // Clears the extra so that a later pass over this same Intent object does not navigate
            // again.
            intent.removeExtra("fragment");
        }

        boolean openVip = intent.getBooleanExtra("PARAM_OPEN_VIP", false);
        if (openVip) {
            startActivity(VipCenterActivity.newIntent((Context) activity));
        }
    }

    /**
     * Concatenates the cached response with the network response, so the callback can run twice:
     * first with cached data for a quick display, then with fresh data. Both sources emit an empty
     * ApiResponse instead of failing, and its null data makes the callback skip that emission.
     */
    private void loadBanner() {
        Disposable disposable = Single.concat(readBannerCache(), fetchBannerFromNet())
                .compose(JZApp.workerFIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BannerData>>() {
                    @Override
                    public void accept(ApiResponse<BannerData> r) throws Exception {
                        if (r != null && r.getData() != null) {
                            bannerData = r.getData();
                            if (bannerData != null) {
                                JZApp.getEBus().post(new AdRefreshEvent());
                                bannerInfo = bannerData.getBannerInfo();
                            }
                            // A banner is shown only when it has an image URL and a status other
                            // than "0". Otherwise the banner area is hidden and bannerClosed is
                            // set, so manage mode will not bring it back.
                            if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.getImageUrl())
                                    && !"0".equals(bannerInfo.getStatus())) {
                                showBanner(bannerInfo);
                            } else {
                                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                                bannerClosed = true;
                            }
                        }
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Loads the banner image synchronously with Picasso inside a Single on a worker thread, then
     * sizes and shows the image view on the main thread. A failed load hides the banner container.
     */
    private void showBanner(final BannerData.BannerInfo info) {
        Disposable disposable = Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {
                try {
                    Bitmap bitmap = Picasso.with(getApplicationContext()).load(Uri.decode(AppUtils.prependApiHost(info.getImageUrl())))
                            .get();
                    emitter.onSuccess(bitmap);
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(final Bitmap bitmap) throws Exception {
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
                        final ImageView view = (ImageView) findViewById(R.id.main_iv_banner);
                        if (view == null) return;
                        // Waits for a layout pass so the view's measured width is known before the
                        // height is computed; the listener removes itself so it only runs once.
                        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                // Keeps the bitmap's aspect ratio at the view's width: a 750x300
                                // bitmap in a 1080 px wide view gives 300 * 1080 / 750 = 432 px.
                                params.height = (int) ((float) bitmap.getHeight() * view.getMeasuredWidth()
                                        / bitmap.getWidth());
                                // Banners taller than 60dp add the same bottom padding to the book
                                // list, so its last rows can scroll clear of the banner. The top
                                // padding is kept as it was.
                                if (params.height > AppUtils.dpToPx(MainActivity.this, 60.0F)) {
                                    RecyclerView.LayoutManager manager = accountBooksView.getLayoutManager();
                                    accountBooksView.setPadding(0, manager.getPaddingTop(), 0, params.height);
                                }
                                view.setLayoutParams(params);
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("show main banner image failed!", throwable);
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Returns the cached banner response, or an empty ApiResponse when the file is missing or
     * cannot be parsed. The Single therefore never errors, and the concat in loadBanner always
     * goes on to the network fetch.
     */
    private Single<ApiResponse<BannerData>> readBannerCache() {
        return Single.create(new SingleOnSubscribe<ApiResponse<BannerData>>() {
            @Override
            public void subscribe(SingleEmitter<ApiResponse<BannerData>> emitter) throws Exception {
                FileInputStream inputStream = null;
                try {
                    File file = new File(getFilesDir(), BANNER_CACHE_FILE);
                    if (file.exists() && file.isFile()) {
                        inputStream = new FileInputStream(file);
                        final ApiResponse<BannerData> apiResponse = JsonIterator.deserialize(JZApp.getJsoniterConfig(),
                                AppUtils.readStream(inputStream),
                                new TypeLiteral<ApiResponse<BannerData>>() {
                                });
                        emitter.onSuccess(apiResponse);
                    } else {
                        emitter.onSuccess(new ApiResponse<BannerData>());
                    }
                } catch (Exception e) {
                    logger.error("read cached banner failed!", e);
                    emitter.onSuccess(new ApiResponse<BannerData>());
                } finally {
                    AppUtils.closeQuietly(inputStream);
                }
            }
        });
    }

    /**
     * Overwrites the cache file with the serialized response. Failures are logged and ignored, so
     * the next start only misses the fast cached display.
     */
    private void writeBannerCache(ApiResponse<BannerData> r) {
        FileOutputStream outputStream = null;
        try {
            File file = new File(getFilesDir(), BANNER_CACHE_FILE);
            outputStream = new FileOutputStream(file);
            JsonStream.serialize(new TypeLiteral<ApiResponse<BannerData>>() {
            }, r, outputStream);
        } catch (Exception e) {
            logger.error("cacheBanner failed !", e);
        } finally {
            AppUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Fetches banner data and, on success, caches the response and asks Picasso to prefetch the
     * banner, ad item and item info images so the later displays hit Picasso's cache. Any error is
     * logged and replaced by an empty response, so loadBanner's concat completes normally.
     */
    private Single<ApiResponse<BannerData>> fetchBannerFromNet() {
        return JZApp.getJzNetApi().getBanner()
                .doOnSuccess(new Consumer<ApiResponse<BannerData>>() {
                    @Override
                    public void accept(ApiResponse<BannerData> r) throws Exception {
                        if (r != null && r.isSuccess()) {
                            writeBannerCache(r);
                            BannerData data = r.getData();
                            // The prefetch steps read getData and the ad and item lists without
                            // null checks, so they rely on a successful response always carrying
                            // those objects.
                            if (data.getBannerInfo() != null) {
                                String url = Uri.decode(AppUtils.prependApiHost(data.getBannerInfo().getImageUrl()));
                                Picasso.with(JZApp.getAppContext())
                                        .load(url).fetch();
                            }
                            if (data.getAdItems().size() > 0) {
                                for (BannerData.BannerAdItem b : data.getAdItems()) {
                                    if (!TextUtils.isEmpty(b.getImageUrl())) {
                                        String url = Uri.decode(AppUtils.prependApiHost(b.getImageUrl()));
                                        Picasso.with(JZApp.getAppContext())
                                                .load(url).fetch();
                                    }
                                }
                            }
                            if (data.getItemInfos().size() > 0) {
                                for (BannerData.BannerItemInfo b : data.getItemInfos()) {
                                    if (!TextUtils.isEmpty(b.getImageUrl())) {
                                        String url = Uri.decode(AppUtils.prependApiHost(b.getImageUrl()));
                                        Picasso.with(JZApp.getAppContext())
                                                .load(url).fetch();
                                    }
                                }
                            }
                        }
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("readBannerFromNet failed" + throwable.getMessage());
                    }
                }).onErrorResumeNext(Single.create(new SingleOnSubscribe<ApiResponse<BannerData>>() {
                    @Override
                    public void subscribe(SingleEmitter<ApiResponse<BannerData>> emitter) throws Exception {
                        emitter.onSuccess(new ApiResponse<BannerData>());
                    }
                }));
    }


    /**
     * Loads the cached messages when there is no network, and otherwise refreshes them from the
     * server.
     */
    private void initPermissions() {
        MessageCache cache = MessageCache.getInstance();
        if (!AppUtils.isNetworkAvailable(this)) {
            cache.loadCachedMessages(this);
        } else {
            cache.refreshMessages(this);
        }
    }

    /**
     * Ticks every 100 ms after a 500 ms delay and watches the ad helper's red-dot map. The first
     * non-empty map is passed to showRedDotInfo once, then polling stops. Tick 2000 arrives after
     * about 0.5 + 2000 * 0.1 = 200.5 seconds, and polling stops there if the map is still empty.
     */
    private void pollRedDots() {
        // polls until the ad helper has red dot data, gives up on tick 2000
        Observable.interval(500L, 100L, TimeUnit.MILLISECONDS)
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Observer<Long>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        this.disposable = disposable;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // The map is read from a field of the helper singleton. Nothing here
                        // synchronises with the code that fills it; the poll only checks whether
                        // it is non-null and non-empty.
                        Map<String, String> mRedDotMsg = ServiceAdDataHelper.getInstance().mRedDotMsg;
                        if (mRedDotMsg != null && !mRedDotMsg.isEmpty()) {
                            disposable.dispose();
                            showRedDotInfo(mRedDotMsg);
                        }
                        if (aLong == 2000L && (mRedDotMsg == null || mRedDotMsg.isEmpty())) {
                            disposable.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * Shows the VIP icon only when the INTRO_VERSION_10 preference is "1". Its right margin is
     * half of the gap left in a quarter of the screen width by 70dp: on a 1080 px screen at
     * density 3, (270 - 210) / 2 = 30 px.
     */
    private void updateOnlineVipIcon() {
        String showIntroPage = UserPrefs.getString(asContext(), "INTRO_VERSION_10");
        if (showIntroPage.equals("1")) {
            onlineVipIcon.setVisibility(View.VISIBLE);
            int width = AppUtils.getScreenWidth() / 4;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) onlineVipIcon.getLayoutParams();
            params.setMargins(0, 0, (width - AppUtils.dpToPx(this, 70.0F)) / 2, 0);
            onlineVipIcon.setLayoutParams(params);
        }
    }

    /**
     * Decides whether the service tab shows a red dot. The dot needs "open" equal to 1, the
     * current time (with milliseconds zeroed) at or after "sdate", no earlier click for this
     * campaign, and, when "edate" is present, a current time not after it. A missing "sdate" logs
     * an error and changes nothing.
     */
    private void showRedDotInfo(Map<String, String> data) {
        int isOpen = 0;
        if (!TextUtils.isEmpty(data.get("open"))) {
            isOpen = Integer.valueOf(data.get("open"));
        }
        String start = data.get("sdate");
        String end = data.get("edate");

        Date startTime = null,endTime = null;

        if (!TextUtils.isEmpty(start)) {

            startTime = DateUtils.parseDate(start, "yyyy-MM-dd HH:mm:ss");

        } else {
            logger.error("start date must not null");
            return;
        }
        if (!TextUtils.isEmpty(end)) {
                endTime = DateUtils.parseDate(end, "yyyy-MM-dd HH:mm:ss");
        }

        // A campaign is identified by its formatted start date. When that differs from the stored
        // one, the click flag is cleared so the dot can show again for the new campaign.
        String startActivitySp = UserPrefs.getString(asContext(), "SP_SERVICE_START_DATE");
        String startDate = DateUtils.formatDate(startTime);
        boolean isNewActivity = !startDate.equals(startActivitySp);
        if (isNewActivity) {
            UserPrefs.putBoolean(asContext(), "SP_SERVICE_DOT_CLICK", false);
        }
        boolean hasClick = UserPrefs.getBoolean(asContext(), "SP_SERVICE_DOT_CLICK", false);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND, 0);
        boolean show = isOpen == 1
                && (!now.getTime().before(startTime))
                && !hasClick;

        if (endTime != null) {
            show = show && (!now.getTime().after(endTime));
        }
        // Saves this campaign's start date so the next call sees the same campaign and keeps the
        // click flag.
        UserPrefs.putString(asContext(), "SP_SERVICE_START_DATE", DateUtils.formatDate(startTime));

        // After the end date, the click flag is cleared as well; the dot stays hidden anyway
        // because show already requires a current time not after endTime.
        if (endTime != null && now.getTime().after(endTime)) {
            UserPrefs.putBoolean(asContext(), "SP_SERVICE_DOT_CLICK", false);
        }
        // Only the first page whose fragment is ServiceFragment gets the flag; notifyPagesChanged
        // redraws the tab titles.
        List<FragmentInfo> infos = pagerAdapter.getFragmentInfos();
        for (FragmentInfo info : infos) {
            if (info.fragmentClass == ServiceFragment.class) {
                info.setDotVisible(show);
                pagerAdapter.notifyPagesChanged();
                break;
            }
        }
    }

    /**
     * Shows a red dot on the MineFragment tab when the first save-money topic's id differs from
     * SP_LAST_HEAD_ID. Any other result, including a failed response or an empty list, clears the
     * dot.
     */
    private void refreshAdTabs() {
        Disposable disposable = JZApp.getJzNetApi()
                .getSaveMoneyTopic("com.lormevio.accounting.savemoney")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ActivityTopicData>>() {
                    @Override
                    public void accept(ApiResponse<ActivityTopicData> r) throws Exception {
                        boolean show = false;
                        if (r.isSuccess()) {
                            ActivityTopicData data = r.getData();
                            if (data != null && data.getItems().size() > 0) {
                                ActivityTopicData.ActivityTopicItem info = data.getItems().get(0);
                                String tempId = info.getId();
                                String lastId = UserPrefs.getString(asContext(), "SP_LAST_HEAD_ID");
                                if (!TextUtils.equals(tempId, lastId)) {
                                    // The new id is stored only under the temporary key; this
                                    // method never updates SP_LAST_HEAD_ID, so the dot keeps
                                    // showing until other code writes that key.
                                    UserPrefs.putString(asContext(), "SP_TEMP_LAST_HEAD_ID", tempId);
                                    show = true;
                                }
                            }
                        }
                        List<FragmentInfo> infos = pagerAdapter.getFragmentInfos();
                        for (FragmentInfo info : infos) {
                            if (info.fragmentClass == MineFragment.class) {
                                info.setDotVisible(show);
                                pagerAdapter.notifyPagesChanged();
                                break;
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("load save money topic failed!", throwable);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * One subscription receives every event-bus object and branches by type. Since each branch
     * touches views, the bus is expected to deliver on the main thread.
     */
    private void subscribeEvents() {
        Disposable disposable = JZApp.getEBus().observe()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof BookActionEvent) {
                            handleBookAction((BookActionEvent) event);
                        } else if (event instanceof OpenAccountBooksEvent) {
                            drawerLayout.openDrawer(GravityCompat.START);
                        } else if (event instanceof DataChangedEvent2) {
                            DataChangedEvent2 changedEvent = (DataChangedEvent2) event;
                            // A refreshing DataChangedEvent2 means fresh data is available, so a
                            // pending sync hint dialog is closed and cleared before the book
                            // lists, totals, tab config and mic visibility are reloaded.
                            if (changedEvent.refresh) {
                                if (syncHintDialog != null && syncHintDialog.isShowing()) {
                                    syncHintDialog.dismiss();
                                }
                                syncHintDialog = null;
                                refreshBookLists();
                                refreshBookTotalsAmount();
                                refreshTabConfig();
                                refreshMicVisibility();
                            }
                        } else if (event instanceof LoadFinishedEvent) {
                            LoadFinishedEvent loadEvent = (LoadFinishedEvent) event;
                            if (loadEvent.success) {
                                // A successful load with this error code clears the user's mobile
                                // number and nickname, starts a logout, shows an expiry toast and
                                // opens the login screen. Any other successful load only refreshes
                                // the tab config.
                                if (loadEvent.errorCode == -5555) {
                                    User u = JZApp.getCurrentUser();
                                    u.setMobileNo(null);
                                    u.setNickName(null);
                                    SyncService.startLogout(asContext());
                                    ToastUtil.makeToast(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                                    startActivity(LoginsActivity.createIntent(asContext(), 0));
                                } else {
                                    refreshTabConfig();
                                }
                            }
                        } else if (event instanceof AccountChangedEvent) {
                            refreshTabConfig();
                            refreshMicVisibility();
                        } else if (event instanceof BillChangedEvent) {
                            refreshBookLists();
                            refreshBookTotalsAmount();
                        } else if (event instanceof BookSwitchEvent) {
                            handleBookSwitch((BookSwitchEvent) event);
                        } else if (event instanceof UserState) {
                            if (((UserState) event).isEnabled()) {
                                refreshTabConfig();
                            }
                        } else if (event instanceof FragmentVisibilityEvent) {
                            if (((FragmentVisibilityEvent) event).visible) {
                                refreshVoiceIcon();
                            } else {
                                hideVoiceGuide();
                            }
                        } else if (event instanceof IntroShownEvent) {
                            onlineVipIcon.setVisibility(View.GONE);
                        }
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Change type 1 drops back to the user's own book, whose id equals the user id (deleteBook
     * refuses to delete it), when the event names the current book. If no book with that id is
     * present, it switches to the first book. It then leaves manage mode and posts a
     * DataChangedEvent2. Change type 0 selects the named shared book.
     */
    private void handleBookSwitch(BookSwitchEvent event) {
        @SuppressWarnings("UnnecessaryLocalVariable") String bookId = event.bookId;
        User curUser = JZApp.getCurrentUser();
        if (event.changeType == 1) {
            if (!TextUtils.isEmpty(bookId)) {
                // Only a change to the current book needs a switch; an event for any other book
                // only leaves manage mode and triggers the refresh.
                if (bookId.equals(curUser.getUserExtra().getAccountBook().getBooksId())) {
                    if (!personalBooksAdapter.switchBookById(curUser.getUserId())) {
                        personalBooksAdapter.switchBookAt(0);
                    }
                }
                hideSharedDrawerItems();
            }
            JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
        } else if (event.changeType == 0) {
            selectSharedBook(bookId, curUser);
        }
    }

    /**
     * Loads the user's shared books and makes the one with bookId current: both adapters refresh
     * their current marker, the book is added to the shared list, and the user extra is saved. One
     * second later a BookActionEvent with action 2 is posted, which handleBookAction turns into a
     * DataChangedEvent2 after another 160 ms. The join dialog runs even if no id matched.
     */
    private void selectSharedBook(final String bookId, User curUser) {
        if (!TextUtils.isEmpty(bookId)) {
            Disposable disposable = DataManager.getInstance().getShareBooksService()
                    .getUserShareBooks(this, curUser.getUserId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<ShareBooks>>() {
                        @Override
                        public void accept(List<ShareBooks> shareBooks) throws Exception {
                            for (ShareBooks sb : shareBooks) {
                                if (bookId.equals(sb.getBooksId())) {
                                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                    userExtra.setAccountBook(sb);
                                    shareBooksAdapter.refreshCurrentBook();
                                    personalBooksAdapter.refreshCurrentBook();
                                    shareBooksAdapter.addBook(sb);
                                    saveUserExtra(userExtra);
                                    break;
                                }
                            }
                            JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    JZApp.getEBus()
                                            .post(new BookActionEvent(null, 2, true, true));
                                }
                            }, 1000);
                            showJoinSuccessDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error("increase sharebooks failed ", throwable);
                        }
                    });
            addDisposable(disposable);
        }
    }

    /**
     * Non-VIP users always get the service tab config. VIP users get the form config when their
     * privilege config hides advertising (value 1), and the service config otherwise. The
     * instanceof checks skip rebuilding a config that is already in place. RefreshEvent3 is posted
     * only when switching to the service config.
     */
    private void refreshTabConfig() {
        User user = JZApp.getCurrentUser();
        if (!user.isVipUser()) {
            if (!(pagerAdapter.getTabConfig() instanceof TabConfig.ServiceTabConfig)) {
                pagerAdapter.setTabConfig(TabConfig.createServiceConfig());
                JZApp.getEBus().post(new RefreshEvent3());
            }
        } else {
            addDisposable(DataManager.getInstance()
                    .getPrivilegeConfigService().getPrivilegeConfig(this, JZApp.getCurrentUserId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<PrivilegeConfig>>() {
                        @Override
                        public void accept(Optional<PrivilegeConfig> optional) throws Exception {
                            PrivilegeConfig config = optional.orNull();
                            if (config != null && config.getHideAdvertising() == 1) {
                                if (!(pagerAdapter.getTabConfig() instanceof TabConfig.FormTabConfig)) {
                                    pagerAdapter.setTabConfig(TabConfig.createFormConfig());
                                }
                            } else {
                                if (!(pagerAdapter.getTabConfig() instanceof TabConfig.ServiceTabConfig)) {
                                    pagerAdapter.setTabConfig(TabConfig.createServiceConfig());
                                    JZApp.getEBus().post(new RefreshEvent3());
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Binds the pager, drawer and book lists. The pager adapter is created before refreshTabConfig
     * because that method reads and replaces its tab config. Both book adapters are set up here so
     * the later loaders in onCreate can fill them. The banner starts hidden until loadBanner
     * decides to show it.
     */
    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        pagerTitles = (LinearLayout) findViewById(R.id.pager_titles);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        pagerAdapter = new MainPagerAdapter(this,
                getSupportFragmentManager(),
                pager,
                pagerTitles);
        setupCardBackground();

        manageButton = (TextView) findViewById(R.id.books_manager);
        manageButton.setOnClickListener(this);

        pager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current page alive, so tabs keep their fragment
        // state while the user swipes between them.
        pager.setOffscreenPageLimit(3);
        onlineVipIcon = (ImageView) findViewById(R.id.iv_online_vip);
        refreshTabConfig();

        // The toggle is created without a toolbar and with 0 for both description resources; it is
        // only attached as a drawer listener.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, null, 0, 0);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);
        setupDrawerBackground();

        // The voice guide popup is hidden while the drawer moves or opens. Closing the drawer also
        // leaves book manage mode, and the guide is reconsidered once the drawer is no longer
        // open.
        DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                hideVoiceGuide();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                EventTracker.trackEvent(getApplicationContext(), "main_account_book", "账本首页");
                hideVoiceGuide();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                hideSharedDrawerItems();
                refreshVoiceIcon();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    refreshVoiceIcon();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerListener);

        accountBooksView = (RecyclerView) findViewById(R.id.account_books);
        setupBookList(accountBooksView, false);

        RecyclerView sharedBooksView = (RecyclerView) findViewById(R.id.account_books_share);
        setupBookList(sharedBooksView, true);

        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
        findViewById(R.id.main_banner_close).setOnClickListener(this);
        findViewById(R.id.main_iv_banner).setOnClickListener(this);

        applyDrawerTitlePadding();

        refreshMicVisibility();
        initVoiceFragment();
    }

    /**
     * Adds the voice fragment once and hides it straight away. The synchronous,
     * state-loss-tolerant commit means the fragment exists as soon as initViews returns;
     * showVoiceFragment and hideVoiceFragment later only toggle its visibility.
     */
    private void initVoiceFragment() {
        if (voiceFragment == null) {
            voiceFragment = new VoiceFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.voice_mask_container, voiceFragment, VoiceFragment.class.getSimpleName()).hide(voiceFragment)
                    .commitNowAllowingStateLoss();
        }
    }

    /**
     * For a VIP user, the privilege config is loaded and cached in privilegeConfig; the guide is
     * shown only when its showMic value is 1. Non-VIP users go straight to refreshVoiceIcon.
     */
    private void refreshMicVisibility() {
        if ("dev".equals("sqjz") || "belnorex".equals("sqjz")) {
            if (JZApp.getCurrentUser().isVipUser()) {
                addDisposable(DataManager.getInstance().getPrivilegeConfigService().getPrivilegeConfig(asContext(), JZApp.getCurrentUserId())
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Optional<PrivilegeConfig>>() {
                            @Override
                            public void accept(Optional<PrivilegeConfig> privilegeConfigOptional) throws Exception {
                                privilegeConfig = privilegeConfigOptional.orNull();
                                if (privilegeConfig != null && privilegeConfig.getShowMic() == 1) {
                                    refreshVoiceIcon();
                                } else {
                                    hideVoiceGuide();
                                }
                            }
                        }));
            } else {
                refreshVoiceIcon();
            }
        }
    }

    /**
     * Finds the fragment tagged "account", either as a top-level page or as a child of a page, and
     * returns its user-visible hint. If a visible top-level page has no child fragments, the
     * search ends with false, since that visible page is not the account page.
     */
    private boolean isAccountFragmentVisible() {
        List<FragmentInfo> infos = pagerAdapter.getFragmentInfos();
        for (FragmentInfo info : infos) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(info.tag);
            if (fragment == null) {
                continue;
            }
            if ("account".equals(fragment.getTag())) {
                return fragment.getUserVisibleHint();
            }
            List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
            if (fragments.isEmpty() && fragment.getUserVisibleHint()) {
                return false;
            }
            for (Fragment childFragment : fragments) {
                if ("account".equals(childFragment.getTag())) {
                    return childFragment.getUserVisibleHint();
                }
            }
        }
        return false;
    }

    /**
     * The guide popup is shown only when every check passes: mic not disabled by the privilege
     * config, account fragment visible, drawer closed and voice panel hidden. The popup is created
     * lazily, and its click listener is set again each time it is shown.
     */
    private void refreshVoiceIcon() {
        if ("dev".equals("sqjz") || "belnorex".equals("sqjz")) {
            if (privilegeConfig != null && privilegeConfig.getShowMic() != 1) {
                hideVoiceGuide();
                return;
            }
            if (!isAccountFragmentVisible()) {
                hideVoiceGuide();
                return;
            }
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                hideVoiceGuide();
                return;
            }
            if (voiceFragment != null && voiceFragment.isVisible()) {
                hideVoiceGuide();
                return;
            }
            if (voiceGuidePopup == null) {
                voiceGuidePopup = new VoiceGuidePopup(this, pager);
            }
            if (!voiceGuidePopup.isShowing()) {
                voiceGuidePopup.show();
                voiceGuidePopup.setVoiceGuideListener(new VoiceGuidePopup.VoiceGuideListener() {
                    @Override
                    public void onVoiceClick() {
                        EventTracker.trackEvent(activity, "voice_jz_click", "语音记账-点击语音图标");
                        showVoiceFragment();
                    }
                });
            }
        }
    }

    private void hideVoiceGuide() {
        if (voiceGuidePopup != null && voiceGuidePopup.isShowing()) {
            voiceGuidePopup.dismiss();
        }
    }

    /**
     * Does nothing without the record permission; isRecordPermissionGranted starts the request and
     * calls back into this method once it is granted. Otherwise the panel slides in, the guide is
     * dismissed and the entrance animation runs.
     */
    public void showVoiceFragment() {
        if (voiceFragment == null || !isRecordPermissionGranted()) {
            return;
        }
        if (!voiceFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out)
                    .show(voiceFragment)
                    .commitNow();
        }
        voiceGuidePopup.dismiss();
        voiceFragment.showEntranceAnimation(true);
    }

    /**
     * Unlocks the drawer, hides the panel synchronously, stops its ripple and shows the guide
     * again after 300 ms, so the guide does not appear while the hide animation is still running.
     */
    private void hideVoiceFragment() {
        if (voiceFragment != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out).hide(voiceFragment)
                    .commitNowAllowingStateLoss();
            voiceFragment.stopRipple();
            JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    voiceGuidePopup.show();
                }
            }, 300);
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so the method returns true.
     * Otherwise it returns false while a request is pending. A later grant re-enters
     * showVoiceFragment, and a permanent denial (no rationale to show) offers to open the app
     * settings.
     */
    private boolean isRecordPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                RxPermissions permissions = new RxPermissions(this);
                addDisposable(permissions.requestEach(Manifest.permission.RECORD_AUDIO)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permissionResult) throws Exception {
                                if (permissionResult.granted) {
                                    showVoiceFragment();
                                } else if (!permissionResult.shouldShowRequestPermissionRationale) {
                                    new ConfirmDialog(asContext()).setMessage("语音识别需要录音权限哦，是否开启权限？")
                                            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppUtils.openAppSettings(asContext());
                                                }
                                            }).setNegativeButton("取消", null).show();
                                }
                            }
                        }));
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Uses the skin's card background colour when a skin is applied, and the white colour resource
     * otherwise.
     */
    private void setupCardBackground() {
        CardView cardView = (CardView) findViewById(R.id.card_total);
        if (com.skin.core.SkinManager.getInstance().isSkinApplied()) {
            cardView.setCardBackgroundColor(AppUtils.getColorRes(this, R.color.skin_color_bg_fund_account_detail));
        } else {
            cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.skin_color_bg_white));
        }
    }

    /**
     * Both drawer lists share this setup. They use two columns with 25dp horizontal and half that
     * vertical spacing per item; halving is integer division, so 75 px gives 37 px. The shared
     * flag decides which adapter field receives the new adapter and which tracking events the
     * actions send.
     */
    private void setupBookList(RecyclerView bookList, final boolean shared) {
        bookList.setNestedScrollingEnabled(false);
        bookList.setLayoutManager(new GridLayoutManager(this, 2));
        bookList.setItemAnimator(new BookItemAnimator());
        final int padding = AppUtils.dpToPx(this, 25.0F);
        bookList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.top = padding / 2;
                outRect.right = padding;
                outRect.bottom = padding / 2;
            }
        });

        AccountBooksAdapter adapter = new AccountBooksAdapter(bookList, this, shared);
        adapter.setActionListener(new AccountBooksAdapter.BookActionListener() {
            @Override
            public void onEditBook(AccountBook book) {
                // The trailing argument tells AddBookTypeActivity which operation to perform: 1
                // for edit here, 2 for copy in onCopyBook.
                startActivity(AddBookTypeActivity.newIntent(
                        asContext(),
                        book, shared, book.getParentType(), 1
                ));
                hideSharedDrawerItems();
                if (!shared) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                } else {
                    EventTracker.trackEvent(JZApp.getAppContext(), "sb_edit_share_books", "共享记账-账本页-点击编辑账本");
                }
            }

            @Override
            public void onCopyBook(AccountBook book) {
                startActivity(AddBookTypeActivity.newIntent(
                        asContext(),
                        book, shared, book.getParentType(), 2
                ));
                hideSharedDrawerItems();
                if (!shared) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "accountbook_copy", "账本-复制");
                }
            }

            @Override
            public void onDeleteBook(AccountBook book) {
                confirmDeleteBook(book, shared);
                if (!shared) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "accountbook_delete", "账本-删除");
                } else {
                    EventTracker.trackEvent(JZApp.getAppContext(), "sb_delete_share_books", "共享记账-账本页-删除共享账本");
                }
            }

            @Override
            public void onMoveBook(AccountBook book) {
                startActivity(MigrateBookActivity.newIntent(asContext(), book));
                hideSharedDrawerItems();
            }
        });
        if (shared) {
            shareBooksAdapter = adapter;
        } else {
            personalBooksAdapter = adapter;
        }
        bookList.setAdapter(shared ? shareBooksAdapter : personalBooksAdapter);
    }

    /**
     * With an immersive status bar, the drawer title is pushed down by the status bar height so it
     * is not drawn underneath it.
     */
    private void applyDrawerTitlePadding() {
        View view = ViewFinder.find(drawerLayout, R.id.drawer_title);
        if (useImmersiveStatusBar()) {
            view.setPadding(0, AppUtils.getStatusBarHeight(asContext()), 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Handles book actions by code. 1 switches to the user's own book or the first book. 2 closes
     * the drawer unless asked to keep it open, then posts a DataChangedEvent2 after 160 ms. 3
     * starts adding a book. 4 syncs manage mode between the two lists. 6 applies an added or
     * edited book. Any other code only closes the drawer.
     */
    private void handleBookAction(BookActionEvent event) {
        switch (event.action) {
            case 1:
                if (!personalBooksAdapter.switchBookById(JZApp.getCurrentUser().getUserId())) {
                    personalBooksAdapter.switchBookAt(0);
                }
                break;
            case 2:
                if (!event.keepDrawerOpen && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                // The 160 ms delay lets the drawer close before the refresh triggered by the data
                // event starts.
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                    }
                }, 160);
                break;
            case 3:
                if (event.isShare) {
                    showAddShareBookDialog();
                } else {
                    startActivity(BooksParentListActivity.newIntent(this, -1, false, false));
                    if (personalBooksAdapter.getMode() == 1 || shareBooksAdapter.getMode() == 1) {
                        hideSharedDrawerItems();
                    }
                }
                break;
            case 4:
                // When either list is already in manage mode (1), the list on the other side
                // enters it as well: an event from the shared side sets the personal list, and one
                // from the personal side sets the shared list. The banner is hidden and the button
                // shows the finish text.
                if (personalBooksAdapter.getMode() == 1 || shareBooksAdapter.getMode() == 1) {
                    if (event.isShare) {
                        personalBooksAdapter.setMode(1);
                    } else {
                        shareBooksAdapter.setMode(1);
                    }
                    if (!bannerClosed) {
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    manageButton.setText("完成");
                }
                break;
            case 6:
                final AccountBook book = event.book;
                if (book != null) {
                    final boolean isSharedBook = book instanceof ShareBooks;
                    // Operation type 0 means a newly added book. It becomes the current book, is
                    // added to its list, and the change is saved. Any other type only updates the
                    // book already in the list.
                    if (book.getOperationType() == 0) {
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        userExtra.setAccountBook(book);
                        shareBooksAdapter.refreshCurrentBook();
                        personalBooksAdapter.refreshCurrentBook();
                        if (isSharedBook) {
                            shareBooksAdapter.addBook(book);
                        } else {
                            personalBooksAdapter.addBook(book);
                        }
                        saveUserExtra(userExtra);
                    } else {
                        if (isSharedBook) {
                            shareBooksAdapter.updateBook(book);
                        } else {
                            personalBooksAdapter.updateBook(book);
                        }
                    }
                    // When the changed book is the current one, it is set as the current book
                    // again after one second and a refresh action is posted, so the pages redraw
                    // with the new book details.
                    if (book.getBooksId().equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId())) {
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getCurrentUser().getUserExtra().setAccountBook(book);
                                JZApp.getEBus()
                                        .post(new BookActionEvent(null, 2, isSharedBook, true));
                            }
                        }, 1000);
                    }
                }
                break;
            default:
                if (!event.keepDrawerOpen && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
        }
    }

    /**
     * Unregistered users are sent to login. Registered users get a dialog to either create a
     * shared book or join one through JoinShareBooksActivity.
     */
    private void showAddShareBookDialog() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            startActivity(LoginsActivity.createIntent(this, 0));
        } else {
            final Dialog dialog = new Dialog(this, R.style.dialog2);
            dialog.setContentView(R.layout.dialog_enter_or_add_share_book);
            View add = dialog.findViewById(R.id.ll_new_sharebook);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(BooksParentListActivity.newIntent(asContext(), -1, true, false));
                    if (personalBooksAdapter.getMode() == 1 || shareBooksAdapter.getMode() == 1) {
                        hideSharedDrawerItems();
                    }
                    dialog.dismiss();
                    EventTracker.trackEvent(JZApp.getAppContext(), "sb_create_share_book", " 共享记账-选择新建账本");
                }
            });
            View enter = dialog.findViewById(R.id.ll_secret_sharebook);
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(JoinShareBooksActivity.newIntent(asContext()));
                    dialog.dismiss();
                    EventTracker.trackEvent(JZApp.getAppContext(), "sb_anhao_join_share_book", " 共享记账-选择暗号加入");
                }
            });
            dialog.show();
        }
    }

    /**
     * Picks the drawer background in this order: the skin's drawable, then the custom image from
     * SP_CUSTOM_BG_URI, then the default drawable when that image cannot be loaded. With no skin
     * drawable and no stored URI, the method returns early and the current image is kept.
     */
    private void setupDrawerBackground() {
        ImageView drawerBg = (ImageView) ViewFinder.find(drawerLayout, R.id.drawer_bg);
        Drawable drawable = com.skin.core.SkinManager.getInstance().getSkinResources().getDrawable("skin_bg_activity");
        if (drawable == null) {//read background from sp
            String uri = UserPrefs.getString(this, "SP_CUSTOM_BG_URI");
            if (TextUtils.isEmpty(uri)) {
                logger.error("set up customBg, but sp not found uri!");
                return;
            }
            drawable = SkinBgHelper.loadDrawable(this, Uri.parse(uri));
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
            }
        }
        drawerBg.setImageDrawable(drawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful sync loading screen means data is still arriving in the background, so the
        // hint dialog is shown; the next refreshing DataChangedEvent2 closes it.
        if (requestCode == REQUEST_SYNC_LOADING && resultCode == Activity.RESULT_OK) {
            showSyncHintDialog();
            JZApp.getEBus().post(new LoadingEvent());
        } else if ((requestCode & 0xFFFF) == 273) {
            if (resultCode == Activity.RESULT_OK) {
                if (voiceFragment != null && voiceFragment.isVisible()) {
                    hideVoiceFragment();
                }
                AccountFragment fragment = null;
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof AccountFragment) {
                        fragment = (AccountFragment) f;
                        break;
                    }
                }
                if (fragment != null) {
                    fragment.onActivityResult(273, resultCode, data);
                }
            }
        }
    }

    /**
     * Saves the user extra on a worker thread with no result handling; a failure is not reported.
     */
    private void saveUserExtra(UserExtra userExtra) {
        Disposable disposable = DataManager.getInstance().getUserExtraService()
                .updateUserExtra(this, userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe();
        addDisposable(disposable);
    }

    /**
     * Stored in syncHintDialog so the data-changed handler can close it.
     */
    private void showSyncHintDialog() {
        syncHintDialog = new ConfirmDialog(this)
                .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        syncHintDialog.show();
    }

    /**
     * After a skin change the pager returns to page 0, the backgrounds are applied again and the
     * pages are rebuilt. BaseFragments reload through onLazyLoad, and other skin-aware fragments
     * get onSkinChanged(false).
     */
    @Override
    public void onSkinChanged(boolean showLoading) {
        super.onSkinChanged(showLoading);
        pager.setCurrentItem(0, false);
        setupDrawerBackground();
        setupCardBackground();
        pagerAdapter.reloadPages();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof BaseFragment) {
                ((BaseFragment) f).onLazyLoad();
            } else if (f instanceof com.skin.core.callback.SkinChangeAware) {
                ((com.skin.core.callback.SkinChangeAware) f).onSkinChanged(false);
            }
        }
        applyDrawerTitlePadding();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any Picasso requests tagged "CustomBgAdapter" and closes the popups so their
        // windows do not outlive the activity.
        Picasso.with(this).cancelTag("CustomBgAdapter");
        if (upgradePopup != null && upgradePopup.isShowing()) {
            upgradePopup.dismiss();
        }
        if (voiceGuidePopup != null) {
            voiceGuidePopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The manage button switches both lists between normal mode (0) and manage mode (1),
            // using the personal list's mode as the current state. Entering manage mode hides the
            // banner unless it is already closed.
            case R.id.books_manager:
                if (personalBooksAdapter.getMode() == 0) {
                    manageButton.setText("完成");
                    personalBooksAdapter.setMode(1);
                    shareBooksAdapter.setMode(1);
                    if (!bannerClosed) {
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    EventTracker.trackEvent(JZApp.getAppContext(), "accountbook_manage", "账本-管理");
                } else {
                    hideSharedDrawerItems();
                }
                break;
            case R.id.main_banner_close:
                bannerClosed = true;
                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                EventTracker.trackEvent(JZApp.getAppContext(), "main_banner_close", "关闭广告");
                break;
            case R.id.main_iv_banner:
                if (bannerInfo != null) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "main_banner_value", "账本广告", "url", bannerInfo.getLinkUrl());
                    // NEW_TASK is set on the web page intent, and the link gets the API host
                    // prepended by AppUtils.prependApiHost.
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("WEBPAGE_URL", AppUtils.prependApiHost(bannerInfo.getLinkUrl()));
                    intent.putExtra("WEBPAGE_TITLE", "");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Leaves manage mode: restores the button text, shows the banner again when one was loaded and
     * not closed, and puts both lists back in mode 0.
     */
    private void hideSharedDrawerItems() {
        manageButton.setText("管理");
        if (!bannerClosed && bannerInfo != null) {
            ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        }
        personalBooksAdapter.setMode(0);
        shareBooksAdapter.setMode(0);
    }

    /**
     * Personal books go straight to deleteBook. Shared books first need confirmation in a dialog.
     */
    private void confirmDeleteBook(final AccountBook book, final boolean fromShared) {

        if (!fromShared) {
            deleteBook(book, fromShared);
        } else {
            new DeleteConfirmDialog(this)
                    .setMessage(fromShared ? R.string.dialog_delete_share_book : R.string.dialog_delete_personal_book)
                    .setPositiveButton(fromShared ? "确认" : "删除", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteBook(book, fromShared);
                        }
                    })
                    .show();
        }

    }

    /**
     * The book whose id equals the user id is the everyday book and cannot be deleted. Shared
     * books open the member list screen instead of being deleted here. Personal books are deleted
     * through the books-type service, and a result of 0 means the last remaining book was kept.
     */
    private void deleteBook(final AccountBook book, final boolean fromShared) {
        final User user = JZApp.getCurrentUser();
        if (book.getBooksId().equals(user.getUserId())) {
            showToast("日常账本不可删除");
        } else if (fromShared) {
            EventTracker.trackEvent(JZApp.getAppContext(), "delete_share_books", "删除共享账本");
            ShareBooksMbListActivity.start(this, book.getBooksId());
        } else {
            Disposable disposable = DataManager.getInstance().getBooksTypeService()
                    .deleteBooksType(this, user.getUserId(), (BooksType) book)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            if (integer == 0) {
                                showToast("必须至少保留一个账本！");
                            } else {
                                personalBooksAdapter.removeBook(book);
                                // When the deleted book was the current one, the user's own book
                                // (or the first book if none matches) becomes current, before the
                                // sync and refresh events go out.
                                if (user.getUserExtra()
                                        .getAccountBook().getBooksId().equals(book.getBooksId())) {
                                    if (!personalBooksAdapter.switchBookById(user.getUserId())) {
                                        personalBooksAdapter.switchBookAt(0);
                                    }
                                }
                                showToast("删除成功！");
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                                hideSharedDrawerItems();
                            }
                            if (!fromShared) {
                                new RecycleBinTipDialog(asContext(), 1)
                                        .show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("删除账本失败！");
                            logger.error("deleteBooks failed ->", throwable);

                        }
                    });
            addDisposable(disposable);
        }
    }

    /**
     * Only for users who are not logged in: the first run saves a timestamp, and later runs show
     * the login hint once midnight today is at least two days after midnight of that saved day.
     * Saved on Monday 23:00, the threshold is Wednesday 00:00. For a logged-in user who is not
     * registered, a pending SP_LAST_LOGOUT flag is cleared and the login dialog is shown once.
     */
    private void checkLoginHint() {
        Disposable disposable = DataManager.getInstance().getUserService()
                .hasLoginUser(getApplicationContext())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isLoggedIn) throws Exception {
                        if (!isLoggedIn) {
                            String key = UserPrefs.getString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");
                            if (TextUtils.isEmpty(key)) {
                                UserPrefs.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
                            } else {
                                long hintTime = Long.valueOf(key);
                                Calendar current = Calendar.getInstance();
                                DateUtils.resetTime(current);
                                long nowTime = current.getTimeInMillis();
                                current.setTimeInMillis(hintTime);
                                DateUtils.resetTime(current);
                                current.add(Calendar.DATE, 2);
                                long daysBetween = current.getTimeInMillis();
                                if (nowTime >= daysBetween) {
                                    showLoginHint("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
                                }
                            }
                        } else {
                            User u = JZApp.getCurrentUser();
                            if (!u.isUserRegistered()) {
                                boolean b = UserPrefs.getBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false);
                                if (b) {
                                    UserPrefs.putBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false);
                                    showLoginDialog(null);
                                }
                            }
                        }
                    }
                });
        addDisposable(disposable);
    }

    /**
     * All three buttons dismiss the dialog and save the current time, so the two-day countdown in
     * checkLoginHint starts again.
     */
    public void showLoginHint(String message) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        dialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        final Context activity = this;
        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LoginsActivity.createIntent(activity, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        ((TextView) dialog.findViewById(R.id.hint_msg)).setText(message);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * A null or empty message falls back to the default login prompt.
     */
    public void showLoginDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "亲爱的用户，为更好保存您的数据，请您登录后再使用吧！";
        }
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(message);
        final Context activity = this;
        dialog.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(LoginsActivity.createIntent(activity, 0));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("知道了", null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void saveLoginHintTime() {
        UserPrefs.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Queries income and expense totals for the current user across books and shows them in the
     * drawer card. When either formatted amount is longer than 11 characters, both use 16sp
     * instead of 20sp; "1,234,567.89" is 12 characters and selects 16sp.
     */
    private void refreshBookTotalsAmount() {
        Disposable disposable = DataManager.getInstance().getChargeService()
                .queryBookTotals(this, null, 3, JZApp.getCurrentUser().getUserId(),
                        null, null, false)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<BookTotals>() {
                    @Override
                    public void accept(BookTotals totals) throws Exception {
                        TextView totalIn = (TextView) ViewFinder.find(drawerLayout, R.id.all_books_total_in);
                        TextView totalOut = (TextView) ViewFinder.find(drawerLayout, R.id.all_books_total_out);
                        String in = AppUtils.formatMoney(totals.income);
                        String out = AppUtils.formatMoney(totals.expense);
                        boolean needShrinkSize = (in.length() > 11 || out.length() > 11) ? true : false;
                        totalIn.setTextSize(needShrinkSize ? DEFAULT_TEXT_SIZE : DEFAULT_TEXT_SIZE + 4);
                        totalOut.setTextSize(needShrinkSize ? DEFAULT_TEXT_SIZE : DEFAULT_TEXT_SIZE + 4);
                        totalIn.setText(in);
                        totalOut.setText(out);
                    }
                });

        addDisposable(disposable);
    }

    private static final int DEFAULT_TEXT_SIZE = 16;

    /**
     * The combined list must keep personal books before shared ones. The personal count is the
     * number of leading non-shared entries, so [personal, personal, shared] gives separator 2, and
     * each adapter gets a subList view of its part.
     */
    private void refreshBookLists() {
        Disposable disposable = DataManager.getInstance()
                .getBooksTypeService().getBooksTypeInfos(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<AccountBookDraft>>() {
                    @Override
                    public void accept(List<AccountBookDraft> books) throws Exception {
                        int separator = 0;
                        for (AccountBookDraft book : books) {
                            if (!book.shared) {
                                separator++;
                            } else {
                                break;
                            }
                        }
                        personalBooksAdapter.setBookList(books.subList(0, separator), false);
                        shareBooksAdapter.setBookList(books.subList(separator, books.size()), false);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Shows the success dialog one second later, at 80% of the display width. Its text reads the
     * current shared book's name, so it relies on selectSharedBook having set that book.
     */
    private void showJoinSuccessDialog() {
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog2);
                dialog.setContentView(R.layout.dialog_event_success);
                Display d = getWindowManager().getDefaultDisplay();
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams p = window.getAttributes();
                    p.width = (int) (d.getWidth() * 0.8);
                    window.setAttributes(p);
                }
                TextView textView = (TextView) dialog.findViewById(R.id.text);
                textView.setText(String.format("你已成功加入共享账本【%s】，今后，将和ta一起，共同记账，祝你们记账愉快～",
                        JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getName()));
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, 1000);
    }

    /**
     * A forced update applies when the flag is set and the stored target version is newer than
     * 4.2.1. Dismissing its dialog by any means calls finishStackActivities. Without a forced
     * update the chain goes on to checkVersionUpgrade.
     */
    private void checkForceUpdate() {
        boolean force = UserPrefs.getBoolean(this, "forceUpdate", false);
        String currentVersion = "4.2.1";
        if (force && AppUtils.compareVersion(currentVersion, UserPrefs.getString(getApplicationContext(), "forceUpdateVer")) < 0) {
            final String forceUrl = UserPrefs.getString(getApplicationContext(), "forceUpdateUrl");
            String forceMsg = UserPrefs.getString(getApplicationContext(), "forceUpdateMsg");
            ConfirmDialog confirmDialog = new ConfirmDialog(this)
                    .setMessage(forceMsg)
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(forceUrl)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishStackActivities();
                        }
                    }
            );
            confirmDialog.show();

        } else {
            checkVersionUpgrade();
        }
    }


    /**
     * Turns version names into numbers as major * 1,000,000 + minor * 1,000 + patch, ignoring any
     * "_" suffix: "4.2.1" becomes 4002001. A stored "4.1.9_x" gives 4001009, which is lower, so
     * the stored name is updated and the new-version dialog is shown. Otherwise the chain
     * continues to the VIP hint or the rating prompt.
     */
    private void checkVersionUpgrade() {
        // On first run the current version is stored, so the comparison below finds no upgrade.
        if (StringUtils.isBlank(UserPrefs.getString(this, "SP_VERSION_NAME"))) {
            UserPrefs.putString(this, "SP_VERSION_NAME", "4.2.1");
        }

        String lastVersion = UserPrefs.getString(this, "SP_VERSION_NAME").split("_")[0];
        String[] spVersions = lastVersion.split("\\.");
        long sVersion = Long.valueOf(spVersions[0]) * 1000000 + Long.valueOf(spVersions[1]) * 1000 + Long.valueOf(spVersions[2]);
        long crtVersion = Long.valueOf("4.2.1".split("_")[0].split("\\.")[0]) * 1000000
                + Long.valueOf("4.2.1".split("_")[0].split("\\.")[1]) * 1000
                + Long.valueOf("4.2.1".split("_")[0].split("\\.")[2]);

        if (crtVersion > sVersion) {
            UserPrefs.putString(this, "SP_VERSION_NAME", "4.2.1");
            showNewVersionDialog();
        } else {
            if (!JZApp.getCurrentUser().isVipUser() && !UserPrefs.getBoolean(this, "SP_VIP_HINT", false)) {
                checkVipHint();
            } else {
                checkGoodPraise();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Handles a deep link saved earlier in JZApp. A join-shared-book link from an unregistered
        // user goes to login with the URI attached. A tree-screen link from an unregistered user
        // shows the login dialog and keeps the URI for later. Any other resolvable link is
        // started, and the saved URI is cleared.
        if (JZApp.getPendingUri() != null) {
            Uri uri = JZApp.getPendingUri();
            if (!JZApp.getCurrentUser().isUserRegistered()
                    && ( "/" + JoinShareBooksActivity.class.getCanonicalName()).equals(JZApp.getPendingUri().getPath())) {
                startActivity(LoginsActivity.createPendingUriIntent(this, uri));
                JZApp.setPendingUri(null);
            } else {
                Intent intent = AppUtils.parseJumpIntent(this, JZApp.getPendingUri());
                if (intent != null) {
                    try {
                        if (intent.getComponent().getClassName().equals(AccountTreeActivity.class.getName())
                                && !JZApp.getCurrentUser().isUserRegistered()) {
                            showLoginDialog(null);
                            JZApp.setPendingUri(uri);
                        } else {
                            startActivity(intent);
                            JZApp.setPendingUri(null);
                        }
                    } catch (Exception e) {
                        logger.error("can't find activity for Uri->%s", JZApp.getPendingUri());
                        JZApp.setPendingUri(null);
                    }
                }
            }
        }
    }

    /**
     * The dialog is built once and reused; later calls only show it again if it is not already
     * showing. Its button opens the update notes page in WebActivity, passing the version with its
     * dots removed (421) and the install source.
     */
    private void showNewVersionDialog() {
        if (updateDialog == null) {
            final AppUtils.SourceInfo s = AppUtils.getSourceInfo(JZApp.getAppContext());
            final String mReleaseVersion = "4.2.1".replace(".", "");
            updateDialog = new Dialog(this, R.style.dialog2);
            updateDialog.setContentView(R.layout.dialog_new_version);
            TextView tvIntroduce = (TextView) updateDialog.findViewById(R.id.tv_version_introduce);
            tvIntroduce.setText(String.format("我是一个更新了%s的小鱼,我有许多小秘密～新版本多了哪些功能，了解一下？", "4.2.1"));
            updateDialog.findViewById(R.id.tv_look).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("WEBPAGE_URL", "https://ledger.example/app/updateDescription/index.html?version="
                            + mReleaseVersion + "&source=" + String.valueOf(s.getSource()) + "&releaseVersion=" + mReleaseVersion);
                    intent.putExtra("WEBPAGE_TITLE", "青禾账本4.2.1更新说明");
                    startActivity(intent);
                    updateDialog.dismiss();
                }
            });
        }
        if (!updateDialog.isShowing()) updateDialog.show();
    }

    /**
     * Waits 500 ms on the worker scheduler, then shows the invitation popup on the UI thread,
     * after the window has had time to attach.
     */
    private void scheduleInvitationPopup() {
        Disposable d = Observable.timer(500L, TimeUnit.MILLISECONDS, JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInvitationPopup();
                            }
                        });
                    }
                });
        addDisposable(d);
    }

    /**
     * A non-VIP user with at least 10 charges sees the VIP hint once; SP_VIP_HINT then stops
     * checkVersionUpgrade from offering it again. Users with fewer charges go on to the rating
     * check.
     */
    private void checkVipHint() {
        Disposable disposable = DataManager.getInstance().getChargeRepository()
                .getUserChargeCount(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer >= 10) {
                            UserPrefs.putBoolean(MainActivity.this, "SP_VIP_HINT", true);
                            showVipHintDialog();
                        } else {
                            checkGoodPraise();
                        }
                    }
                });

        addDisposable(disposable);
    }

    private void showVipHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_vip_hint);
        dialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(asContext(),VipCenterActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * SP_GOOD_PRISE_LEFT holds three kinds of value: a negative value turns the prompt off for
     * good, 0..9 is a countdown of qualifying launches, and anything larger is a time in epoch
     * milliseconds. Starting from the default 9, the first nine calls count down to 0 and the
     * tenth shows the dialog. A stored deadline shows the dialog once that time has passed.
     */
    private void checkGoodPraise() {
        long before = UserPrefs.getLong(this, "SP_GOOD_PRISE_LEFT", 9);
        if (before < 0) {
            return;
        }
        if (before <= 9) {
            if (before > 0) {
                UserPrefs.putLong(this, "SP_GOOD_PRISE_LEFT", before - 1);
            } else {
                showGoodPraiseDialog();
            }

        } else {
            long after = new Date().getTime();
            if (after >= before) {
                showGoodPraiseDialog();
            }
        }
    }

    /**
     * Each button or a cancel stores the next state: complaint disables the prompt (-1), "next" or
     * cancelling postpones it by 30 days as an epoch deadline, and the rating button opens the
     * store listing and then stores -1.
     */
    private void showGoodPraiseDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_good_prise);
        TextView complain = (TextView) dialog.findViewById(R.id.complain);
        TextView next = (TextView) dialog.findViewById(R.id.next);
        GradientDrawable borderDrawable = AppUtils.strokeDrawable(this, R.color.skin_color_divider, 8, 0.5f);
        complain.setBackgroundDrawable(borderDrawable);
        next.setBackgroundDrawable(borderDrawable);
        complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(asContext(), SuggestActivity.class));
                dialog.dismiss();
                UserPrefs.putLong(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                long next = new Date().getTime() + 30L * 24 * 60 * 60 * 1000;//推迟一个月显示
                UserPrefs.putLong(asContext(), "SP_GOOD_PRISE_LEFT", next);
            }
        });
        dialog.findViewById(R.id.good_prise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.lormevio.accounting.savemoney"));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.makeToast(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                    long next = new Date().getTime() + 30L * 24 * 60 * 60 * 1000;//推迟一个月显示
                    UserPrefs.putLong(asContext(), "SP_GOOD_PRISE_LEFT", next);
                }
                dialog.dismiss();
                UserPrefs.putLong(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                long time = new Date().getTime() + 30L * 24 * 60 * 60 * 1000;//推迟一个月显示
                UserPrefs.putLong(asContext(), "SP_GOOD_PRISE_LEFT", time);
            }
        });
        dialog.show();
    }

    /**
     * Back first closes the drawer, then the voice panel. Only then does it need two presses
     * within BACK_EXIT_INTERVAL_MS to exit; the first press shows a toast and records its time.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (voiceFragment != null && voiceFragment.isVisible()) {
            hideVoiceFragment();
        } else {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime < BACK_EXIT_INTERVAL_MS) {
                super.onBackPressed();
                EventTracker.trackExit(this);
            } else {
                showToast("再按一次退出");
                lastBackPressTime = current;
            }
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Shows the full-screen upgrade letter only when the user has a mobile number,
     * SP_INVITATION_STATE is "1", a download URL is stored, and at least one day (by
     * DateUtils.daysBetween) has passed since it was last shown. Whenever it is not shown, the
     * chain falls through to checkForceUpdate. When it is shown, the rest of the chain is skipped
     * for this launch.
     */
    private void showInvitationPopup() {
        if (upgradePopup != null && upgradePopup.isShowing()) {
            upgradePopup.dismiss();
        }
        final User curUser = JZApp.getCurrentUser();
        String invitationState = UserPrefs.getString(asContext(), "SP_INVITATION_STATE");
        final String showInvitationTime = UserPrefs.getString(asContext(), "SP_INVITATION_SHOW_TIME");
        final String invitationUrl = UserPrefs.getString(getApplicationContext(), "SP_INVITATION_URL");
        if (TextUtils.isEmpty(curUser.getMobileNo()) ||
                !"1".equals(invitationState) ||  TextUtils.isEmpty(invitationUrl)) {
            checkForceUpdate();
        } else {
            if (!TextUtils.isEmpty(showInvitationTime)) {
                Date firstShowInvitationTime = new Date(Long.valueOf(showInvitationTime));
                Date currentDate = new Date();
                int daysBetween = DateUtils.daysBetween(currentDate, firstShowInvitationTime);
                if (daysBetween < 1)   {
                    checkForceUpdate();
                    return;
                }
            }
            final View thirdUpgradeLetter = getLayoutInflater().inflate(R.layout.view_update_later, null);
            upgradePopup = new PopupWindow(thirdUpgradeLetter, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, true);
            upgradePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView messageTxt = (TextView) thirdUpgradeLetter.findViewById(R.id.message_txt);
            messageTxt.setText(StringUtils.highlightText(this,
                    UPGRADE_NOTICE,
                    "（升级后请重新登录哦)", R.color.red_color_ee4f4f, Color.WHITE));

            TextView tvUpgrade = (TextView) thirdUpgradeLetter.findViewById(R.id.tv_upgrade);
            tvUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloads the package into the external cache "apk" folder with a
                    // notification and starts the install when the download completes.
                    final DownloadService.DownloadTask task = new DownloadService.DownloadTask(invitationUrl)
                            .setShowNotification(true)
                            .setDirectory(new File(getExternalCacheDir(), "apk"))
                            .setCallback(new DownloadService.DownloadCallback() {
                                @Override
                                public void onComplete(File file) {
                                    AppUtils.installApk(asContext(), file);
                                }
                            });
                    DownloadService.enqueueDownload(getApplicationContext(), task);
                    showToast("已开始下载，稍后请点击安装！");
                    upgradePopup.dismiss();
                }
            });

            // Without a window token the pager is not attached yet and the popup cannot be shown,
            // so the normal update chain runs instead. The show time is saved only after
            // showAtLocation succeeds.
            if (pager.getWindowToken() == null) {
                checkForceUpdate();
            } else {
                try {
                    upgradePopup.showAtLocation(pager, Gravity.CENTER, 0, 0);
                    UserPrefs.putString(getApplicationContext(), "SP_INVITATION_SHOW_TIME",
                            String.valueOf(new Date().getTime()));
                } catch (Exception e) {
                    logger.error("could not show thirdUpgradeLetter!", e);
                }
            }
        }
    }

    public int getCurrentPageIndex() {
        return pager.getCurrentItem();
    }
}
