/*
 * Drives the "mine" tab of the accounting app: the user's profile header, an auto-scrolling banner
 * pager, a menu list, a cloud-sync button, a dismissible head message and a badge of unread
 * messages. initContentView builds the views and starts several independent network loads through
 * addDisposable, and each result updates views only while mRootView is set. App-wide bus events,
 * visibility changes and onResume feed back into the same loaders and into updateSyncStatus, while
 * shared preferences hold which red dots and prompts have already been dismissed. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, turns incoming
 * customer-service chat messages into system notifications.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.BannerPagerAdapter;
import com.lormevio.accounting.event.IntroShownEvent;
import com.lormevio.accounting.event.DataChangedEvent;
import com.lormevio.accounting.event.PushChangedEvent;
import com.lormevio.accounting.event.MessageReadEvent;
import com.lormevio.accounting.event.LoadFinishedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.SyncStartEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.event.AdRefreshEvent;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.data.BannerItem;
import com.lormevio.accounting.data.MessageCountData;
import com.lormevio.accounting.data.PushMessageListData;
import com.lormevio.accounting.data.AccountStats;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PushMessageCache;
import com.lormevio.accounting.util.FeatureGate;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityTopicData;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.net.data.RemindStatusData;
import com.lormevio.accounting.net.data.MineActivityData;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.BadgeTextView;
import com.lormevio.accounting.ui.DepthPageTransformer;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SyncIconDrawable;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 我的界面
 *
 */

