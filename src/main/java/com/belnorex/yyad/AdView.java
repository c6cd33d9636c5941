/*
 * Fetches the ads for a named position, builds one view for each ad off the main thread and stacks
 * those views vertically inside a scrollable container, with a grey divider between neighbours.
 * Loading starts from attach, setShowAd or setAdPos through loadAndUpdateData, whose AdManager
 * callback passes the list to updateData. There a background task sorts the ads and maps each to a
 * view-and-items pair through generateAdViewBundle, and the main-thread step binds and adds them.
 * The fields dataLoaded, showAd and loadTask are shared by these paths, and detaching cancels a
 * pending task so the next attach loads again. Measuring caps the height at maxHeight and places
 * short content by the configured gravity.
 */
package com.belnorex.yyad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belnorex.yyad.addata.ActivityData;
import com.belnorex.yyad.addata.AdData;
import com.belnorex.yyad.addata.AdItem;
import com.belnorex.yyad.addata.BannerData;
import com.belnorex.yyad.addata.CheckData;
import com.belnorex.yyad.addata.DljData;
import com.belnorex.yyad.addata.FoundationData;
import com.belnorex.yyad.addata.HScrollData;
import com.belnorex.yyad.addata.ListData;
import com.belnorex.yyad.addata.NoticeData;
import com.belnorex.yyad.addata.PublicityData;
import com.belnorex.yyad.addata.ScratchData;
import com.belnorex.yyad.addata.LinkData;
import com.belnorex.yyad.addata.ShareMoneyData;
import com.belnorex.yyad.addata.TopicData;
import com.belnorex.yyad.addata.XzbData;
import com.belnorex.yyad.addata.YouDaoData;
import com.belnorex.yyad.adview.ActivityListView;
import com.lormevio.accounting.ad.adview.AdBannerView;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.belnorex.yyad.adview.DljView;
import com.belnorex.yyad.adview.FoundationView;
import com.belnorex.yyad.adview.GridView2;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdListItemView;
import com.lormevio.accounting.ad.adview.AdNoticeView;
import com.belnorex.yyad.adview.PublicityView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.belnorex.yyad.adview.ShareMoneyView;
import com.belnorex.yyad.adview.TopicView;
import com.belnorex.yyad.adview.XzbView;
import com.belnorex.yyad.adview.YouDaoListView;
import com.belnorex.yyad.adview.YouDaoView;
import com.belnorex.yyad.utils.ParallelAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends NestedScrollView {
    private Context context;
    private String adPos;
    /**
     * When false, attaching never starts a load, so the caller must call loadAndUpdateData,
     * setShowAd or updateData.
     */
    private boolean autoLoad = true;
    /**
     * Set once a fetch answers or updateData starts, and cleared only when a pending task is
     * cancelled on detach, so a view is not fetched twice while attached.
     */
    private boolean dataLoaded = false;
    private boolean showAd = true;
    /**
     * Zero, the attribute default, means no cap, because onMeasure only acts when this is above
     * zero.
     */
    private int maxHeight; //广告的最大高度
    private AdLoadedCallback loadedCallback;
    /**
     * Holds a Gravity constant applied to the content only while the content is shorter than this
     * view.
     */
    private int gravity;
    /**
     * Every entry is set on each ad item when views are bound, and a later put with the same key
     * replaces the earlier value.
     */
    private Map<String, String> extraParams = new HashMap<>(4);

    public LinearLayout mContentView;
    /**
     * The background build in progress, or null when none is pending; a newer updateData or a
     * detach cancels it.
     */
    ParallelAsyncTask loadTask;
    private int lastTouchX;
    private int lastTouchY;
    private int touchSlop;
    /**
     * Minus one means no pointer is being tracked yet; it is set on ACTION_DOWN before any
     * ACTION_MOVE reads it.
     */
    private int activePointerId = -1;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        //Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.AdView, defStyleAttr, 0
        );
        adPos = a.getString(R.styleable.AdView_adPosName);
        autoLoad = a.getBoolean(R.styleable.AdView_adAutoLoad, true);
        maxHeight = a.getDimensionPixelSize(R.styleable.AdView_adMaxHeight, 0);
        // Maps the attribute code to a Gravity constant: 0 gives START, 1 (the default) and any
        // unknown code give CENTER_VERTICAL, and 2 gives BOTTOM.
        int gravity = a.getInt(R.styleable.AdView_adGravity, 1);
        if (gravity == 0) {
            this.gravity = Gravity.START;
        } else if (gravity == 1) {
            this.gravity = Gravity.CENTER_VERTICAL;
        } else if (gravity == 2) {
            this.gravity = Gravity.BOTTOM;
        } else {
            this.gravity = Gravity.CENTER_VERTICAL;
        }
        // The TypedArray must be recycled once read, and no attribute is read after this line.
        a.recycle();

        mContentView = new LinearLayout(context);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        // The content fills the width and wraps its height, so the scroll view can measure its
        // real height.
        addView(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Stays hidden until ads arrive, while the layout editor preview keeps it visible.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Builds a full-width strip 8dp tall in the default background colour, placed only between two
     * neighbouring ad views.
     */
    private View createDivider() {
        View v = new View(context);
        v.setBackgroundColor(ContextCompat.getColor(context, R.color.color_def_bg));
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdUtils.dip2px(context, 8f)));
        return v;
    }

    /**
     * Picks the view class and typed item list for an ad's type code and returns null when the
     * code is unknown or a YouDao ad has no items. It is static, so it can build a bundle without
     * an AdView.
     */
    public static AdBundle generateAdViewBundle(Context context, AdData ad) {
        AdBundle adBundle = null;
        final com.belnorex.yyad.AdType adType = AdType.fromType(ad.getType());
        if (adType != null) {
            switch (adType) {
                case H_SCROLL:// 横向可滑动
                    adBundle = new AdBundle<>(new AdHScrollView(context), ad.getItems(HScrollData.class));
                    break;
                case NOTICE:// 通知
                    adBundle = new AdBundle<>(new AdNoticeView(context), ad.getItems(NoticeData.class));
                    break;
                case BANNER:// 轮播图
                    adBundle = new AdBundle<>(new AdBannerView(context), ad.getItems(BannerData.class));
                    break;
                case BLOCK:// 块状（广告矩阵）
                    adBundle = new AdBundle<>(new AdBlockView(context), ad.getItems(com.belnorex.yyad.addata.BlockData.class));
                    break;
                case GRID:// 网格
                    adBundle = new AdBundle<>(new GridView2(context), ad.getItems(com.belnorex.yyad.addata.GridData.class));
                    break;
                case LIST:// 列表
                    adBundle = new AdBundle<>(new AdListItemView(context), ad.getItems(ListData.class));
                    break;
                case LINK:// 网页
                    adBundle = new AdBundle<>(new AdTextLinkView(context), ad.getItems(LinkData.class));
                    break;
                case PUBLICITY:// 软文
                    adBundle = new AdBundle<>(new PublicityView(context), ad.getItems(PublicityData.class));
                    break;
                // Both scratch-card types share one view and one item class, as do the two XZB
                // types and the two DLJ types below.
                case SCRATCH:
                case SCRATCH_CUSTOM:// 刮刮卡
                    adBundle = new AdBundle<>(new AdScratchView(context), ad.getItems(ScratchData.class));
                    break;
                case CHECK:// 签到
                    adBundle = new AdBundle<>(new AdCheckView(context), ad.getItems(CheckData.class));
                    break;
                case TOPIC:// 专题
                    adBundle = new AdBundle<>(new TopicView(context), ad.getItems(TopicData.class));
                    break;
                case ACTIVITY:// 活动
                    adBundle = new AdBundle<>(new ActivityListView(context), ad.getItems(ActivityData.class));
                    break;
                case XZB_ONE:
                case XZB_TWO: {
                    adBundle = new AdBundle<>(new XzbView(context), ad.getItems(XzbData.class));
                    break;
                }
                case DLJ_H:
                case DLJ_V:{
                    adBundle = new AdBundle<>(new DljView(context), ad.getItems(DljData.class));
                    break;
                }
                // One item gives a single view styled by that item's style, two or more give a
                // list view, and zero leave the bundle null.
                case YOU_DAO: {//有道广告
                    List<YouDaoData> list = ad.getItems(YouDaoData.class);
                    if (list.size() != 0) {
                        int len = list.size();
                        if (len == 1) {
                            adBundle = new AdBundle<>(new YouDaoView(context, list.get(0).getStyle()), list);
                        } else {
                            adBundle = new AdBundle<>(new YouDaoListView(context), list);
                        }
                    }
                    break;
                }
                case SHARE_MONEY:{//推荐赚钱
                    adBundle = new AdBundle<>(new ShareMoneyView(context), ad.getItems(ShareMoneyData.class));
                    break;
                }
                case FOUNDATION:{
                    adBundle = new AdBundle<>(new FoundationView(context), ad.getItems(FoundationData.class));
                    break;
                }
                default:
                    // A new Throwable is logged only to record the calling stack, and the method
                    // then returns null.
                    AdManager.logE("generateAdViewBundle with unknown type!", new Throwable());
                    break;
            }
        }
        return adBundle;
    }

    /**
     * A view can have only one parent, so it is taken out of its current parent first, since
     * adding a view that still has one throws IllegalStateException.
     */
    public void addChildView(View v) {
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        mContentView.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 增加外部引入的参数，展示广告时设置到每个广告项上
     */
    public void appendExtraParam(String key, String value) {
        extraParams.put(key, value);
    }

    /**
     * 增加外部引入的参数，展示广告时设置到每个广告项上
     */
    public void appendExtraParams(Map<String, String> params) {
        extraParams.putAll(params);
    }

    public String getAdPos() {
        return adPos;
    }

    public void loadAndUpdateData() {
        // Does nothing when the position is empty or in the layout preview.
        if (!TextUtils.isEmpty(adPos) && !isInEditMode()) {
            AdManager.getAdByPosition(adPos, new AdManager.IAdDataCallback() {
                @Override
                public void onGetAd(List<AdData> data) {
                    // Marked loaded even when the fetch returns null, so a failed position is not
                    // fetched again on every attach. A null list hides the view, while an empty
                    // list reaches updateData, which ignores it and leaves the visibility
                    // unchanged.
                    dataLoaded = true;
                    if (data == null) {
                        setVisibility(GONE);
                    } else {
                        updateData(data, adPos);
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A hidden view, a view without a position and a view already loaded all skip the fetch.
        if (autoLoad && !dataLoaded && showAd && !TextUtils.isEmpty(adPos)) {
            loadAndUpdateData();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending view building so results are not applied to a detached view. The data
        // is then loaded again on the next attach.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            // The flag is cleared only when a build was actually pending; data already shown keeps
            // it set.
            dataLoaded = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Let the ScrollerView handle Y-axis scrolling
        boolean intercept = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                // Adding 0.5 before the int cast rounds a non-negative coordinate to the nearest
                // pixel.
                lastTouchX = (int) (ev.getX() + 0.5f);
                lastTouchY = (int) (ev.getY() + 0.5f);
                intercept = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int actionIndex = ev.getActionIndex();
                // The newest finger becomes the one whose movement is measured.
                activePointerId = ev.getPointerId(actionIndex);
                lastTouchX = (int) (ev.getX(actionIndex) + 0.5f);
                lastTouchY = (int) (ev.getY(actionIndex) + 0.5f);
                intercept = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex < 0) {
                    // The tracked pointer is not in this event, so the gesture is left alone and
                    // the parent class is not asked.
                    return false;
                }

                final int x = (int) (ev.getX(activePointerIndex) + 0.5f);
                final int y = (int) (ev.getY(activePointerIndex) + 0.5f);
                int dx = x - lastTouchX;
                int dy = y - lastTouchY;

                lastTouchX = x;
                lastTouchY = y;

                if (Math.abs(dx) < touchSlop && Math.abs(dy) > touchSlop) {
                    intercept = true;
                } else {
                    intercept = false;
                }
            }
        }
        // The parent class still sees every event so its own drag tracking stays current.
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));
        }
        // The content was added to this FrameLayout-based container, so its layout params are
        // FrameLayout ones. The new gravity takes effect in the following layout pass.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        if (mContentView.getMeasuredHeight() < getMeasuredHeight()) {
            params.gravity = this.gravity;
        } else {
            // Content at least as tall as the view starts at the top so the whole of it can be
            // scrolled.
            params.gravity = Gravity.START;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Takes a Gravity constant directly, not the attribute code, and applies from the next
     * measure.
     */
    public void setAdGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAdLoadedOkCallback(AdLoadedCallback callback) {
        this.loadedCallback = callback;
    }

    public void setAdPos(String adPos, boolean loadData) {
        // TextUtils.equals also treats two nulls as equal, so setting the same position does
        // nothing.
        if (!TextUtils.equals(this.adPos, adPos)) {
            this.adPos = adPos;
            if (loadData) {
                // A changed position reloads only when the view is attached and ads are shown.
                // Otherwise the new position waits for attach or setShowAd.
                if (!TextUtils.isEmpty(adPos) && showAd && ViewCompat.isAttachedToWindow(this)) {
                    loadAndUpdateData();
                }
            }
        }
    }

    /**
     * Showing reuses views already built when there are any, and otherwise fetches again. Hiding
     * does not cancel a pending build, whose result is dropped later by the showAd check.
     */
    public void setShowAd(boolean show) {
        this.showAd = show;
        if (show) {
            if (dataLoaded && mContentView.getChildCount() != 0) {
                setVisibility(VISIBLE);
            } else {
                loadAndUpdateData();
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void updateData(final List<AdData> ads, final String pos) {
        // A null or empty list, or a hidden view, leaves the current content and state untouched.
        if (ads == null || ads.size() == 0 || !showAd) return;

        if (loadTask != null) {
            // Cancelling the older build keeps its result from being added after this newer one.
            loadTask.cancel(true);
        }
        adPos = pos;
        dataLoaded = true;
        // The old ads are cleared and the view shown at once, so it stays visible and empty until
        // the build finishes.
        mContentView.removeAllViews();
        setVisibility(VISIBLE);
        loadTask = new ParallelAsyncTask<Void, Void, List<AdBundle>>() {
            @Override
            protected List<AdBundle> doInBackground(Void... params) throws Exception {
                AdManager.checkAdDate(ads, pos);
                // Sorts the caller's list in place by the natural order of AdData.
                Collections.sort(ads);
                List<AdBundle> result = new ArrayList<>();
                for (AdData ad : ads) {
                    AdType type = AdType.fromType(ad.getType());
                    // Skips an ad whose type is unknown or that has no items of the data class for
                    // its type.
                    if (type == null || ad.getItems(AdType.getDataClass(type.getCode())) == null
                            || ad.getItems(AdType.getDataClass(type.getCode())).size() == 0)
                        continue;
                    AdBundle bundle = generateAdViewBundle(context, ad);
                    if (bundle != null) {
                        // The bundle keeps the ad's own position, which is passed to bind beside
                        // the position this view loaded.
                        bundle.setAdPos(ad.getAdPos());
                        result.add(bundle);
                    }
                }
                return result;
            }

            @Override
            protected void onError(Throwable e) {
                // Only logs; the view is not hidden here.
                AdManager.logE("show ad data failed!", e);
            }

            @Override
            protected void onPostExecute(List<AdBundle> bundles) {
                // Clearing the task first means a later detach does not reset dataLoaded for ads
                // already shown.
                loadTask = null;
                if (!showAd || bundles.size() == 0) { //防止请求过程中隐藏
                    // An empty result also clears the content, while the view stays visible.
                    mContentView.removeAllViews();
                    return;
                }
                int len = bundles.size();
                for (int i = 0; i < len; i++) {
                    AdBundle bundle = bundles.get(i);
                    // The same extraParams map is handed to each item of each bundle.
                    if (extraParams != null && extraParams.size() > 0 && bundle.items != null && bundle.items.size() > 0) {
                        for (Object item : bundle.items) {
                            ((AdItem) item).setExtraParams(extraParams);
                        }
                    }
                    // Items are bound before the view is added, so the view enters the layout
                    // already filled.
                    bundle.view.bind(bundle.items, pos, bundle.adPos);
                    mContentView.addView((View) bundle.view);
                    // A divider follows each view except the last, so three bundles give view,
                    // divider, view, divider, view.
                    if (i < len - 1) {
                        mContentView.addView(createDivider());
                    }
                }
                // Called only after at least one ad view was added on a shown view.
                if (loadedCallback != null) {
                    loadedCallback.onAdLoaded();
                }
            }
        }.execute();

    }

    /**
     * Ties a view to a list of the item type it binds, so bind receives items of the matching
     * class.
     */
    public static class AdBundle<T extends AdItem> {
        public final com.belnorex.yyad.AdItemView<T> view;
        public final List<T> items;
        public String adPos;//内部使用，广告的位置

        AdBundle(com.belnorex.yyad.AdItemView<T> view, List<T> items) {
            this.view = view;
            this.items = items;
        }

        void setAdPos(String adPos) {
            this.adPos = adPos;
        }
    }

    /**
     * Told once per successful build, after all ad views and dividers are in place.
     */
    public interface AdLoadedCallback {
        void onAdLoaded();
    }
}
