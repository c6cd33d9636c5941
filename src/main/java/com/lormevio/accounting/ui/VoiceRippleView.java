/*
 * Image view with two modes, chosen by the useSystemDraw attribute. In the default mode it sizes
 * itself around a bitmap icon and, while animating, draws fading rings that grow outward from the
 * icon, redrawing every 20 ms. With useSystemDraw it draws as a normal image view and handles
 * touches itself. Moves past 10 px drag the view within the screen area left after the status bar,
 * navigation bar and main tab height, and a release without dragging calls the ripple click
 * listener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class VoiceRippleView extends AppCompatImageView {
    private Bitmap icon;//图片
    private boolean animating = false;

    //画笔
    private Paint ringPaint;
    //动画画圆的半径
    private int[] ringOffsets;
    //圆间隔
    private int ringSpacing;
    //圆环总条数
    private int ringCount;
    //最大的圆半径
    private int maxRadius;

    //控件宽高
    private int viewWidth;
    private int viewHeight;
    private float touchDownX;
    private float touchDownY;
    private boolean dragged = false;
    /**
     * Drag bounds computed in the constructor: the screen width, and the height left after the
     * status bar, navigation bar and main tab height.
     */
    private int maxX,maxY;

    public interface OnRippleClickListener {
        void onRippleClick();
    }
    private OnRippleClickListener rippleListener;
    private boolean useSystemDraw = false;

    public VoiceRippleView(Context context) {
        this(context, null);
    }

    public VoiceRippleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceRippleView(Context context, @Nullable AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initAttributes(context, attrs);

        maxX = AppUtils.getScreenWidth();
        maxY = AppUtils.getScreenHeight() -
                AppUtils.getStatusBarHeight(context) - AppUtils.getNavigationBarHeight(context);
        maxY -= (int)context.getResources().getDimension(R.dimen.main_tab_height);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoiceRippleView);
        // Defaults are 3 rings and 25 px spacing.
        int rippleColor = a.getColor(R.styleable.VoiceRippleView_voiceRippleColor, ContextCompat.getColor(context, R.color.colorPrimary));
        Drawable iconDrawable = a.getDrawable(R.styleable.VoiceRippleView_rippleIcon);
        ringCount = a.getInt(R.styleable.VoiceRippleView_rippleCount, 3);
        ringSpacing = a.getDimensionPixelSize(R.styleable.VoiceRippleView_rippleSpacing, 25);
        animating = a.getBoolean(R.styleable.VoiceRippleView_rippleAnimating, false);
        useSystemDraw = a.getBoolean(R.styleable.VoiceRippleView_useSystemDraw,false);
        a.recycle();

        //初始化默认图片
        if (iconDrawable != null) {
            // The rippleIcon drawable is cast to BitmapDrawable; the default mode measures and
            // draws with this bitmap.
            icon = ((BitmapDrawable) iconDrawable).getBitmap();
        }

        ringPaint = new Paint();
        //设置画笔抗锯齿
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(rippleColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 40 px icon, 3 rings and 25 px spacing give outerRadius 75 + 20 = 95, so 190 ×
        // 190 is requested, and if that is granted maxRadius is (190 − 40) / 3 = 50.
        if (!useSystemDraw) {
            /** 这部分是测量View的最终的宽高 */
            int outerRadius = ringCount * ringSpacing + icon.getWidth() / 2;

            viewWidth = resolveSize(2 * outerRadius, widthMeasureSpec);
            viewHeight = resolveSize(2 * outerRadius, heightMeasureSpec);
            setMeasuredDimension(viewWidth, viewHeight);

            maxRadius = (viewWidth - icon.getWidth() )/3;
            resetRings();
        }else{
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
        }
    }

    private void resetRings() {
        ringOffsets = new int[ringCount];
        for (int i = 0; i < ringOffsets.length; i++) {
            // Staggers the rings using integer division, e.g. maxRadius 50 and 3 rings give 0, -16
            // and -32; negative offsets are skipped when drawing until they grow past 0.
            ringOffsets[i] = -maxRadius / ringCount * i;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (useSystemDraw){
            super.onDraw(canvas);
        }else {
            //绘制icon
            drawIcon(canvas);
            //绘制圆环
            if (animating) {
                drawRipples(canvas);
                //按固定间隔刷新
                int ms = 20;
                // 20 ms per frame gives 50 frames a second, so the posted delay is 1000 / 50 = 20
                // ms; the loop continues until animating is cleared.
                int frameRate = 1000 / ms;
                postInvalidateDelayed(1000 / frameRate);
            }
        }
    }

    /**
     * 绘制icon
     */
    private void drawIcon(Canvas canvas) {
        int left = (viewWidth - icon.getWidth()) / 2, top = (viewHeight - icon.getHeight()) / 2;
        canvas.drawBitmap(icon, left, top, null);
    }

    /**
     * 绘制圆环
     */
    private void drawRipples(Canvas canvas) {
        for (int radius : ringOffsets) {
            if (radius >= 0) {
                // The stroke width equals the offset, and the circle radius is half the icon width
                // plus half the offset, so each ring's inner edge stays on the icon's edge while
                // the ring thickens outward.
                ringPaint.setStrokeWidth(radius);
                // Fades linearly with growth, e.g. offset 25 of maxRadius 50 gives alpha 255 − 127
                // = 128.
                int alpha = 255 - (255 * radius / maxRadius);
                ringPaint.setAlpha(alpha);
                float cx = viewWidth / 2, cy = viewHeight / 2, r = icon.getWidth() / 2 + radius / 2;
                canvas.drawCircle(cx, cy, r, ringPaint);
            }
        }

        for (int i = 0; i < ringOffsets.length; i++) {
            // Each frame grows every ring by 2 px; a ring past maxRadius restarts at 0, so with
            // maxRadius 50 one cycle takes 26 frames.
            ringOffsets[i] += 2;
            if (ringOffsets[i] > maxRadius) {
                ringOffsets[i] = 0;
            }
        }
    }

    public void startAnimation() {
        if (!animating) {
            animating = true;
            postInvalidate();
        }
    }

    public void stopAnimation() {
        animating = false;
        // Restores the initial stagger so the next start begins from the same ring pattern.
        resetRings();
        postInvalidate();
    }

    public boolean isAnimating(){
        return animating;
    }

    public boolean isDragged(){
        return dragged;
    }

    /**
     * 点击事件
     *  1、只有开启系统绘制(useSystemDraw)的情况下，才处理事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent runs first for the image view's own pressed and click handling; this
        // method then returns true for every event, so the view receives the whole gesture.
        super.onTouchEvent(event);
        if (isEnabled()) {
            if (useSystemDraw) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        dragged = false;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        setPressed(false);
                        if (!dragged && rippleListener != null){
                            rippleListener.onRippleClick();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getX() - touchDownX;
                        float dy = event.getY() - touchDownY;
                        // Movement beyond 10 px on either axis counts as a drag, which suppresses
                        // the click on release.
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10){
                            dragged = true;
                            // The view is moved by its offset from the touch-down point, then
                            // shifted back inside 0..maxX and 0..maxY while keeping its size; e.g.
                            // a left of -15 becomes 0 and right grows by 15.
                            int left = (int)(dx + getLeft());
                            int right = left + viewWidth;
                            int top = (int)(getTop() + dy);
                            int bottom = top + viewHeight;
                            if (left < 0){
                                right += (0 - left);
                                left = 0;
                            }else if (right > maxX){
                                left += (maxX - right);
                                right = maxX;
                            }
                            if (top < 0){
                                bottom += (0 - top);
                                top = 0;
                            } else if (bottom > maxY){
                                top += (maxY - bottom);
                                bottom = maxY;
                            }
                            layout(left,top,right,bottom);
                        }
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Overloads View.setOnClickListener with a different listener type; the listener fires only on
     * ACTION_UP in useSystemDraw mode when no drag happened.
     */
    public void setOnClickListener(OnRippleClickListener listener) {
        this.rippleListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
