/*
 * Base activity for setup screens. It gives the toolbar a white title and a white-tinted back
 * arrow, draws rounded card backgrounds, and scrolls a ScrollView when the soft keyboard would
 * cover a chosen view. listenForKeyboard adds a global layout listener that estimates the keyboard
 * height from the visible window frame and stores it in keyboardHeight. scrollToView then reads
 * that stored height through computeScrollOffset, so the listener must have run first. onDestroy
 * detaches the listener.
 */
package com.lormevio.accounting.jz.setup;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.ui.RoundedBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.concurrent.TimeUnit;

public class KeyboardAwareActivity extends BaseActivity {

    /**
     * Set together with contentView in listenForKeyboard; a non-null value means a listener is
     * attached and onDestroy must remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View contentView;
    private int keyboardHeight;
    /**
     * Starts at -1 so the first detected keyboard always passes the 300 ms check in the layout
     * listener.
     */
    private long lastScrollTime = -1;

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode applies only on API levels above KITKAT, even when the base class enables
        // it.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static dialog reference in LoginHelper each time this activity is
        // destroyed.
        LoginHelper.imgCodeDialog = null;
        // removeOnGlobalLayoutListener exists only from JELLY_BEAN, so below that level the
        // listener is not removed here.
        if (null != globalLayoutListener && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            if (null != navigationIcon) {
                // mutate gives this drawable its own state, so the white filter does not tint
                // other users of the same resource.
                navigationIcon = navigationIcon.mutate();
                navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(navigationIcon);
            }
        }
    }

    public void setCardBackground(View card) {
        card.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        int radius = AppUtils.dpToPx(asContext(), 11F);
        int shadowSize = AppUtils.dpToPx(asContext(), 2F);
        card.setBackgroundDrawable(new RoundedBackgroundDrawable(asContext(),
                ContextCompat.getColor(asContext(), R.color.white), shadowSize, Color.parseColor("#18000000"), radius, 0, radius));
    }

    /**
     * 使用此方法需要保证ScrollView的子视图只有一个
     */
    public void listenForKeyboard(@IdRes int contentId, ScrollView sl, View tvSlide) {
        contentView = findViewById(contentId);
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // Height hidden below the visible frame. For example, a root height of 1920 and
                // r.bottom of 1100 give 820, which exceeds 1920/3 = 640 and counts as an open
                // keyboard.
                int keypadHeight = screenHeight - r.bottom;
                // 被遮挡的高度超过屏幕的1/3时视为键盘弹出, 300ms内只滚动一次
                if (keypadHeight > screenHeight / 3) {
                    keyboardHeight = keypadHeight;
                    if (System.currentTimeMillis() - lastScrollTime > 300) {
                        lastScrollTime = System.currentTimeMillis();
                        scrollToView(sl, tvSlide);
                    }
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }


    private void scrollToView(final ScrollView sl, View tvSlide) {
        // Returns -1 when the view is not covered, and the scrollTop > 0 check turns that into no
        // scroll.
        int scrollTop = computeScrollOffset(tvSlide);
        if (null != sl && scrollTop > 0 && !isViewInUpperHalf(tvSlide)) {//当键盘弹出且tvSlide在屏幕下半部分时才滚动
            // The scroll waits 100 ms on a timer and is registered with addDisposable along with
            // the activity's other subscriptions.
            addDisposable(Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .compose(JZApp.<Long>workerIOThreadChange())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            sl.smoothScrollBy(0, scrollTop);
                        }
                    }));
        }
    }

    /**
     * 计算View需要滚动的距离, 不需要滚动时返回-1
     */
    private int computeScrollOffset(View targetView) {
        // Uses the display-metrics height, not the root view height that the layout listener
        // measures.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] loc = new int[2];
        targetView.getLocationOnScreen(loc);
        int viewBottom = loc[1] + targetView.getHeight();
        if (screenHeight - keyboardHeight < viewBottom) {//如果键盘遮挡了View,就滚动
            // Example: a screen of 1920 and a keyboard of 820 leave 1100 visible. A view bottom at
            // 1300 with a 120 px navigation bar gives 1300 - 1100 - 120 = 80, which the 1.2 factor
            // raises to 96 px.
            int offset = viewBottom - (screenHeight - keyboardHeight) - AppUtils.getNavigationBarHeight(asContext());
            return (int) (offset * 1.2F);
        }
        return -1;
    }

    private boolean isViewInUpperHalf(View view) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int viewBottom = loc[1] + view.getHeight();
        // True only when the view's bottom edge is above the midpoint. For example, a bottom of
        // 900 on a 1920 screen (midpoint 960) is true.
        int upperHeight = screenHeight / 2;
        return viewBottom < upperHeight;
    }
}
