/*
 * Base for the app's screens that layers skin styling, lifecycle bookkeeping and shared helpers on
 * top of SkinBaseActivity. onCreate scales text before the superclass runs, then records the
 * instance in a static list used by the find and finish helpers, and sets the status bar.
 * onPostCreate paints the window background, and onSkinUpdate re-applies the background, toolbar
 * colours and status bar when a skin reloads. onStart uses the time spent in the background to
 * open the lock screen or post a refresh event. Each instance also owns one reusable progress
 * dialog, a lazily made CompositeDisposable that is disposed on destroy, and throttled toast
 * helpers.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.FeatureGate;
import com.lormevio.accounting.swipebacklayout.SwipeBackHelper;
import com.lormevio.accounting.swipebacklayout.SwipeBackLayout;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.base.SkinBaseActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends SkinBaseActivity {
    public Logger logger = new Logger("JZApp");
    /**
     * Set to this in onCreate, so it is null before then.
     */
    protected Activity activity;
    /**
     * Holds the drawable that updateBackground last applied while the skin was enabled; the
     * plain-colour path leaves it unchanged.
     */
    protected Drawable background;
    /**
     * Shared by every instance in creation order, with the most recently added at the end.
     * onCreate adds to it, onDestroy removes from it, and the finish and find helpers below walk
     * it.
     */
    private static LinkedList<Activity> activityStack = new LinkedList<Activity>();
    private Toolbar toolbar;
    private SwipeBackHelper swipeBackHelper;
    private Dialog progressDialog;
    private CompositeDisposable disposables;
    /**
     * Cleared in onStart and set in onStop; isStopped reads it.
     */
    private boolean stopped = false;
    private boolean destroyed = false;
    /**
     * These two are static, so the repeat check for string toasts applies across all screens.
     */
    private static long lastToastTime;
    private static String lastToastMessage;
    /**
     * Unlike the string toast state, the resource toast state is kept per instance and starts at
     * 0.
     */
    @StringRes
    private int toastResId;
    private long lastToastResTime;

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.onResume(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        // Removes the extra gap between the navigation icon and the title.
        this.toolbar.setContentInsetStartWithNavigation(0);
        this.toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        ActionBar supportActionBar = getSupportActionBar();
        // The up arrow and skin colours are applied only when the toolbar actually became the
        // action bar.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            applyToolbarSkin();
        }
    }

    /**
     * Does nothing until setSupportActionBar has stored a toolbar. A skin colour of -1 is taken to
     * mean the skin does not define it. For the back arrow, that case falls back to a skin
     * drawable, and if that is also absent the current icon stays.
     */
    private void applyToolbarSkin() {
        if (toolbar == null) return;
        if (isSkinEnable()) {
            Drawable toolbarArrow = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            SkinResources skinResource = SkinManager.getInstance().getSkinResources();
            int backArrowColor = skinResource.getColor("skin_color_toolbar_back_arrow");
            if (backArrowColor != -1) {
                if (toolbarArrow != null) {
                    // mutate gives this drawable its own state, so the colour filter does not tint
                    // other users of the same resource.
                    toolbarArrow.mutate();
                    toolbarArrow.setColorFilter(backArrowColor, PorterDuff.Mode.SRC_IN);
                    toolbar.setNavigationIcon(toolbarArrow);
                }
            } else {
                Drawable drawable = skinResource.getDrawable("skin_drawable_toolbar_back");
                if (drawable != null) {
                    toolbar.setNavigationIcon(drawable);
                }
            }

            int titleColor = skinResource.getColor("skin_color_toolbar_title");
            if (titleColor != -1) {
                toolbar.setTitleTextColor(titleColor);
            }
        } else {
            // With the skin off, the untinted bundled arrow is put back, replacing any skin icon
            // set earlier.
            Drawable originalIc = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            toolbar.setNavigationIcon(originalIc);
        }
    }

    @Override
    public void onSkinUpdate(boolean changed) {
        // The whole update, superclass included, is skipped while the skin is disabled. The extra
        // re-application happens only when changed is false.
        if (isSkinEnable()) {
            super.onSkinUpdate(changed);
            if (!changed) {
                updateBackground();
                applyToolbarSkin();
                updateStatusBar();
            }
        }
    }

    public Context getContext() {
        return this;
    }

    public BaseActivity getBaseActivity() {
        return this;
    }

    public Context asContext() {
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's home/up button behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        // Both checks run before the superclass start, on every start, including the first one
        // after onCreate.
        checkLockPassword();
        checkRefreshData();

        super.onStart();
        stopped = false;
        // Subclasses receive true on every start and false on every stop, so this fires repeatedly
        // across the screen's life.
        onVisibilityChanged(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        onVisibilityChanged(false);
    }

    /**
     * Called when the screen is shown (on every start) or hidden (on stop).
     */
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so views inflated afterwards use the new scaledDensity.
        // For example, a factor of 1.2 on a density of 3.0 gives 3.6, so 10sp becomes 36px.
        applyTextScale();
        super.onCreate(savedInstanceState);
        if (isSwipeBackEnabled()) {
            // Only created when swipe-back is enabled; findViewById falls back to it and
            // getSwipeBackLayout reads it.
            swipeBackHelper = new SwipeBackHelper(this);
            swipeBackHelper.onActivityCreate();
        }
        activity = this;
        destroyed = false;
        // Moves this instance to the end of the shared list.
        addActivity(this);
        updateStatusBar();
        logger.info(getClass().getSimpleName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swipeBackHelper != null) {
            swipeBackHelper.onPostCreate();
        }
        // Runs after onCreate so the content view already exists when updateBackground walks the
        // decor view's children.
        updateBackground();
    }

    /**
     * 设置当前Activity是否允许侧滑删除
     */
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * 设置当前Activity中是否高斯模糊背景
     */
    protected boolean isBlurBackground() {
        return false;
    }

    /**
     * Screens that return false are drawn with a factor of 1.0 whatever the saved preference.
     */
    protected boolean isTextScaleEnabled() {
        return true;
    }

    private void applyTextScale() {
        float factor;
        if (isTextScaleEnabled()) {
            factor = UserPrefs.getFloat(this, "SP_SCALE_TEXT_FACTOR", 1.0f);
        } else {
            factor = 1.0f;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        displayMetrics.scaledDensity = factor * displayMetrics.density;
    }

    /**
     * 状态栏是否设置为透明
     */
    public boolean isTranslucentStatusBar() {
        // Because && binds tighter than ||, this is true when auto-tint is on, or when the device
        // is KitKat or later and a skin is loaded.
        return StatusBarUtils.isAutoTintStatusBar(this) || Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.KITKAT && SkinManager.getInstance().hasSkin();
    }

    /**
     * Whether the content is drawn under a translucent status bar; screens may turn it off.
     */
    public boolean useImmersiveStatusBar() {
        return isTranslucentStatusBar();
    }

    public boolean isStatusBarImmersive() {
        return useImmersiveStatusBar();
    }

    public boolean isStatusBarTranslucent() {
        return useImmersiveStatusBar();
    }

    /**
     * Whether the status bar icons follow the skin (dark on a light skin); screens with a
     * coloured header keep light icons.
     */
    protected boolean isStatusBarTintEnabled() {
        return true;
    }

    public void updateStatusBar() {
        // Below KitKat the window flags are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (useImmersiveStatusBar()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Dark icons are requested only when the screen allows tinting and isStatusBarDark
                // agrees.
                StatusBarUtils.setDarkStatusIcon(getWindow(), isStatusBarTintEnabled() && isStatusBarDark());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * 状态栏图标是否设置为深色
     */
    protected boolean isStatusBarDark() {
        // With the skin disabled this is always true; otherwise the skin's boolean decides.
        return !isSkinEnable() || SkinManager.getInstance().getSkinResources().getBoolean("skin_statusbar_dark");
    }

    /**
     * 是否要设置当前界面的Activity的背景，默认认为需要设置
     */
    protected boolean shouldSetBackground() {
        return true;
    }

    public void updateBackground() {
        if (shouldSetBackground()) {
            // Takes the decor view's first child as the content container. With swipe-back on, the
            // activity root is taken one level deeper, as that container's first child.
            ViewGroup contentView = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
            View activityRoot;
            if (isSwipeBackEnabled()) {
                activityRoot = contentView.getChildAt(0);
            } else {
                activityRoot = contentView;
            }
            if (isSkinEnable()) {
                // Sources are tried in order: the skin's own drawable, then the image saved under
                // the custom background URI preference, then the bundled default.
                Drawable background = SkinManager.getInstance().getSkinResources().getDrawable("skin_bg_activity");
                String bgPath = UserPrefs.getString(this, "SP_CUSTOM_BG_URI");
                if (background == null && !TextUtils.isEmpty(bgPath)) {
                    // 获取自定义背景图片
                    background = SkinBgHelper.loadDrawable(this, Uri.parse(bgPath));
                }
                if (background == null) {
                    // 默认背景
                    background = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
                }
                // Only bitmap-backed drawables are blurred, and the blurred copy is what gets
                // stored and applied. Any other drawable type is used as it is.
                if (isBlurBackground() && background instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                    this.background = new BitmapDrawable(AppUtils.blurBitmap(this, bitmap, 0.25F, 5));
                    activityRoot.setBackgroundDrawable(this.background);
                } else {
                    this.background = background;
                    activityRoot.setBackgroundDrawable(background);
                }
            } else {
                // With the skin off, a fixed colour is used and the background field keeps its
                // previous value.
                activityRoot.setBackgroundResource(R.color.skin_color_def_bg);
            }
        }
    }

    public Drawable getActivityBackground() {
        return background;
    }

    public Drawable getBackgroundDrawable() {
        return getActivityBackground();
    }

    protected void checkLockPassword() {
        User currentUser = JZApp.getCurrentUser();
        if (currentUser != null) {
            UserExtra userExtra = currentUser.getUserExtra();
            // Only a logged-in user with a gesture or fingerprint password is sent to the lock
            // screen.
            if (userExtra.hasGesturePwd() || userExtra.hasFingerPwd(this)) {
                if (FeatureGate.getBackgroundTime() > 60 * 1000) {
                    // 切到后台超过 60 秒，则重新验证身份
                    startActivity(LockPwdActivity.getStartIntent(this));
                }
            }
        }
    }

    protected void checkRefreshData() {
        if (FeatureGate.getBackgroundTime() > 300 * 1000) {
            // 切到后台超过 300 秒，通知刷新数据
            JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so isDestroyed already reports true during the rest of the
        // teardown. The instance then leaves the shared list, its dialog is dismissed and its
        // subscriptions are disposed before the superclass runs.
        destroyed = true;
        removeActivity(this);
        dismissProgressDialog();
        disposeAll();
        super.onDestroy();
    }

    /**
     * The container is made on first use. Once it has been disposed in onDestroy, RxJava disposes
     * anything added later right away.
     */
    public void addDisposable(Disposable d) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(d);
    }

    /**
     * Drops every subscription added so far; later ones can still be added (unlike on destroy).
     */
    protected void clearDisposables() {
        if (disposables != null) {
            disposables.clear();
        }
    }

    private void disposeAll() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Returns the newest entry. On an empty list LinkedList.getLast throws NoSuchElementException.
     */
    public static Activity getTopActivity() {
        return activityStack.getLast();
    }

    public static List<Activity> getActivities() {
        // Returns a read-only view, not a snapshot, so it reflects later additions and removals.
        return Collections.unmodifiableList(activityStack);
    }

    public static List<Activity> getActivityStack() {
        return getActivities();
    }

    /**
     * Removing first keeps each activity in the list at most once and moves a re-added one to the
     * end.
     */
    public static synchronized void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    public static int getActivityCount() { // 获取被统计的Activity总数
        return activityStack.size();
    }

    public boolean hasActivity(String name) {
        // Searches the text of the list's toString, so a partial name also matches. For example,
        // "Main" matches an entry of class MainActivity.
        return activityStack.toString().contains(name);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 关闭指定的activity
     *
     * @param cls
     * @param isSuper true 关闭属于 cls 或其子类的 activity，false 只关闭类名与 cls 相同的 activity
     */
    public static void finishActivity(@NonNull Class cls, boolean isSuper) {
        // Entries stay in the list; they leave it only when their onDestroy runs. With isSuper
        // true and cls set to BaseActivity, every live subclass instance is finished.
        for (Activity activity : activityStack) {
            if (activity.isFinishing()) {
                continue;
            }

            if ((!isSuper && activity.getClass().getName()
                    .equals(cls.getName()))
                    || (isSuper && cls.isInstance(activity))) {
                activity.finish();
            }
        }
    }

    /**
     * Returns the oldest entry that is not finishing and whose class name equals that of cls
     * exactly; subclasses never match. Returns null when nothing matches.
     */
    public static Activity findActivity(Class cls) {
        Activity activity = null;
        Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            activity = iterator.next();
            if (activity.isFinishing()) {
                continue;
            }
            if (activity.getClass().getName().equals(cls.getName())) {
                return activity;
            }
        }
        return null;
    }

    public static void finishActivities(@NonNull Class cls, boolean isSuper) {
        finishActivity(cls, isSuper);
    }

    public static void finishAbove(Activity a) {
        finishActivitiesAfter(a);
    }

    //关闭从参数Activity之后打开的所有的Activity(不包括参数Activity)
    public static void finishActivitiesAfter(Activity a) {
        // Entries are finished and also removed here, so their later onDestroy finds nothing to
        // remove. For example, [A, B, C] with B finishes C and leaves [A, B]. If a is not in the
        // list, nothing is finished.
        boolean stopCloseActivity = false;
        for (Iterator<Activity> iterator = activityStack.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            if (stopCloseActivity) {
                activity.finish();
                iterator.remove();
                continue;
            }
            if (activity == a) {
                stopCloseActivity = true;
            }
        }
    }

    public static synchronized void finishAllExceptMain() {
        for (Activity activity : activityStack) {
            // Entries remain in the list until each activity's onDestroy removes it.
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }

    public static synchronized void finishAll() {
        for (Activity activity : activityStack) {
            activity.finish();
        }
    }

    public static synchronized void finishAllExcept(Activity activity) {
        for (Activity other : activityStack) {
            if (other != activity) {
                other.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed; a short press goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishStackActivities() {
        for (int i = 0; i < activityStack.size(); ++i) {
            activityStack.get(i).finish();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isDestroyed() {
        // Also reports true as soon as finishing has begun, before onDestroy runs.
        return this.destroyed || isFinishing();
    }

    /**
     * Makes this activity, which must be a click listener, hear the clicks of the views with these
     * ids.
     */
    public void setOnClickListeners(int[] ids) {
        for (int id : ids) {
            // Each id must resolve to a view, and this activity must implement
            // View.OnClickListener. setClickListeners below skips zero ids and missing views
            // instead.
            findViewById(id).setOnClickListener((View.OnClickListener) this);
        }
    }

    public void showToast(String message) {
        // Null or empty messages are ignored. The same message again within 2000 ms is dropped,
        // and the time is updated only when a toast is shown. For example, "Saved" at 0 is shown,
        // at 1500 is dropped, and at 2100 is shown.
        if (!TextUtils.isEmpty(message)) {
            if (TextUtils.equals(message, lastToastMessage)) {
                if (System.currentTimeMillis() - lastToastTime > 2000) {
                    ToastUtil.makeText(this, message, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
            } else {
                ToastUtil.makeText(this, message, Toast.LENGTH_SHORT).show();
                lastToastTime = System.currentTimeMillis();
            }
            lastToastMessage = message;
        }
    }

    public void showToast(@StringRes int resId) {
        // The time is updated on every call, so a toast is shown only when more than 2000 ms have
        // passed since the previous call with the same id. For example, calls at 0, 1500 and 3000
        // show only the first, and a call at 5500 shows again.
        if (this.toastResId == resId) {
            if (System.currentTimeMillis() - this.lastToastResTime > 2000) {
                ToastUtil.makeText(this, resId, Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtil.makeText(this, resId, Toast.LENGTH_SHORT).show();
        }
        this.lastToastResTime = System.currentTimeMillis();
        this.toastResId = resId;
    }

    public void showToastRes(@StringRes int resId) {
        showToast(resId);
    }

    public void showToastResId(@StringRes int resId) {
        showToast(resId);
    }

    public void showToastResource(@StringRes int resId) {
        showToast(resId);
    }

    public void showProgressDialog() {
        // Posted to the UI thread so it can be called from any thread. The dialog is built once,
        // starts out cancelable, and is reused afterwards.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new Dialog(BaseActivity.this, R.style.progressDialog);
                    progressDialog.setCancelable(true);
                    progressDialog.setContentView(R.layout.progress_dialog_content);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void showDialog() {
        showProgressDialog();
    }

    public void showLoadingDialog() {
        showProgressDialog();
    }

    public void setDialogCancelable(boolean cancelable) {
        setProgressCancelable(cancelable);
    }

    public void setProgressCancelable(final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setCancelable(cancelable);
                }
            }
        });
    }

    public void setProgressCanceledOnTouchOutside(final boolean canceledOnTouchOutside) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                }
            }
        });
    }

    public void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog; a screen that overrides it also makes the dialog uncancelable.
     */
    protected void showBlockingProgress() {
        showProgressDialog();
    }

    public void dismissDialog() {
        dismissProgressDialog();
    }

    public void dismissLoadingDialog() {
        dismissProgressDialog();
    }

    public void showProgress() {
        showProgressDialog();
    }

    public void dismissProgress() {
        dismissProgressDialog();
    }

    public void dismissLoading() {
        dismissProgressDialog();
    }

    public boolean isProgressShowing() {
        // Reports false until the dialog has been created once.
        return progressDialog != null ? progressDialog.isShowing() : false;
    }

    public boolean checkNetwork() {
        if (AppUtils.isNetworkConnected(this)) {
            return true;
        }
        // Goes through the throttled string toast, so repeated failures within 2000 ms show a
        // single message.
        showToast(getString(R.string.network_not_connected));
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the image view's memory cache when the system reports low memory.
        JZImageView.clearMemoryCache();
    }

    public void showConfirmDialog(String message, final DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this)
                .setMessage(message)
                .setPositiveButton("", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the optional listener is called.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .show();
    }

    public boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install time, so this returns true; null or
        // empty input also returns true. Otherwise every listed permission must be granted.
        if (android.os.Build.VERSION.SDK_INT < 23 || permissions == null || permissions.length == 0) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ========处理侧滑删除======================

    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        // Views not found in the window are looked up through the swipe-back helper when one
        // exists.
        if (v == null && swipeBackHelper != null) {
            v = (T) swipeBackHelper.findViewById(id);
        }
        return v;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    protected void setClickListeners(int... ids) {
        for (int id : ids) {
            // Zero ids and ids with no view are skipped silently.
            if (id != 0) {
                View view = findViewById(id);
                if (view != null) {
                    view.setOnClickListener((View.OnClickListener) this);
                }
            }
        }
    }

}