public class MineFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Preference flag for the first push-message load; until it is set, every fetched push message
     * is cached as already seen, so a fresh install shows no push badge.
     */
    private static final String FIRST_OPEN_KEY = "PARAM_FIRST_OPEN";

    //默认的用户头像
    private static final String DEFAULT_AVATAR_URL = "http://cdn.example/app/android/jz/image/ic_touxiang.png";
    /**
     * Delay after a success or failure sync state before the sync button returns to its idle look;
     * it is posted through the runnable r.
     */
    private static final int SYNC_RESET_DELAY_MS = 3000;
    /**
     * Time each banner page stays visible before bannerRunnable advances the pager by one page.
     */
    private static final int BANNER_INTERVAL_MS = 4000;

    private Logger mLogger = new Logger();
    private ViewGroup mRootView;

    private BannerPagerAdapter mAdapter;
    private MineMenuAdapter mMenuAdapter;
    private BadgeTextView badgeView;
    /**
     * Last push message list returned by a successful request; a failed request keeps the previous
     * list, and while it stays null the push part of the badge is not recomputed.
     */
    private List<PushMessageListData.PushMessageItem> mPushMessages;
    private JZImageView mNewMessageIcon;

    /**
     * Unread system message count from the last successful count request; added to newPushCount to
     * form the badge number.
     */
    private int newMsgCount;
    /**
     * Push messages not yet in the local cache, computed inside the zip of loadPushMessages and
     * read later by its subscriber on the same pass.
     */
    private int newPushCount;
    /**
     * Time the last red-dot status request was started (not finished); onResume uses it to skip a
     * new request if the last one is under a minute old.
     */
    private long lastCheckUpdateTime;

    /**
     * Created with the fragment so the same instance can be registered in onCreate and
     * unregistered in onDestroy.
     */
    private MqMessageReceiver receiver = new MqMessageReceiver();

    /**
     * Returns the sync button to idle (state 0); posted with a delay after success or failure and
     * removed in onDestroyView so it does not run after the view is torn down.
     */
    private Runnable r = new Runnable() {
        @Override
        public void run() {
            updateSyncStatus(0);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    /**
     * Binds the layout once the root view exists, then starts every initial load. The order
     * matters: mMenuAdapter and the banner adapter are created before refreshUserInfo,
     * loadWalletData, loadActivityTopic and the other loaders run, since their callbacks write
     * into those adapters and into badgeView.
     */
    @Override
    protected void initContentView(View root, @Nullable Bundle savedInstanceState) {
        mRootView = (ViewGroup) root;
        // Test builds append an environment label to the title so testers can tell which backend
        // the build talks to.
        if (BuildFlags.testBuild) {
            TextView appName = (TextView) mRootView.findViewById(R.id.title);
            String hostEnv = "https://api.example".equals("https://api.example") ? "(正式环境)" : "(测试环境)";
            appName.append(hostEnv);
        }

        // The tree red dot stays visible until the account tree entry is opened, which writes this
        // preference; unregistered users never see the dot.
        String hasTreeDot = UserPrefs.getString(getContext(), "SP_TREE_DOT_01");
        if (JZApp.getCurrentUser().isUserRegistered()) {
            mRootView.findViewById(R.id.dot_tree).setVisibility(TextUtils.isEmpty(hasTreeDot) ? View.VISIBLE : View.GONE);
        }

        mNewMessageIcon = (JZImageView) mRootView.findViewById(R.id.new_message);
        // The badge is only created here; updateMessageBadge attaches it to mNewMessageIcon when
        // there is something to count.
        badgeView = new BadgeTextView(context);
        mNewMessageIcon.setOnClickListener(this);

        ListView menuListView = ViewFinder.find(mRootView, R.id.list_mine_menu);
        // The header view is added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        menuListView.addHeaderView(AppUtils.setAbsListLayoutParams(ViewFinder.find(mRootView, R.id.header_content)));
        com.skin.core.SkinManager manager = com.skin.core.SkinManager.getInstance();
        mMenuAdapter = new MineMenuAdapter(getContext(), manager.isSkinApplied());
        menuListView.setAdapter(mMenuAdapter);

        // The sign-in icon takes the skin's secondary text color when a skin is applied and its
        // default color otherwise; onLazyLoad repeats this so a skin change made later is picked
        // up.
        JZImageView signIcon = ViewFinder.find(mRootView, R.id.sign_in_icon);
        if (!manager.isSkinApplied()) {
            signIcon.resetImageColor();
        } else {
            int textColorSecond = AppUtils.getColorRes(activity, R.color.skin_color_text_second);
            signIcon.setImageColor(textColorSecond);
        }

        final ViewPager vpBanners = ViewFinder.find(mRootView, R.id.vp_banners);
        vpBanners.setOffscreenPageLimit(3);
        vpBanners.setPageTransformer(true, new DepthPageTransformer());
        final LinearLayout bannerIndicator = ViewFinder.find(mRootView, R.id.banner_indicator);
        // The listener reacts to the number of banners the adapter now holds by positioning the
        // pager and rebuilding the dot indicator.
        mAdapter = new BannerPagerAdapter(getActivity(), new BannerPagerAdapter.BannerListener() {
            @Override
            public void onBannersFailed() {
                // nothing to do when banners fail to load
            }

            @Override
            public void onBannerCountChanged(int count) {
                // With one banner there is nothing to scroll, so the pager is left at its current
                // item and updateBannerIndicator hides the dots.
                if (count > 1) {
                    int pos;
                    // The pager jumps to the largest multiple of count not above 1073741823, so
                    // position % count is 0 and the first dot matches. For count 4, pos is 3 and
                    // the item is 1073741820; for count 3, pos is 0 and the item is 1073741823
                    // itself.
                    pos = 1073741823 % count;
                    vpBanners.setCurrentItem(1073741823 - pos);
                }
                updateBannerIndicator(bannerIndicator, count);
            }
        });
        vpBanners.setAdapter(mAdapter);

        // Each page change, whether from a swipe or from bannerRunnable, restarts the 4000 ms
        // timer and moves the selected dot, which keeps auto-scroll looping: the runnable advances
        // a page, this listener reposts it.
        vpBanners.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Removing the pending callback first keeps a manual swipe from being followed by
                // an early automatic one, and keeps a single runnable queued.
                vpBanners.removeCallbacks(bannerRunnable);
                vpBanners.postDelayed(bannerRunnable, BANNER_INTERVAL_MS);

                // Dots are indexed by position modulo their count; with 3 dots, page 1073741824
                // selects dot 1.
                int childCount = bannerIndicator.getChildCount();
                if (childCount > 0) {
                    int selectIndex = position % childCount;
                    for (int i = 0; i < childCount; i++) {
                        View child = bannerIndicator.getChildAt(i);
                        if (i == selectIndex)
                            child.setBackgroundResource(R.drawable.bg_banner_dot_sel);
                        else
                            child.setBackgroundResource(R.drawable.bg_banner_dot_nor);
                    }
                }
            }
        });

        // The sync icon gets its own drawable so updateSyncStatus and onLazyLoad can change its
        // state and color filter later by casting getDrawable back.
        JZImageView img = (JZImageView) ViewFinder.find(mRootView, R.id.sync_icon);
        img.setImageDrawable(new SyncIconDrawable(getActivity()));

        // If a sync for this user is already running when the view is built, the button starts in
        // the in-progress state (3) instead of idle (0).
        if (JZApp.getCurrentUser().getUserId().equals(SyncService.getCurrentSyncUserId())) {
            updateSyncStatus(3);
        } else {
            updateSyncStatus(0);
        }

        // Initial loads run side by side; each one checks or assumes mRootView itself, and their
        // results land through addDisposable subscriptions tied to this fragment.
        refreshUserInfo();
        checkAdRefresh();
        loadWalletData();
        loadActivityTopic();
        loadRedDotStatus();
        subscribeEvents();
        loadHeadMessage();

        // The settings red dot defaults to visible and is hidden for good once the settings entry
        // is tapped, which stores false under the same key.
        View settingDot = mRootView.findViewById(R.id.setup_change_dot);
        if (UserPrefs.getBoolean(this.getContext(), "SP_SETUP_HAS_CHANGE", true)) {
            settingDot.setVisibility(View.VISIBLE);
        } else {
            settingDot.setVisibility(View.GONE);
        }

        loadPushMessages();
        setClickListenersById(root, new int[]{R.id.user_msg, R.id.account_tree,
                R.id.sync_data, R.id.setup, R.id.user_image});
    }

    /**
     * Pads only the title bar so content can sit below a translucent status bar; calls made before
     * the view exists are ignored.
     */
    @Override
    public void setContentPaddingTop(int paddingTop) {
        if (mRootView != null) {
            View titleView = ViewFinder.find(mRootView, R.id.mine_title);
            titleView.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * Created lazily by startBannerAutoScroll and shared with the page-change listener and the
     * teardown code, which all post or remove this same instance.
     */
    private Runnable bannerRunnable;

    /**
     * Rebuilds the indicator from scratch on each count change: one 5 dp dot per banner with a 10
     * dp left margin, the one at the pager's current item modulo count marked selected. Counts of
     * 0 or 1 just hide the indicator.
     */
    private void updateBannerIndicator(LinearLayout bannerIndicator, int count) {
        if (count <= 1) {
            bannerIndicator.setVisibility(View.GONE);
        } else {
            bannerIndicator.setVisibility(View.VISIBLE);
            bannerIndicator.removeAllViews();
            ViewPager viewPager = ViewFinder.find(mRootView, R.id.vp_banners);

            int leftM = AppUtils.dpToPx(getContext(), 10f);
            int width = AppUtils.dpToPx(getContext(), 5f);
            // The pager has already been moved by onBannerCountChanged, so for count 3 starting at
            // 1073741823 this gives 0 and the first dot is selected.
            int selectIndex = viewPager.getCurrentItem() % count;

            for (int i = 0; i < count; i++) {
                View dot = new View(getContext());
                if (i == selectIndex)
                    dot.setBackgroundResource(R.drawable.bg_banner_dot_sel);
                else
                    dot.setBackgroundResource(R.drawable.bg_banner_dot_nor);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.leftMargin = leftM;
                bannerIndicator.addView(dot, params);
            }
            bannerIndicator.requestLayout();
        }
    }

    /**
     * Loads banners when the flavor comparison matches or when the install duration reported by
     * AppUtils is at least 259200000; otherwise the banner area is left as it is. An
     * AdRefreshEvent reruns the check.
     */
    private void checkAdRefresh() {
        if ("dev".equals("sqjz") || AppUtils.getInstallDuration(getContext()) >= 259200000L) {
            loadBanners();
        }
    }

    /**
     * Fetches the activity topic count and passes it to the menu adapter's invite item; errors are
     * only logged, so the item keeps whatever it showed before.
     */
    private void loadActivityTopic() {
        if (mRootView != null) {
            addDisposable(JZApp.getJzNetApi().getMineActivityTopic()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer() {

                               @Override
                               public void accept(Object response) throws Exception {
                                   handleActivityTopic((ApiResponse<MineActivityData>) response);
                               }

                               public void handleActivityTopic(ApiResponse<MineActivityData> response) throws Exception {
                                   if (response.isSuccess()) {
                                       MineActivityData data = response.getResult();
                                       if (data != null) {
                                           int sum = data.getCount();
                                           // Builds that hide social entries force the count to 0
                                           // so the invite item shows no number whatever the
                                           // server returns.
                                           if (BuildConfig.HIDE_SOCIAL_ENTRIES.booleanValue())
                                               sum = 0;
                                           mMenuAdapter.refreshInviteItem(sum);
                                       }
                                   }
                               }
                           }, new Consumer() {
                               @Override
                               public void accept(Object error) throws Exception {
                                   handleActivityTopicError((Throwable) error);
                               }

                               public void handleActivityTopicError(Throwable throwable) throws Exception {
                                   mLogger.error("getMineActivityTopic net err", throwable);
                               }
                           }
                    ));
        }
    }

    /**
     * Loads wallet figures only for registered users with a network; on failure the adapter
     * receives null so it can fall back to its empty wallet display.
     */
    private void loadWalletData() {
        if (mRootView != null && AppUtils.isNetworkAvailable(getContext()) && JZApp.getCurrentUser().isUserRegistered()) {
            addDisposable(JZApp.getJzNetApi().getWalletData()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer() {

                               @Override
                               public void accept(Object response) throws Exception {
                                   handleWalletData((ApiResponse<AccountStats>) response);
                               }

                               public void handleWalletData(ApiResponse<AccountStats> response) throws Exception {
                                   mMenuAdapter.refreshWalletItem(response);
                               }
                           }, new Consumer() {
                               @Override
                               public void accept(Object error) throws Exception {
                                   handleWalletError((Throwable) error);
                               }

                               public void handleWalletError(Throwable throwable) throws Exception {
                                   mLogger.error("getWalletData failed", throwable);
                                   mMenuAdapter.refreshWalletItem((ApiResponse) null);
                               }
                           }
                    ));
        }
    }

    /**
     * Runs when the tab is first shown lazily; reapplies skin colors to the menu, the sign-in icon
     * and the sync drawable because a skin may have changed since initContentView.
     */
    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (mRootView != null) {
            com.skin.core.SkinManager manager = com.skin.core.SkinManager.getInstance();
            if (mMenuAdapter != null) {
                mMenuAdapter.setUseSkinColor(manager.isSkinApplied());
            }
            JZImageView signIconView = ViewFinder.find(mRootView, R.id.sign_in_icon);
            JZImageView synIconView = ViewFinder.find(mRootView, R.id.sync_icon);
            // The cast relies on initContentView having installed a SyncIconDrawable on this view.
            SyncIconDrawable iconDrawable = (SyncIconDrawable) synIconView.getDrawable();
            if (manager.isSkinApplied()) {
                int secondColor = manager.getSkinResources().getColor("skin_color_text_second");
                // A color value of 1 leaves both icons untouched; any other value tints the
                // sign-in icon and the sync drawable with SRC_IN, which keeps the drawable's shape
                // and replaces its color.
                if (secondColor != 1) {
                    signIconView.setImageColor(secondColor);
                    iconDrawable.setColorFilter(new PorterDuffColorFilter(secondColor, PorterDuff.Mode.SRC_IN));
                }
            } else {
                signIconView.resetImageColor();
                iconDrawable.setColorFilter(null);
            }
            // The drawable redraws itself so a changed or cleared color filter shows at once.
            iconDrawable.invalidateSelf();
        }
    }

    /**
     * One bus subscription dispatches every event by type; nothing is done for any event after
     * mRootView is gone, and unlisted event types are ignored.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (mRootView != null) {
                            if (event instanceof UserState) {
                                onSyncStatusEvent((UserState) event);
                            } else if (event instanceof SyncStartEvent) {
                                // Only sync starts that ask for UI updates switch the button to
                                // in-progress.
                                if (((SyncStartEvent) event).updateUi) {
                                    updateSyncStatus(3);
                                }
                            } else if (event instanceof DataChangedEvent2) {
                                DataChangedEvent2 dataChangedEvent = (DataChangedEvent2) event;
                                if (dataChangedEvent.updateUi) {
                                    updateSyncStatus(1);
                                    if (getUserVisibleHint() && isResumed()) {
                                        ToastUtil.makeText(JZApp.getAppContext(), "数据同步成功！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else if (event instanceof LoadFinishedEvent) {
                                LoadFinishedEvent loadEvent = (LoadFinishedEvent) event;
                                if (loadEvent.updateUi) {
                                    updateSyncStatus(2);
                                    // Failures always set state 2, but the toast and log are
                                    // skipped when the tab is hidden or the code is -5555.
                                    if (getUserVisibleHint() && loadEvent.code != -5555) {
                                        mLogger.error("sync failed ->", loadEvent);
                                        // A failure whose description is the not-logged-in hint
                                        // gets no toast; test builds show the code and
                                        // description, release builds only the description.
                                        if (!getString(R.string.hint_no_login_sync_err).equals(loadEvent.desc)) {
                                            if (BuildFlags.testBuild)
                                                ToastUtil.makeText(JZApp.getAppContext(), "数据同步失败！code=" + loadEvent.code + "; desc=" + loadEvent.desc, Toast.LENGTH_SHORT).show();
                                            else
                                                ToastUtil.makeText(JZApp.getAppContext(), "数据同步失败！\n" + loadEvent.desc, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else if (event instanceof AdRefreshEvent) {
                                // PushChangedEvent and MessageReadEvent both refetch push messages
                                // so the badge count follows reads made elsewhere.
                                checkAdRefresh();
                            } else if (event instanceof PushChangedEvent) {
                                loadPushMessages();
                            } else if (event instanceof MessageReadEvent) {
                                loadPushMessages();
                            } else if (event instanceof DataChangedEvent) {
                                // Any DataChangedEvent simply hides the badge without recounting.
                                badgeView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
        ));
    }

    /**
     * Fills the profile header from the current user; with no user at all the hosting activity is
     * finished, since nothing on this tab can be shown.
     */
    private void refreshUserInfo() {
        User user = JZApp.getCurrentUser();
        if (user == null) {
            getActivity().finish();
            return;
        }
        loadUserIcon(user);
        String strMobile = user.getMobileNo();
        TextView tvName = ViewFinder.find(mRootView, R.id.user_name);
        TextView signature = (TextView) ViewFinder.find(mRootView, R.id.self_signature);
        TextView rank = ViewFinder.find(mRootView, R.id.account_tree_rank);
        ImageView crown = ViewFinder.find(mRootView, R.id.iv_crown);
        String name;
        // Logged-out state: the name, signature, level, crown and badge are hidden and only the
        // login hint shows, so the placeholder name set here is not visible.
        if (!user.isUserRegistered()) {
            name = "待君登录";
            signature.setVisibility(View.GONE);
            rank.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            crown.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
            ViewFinder.find(mRootView, R.id.login_hint).setVisibility(View.VISIBLE);
        } else {
            // A registered user without a real name is shown by the masked form of the mobile
            // number; an empty signature shows a fixed default line.
            if (TextUtils.isEmpty(user.getRealName())) {
                name = AppUtils.maskPhoneNumber(strMobile);
            } else {
                name = user.getRealName();
            }
            signature.setVisibility(View.VISIBLE);
            signature.setText(TextUtils.isEmpty(user.getUserSignature()) ? "啥也不留" : user.getUserSignature());

            UserExtra extra = user.getUserExtra();
            // Level 0 or a missing extra record hides the rank; level 5 shows as "L5".
            if (extra != null && extra.getUserLevel() != 0) {
                rank.setVisibility(View.VISIBLE);
                rank.setText(String.format("L%d", extra.getUserLevel()));
            } else {
                rank.setVisibility(View.GONE);
            }

            crown.setVisibility(View.VISIBLE);
            // The crown is always visible for registered users; VIP status only picks the yellow
            // or gray icon.
            if (JZApp.getCurrentUser().isVipUser()) {
                crown.setBackgroundResource(R.drawable.icon_yellow_crown);
            } else {
                crown.setBackgroundResource(R.drawable.icon_gray_crown);
            }

            tvName.setVisibility(View.VISIBLE);
            ViewFinder.find(mRootView, R.id.login_hint).setVisibility(View.GONE);
        }

        tvName.setText(name);
    }

    /**
     * Shows the default avatar at once, then replaces it with a circular bitmap once the remote
     * image loads; with no icon set the default stays.
     */
    private void loadUserIcon(User user) {
        final JZImageView uIcon = ViewFinder.find(mRootView, R.id.user_image);
        uIcon.setImageResource(R.drawable.ic_touxiang);
        if (!TextUtils.isEmpty(user.getIcon())) {
            String strUrl = user.getIcon();
            // Relative icon paths are joined to the image host; a path starting with "http"
            // (including "https") is used as is.
            if (!strUrl.startsWith("http")) {
                strUrl = AppConfig.getImageHost() + strUrl;
            }
            final Context appCtx = getContext().getApplicationContext();
            final String finalStrUrl = strUrl;
            // Picasso's get() loads synchronously and throws on the main thread, which is why the
            // load is wrapped in a Single rather than called directly.
            addDisposable(Single.create(new SingleOnSubscribe<Bitmap>() {
                        @Override
                        public void subscribe(SingleEmitter<Bitmap> e) throws Exception {
                            // When the refreshUserIcon preference is set, Picasso's cached copy
                            // for this URL is dropped first so a newly uploaded avatar is fetched
                            // again.
                            boolean refresh = UserPrefs.getBoolean(appCtx, "refreshUserIcon", false);
                            if (refresh) {
                                Picasso.with(appCtx).invalidate(Uri.parse(finalStrUrl));
                            }
                            Bitmap loaded = Picasso.with(appCtx).load(Uri.parse(finalStrUrl)).transform(new ImageTransforms.CircleTransform()).get();
                            e.onSuccess(loaded);
                        }
                    }
            ).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                @Override
                public void accept(Object result) throws Exception {
                    showAvatar((Bitmap) result);
                }

                // After the bitmap is set the stroke color is reapplied so the border keeps the
                // headline color.
                public void showAvatar(Bitmap result) throws Exception {
                    uIcon.setImageBitmap(result);
                    //重新设置边框颜色
                    int headlineColor = ContextCompat.getColor(JZApp.getAppContext(), R.color.headline);
                    uIcon.setStroke(headlineColor);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    mLogger.error("load user icon failed", throwable);
                }
            }));
        }
    }

    /**
     * Routes header clicks. Entries that need an account send logged-out users to login, either
     * straight away or after a confirm dialog, depending on the entry.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_tree:
                EventTracker.onEvent(JZApp.getAppContext(), "account_tree", "更多-签到");
                User user = JZApp.getCurrentUser();
                if (!user.isUserRegistered()) {
                    new ConfirmDialog(getContext())
                            .setMessage("未登录不可以签到哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The login screen is opened with a flag of true here, as for
                                    // the sync and avatar entries; the message entry passes false.
                                    MineFragment.this.startActivity(LoginsActivity.createIntentWithNormalJump(MineFragment.this.getContext(), 0, true));
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    // Storing any value under this key hides the tree red dot now and in every
                    // later initContentView.
                    UserPrefs.putString(getContext(), "SP_TREE_DOT_01", "YES");
                    mRootView.findViewById(R.id.dot_tree).setVisibility(View.GONE);
                    Intent intentTree = new Intent(getContext(), AccountTreeActivity.class);
                    startActivity(intentTree);
                }
                break;
            case R.id.new_message:
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    Intent intentMessage = new Intent(getContext(), PushMessageActivity.class);
                    activity.startActivity(intentMessage);
                } else {
                    activity.startActivity(LoginsActivity.createIntentWithNormalJump(getContext(), 0, false));
                }
                break;
            case R.id.setup:
                Intent intentSet = new Intent(getContext(), SetupMoreActivity.class);
                activity.startActivity(intentSet);
                // Opening settings clears the settings red dot and persists that, so it stays
                // hidden across restarts.
                View changeView = mRootView.findViewById(R.id.setup_change_dot);
                if (changeView.getVisibility() == View.VISIBLE) {
                    changeView.setVisibility(View.GONE);
                    UserPrefs.putBoolean(this.getContext(), "SP_SETUP_HAS_CHANGE", false);
                }
                break;
            case R.id.sync_data:
                EventTracker.onEvent(JZApp.getAppContext(), "account_sync", "更多-数据同步");
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    new ConfirmDialog(getContext())
                            .setMessage("登录后才可同步数据哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventTracker.onEvent(getContext(), "sync_tologin", "云同步去登陆");
                                    MineFragment.this.startActivity(LoginsActivity.createIntentWithNormalJump(MineFragment.this.getContext(), 0, true));
                                }
                            })
                            .setNegativeButton("暂不同步", null)
                            .show();
                } else {
                    // The button switches to in-progress before the sync service starts, so the
                    // state shows even before any SyncStartEvent arrives; the result later comes
                    // back as DataChangedEvent2 or LoadFinishedEvent.
                    updateSyncStatus(3);
                    SyncService.startSyncForUser(getContext(), true, JZApp.getCurrentUser().getUserId());
                }
                break;
            case R.id.user_image:
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    Intent i = new Intent(getContext(), UserCenterActivity.class);
                    // The avatar view is the shared element of the scene transition, matched in
                    // the next screen by the transition name string.
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(
                                    activity,
                                    v, getResources().getString(
                                            R.string.t_user_head_img));
                    ActivityCompat.startActivity(activity, i, options.toBundle());
                } else {
                    startActivity(LoginsActivity
                            .createIntentWithNormalJump(getContext(), 0, true));
                }
                break;
            case R.id.user_msg:
                // Tapping the user info area opens the user center without a transition;
                // logged-out users go to the plain login activity.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    Intent intentDataShow = new Intent(getContext(), UserCenterActivity.class);
                    startActivity(intentDataShow);
                } else {
                    Intent loginIntent = new Intent(getContext(), LoginsActivity.class);
                    startActivity(loginIntent);
                }
                break;
        }
    }

    /**
     * Builds the client info map passed to the customer-service chat screen: name, source, avatar,
     * phone, id, the user's toString, channel and app name with a fixed version label.
     */
    private HashMap<String, String> buildMqClientInfo() {
        User user = JZApp.getCurrentUser();
        String icon;
        // Without an icon the default avatar address is used; otherwise the stored icon path is
        // appended to the image host.
        if (TextUtils.isEmpty(user.getIcon()))
            icon = DEFAULT_AVATAR_URL;
        else
            icon = AppConfig.getImageHost() + user.getIcon();

        HashMap<String, String> clientInfo = new HashMap<>();
        clientInfo.put("name", user.getNickName());
        clientInfo.put("source", user.getUserSource());
        // Every "https" in the avatar address becomes "http" before it is stored.
        clientInfo.put("avatar", icon.replace("https", "http"));
        mLogger.debug("header img:\n" + icon);
        clientInfo.put("tel", user.getMobileNo());
        clientInfo.put("userId", user.getUserId());
        clientInfo.put("rawdata", user.toString());
        clientInfo.put("channel", AppUtils.getChannelInfo(getContext()).getChannel());
        clientInfo.put("appName", getString(R.string.app_name) + " 4.2.1");

        // Collects the ids of every other local user, each followed by a comma. With users a, b
        // and c and current user a, the builder holds "b,c," and the trailing comma is cut below
        // to give "b,c".
        final StringBuilder uids = new StringBuilder();
        addDisposable(DataManager.getInstance().getUserService()
                .getAllUsers(getContext())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) throws Exception {
                        collectOtherUserIds((List<User>) result);
                    }

                    public void collectOtherUserIds(List<User> users) throws Exception {
                        for (User u : users) {
                            if (!(u.getUserId().equals(user.getUserId())))
                                uids.append(u.getUserId()).append(",");
                        }
                    }
                })
        );

        if (uids.length() > 0)
            uids.deleteCharAt(uids.length() - 1);
        clientInfo.put("otherUserIds", uids.toString());
        return clientInfo;
    }

    /**
     * Pending sync-state resets and menu image loads tagged for the menu adapter are cancelled
     * before the view goes away.
     */
    @Override
    public void onDestroyView() {
        JZApp.getDefaultUIHandler().removeCallbacks(r);
        Picasso.with(getContext()).cancelTag("MineMenuAdapter");
        super.onDestroyView();
    }

    /**
     * A user state change refreshes the header and push badge, may arm the gesture reminder, and
     * reapplies the cached skin red dot for the new user.
     */
    private void onSyncStatusEvent(UserState userState) {
        if (mRootView != null) {
            refreshUserInfo();
            loadPushMessages();

            if (userState.isEnabled()) {
                checkGesturePrompt();
            }

            parseRedDotCache();
        }
    }

    /**
     * Arms the gesture-lock reminder for a registered user with neither a gesture nor a
     * fingerprint lock; the dialog itself is shown by setUserVisibleHint.
     */
    private void checkGesturePrompt() {
        User u = JZApp.getCurrentUser();
        if (u.isUserRegistered()) {
            UserExtra x = u.getUserExtra();
            if (!x.hasGesturePwd() && !x.hasFingerPwd(getContext())) {
                UserPrefs.putBoolean(getContext(), "remindOpenGesture", true);
            }
        }
    }

    /**
     * Visibility drives background work: becoming visible may show the gesture reminder, restarts
     * banner auto-scroll and refreshes wallet, topic and push data, while becoming hidden stops
     * auto-scroll.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mRootView != null) {
            if (isVisibleToUser) {
                User u = JZApp.getCurrentUser();
                if (u.isUserRegistered()) {
                    // The reminder preference defaults to true, so a registered user who has never
                    // dismissed it sees the dialog on first showing.
                    boolean remind = UserPrefs.getBoolean(getContext(), "remindOpenGesture", true);
                    if (remind) {
                        showGestureDialog();
                    }
                }

                startBannerAutoScroll();
                loadWalletData();
                loadActivityTopic();
                loadPushMessages();
            } else {
                ViewPager vpBanners = ViewFinder.find(mRootView, R.id.vp_banners);
                vpBanners.removeCallbacks(bannerRunnable);
            }

            // An intro flag of "1" is announced once on the bus and then moved to "2", so later
            // visibility changes do not post the event again.
            if (UserPrefs.getString(getContext(), "INTRO_VERSION_10").equals("1")) {
                JZApp.getEBus().post(new IntroShownEvent());
                UserPrefs.putString(getContext(), "INTRO_VERSION_10", "2");
            }
        }
    }

    /**
     * Shows the gesture-lock prompt after a 300 ms timer, observed on the main thread because it
     * builds a dialog.
     */
    private void showGestureDialog() {
        addDisposable(Observable.timer(300L, TimeUnit.MILLISECONDS, JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) throws Exception {
                        onDelayed((Long) result);
                    }

                    public void onDelayed(Long aLong) {
                        final Dialog dialog = new Dialog(getActivity(), R.style.dialog2);
                        dialog.setContentView(R.layout.view_open_gesture_pwd);
                        // The dialog is sized to 80% of the screen width; on a 1080 px wide screen
                        // that is 864 px.
                        int width = getResources().getDisplayMetrics().widthPixels;
                        Window window = dialog.getWindow();
                        if (window != null) {
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.width = (int) (width * 0.8);
                            window.setAttributes(params);
                        }
                        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.findViewById(R.id.dialog_sure).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The lock setup screen receives an intent back to
                                        // MainActivity to open once setup is done.
                                        Intent to = new Intent(getContext(), MainActivity.class);
                                        Intent i = LockPwdActivity.createIntent(getActivity(), to);
                                        MineFragment.this.startActivity(i);
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                        // The reminder is turned off as soon as the dialog is shown, whether or
                        // not the user accepts; checkGesturePrompt can arm it again later.
                        UserPrefs.putBoolean(getContext(), "remindOpenGesture", false);
                    }
                }));
    }

    /**
     * Maps a sync status to the icon state and label: 0 idle, 1 success, 2 failure, 3 in progress.
     * Success and failure schedule r to return to idle after 3000 ms.
     */
    private void updateSyncStatus(int status) {
        if (mRootView != null) {
            JZImageView syncIcon = ViewFinder.find(mRootView, R.id.sync_icon);
            TextView syncState = ViewFinder.find(mRootView, R.id.sync_desc);
            SyncIconDrawable sync = (SyncIconDrawable) syncIcon.getDrawable();

            if (status == 0) {
                sync.setSyncState(getContext(), 0);
                syncState.setText("云同步");
            } else if (status == 1) {
                sync.setSyncState(getContext(), 1);
                syncState.setText("同步成功");
                // Removing r before reposting keeps only one reset pending, so a second result
                // restarts the 3000 ms wait instead of adding another reset.
                JZApp.getDefaultUIHandler().removeCallbacks(r);
                JZApp.getDefaultUIHandler().postDelayed(r, SYNC_RESET_DELAY_MS);
            } else if (status == 3) {
                sync.setSyncState(getContext(), 3);
                syncState.setText("同步中...");
            } else if (status == 2) {
                sync.setSyncState(getContext(), 2);
                syncState.setText("同步失败");
                JZApp.getDefaultUIHandler().removeCallbacks(r);
                JZApp.getDefaultUIHandler().postDelayed(r, SYNC_RESET_DELAY_MS);
            } else {
                sync.setSyncState(getContext(), 0);
            }

            // The icon always takes the skin's secondary text color, and without an applied skin
            // the drawable's color filter is cleared so its default colors show.
            int textColor = com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
            syncIcon.setImageColor(textColor);
            if (!com.skin.core.SkinManager.getInstance().isSkinApplied()) {
                sync.setColorFilter(null);
            }
        }
    }

    /**
     * Reads banner data cached by the hosting activity, which must be MainActivity for this cast;
     * ad items feed the pager and item infos become header entries of the menu.
     */
    private void loadBanners() {
        BannerData data = ((MainActivity) getActivity()).getBannerData();

        if (data == null) {
            showBanners(null);
        } else {
            List<BannerData.BannerAdItem> arrayList = data.getAdItems();
            if (arrayList != null && arrayList.size() > 0) {
                showBanners(arrayList);
            } else {
                showBanners(null);
            }


            // Each item info becomes a header entry whose image URL is prefixed with the web host
            // and whose click opens the link, prefixed with the API host, in a web page titled by
            // the item title.
            List<BannerItem> infos = new ArrayList<>(2);
            List<BannerData.BannerItemInfo> items = data.getItemInfos();
            if (items != null && items.size() > 0) {
                for (BannerData.BannerItemInfo item : items) {
                    Uri uri = Uri.parse(AppUtils.prependWebHost(item.getImageUrl()));
                    infos.add(new BannerItem(uri, item.getTitle(), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openWebPage(getContext(), item.getTitle(), AppUtils.prependApiHost(item.getLinkUrl()));
                        }
                    }));
                }
            }
            // The header items are replaced even when the list is empty; with no banner data at
            // all this is skipped and earlier header items stay.
            mMenuAdapter.setHeaderItems(infos);
        }
    }

    /**
     * An empty or null list hides the whole banner container; otherwise the adapter gets the
     * banners and auto-scroll is restarted.
     */
    private void showBanners(List<BannerData.BannerAdItem> banners) {
        if (mRootView != null) {
            View contentView = ViewFinder.find(mRootView, R.id.banner_container);
            if (banners == null || banners.size() == 0) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                mAdapter.setBanners(banners);
                startBannerAutoScroll();
            }
        }
    }

    /**
     * Starts or restarts the 4000 ms auto-scroll only when the pager is visible, holds at least 2
     * pages, and the fragment is visible to the user.
     */
    private void startBannerAutoScroll() {
        if (mRootView != null) {
            final ViewPager vp4Banners = ViewFinder.find(mRootView, R.id.vp_banners);
            int visibility = vp4Banners.getVisibility();
            if (visibility == View.VISIBLE && mAdapter.getCount() >= 2) {
                if (isVisible() && getUserVisibleHint()) {
                    // The runnable is created once and reused, so every remove and post across the
                    // fragment refers to the same instance.
                    if (bannerRunnable == null) {
                        bannerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                int visibility = vp4Banners.getVisibility();
                                // The conditions are checked again when the runnable fires, since
                                // the pager or the tab may have been hidden during the 4000 ms
                                // wait.
                                if (visibility == View.VISIBLE && mAdapter.getCount() >= 2
                                        && MineFragment.this.isVisible() && getUserVisibleHint()) {
                                    vp4Banners.setCurrentItem(vp4Banners.getCurrentItem() + 1);
                                }
                            }
                        };
                    }
                    // Removing before posting keeps at most one scroll queued on the pager.
                    vp4Banners.removeCallbacks(bannerRunnable);
                    vp4Banners.postDelayed(bannerRunnable, BANNER_INTERVAL_MS);
                }
            }
        }
    }

    /**
     * The receiver listens only for new-message and agent-typing broadcasts from the chat SDK and
     * lives for the whole fragment, not just its view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("new_msg_received_action");
        myFilter.addAction("agent_inputting_action");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, myFilter);
    }

    /**
     * Stops the queued banner scroll if a view exists and unregisters the receiver registered in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRootView != null) {
            ViewPager vpBanner = ViewFinder.find(mRootView, R.id.vp_banners);
            vpBanner.removeCallbacks(bannerRunnable);
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Asks the server for red-dot status for the current user with a fixed version label and
     * caches the successful response as JSON, so parseRedDotCache can apply it now and after later
     * restarts.
     */
    private void loadRedDotStatus() {
        // The timestamp is taken before the request, so a failing request still holds off the next
        // one for a minute.
        lastCheckUpdateTime = System.currentTimeMillis();
        addDisposable(JZApp.getJzNetApi().checkRemindStatus("4.2.1", JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) throws Exception {
                        handleRedDotResponse((ApiResponse<RemindStatusData>) result);
                    }

                    public void handleRedDotResponse(ApiResponse<RemindStatusData> response) throws Exception {
                        if (response.isSuccess()) {
                            // The whole response is serialized, not just the result, so the cached
                            // string deserializes back into the same ApiResponse type.
                            String jsonStr = JsonStream.serialize(response);
                            UserPrefs.putString(getContext(), "CHECK_REMIND_STATUS_STR", jsonStr);
                            parseRedDotCache();
                        } else {
                            mLogger.error("load red dot failed!" + response.toString());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLogger.error("checkRemindStatus net err", throwable);
                    }
                }));
    }

    /**
     * Applies the cached red-dot response to the skin menu item. Any exception while reading it,
     * such as a non-numeric version or a missing result, is logged and the dot is left as it was.
     */
    private void parseRedDotCache() {
        if (mRootView != null) {
            String jsonStr = UserPrefs.getString(getContext(), "CHECK_REMIND_STATUS_STR", (String) null);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    TypeLiteral<ApiResponse<RemindStatusData>> TYPE
                            = new TypeLiteral<ApiResponse<RemindStatusData>>() {
                    };
                    ApiResponse<RemindStatusData> response
                            = JsonIterator.deserialize(JZApp.getJsoniterConfig(), jsonStr, TYPE);
                    String strSkin = response.getResult().getSkinVersion();
                    // An empty skin version counts as 0. With a server version "3" and a stored
                    // "SP_SKIN_VERSION" of "2", 3 > 2 and the skin dot shows; the stored value
                    // defaults to "0".
                    int skinVersion = TextUtils.isEmpty(strSkin) ? 0 : Integer.valueOf(strSkin);
                    String strCacheVersion = UserPrefs.getString(getContext(), "SP_SKIN_VERSION", "0");
                    int currentVersion = Integer.valueOf(strCacheVersion);
                    mMenuAdapter.setSkinDotVisible(skinVersion > currentVersion);
                    mMenuAdapter.setSkinVersion(skinVersion);
                } catch (Exception e) {
                    mLogger.error("parse CheckRemindResData failed!", e);
                }
            }
        }
    }

    /**
     * Recomputes the unread badge from three sources combined with zip: the server push list, the
     * push ids cached locally as seen, and the system message count. Without a network a toast is
     * shown; logged-out users trigger no request.
     */
    private void loadPushMessages() {
        if (mRootView != null) {
            if (!AppUtils.isNetworkAvailable(getContext())) {
                Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
            } else if (JZApp.getCurrentUser().isUserRegistered()) {
                final Single<ApiResponse<PushMessageListData>> pushApi
                        = JZApp.getJzNetApi().getPushMessages();
                final Observable<Set<String>> setAb
                        = PushMessageCache.getInstance().loadMessages("CACHE_PUSH_MESSAGE");
                final Single<ApiResponse<MessageCountData>> sysApi
                        = JZApp.getJzNetApi().getMessageCount();
                // zip waits for all three sources and pairs their first items; if any fails, the
                // error consumer only logs and the badge keeps its last value.
                addDisposable(
                        Observable.zip(
                                pushApi.toObservable(), setAb, sysApi.toObservable(),
                                new Function3<ApiResponse<PushMessageListData>,
                                        Set<String>,
                                        ApiResponse<MessageCountData>,
                                        ApiResponse<MessageCountData>>() {
                                    // Ids added to the cache on the first load; the list belongs
                                    // to this zip function and is filled only when the first-open
                                    // flag is unset.
                                    List<String> newIdSet = new ArrayList<>();

                                    @Override
                                    public ApiResponse<MessageCountData> apply(ApiResponse<PushMessageListData> pushMessage, Set<String> cachedPushIds, ApiResponse<MessageCountData> sysMessageCount) throws Exception {
                                        // A failed push request keeps the previous mPushMessages,
                                        // so the count is computed from the last known list.
                                        if (pushMessage.isSuccess())
                                            mPushMessages = pushMessage.getResult().getMessages();
                                        // With no push list yet, the push count is left unchanged
                                        // and only the system count flows on.
                                        if (mPushMessages == null)
                                            return sysMessageCount;
                                        // Cached ids no longer in the server list are dropped from
                                        // the set, so the later size difference only counts
                                        // messages the server still has.
                                        Iterator<String> iterator = cachedPushIds.iterator();
                                        while (iterator.hasNext()) {
                                            String cachedId = iterator.next();
                                            boolean exist = false;
                                            for (int i = 0; i < mPushMessages.size(); i++) {
                                                if (cachedId.equals(String.valueOf(mPushMessages.get(i).getId()))) {
                                                    exist = true;
                                                }
                                            }
                                            if (!exist)
                                                iterator.remove();
                                        }
                                        // On the first load every current id is cached as seen and
                                        // the push count is 0, so existing messages never show as
                                        // new on a fresh install.
                                        if (!UserPrefs.getBoolean(context, FIRST_OPEN_KEY, false)) {
                                            UserPrefs.putBoolean(context, FIRST_OPEN_KEY, true);
                                            for (int i = 0; i < mPushMessages.size(); i++) {
                                                String id = String.valueOf(mPushMessages.get(i).getId());
                                                if (!cachedPushIds.contains(id)) {
                                                    cachedPushIds.add(id);
                                                    newIdSet.add(id);
                                                }
                                            }
                                            PushMessageCache.getInstance().saveMessages("CACHE_PUSH_MESSAGE", newIdSet);
                                            newPushCount = 0;
                                        } else {
                                            // Later loads count unseen messages as list size minus
                                            // cached size: 7 server messages with 5 cached ids
                                            // still present gives 2.
                                            newPushCount = (mPushMessages.size() - cachedPushIds.size());
                                        }
                                        return sysMessageCount;
                                    }
                                }
                        )
                                .compose(JZApp.workerIOThreadChange())
                                .subscribe(new Consumer() {

                                    @Override
                                    public void accept(Object msgCount) throws Exception {
                                        handleMessageCount((ApiResponse<MessageCountData>) msgCount);
                                    }

                                    public void handleMessageCount(ApiResponse<MessageCountData> sysMCount
                                    ) throws Exception {
                                        // The badge shows push plus system counts, for example 2 +
                                        // 3 = 5; a total of 0 hides it, and a failed count request
                                        // changes nothing.
                                        if (sysMCount.isSuccess()) {
                                            newMsgCount = sysMCount.getResult().getCount();
                                            int sum = newPushCount + newMsgCount;
                                            if (sum > 0) {
                                                updateMessageBadge(sum);
                                            } else {
                                                badgeView.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        mLogger.error("load push messages failed", throwable);
                                    }
                                }));
            }
        }
    }

    /**
     * Fetches the head message strip for this package. Only the first item is used, and the strip
     * is shown only if its id differs from the id last tapped.
     */
    private void loadHeadMessage() {
        addDisposable(JZApp.getJzNetApi().getHeadMessage("com.lormevio.accounting.savemoney")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {

                    @Override
                    public void accept(Object result) throws Exception {
                        handleHeadMessage((ApiResponse<ActivityTopicData>) result);
                    }

                    public void handleHeadMessage(ApiResponse<ActivityTopicData> response) throws Exception {
                        View container = ViewFinder.find(mRootView, R.id.title_container);
                        if (response.isSuccess()) {
                            final ActivityTopicData data = response.getResult();
                            // An empty item list hides the strip and moves focus to the avatar; a
                            // failed response leaves the strip as it was.
                            if (data != null && data.getItems().size() > 0) {
                                final ActivityTopicData.ActivityTopicItem item = data.getItems().get(0);
                                TextView tvTitle = ViewFinder.find(mRootView, R.id.message_title);
                                JZImageView tvClose = ViewFinder.find(mRootView, R.id.message_close);
                                tvTitle.setFocusable(true);
                                tvTitle.setFocusableInTouchMode(true);
                                tvTitle.requestFocus();
                                final String id = item.getId();
                                final String uri = item.getUri();
                                final String title = item.getTitle();
                                final int type = item.getType();
                                // The stored id is written only when the title is tapped, so a
                                // strip merely closed with the close button comes back on the next
                                // load.
                                String lastHeadId = UserPrefs.getString(getContext(), "SP_LAST_HEAD_ID");
                                boolean show = !TextUtils.equals(id, lastHeadId);
                                container.setVisibility(show ? View.VISIBLE : View.GONE);
                                if (container.getVisibility() == View.VISIBLE) {
                                    tvTitle.setText(title);
                                    tvTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Type 0 opens an in-app link and type 1 a web page;
                                            // other types do nothing on tap but still record the
                                            // id.
                                            if (type == 0) {
                                                openNativeUri(uri);
                                            } else if (type == 1) {
                                                AppUtils.openWebPage(getContext(), null, uri);
                                            }
                                            UserPrefs.putString(getContext(), "SP_LAST_HEAD_ID", id);
                                        }
                                    });

                                    // Closing hides the strip for the current view only and
                                    // records nothing.
                                    tvClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            container.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {
                                container.setVisibility(View.GONE);
                                ViewFinder.find(mRootView, R.id.user_image).requestFocus();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLogger.error("getHeadMessage net err", throwable);
                    }
                }));
    }

    private void openNativeUri(String uri) {
        try {
            if (!uri.startsWith("jz")) {
                uri = "jz://com.lormevio.accounting.savemoney" + uri;
            }
            Uri address = Uri.parse(uri);
            Intent open = AppUtils.parseJumpIntent(getContext(), address);
            activity.startActivity(open);
        } catch (Exception e) {
            mLogger.error("open native uri failed!->uri=" + uri, e);
        }
    }

    /**
     * Each resume reapplies the cached red dot, refreshes wallet and topic data, and rerequests
     * red-dot status when the last request is old enough.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRootView != null) {
            parseRedDotCache();
            long now = System.currentTimeMillis();
            // 6 * 10 * 1000 is 60000 ms, so the request repeats only when more than a minute has
            // passed since the previous one started.
            if (now - lastCheckUpdateTime > 6 * 10 * 1000) {
                loadRedDotStatus();
            }

            loadWalletData();
            loadActivityTopic();
        }
    }

    /**
     * Counts above 99 get a wider badge, 24 dp instead of 15 dp, with no right margin; 120 uses
     * the wide form, 99 the narrow one. The height is always 15 dp.
     */
    private void updateMessageBadge(int count) {
        if (count > 99) {
            badgeView.setWidth(AppUtils.dpToPx(context, 24f));
            badgeView.setBadgeMargin(0, 8, 0, 0);
        } else {
            badgeView.setWidth(AppUtils.dpToPx(context, 15f));
            badgeView.setBadgeMargin(0, 8, 8, 0);
        }
        badgeView.setHeight(AppUtils.dpToPx(context, 15f));
        badgeView.setBadgeCount(count);
        badgeView.setTextSize(8);
        badgeView.setTargetView(mNewMessageIcon);
        badgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Turns a new chat message broadcast into a notification that opens the chat screen with this
     * user's client info; typing and agent-change broadcasts are ignored.
     */
    public class MqMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("new_msg_received_action".equals(action)) {
                String msgId = intent.getStringExtra("msgId");
                // The message is read back from the SDK's local store by the id carried in the
                // broadcast.
                com.meiqia.core.bean.MQMessage message = com.meiqia.core.MQManager.getInstance(context).getMessage(msgId);
                mLogger.debug("mq message:" + message.getContent());
                // While the app is in the foreground, no notification is posted if the top
                // activity is stopped.
                if (FeatureGate.isInForeground()) {
                    // The top activity is cast to BaseActivity, so every activity that can be on
                    // top must extend it.
                    BaseActivity currentTopActivity = (BaseActivity) BaseActivity.getTopActivity();
                    boolean appIsOnBackground = currentTopActivity.isStopped();
                    if (appIsOnBackground) {
                        return;
                    }
                }
                // The chat intent carries the client info map and the scheduled group id stored in
                // preferences.
                Intent contactIntent = new MQIntentBuilder(MineFragment.this.getContext())
                        .setClientInfo(buildMqClientInfo())
                        .setScheduledGroup(UserPrefs.getString(getContext(), "mqgid"))
                        .build();
                // The message id, narrowed to int, is both the PendingIntent request code and the
                // notification id, so different messages get separate notifications and intents.
                int notificationId = (int) message.getId();
                PendingIntent pendingIntent
                        = PendingIntent.getActivity(MineFragment.this.getActivity(),
                        notificationId, contactIntent, 0);
                Notification notification = AppUtils.buildNotification(activity,
                        pendingIntent,
                        getString(R.string.feedback),
                        message.getContent());
                // Notifications share the "mq" tag; one posted again with the same id replaces the
                // earlier one.
                NotificationManagerCompat.from(MineFragment.this.getContext()).notify("mq", notificationId, notification);
            } else if ("agent_inputting_action".equals(action)) {
                // agent events need no handling here
            } else if ("agent_change_action".equals(action)) {
                // agent events need no handling here
            }
        }
    }
}
