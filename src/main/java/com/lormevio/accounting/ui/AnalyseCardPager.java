/*
 * Stacked-card ViewGroup: an adapter supplies items, and fillViews binds up to visibleCount
 * holders starting at currentItem, with the current card as the last child so it draws on top.
 * onLayout uses computeCardLayout to shrink and raise each lower card into a stack. Dragging the
 * top card past swipeThreshold picks a direction, and releasing calls swipeOut, which may add the
 * next card at the bottom before animating the top card away; rewind brings the previous card back
 * on top. Both animations disable touch until their end listener changes currentItem, removes the
 * surplus child and notifies OnCardEventListener. Removed views return their holders to
 * viewHolderPool through onViewRemoved, and animationMode tells onLayout which translations to
 * leave alone while an animation is pending.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.util.ObjectPool;

import java.util.HashMap;
import java.util.Map;

/**
 * 层叠卡片容器，支持滑动移除卡片和回退卡片。
 */
public class AnalyseCardPager extends ViewGroup {
    /**
     * Callbacks receive these direction values. DIRECTION_NONE (0) means no swipe, and both
     * swipeOut and rewind ignore it.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;

    /**滑动方向*/
    public @interface SwipeDirection {}

    /**同时显示几个卡片*/
    private int visibleCount = 3;
    /**当前最上面的卡片的position*/
    private int currentItem = 0;
    /**每层卡片累计偏移的像素值*/
    private int stackOffsetY = 33;
    /**
     * Supplies the item count and creates and binds holders; until setAdapter sets it, swipeOut
     * and rewind do nothing and no cards are shown.
     */
    private CardPagerAdapter adapter;
    /**
     * Recycles holders of removed cards; when it has none it asks its factory, which calls
     * adapter.onCreateViewHolder.
     */
    private ObjectPool<CardViewHolder> viewHolderPool;
    /**
     * Maps each attached card view to its holder so layout, touch and animation code can hand
     * holders to the callback; onViewRemoved drops the entry when the view leaves.
     */
    private Map<View, CardViewHolder> viewHolders;

    /**当前滑动的View*/
    private View touchedView;
    /**手指按下时的X坐标*/
    private float touchDownX;
    /**手指按下时的Y坐标*/
    private float touchDownY;
    /**当前滑动的方向*/
    private int swipeDirection;
    /**
     * Vertical step between stack layers in pixels (10dp); it also sets how much each lower layer
     * shrinks, and visibleCount times this is the height onMeasure reserves beside the cards.
     */
    private int cardSpacing;
    /**触发滑动处理的阈值，当滑动距离超过该值时，才判断滑动的方向*/
    private int swipeThreshold;
    /**公用数组，保存computeCardLayout的计算结果*/
    private float[] transformValues;
    /**当前的动画模式*/
    private int animationMode = 0;
    /**动画时长*/
    private final int animDuration = 250;

    /**缓存onMeasure中算出来的宽高，在没有子View的时候可以使用*/
    int cachedWidth, cachedHeight;
    /**
     * Optional listener; every call site checks it for null, so events are simply dropped while it
     * is unset.
     */
    private OnCardEventListener callBack;

    public AnalyseCardPager(@NonNull Context context) {
        super(context);
        viewHolders = new HashMap<>(visibleCount);
        transformValues = new float[4];
        init(context, null);
    }

    public AnalyseCardPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        viewHolders = new HashMap<>(visibleCount);
        transformValues = new float[4];
        init(context, attrs);
    }

    public AnalyseCardPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewHolders = new HashMap<>(visibleCount);
        transformValues = new float[4];
        init(context, attrs);
    }

    /**
     * The pool built here is replaced by setAdapter, so it only serves until a non-null adapter is
     * set.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        viewHolderPool = new ObjectPool<>(new ObjectPool.Factory() {
            @Override
            public Object create() {
                return createViewHolder();
            }

            public CardViewHolder createViewHolder() {
                // Reads the adapter field when a holder is needed and yields null without one;
                // fillViews, swipeOut and rewind only acquire holders once an adapter exists.
                return adapter != null ? adapter.onCreateViewHolder(AnalyseCardPager.this) : null;
            }
        });
        // Spacing and threshold are given in dp and converted to pixels, e.g. density 3 gives
        // cardSpacing 30 and swipeThreshold 150.
        float density = context.getResources().getDisplayMetrics().density;
        cardSpacing = (int) (10 * density);
        swipeThreshold = (int) (50 * density);
        // Clipping is off so scaled, lifted and dragged cards can draw outside this view's bounds
        // and padding.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**获取当前最上面的那个卡片的position*/
    public int getCurrentItem() {
        return currentItem;
    }

    /**设置显示某个卡片*/
    public void setCurrentItem(int item) {
        // Stored even without an adapter, so a later setAdapter starts the stack at this item.
        this.currentItem = item;
        if (adapter != null) {
            // Clamped to 0..itemCount; with 5 items a request of 7 becomes 5, and fillViews then
            // shows no cards because its loop starts past the last position.
            this.currentItem = Math.max(0, Math.min(adapter.getItemCount(), item));
            fillViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Drops any children declared in layout XML, so every card comes from the adapter and has
        // a holder in viewHolders.
        removeAllViews();
    }

    /**
     * 设置滑动时更新当前滑动状态的回调接口。
     */
    public void setCallBack(OnCardEventListener callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onAttachedToWindow() {
        // Turns off clipping on every ancestor so cards swiped or stacked beyond this view stay
        // visible.
        setParentClipping(this, false);
        super.onAttachedToWindow();
    }

    /**
     * Walks parent links until a parent is not a ViewGroup, applying the same clipping flags to
     * each one.
     */
    private void setParentClipping(View view, boolean clipping) {
        View tempView = view;
        while (tempView.getParent() != null && tempView.getParent() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) tempView.getParent();
            viewGroup.setClipChildren(clipping);
            viewGroup.setClipToPadding(clipping);
            tempView = viewGroup;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //如果没有子View且不是精确模式，使用之前缓存的宽高
        int measuredWidth = cachedWidth;
        int measuredHeight = cachedHeight;
        // cachedWidth and cachedHeight start at 0, so before any card has been measured a
        // non-exact spec yields 0; afterwards the pager keeps its last size once the final card is
        // gone.
        if (getChildCount() == 0) {
            if (widthMode == MeasureSpec.EXACTLY) {
                measuredWidth = widthSize;
            }
            if (heightMode == MeasureSpec.EXACTLY) {
                measuredHeight = heightSize;
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            //测量第一个子View的宽高，第一个子View的大小决定了整个ViewGroup的大小
            int marginHeight = visibleCount * cardSpacing;
            // marginHeight (e.g. 3 * 30 = 90px) is passed as used height, so the card leaves room
            // for the layer offsets.
            View child = getChildAt(0);
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, marginHeight);
            measuredWidth = widthSize;
            measuredHeight = heightSize;
            // A non-exact width follows the measured card, capped by the spec size under AT_MOST.
            if (widthMode != MeasureSpec.EXACTLY) {
                measuredWidth = child.getMeasuredWidth();
                if (widthMode == MeasureSpec.AT_MOST) {
                    measuredWidth = Math.min(measuredWidth, widthSize);
                }
            }
            if (heightMode != MeasureSpec.EXACTLY) {
                measuredHeight = child.getMeasuredHeight();
                if (heightMode == MeasureSpec.AT_MOST) {
                    // Under AT_MOST the reserved marginHeight is added back before capping, e.g.
                    // card 600 + 90 against a limit of 800 gives 690; under UNSPECIFIED the card
                    // height alone is used.
                    measuredHeight = Math.min(measuredHeight + marginHeight, heightSize);
                }
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
            // Kept for later passes that have no children.
            cachedWidth = measuredWidth;
            cachedHeight = measuredHeight;
            //测量所有子View
            for (int i = 0, size = getChildCount(); i < size; i++) {
                child = getChildAt(i);
                // Every card is measured again with exact specs of the final size, so all cards
                // share one size before computeCardLayout scales them.
                measureChildWithMargins(child,
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
                        marginHeight);
            }
        }
    }

    /**
     * A different adapter clears all cards, gets a new pool bound to it and refills from the
     * unchanged currentItem; passing the current adapter again does nothing.
     */
    public void setAdapter(CardPagerAdapter adapter) {
        if (this.adapter != adapter) {
            this.adapter = adapter;
            // Holders made by the previous adapter are released to the old pool and dropped with it.
            removeAllViews();
            viewHolderPool = new ObjectPool<>(new ObjectPool.Factory() {
                @Override
                public Object create() {
                    return AnalyseCardPager.this.adapter != null
                            ? AnalyseCardPager.this.adapter.onCreateViewHolder(AnalyseCardPager.this) : null;
                }
            });
            // Gives the adapter the reference its notifyDataSetChanged uses to call fillViews.
            this.adapter.attachPager(this);
            fillViews();
        }
    }

    private void fillViews() {
        // Any drag in progress is abandoned since its view is about to be removed.
        touchedView = null;
        // Removing all views sends each holder back to the pool through onViewRemoved before new
        // ones are acquired.
        removeAllViews();
        if (adapter != null) {
            // Re-enables touch, which an interrupted animation could have left disabled.
            setEnabled(true);
            int itemCount = adapter.getItemCount();
            // Negative values are raised to 0; values past the last item are kept and simply
            // produce no cards.
            currentItem = Math.max(0, currentItem);
            int position = currentItem;
            while (position < itemCount) {
                CardViewHolder viewHolder = viewHolderPool.acquire();
                // Set before binding so getPosition already matches during onBindViewHolder.
                viewHolder.position = position;
                if (getChildCount() < visibleCount) {
                    // Each later position goes in at index 0, so currentItem ends up as the last
                    // child, which draws on top and takes touches; e.g. currentItem 4 with 10
                    // items gives children 6, 5, 4.
                    addView(viewHolder.itemView, 0);
                    adapter.onBindViewHolder(viewHolder, position);
                    viewHolders.put(viewHolder.itemView, viewHolder);
                    // Stops after visibleCount cards, so outside animations there are never more
                    // than visibleCount children.
                    if (getChildCount() >= visibleCount) {
                        break;
                    }
                }
                position++;
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // The listener is cleared before cancel so canceling cannot run a swipe or rewind end
        // handler again, which would change currentItem a second time.
        child.animate().setListener(null).cancel();
        // Transforms are reset so a recycled view starts untransformed when it is bound again.
        child.setScaleY(1);
        child.setScaleX(1);
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setAlpha(1);
        CardViewHolder viewHolder = viewHolders.remove(child);
        if (viewHolder != null) {
            // -1 marks a holder that sits in the pool.
            viewHolder.position = -1;
            viewHolderPool.release(viewHolder);
        }
    }

    /**
     * Same binding steps as fillViews but at a chosen index: 0 adds under the stack,
     * getChildCount() adds on top.
     */
    private CardViewHolder addItemView(int position, int index) {
        CardViewHolder viewHolder = viewHolderPool.acquire();
        viewHolder.position = position;
        addView(viewHolder.itemView, index);
        adapter.onBindViewHolder(viewHolder, position);
        viewHolders.put(viewHolder.itemView, viewHolder);
        return viewHolder;
    }

    private void swipeOut(@SwipeDirection final int direction) {
        // Called on touch release with the direction found during the drag.
        if (adapter != null && direction != DIRECTION_NONE) {
            //先把最底部的View添加上，下一帧再执行动画
            if (currentItem + getChildCount() < adapter.getItemCount()) {
                addItemView(currentItem + getChildCount(), 0);
                // Mode 1 makes the layout pass triggered by addView keep the dragged top card
                // where the finger left it.
                animationMode = 1;
                // Posted so the animation starts after that layout pass has placed the new card.
                post(new Runnable() {
                    @Override
                    public void run() {
                        animateSwipeOut(direction);
                    }
                });
            } else {
                // Nothing left to add, so the animation starts at once.
                animateSwipeOut(direction);
            }
        }
    }

    public void rewind(@SwipeDirection final int direction) {
        //currentItem==0，说明在第一个，不能再rewind了
        if (adapter != null && currentItem != 0 && direction != DIRECTION_NONE && isEnabled()) {
            // The previous item goes in at the top index, above the current card.
            CardViewHolder viewHolder = addItemView(currentItem - 1, getChildCount());
            // Mode 2 makes the next layout pass keep the start offset set below on the new card.
            animationMode = 2;
            //先把卡片移到滑出方向的位置，再做滑回的动画
            switch (direction) {
                case DIRECTION_UP: {
                    viewHolder.itemView.setTranslationX(0);
                    // UP starts half the view height above; LEFT and RIGHT start half a width to
                    // that side and half a height below.
                    viewHolder.itemView.setTranslationY(-getHeight() / 2);
                    break;
                }
                case DIRECTION_LEFT: {
                    viewHolder.itemView.setTranslationX(- getWidth() / 2);
                    viewHolder.itemView.setTranslationY(getHeight() / 2);
                    break;
                }
                case DIRECTION_RIGHT: {
                    viewHolder.itemView.setTranslationX(getWidth() / 2);
                    viewHolder.itemView.setTranslationY(getHeight() / 2);
                    break;
                }
            }
            // Posted so the layout pass for the added card runs before animateRewind reads the
            // stack.
            post(new Runnable() {
                @Override
                public void run() {
                    animateRewind(direction);
                }
            });

        }
    }

    /**
     * 计算卡片的缩放和位置，用于onLayout和动画。<br>
     * 超过visibleCount的卡片按最底部的一层处理。
     * @param position 卡片的下标，最下面的卡片为0
     * @param transformValues 长度为4的数组。
     *                        index为0的是缩放比例，index为1是translationY，
     *                        index为2是布局的top，index为3是卡片累计的偏移量
     */
    private void computeCardLayout(int position, float[] transformValues) {
        // position is a child index, so results depend on the current child count and must be
        // computed again after cards are added or removed.
        int childCount = getChildCount();
        //可用于布局的View个数
        int layoutViewCount;
        //参与层叠计算的下标
        int layoutPosition;
        //当View的总数比visibleCount大时，只有最上面的visibleCount个参与层叠计算
        if (childCount > visibleCount) {
            layoutViewCount = visibleCount;
            // Cards below the top visibleCount share the bottom layer: with 4 children and
            // visibleCount 3, children 0 and 1 both get layoutPosition 0.
            layoutPosition = Math.max(0, position - childCount + visibleCount);
        } else {
            layoutViewCount = childCount;
            layoutPosition = position;
        }
        //每往下一层，卡片高度缩小cardSpacing*2
        float scale = 1 - (float) ((layoutViewCount - layoutPosition - 1) * cardSpacing * 2) /
                getChildAt(position).getMeasuredHeight();
        // Example with visibleCount 3, three children, cardSpacing 30 and card height 600: child 0
        // is two layers down, so scale is 1 - 120/600 = 0.8 and y is -60, while the top child gets
        // scale 1 and y 0.
        float y = -(layoutViewCount - layoutPosition - 1) * cardSpacing;
        //最上面的卡片(最后一个子View)没有偏移，每往下一张增加stackOffsetY像素
        int childOffsetY = (childCount - 1 - position) * stackOffsetY;
        //用于自适应数据总量不足visibleCount的情况
        float layoutTop = (childCount >= visibleCount ? layoutPosition : layoutPosition + (visibleCount - childCount)) * cardSpacing;
        // Continuing with stackOffsetY 33, child 0 gets offset 66 and layoutTop 0 while the top
        // child gets offset 0 and layoutTop 60; with only two children the top one still gets
        // layoutTop (1 + 1) * 30 = 60, so the front card stays in place.
        transformValues[0] = scale;
        transformValues[1] = y;
        transformValues[2] = layoutTop;
        transformValues[3] = childOffsetY;
    }

    /**滑动删除卡片的动画*/
    private void animateSwipeOut(@SwipeDirection final int direction) {
        // Cleared so layout passes from here on apply normal translations.
        animationMode = 0;
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        //先屏蔽所有触摸事件，动画完成后再启用
        setEnabled(false);
        // Lower cards move up only when there is more than the top card.
        if (childCount > 1) {
            //captured保存了各个卡片的累计偏移量，用于在动画执行过程中更新各个卡片的偏移
            final int[] captured = new int[childCount];
            // captured[i] holds child i's offset before the swipe; e.g. four children with
            // stackOffsetY 33 give 99, 66, 33, 0.
            computeCardLayout(0, transformValues);
            captured[0] = (int) transformValues[3];
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                child.animate().cancel();
                //按上一层卡片的位置计算
                computeCardLayout(i + 1, transformValues);
                captured[i + 1] = (int) transformValues[3];
                // With more than visibleCount children, computeCardLayout already puts child 0 on
                // the same layer as child 1, so it needs no scale or position change.
                if (i == 0 && childCount > visibleCount) {
                    //新添加的最底部卡片不做动画
                    continue;
                }
                //逐个更新卡片的大小和Y坐标，看起来是一张张往上补位
                child.animate().setListener(null).setDuration(animDuration)
                        .scaleX(transformValues[0])
                        .scaleY(transformValues[0])
                        .y(transformValues[1] + transformValues[2])
                        .start();
            }
            //动画过程中更新每张卡片的累计偏移
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
            // Each frame moves child i's reported offset from captured[i] toward captured[i + 1];
            // in the example child 0 goes from 99 to 66.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (int i = 0; i < childCount - 1; i++) {
                        View child = AnalyseCardPager.this.getChildAt(i);
                        CardViewHolder viewHolder = viewHolders.get(child);
                        if (viewHolder != null && callBack != null) {
                            int deltaY = captured[i] - captured[i + 1];
                            callBack.onCardMoved(viewHolder, (int) (captured[i] - deltaY * value));
                        }
                    }
                }
            });
            animator.start();
        }
        // The top card is the one dragged by the finger; it shrinks and fades from wherever the
        // drag left it.
        final View child = getChildAt(childCount - 1);
        child.animate().cancel();
        //最上面的卡片缩小并渐隐
        child.animate().setDuration(animDuration).alpha(0)
                .scaleX(0).scaleY(0)
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end the next item becomes current and the top card is removed, which returns
                // its holder to the pool through onViewRemoved.
                currentItem++;
                // Guarded because fillViews may already have removed every card.
                if (getChildCount() > 0) {
                    removeViewAt(getChildCount() - 1);
                }
                // Touch returns only now, so a new drag cannot start during the animation.
                AnalyseCardPager.this.setEnabled(true);
                if (callBack != null) {
                    // currentItem - 1 is the position that was just swiped out.
                    callBack.onSwiped(direction, currentItem - 1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A canceled animation still finishes the swipe, keeping currentItem and the child
                // list in step.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    private void animateRewind(@SwipeDirection final int direction) {
        // Cleared so layout passes from here on apply normal translations.
        animationMode = 0;
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        setEnabled(false);
        // After the add there may be one card more than visibleCount; the bottom one fades out and
        // is removed when the animation ends.
        if (childCount > visibleCount) {
            final View firstChild = getChildAt(0);
            firstChild.animate().cancel();
            //最底部多出来的卡片渐隐
            firstChild.animate().alpha(0).setDuration(animDuration).start();
        }
        if (childCount > 1) {
            final int[] captured = new int[childCount];
            // The returning card sits at offset 0 on top.
            captured[childCount - 1] = 0;
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                child.animate().cancel();
                // Each lower card moves to the layer its index now has under the added top card,
                // one step further down.
                computeCardLayout(i, transformValues);
                captured[i] = (int) transformValues[3];
                child.animate().setListener(null).setDuration(animDuration)
                        .scaleX(transformValues[0])
                        .scaleY(transformValues[0])
                        .y(transformValues[1] + transformValues[2])
                        .start();
            }
            //动画过程中更新每张卡片的累计偏移
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
            // Offsets run from captured[i + 1], the child's old layer, to captured[i]; with four
            // children the old top card, child 2, goes from 0 to 33.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (int i = 0; i < childCount - 1; i++) {
                        View child = AnalyseCardPager.this.getChildAt(i);
                        CardViewHolder viewHolder = viewHolders.get(child);
                        if (viewHolder != null && callBack != null) {
                            int deltaY = captured[i] - captured[i + 1];
                            callBack.onCardMoved(viewHolder, (int) (captured[i + 1] + deltaY * value));
                        }
                    }
                }
            });
            animator.start();
        }
        // The added card slides from its start offset back to translation 0.
        final View child = getChildAt(childCount - 1);
        child.animate().cancel();
        //新加入的最上面的卡片滑回原位
        child.animate().setDuration(animDuration)
                .translationX(0).translationY(0)
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentItem--;
                // The faded surplus card is removed; otherwise a layout is requested so normal
                // mode places every card again.
                if (getChildCount() > visibleCount) {
                    removeViewAt(0);
                } else {
                    requestLayout();
                }
                AnalyseCardPager.this.setEnabled(true);
                if (callBack != null) {
                    // currentItem now equals the restored position.
                    callBack.onRewound(direction, currentItem);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A canceled animation still finishes the rewind, keeping currentItem and the
                // child list in step.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Every child is placed at its layer's top with its measured size, then scaled about its
        // centre.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            computeCardLayout(i, transformValues);
            int top = (int) transformValues[2];
            child.layout(0, top, child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());

            child.setScaleX(transformValues[0]);
            child.setScaleY(transformValues[0]);

            // Mode 0 sets the layer translation and reports each card's stack offset.
            if (animationMode == 0) {
                //普通布局
                child.setTranslationY(transformValues[1]);
                CardViewHolder viewHolder = viewHolders.get(child);
                if (viewHolder != null && callBack != null) {
                    callBack.onCardMoved(viewHolder, (int) transformValues[3]);
                }
            } else if (animationMode == 1) {
                //等待滑出动画
                if (i != childCount - 1) {
                    //不移动最上面的卡片
                    child.setTranslationY(transformValues[1]);
                }
                // In mode 1 only the newly added bottom card reports its offset.
                if (i == 0) {
                    //新添加的最底部卡片
                    CardViewHolder viewHolder = viewHolders.get(child);
                    if (viewHolder != null && callBack != null) {
                        callBack.onCardMoved(viewHolder, (int) transformValues[3]);
                    }
                }
            } else if (animationMode == 2) {
                //等待回退动画
                if (i == childCount - 1) {
                    //新添加的最上面卡片
                    CardViewHolder viewHolder = viewHolders.get(child);
                    // Mode 2 changes no translation, so the new top card keeps its start offset
                    // from rewind, and only that card's offset is reported.
                    if (viewHolder != null && callBack != null) {
                        callBack.onCardMoved(viewHolder, (int) transformValues[3]);
                    }
                }
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //没有子View或不可用时交给父类处理
        boolean handled = getChildCount() != 0 && isEnabled();
        // Without cards, or while an animation has disabled the pager, events go to the default
        // View handling.
        if (!handled) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            //按下，记录当前按在哪个View，以及初始位置
            case MotionEvent.ACTION_DOWN: {
                // Only the top card, the last child, can be dragged.
                touchedView = getChildAt(getChildCount() - 1);
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Each gesture starts with no direction, so the first move past the threshold
                // always notifies the listener.
                swipeDirection = DIRECTION_NONE;
                handled = true;
                break;
            }
            //放开/取消，如果已有滑动方向，视当前动作为swipe
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // touchedView is null when fillViews ran during the gesture; the event is then
                // reported as unhandled.
                if (touchedView != null) {
                    if (swipeDirection != DIRECTION_NONE) {
                        // ACTION_CANCEL is handled like release, so a canceled drag past the
                        // threshold still swipes the card out.
                        swipeOut(swipeDirection);
                    } else {
                        // Below the threshold the card animates back to translation 0.
                        resetPosition(touchedView);
                    }
                    touchedView = null;
                    swipeDirection = DIRECTION_NONE;
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            //滑动中
            case MotionEvent.ACTION_MOVE: {
                if (touchedView != null) {
                    // The card follows the finger by the raw distance from the down point.
                    float translationX = event.getX() - touchDownX;
                    float translationY = event.getY() - touchDownY;
                    touchedView.setTranslationX(translationX);
                    touchedView.setTranslationY(translationY);
                    //根据手指滑动距离判断滑动方向
                    int direction = DIRECTION_NONE;
                    // Example with threshold 150: a move of (-60, -200) passes, and since it goes
                    // up with 200 > 60 it is UP; (-200, 100) is LEFT because downward drags never
                    // count as UP.
                    if (Math.abs(translationX) < swipeThreshold && Math.abs(translationY) < swipeThreshold) {
                        //所有滑动距离都不超过阈值，则滑动无效
                        direction = DIRECTION_NONE;
                    } else {
                        //尝试判断滑动方向
                        if (translationX == 0) {
                            // A purely vertical drag is UP when upward and LEFT when downward.
                            direction = translationY < 0 ? DIRECTION_UP : DIRECTION_LEFT;
                        } else if (translationX < 0) {
                            //滑动方向为左上或左下时，取决于滑动角度
                            direction = translationY < 0 && Math.abs(translationY) > -translationX ?
                                    DIRECTION_UP : DIRECTION_LEFT;
                        } else {
                            //滑动方向为右上或右下时，取决于滑动角度
                            direction = translationY < 0 && Math.abs(translationY) > translationX ?
                                    DIRECTION_UP : DIRECTION_RIGHT;
                        }
                    }
                    // The listener hears only about changes, including a return to DIRECTION_NONE
                    // when the finger comes back inside the threshold.
                    if (direction != swipeDirection) {
                        //通知滑动方向改变
                        swipeDirection = direction;
                        if (callBack != null) {
                            callBack.onSwipeDirectionChanged(direction,
                                    viewHolders.get(touchedView));
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Clears any end listener so returning to rest does no swipe bookkeeping.
     */
    private void resetPosition(View view) {
        view.animate().setListener(null).translationX(0).translationY(0).start();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Cards fill the pager by default; MarginLayoutParams are required because onMeasure calls
        // measureChildWithMargins.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes ViewGroup convert them with generateLayoutParams when a
        // card is added.
        return (p != null) && (p instanceof MarginLayoutParams);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? p : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * onCardMoved fires from every normal layout pass and from each animation frame, while
     * onSwiped and onRewound fire once when their animation ends or is canceled.
     */
    public interface OnCardEventListener {
        /**
         * 卡片滑出后回调该方法
         * @param direction 滑出的方向
         * @param position  滑出的卡片的position
         */
        void onSwiped(@SwipeDirection int direction, int position);

        /**
         * 卡片的层叠偏移改变时回调。
         * @param viewHolder 卡片对应的ViewHolder
         * @param offsetY  卡片累计的偏移量
         */
        void onCardMoved(CardViewHolder viewHolder, int offsetY);

        /**
         * 手指滑动导致滑动方向改变时回调该方法。
         * @param direction 改变后的滑动方向
         * @param viewHolder 当前的ViewHolder，方便做滑动时的提示
         */
        void onSwipeDirectionChanged(@SwipeDirection int direction, CardViewHolder viewHolder);

        /**
         * 卡片回退后回调该方法
         */
        void onRewound(@SwipeDirection int direction, int position);
    }

    /**
     * position is written only by the pager: set when the holder is bound and reset to -1 when its
     * view is removed.
     */
    public abstract static class CardViewHolder {
        public final View itemView;
        /**该ViewHolder正显示的数据的position*/
        private int position = -1;


        public CardViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * attachPager is called only from setAdapter, so notifyDataSetChanged needs this adapter to
     * have been set on a pager first; it then rebuilds every card from currentItem.
     */
    public static abstract class CardPagerAdapter<VH extends CardViewHolder> {
        private AnalyseCardPager pager;

        private void attachPager(AnalyseCardPager pager) {
            this.pager = pager;
        }

        public abstract int getItemCount();

        @NonNull
        public abstract VH onCreateViewHolder(@NonNull ViewGroup parent);

        public abstract void onBindViewHolder(VH viewHolder, int position);

        public void notifyDataSetChanged() {
            pager.fillViews();
        }
    }
}
