/*
 * Draws an Android line chart of one or more named series over a shared index axis. It has a fixed
 * cursor near the right edge, x-axis labels, a three-line dashed grid and a tappable legend that
 * shows or hides each series. Callers register series with setLineTypes first, because it also
 * clears the data, and then pass points with setLineDatas. A CurveListener hears which series are
 * shown and which index sits under the cursor. Drags, flings, taps and pinches all change
 * scrollPos, the fractional index under the cursor; computeScroll drives the scroller's animation
 * of it and snaps it to a whole index when motion stops. Any change to data, scale or selection
 * sets dirty, and the next onDraw rebuilds the value range and a per-series x-to-y lookup used to
 * place the cursor dots.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ObjectPool;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.loader.listener.SkinListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FundCurveView extends FrameLayout implements GestureDetector.OnGestureListener, SkinListener {
    /**
     * Height of the plotting area alone, in pixels. When the view sizes itself, the label, legend
     * and top-margin heights are added to it.
     */
    private int chartHeight;
    private static final int SCROLL_DURATION = 300;

    private float horizontalPadding;
    /**
     * Y of the top grid line, which the largest axis value maps to; baselineY, set during each
     * draw from the label layout, is where the smallest value maps.
     */
    private float topY;
    private float baselineY;
    /**
     * Horizontal distance in pixels between neighbouring indices, derived in updateScale from the
     * width, visibleCount and zoom.
     */
    private float stepWidth;
    /**
     * Multiplied into stepWidth. Pinching keeps it between minScale and 1, and at 1 visibleCount
     * points span the padded width.
     */
    private float zoom;
    private float minScale;
    /**
     * Number of indices that span the padded width at zoom 1. It must be at least 2, because
     * updateScale and updateMinScale divide by visibleCount minus 1.
     */
    private int visibleCount;
    /**
     * True when any point has a non-empty bottom label, which adds a second row of x-axis text and
     * makes the view taller.
     */
    private boolean hasLabels;
    /**
     * Set while a finger is down, so snapToPoint does not start a snap in the middle of a gesture.
     */
    private boolean touching;
    /**
     * The scale detector only receives touches while the whole series at the current step is wider
     * than the view.
     */
    private boolean zoomable;

    /**
     * Axis top value from updateMaxValue. A negative number means a symmetric range from minus its
     * magnitude to plus its magnitude, with zero on the centre line.
     */
    private int maxValue;
    private int colorPrimary;
    private int colorDivider;
    private int colorText;
    private int colorBackground;

    /**
     * Last index reported to onPointChanged. -1 forces the next notifyPositionChanged to report,
     * even when the index has not moved.
     */
    private int selectedIndex;
    private float haloRadius;
    private float pointRadius;
    private int shadowRadius;

    private Paint paint;
    private Rect rect;
    private RectF labelRect;
    private Path path;
    private DashPathEffect gridDashEffect;
    private AutoLayoutView legendLayout;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OverScroller scroller;

    /**
     * Set whenever data, selection or scale changes; recalcPaths rebuilds maxValue and pathCache
     * only while it is set.
     */
    private boolean dirty;
    private CurveListener listener;

    private Map<String, LineType> lineTypes;
    private List<LineData> lineDatas;
    /**
     * For each visible series, maps each pixel x of its full curve to the curve's y. The curve is
     * laid out as if scrollPos were 0, and drawCursor reads the dot height from here.
     */
    private ArrayMap<String, SparseIntArray> pathCache;
    /**
     * Hands out the Points returned by getPointAt; callers release them back after use.
     */
    private ObjectPool<Point> pointPool;
    private Paint.FontMetrics fontMetrics;

    public FundCurveView(@NonNull Context context) {
        this(context, null);
    }

    public FundCurveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundCurveView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rect = new Rect();
        labelRect = new RectF();
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zoom = 1.0f;
        dirty = false;
        zoomable = false;
        visibleCount = 7;
        touching = false;
        baselineY = 0;
        topY = 0;
        stepWidth = 0;
        shadowRadius = 4;
        lineTypes = new LinkedHashMap<>(4);
        lineDatas = new ArrayList<>();
        pathCache = new ArrayMap<>(3);
        pointPool = new ObjectPool<>(new ObjectPool.Factory<Point>() {
            @Override
            public Point create() {
                return new Point();
            }
        });
        fontMetrics = new Paint.FontMetrics();
        selectedIndex = -1;
        init(context, attrs);
    }

    /**
     * Ends a touch. If no fling or snap is running, the cursor is eased to the nearest whole index
     * now; otherwise computeScroll snaps once the animation ends.
     */
    public void onFingerUp() {
        touching = false;
        if (!scroller.computeScrollOffset()) {
            snapToPoint();
        }
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FundCurveView);
        // Defaults to 110dp converted to pixels.
        chartHeight = typedArray.getInt(R.styleable.FundCurveView_chartHeight, AppUtils.dpToPx(context, 110f));
        typedArray.recycle();

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetectorCompat(context, this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float lastZoom = zoom;
                // The factor accumulates across pinch events and is clamped to the range from
                // minScale to 1. Only a real change rescales and consumes the event.
                zoom *= detector.getScaleFactor();
                zoom = Math.max(minScale, Math.min(1.0f, zoom));
                if (lastZoom != zoom) {
                    updateScale();
                    return true;
                }
                return false;
            }
        });

        Resources resources = context.getResources();
        colorDivider = resources.getColor(R.color.skin_color_divider);
        colorText = resources.getColor(R.color.skin_color_text_second);

        SkinResources resource = SkinManager.getInstance().getSkinResources();
        if (SkinManager.getInstance().isSkinApplied()) {
            colorBackground = resource.getColor("skin_color_bg_dialog");
            colorPrimary = resource.getColor("skin_color_text_primary");
        } else {
            // Without an applied skin, the cursor bubble is dark grey with white text.
            colorBackground = 0xff333333;
            colorPrimary = Color.WHITE;
        }

        haloRadius = density * 6;
        pointRadius = density * 3.5f;
        shadowRadius = (int) (density * 3);
        horizontalPadding = AppUtils.dpToPx(getContext(), 25f);

        // Text is 9 scaled sp but never larger than 11dp, so a large system font does not grow the
        // chart labels past that.
        paint.setTextSize(Math.min(11 * density, AppUtils.dpToPxScaled(context, 9f)));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);
        // Leaves 45dp above the top grid line for the cursor bubble, less twice any amount the
        // text falls below 11dp. For example, density 3 and 27px text gives 135 + (27 - 33) * 2 =
        // 123px.
        topY = density * 45 + (paint.getTextSize() - 11 * density) * 2;
        float dashSize = 4 * density;
        // Dashes and gaps of 4dp each, with the pattern starting 2px in.
        gridDashEffect = new DashPathEffect(new float[]{dashSize, dashSize}, 2);

        legendLayout = new AutoLayoutView(context);
        legendLayout.setHGravity(AutoLayoutView.HORIZONTAL_CENTER);
        legendLayout.setVGravity(AutoLayoutView.VERTICAL_CENTER);
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        layoutParams.bottomMargin = (int) (5 * density);
        // The legend row sits at the bottom, and drawXLabels places the x labels just above its
        // top.
        addView(legendLayout, layoutParams);

        // A FrameLayout skips onDraw unless this is cleared. The software layer lets
        // setShadowLayer draw on the line paths, which hardware-accelerated canvases do not do for
        // shapes before API 28.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onSkinChanged(SkinResources skinResource) {
        colorDivider = skinResource.getColor("skin_color_divider");
        colorText = skinResource.getColor("skin_color_text_second");
        if (SkinManager.getInstance().isSkinApplied()) {
            colorBackground = skinResource.getColor("skin_color_bg_dialog");
            colorPrimary = skinResource.getColor("skin_color_text_primary");
        } else {
            colorBackground = 0xff333333;
            colorPrimary = Color.WHITE;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact height is used as given; otherwise the view adds up its own parts.
        if (heightMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            boolean legendVisible = legendLayout.getVisibility() == VISIBLE;
            if (legendVisible) {
                legendLayout.measure(widthMeasureSpec, heightMeasureSpec);
            }
            int labelHeight = hasLabels ? AppUtils.dpToPx(getContext(), 42.5f)
                    : AppUtils.dpToPx(getContext(), 27.5f);//x轴文字高度
            // For example, a 60px legend, one label row of 27.5dp (82px at density 3), a 330px
            // chart and topY 123 ask for 595px. Under AT_MOST this is cut down to the limit if
            // larger.
            int measureHeight = (int) ((legendVisible ? legendLayout.getMeasuredHeight() : 0) + labelHeight + chartHeight + topY);
            if (heightMode == MeasureSpec.AT_MOST && measureHeight > heightSize) {
                measureHeight = heightSize;
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The step and the zoom limit both depend on the width, so both are recomputed whenever it
        // changes.
        updateMinScale();
        updateScale();
    }

    private void updateScale() {
        // Example: width 1080, padding 75 and visibleCount 7 give 930 / 6 = 155px per step at zoom
        // 1.
        stepWidth = (getWidth() - horizontalPadding * 2) / (visibleCount - 1) * zoom;
        // With 10 points at 155px the series needs 1550px, more than 1080, so pinch zoom is
        // enabled.
        zoomable = stepWidth * lineDatas.size() > getWidth();
        dirty = true;
        postInvalidate();
    }

    private void updateMinScale() {
        if (getWidth() > 0 && lineDatas.size() > 1) {
            float initialWidth = (getWidth() - horizontalPadding * 2) / (visibleCount - 1);
            // getWidth() is cast to float so the first division does not truncate.
            minScale = (float) getWidth() / (lineDatas.size() - 1) / initialWidth;
        } else {
            minScale = 1;
        }
    }

    public void setListener(CurveListener listener) {
        this.listener = listener;
    }

    public void setCurrentPos(int currentPos, boolean smooth) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // Clamps the target into the data range. With no data it becomes 0.
        currentPos = Math.max(0, Math.min(currentPos, lineDatas.size() - 1));
        int start = (int) (scrollPos * stepWidth);
        int end = (int) (currentPos * stepWidth);
        // Smooth mode animates in pixels (index times stepWidth), which computeScroll turns back
        // into an index and reports along the way. Otherwise the index is set and reported at
        // once.
        if (smooth) {
            scroller.startScroll(start, 0, end - start, 0);
        } else {
            scrollPos = currentPos;
            notifyPositionChanged();
        }
        postInvalidate();
    }

    public void setFundScale(float scale) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // Clamped to 0..1 rather than minScale. The scroll also resets to the first index.
        zoom = Math.max(0, Math.min(scale, 1));
        scrollPos = 0;
        updateScale();
    }

    /**
     * 获取指定位置的数据
     *
     * @param position 数据的位置，和添加数据时的position保持一致
     */
    public LineData getLineData(int position) {
        // Negative positions throw; positions past the end return null.
        if (position < 0) {
            throw new IllegalArgumentException();
        }
        return position < lineDatas.size() ? lineDatas.get(position) : null;
    }

    public void setLineTypes(List<LineType> lineTypes) {
        if (lineTypes == null || lineTypes.size() == 0) {
            throw new IllegalArgumentException("lineTypes can't be null!");
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // The data is cleared along with the types, so setLineDatas must be called again after new
        // types are set.
        this.lineTypes.clear();
        this.lineDatas.clear();
        legendLayout.removeAllViews();
        int selectedCount = 0;
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the series name, so a click toggles that series by name.
                toggleLine((String) v.getTag());
                notifyLinesChanged();
            }
        };

        int horizontalMargin = AppUtils.dpToPx(getContext(), 15);
        int height = AppUtils.dpToPx(getContext(), 20);
        for (LineType lineType : lineTypes) {
            // put returns the entry already stored under the name, so a repeated name throws after
            // the earlier entries have been added.
            if (this.lineTypes.put(lineType.name, lineType) != null) {
                throw new IllegalArgumentException("类别名重复->" + lineType.name);
            }
            if (lineType.selected) {
                selectedCount++;
            }

            TextView textView = createLegendView(lineType);
            MarginLayoutParams marginLayoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, height);
            marginLayoutParams.leftMargin = horizontalMargin;
            marginLayoutParams.rightMargin = horizontalMargin;
            textView.setTag(lineType.name);
            legendLayout.addView(textView, marginLayoutParams);
            textView.setOnClickListener(listener);
        }
        // One series needs no legend, and hiding it also removes its height from onMeasure.
        if (this.lineTypes.size() <= 1) {
            legendLayout.setVisibility(GONE);
        } else {
            legendLayout.setVisibility(VISIBLE);
        }
        // At least one series must stay visible; if none was marked selected, the first one is
        // switched on.
        if (selectedCount == 0) {
            toggleLine(lineTypes.get(0).name);
        } else {
            dirty = true;
            requestLayout();
        }
        notifyLinesChanged();
    }

    public void setLineDatas(List<LineData> lineDatas, int visibleCount) {
        if (lineDatas == null) {
            throw new IllegalArgumentException("line data can't be null!");
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        this.lineDatas.clear();
        this.lineDatas.addAll(lineDatas);
        hasLabels = false;
        // One non-empty bottom label is enough to reserve the second label row.
        for (LineData lineData : lineDatas) {
            if (!TextUtils.isEmpty(lineData.getBottomLabel())) {
                hasLabels = true;
                break;
            }
        }
        // The scale is recalculated for the new series, so zoomable reflects its length.
        if (this.visibleCount != visibleCount) {
            this.visibleCount = visibleCount;
        }
        // updateScale runs after the new list is in place, so zoomable reflects the new length.
        // Resetting selectedIndex makes the listener hear about index 0 even if it was already
        // selected.
        updateScale();
        scrollPos = 0;
        updateMinScale();
        dirty = true;
        postInvalidate();
        selectedIndex = -1;
        notifyPositionChanged();
    }

    public Boolean isLineVisible(String name) {
        LineType lineType = lineTypes.get(name);
        // Returns null rather than false for a name that is not registered.
        return lineType == null ? null : lineType.selected;
    }

    public void setLineTypeVisible(Map<String, Boolean> visibleMap) {
        int countVisible = 0;
        int index = 0;
        for (LineType type : lineTypes.values()) {
            // Names missing from the map keep their current state.
            if (visibleMap.containsKey(type.name)) {
                type.selected = visibleMap.get(type.name);
            }
            if (type.selected) {
                countVisible++;
            }
            // Legend children were added in the same order lineTypes iterates, so a running index
            // finds each series' view.
            bindLegend((TextView) legendLayout.getChildAt(index++), type);
        }
        // If the map hid every series, the first one is turned back on.
        if (countVisible == 0 && lineTypes.size() > 0) {
            toggleLine(lineTypes.values().iterator().next().name);
        } else {
            dirty = true;
            postInvalidate();
        }
        notifyLinesChanged();
    }

    private void updateMaxValue() {
        // With nothing to scan, the previous maxValue is kept.
        if (lineTypes.size() == 0 || lineDatas.size() == 0) {
            return;
        }
        maxValue = 100;
        double tempMax = 0.0f;
        boolean isMinus = false;
        for (LineData lineData : lineDatas) {
            int len = lineData.values.size();
            for (int i = 0; i < len; i++) {
                // Every key in a point's values must name a registered series. Only selected
                // series affect the range.
                LineType lineType = lineTypes.get(lineData.values.keyAt(i));
                if (lineType.selected) {
                    double value = lineData.values.get(lineType.name);
                    if (value < 0) {
                        isMinus = true;
                    }
                    if (Math.abs(value) > tempMax) {
                        tempMax = Math.abs(value);
                    }
                }
            }
        }
        // Visible data that is all zero keeps the default of 100.
        if (tempMax == 0.0f) {
            return;
        }
        // Rounds the largest magnitude up to a multiple of 20 below 100, or of 200 from 100 up.
        // For example, 73 becomes 20 + 3 * 20 = 80, 240 becomes 400, and 60 stays 60 because it is
        // already a multiple.
        int gap = tempMax < 100 ? 20 : 200;
        if (tempMax % gap > 0) {
            tempMax = gap + Math.floor(tempMax / gap) * gap;
        }
        // Any negative value makes the sign negative, which getPointAt and drawGrid read as a
        // range centred on zero.
        maxValue = (int) (isMinus ? -tempMax : tempMax);
    }

    private void toggleLine(String name) {
        int index = 0;
        int countVisible = 0;
        LineType targetLine = null;

        // Counts the visible series and finds the target's position in insertion order, which is
        // also its legend child index.
        for (LineType lineType : lineTypes.values()) {
            if (lineType.selected) {
                countVisible++;
            }
            if (name.equals(lineType.name)) {
                targetLine = lineType;
            } else if (targetLine == null) {
                index++;
            }
        }
        assert targetLine != null;
        // Hiding the only visible series is refused, so the chart always shows at least one line.
        if (countVisible <= 1 && targetLine.selected) {
            return;
        }
        targetLine.selected = !targetLine.selected;
        if (targetLine.selected) {
            // Only switching a series on is tracked, using its event id.
            EventTracker.trackEvent(getContext(), targetLine.eventId, targetLine.name);
        }
        bindLegend((TextView) legendLayout.getChildAt(index), targetLine);

        dirty = true;
        postInvalidate();
    }

    private void notifyLinesChanged() {
        if (listener != null) {
            List<LineType> selectedLines = new ArrayList<>(lineTypes.size());
            for (LineType lineType : lineTypes.values()) {
                if (lineType.selected) {
                    selectedLines.add(lineType);
                }
            }
            listener.onLinesChanged(selectedLines);
            // Resetting selectedIndex makes notifyPositionChanged report the current point again
            // under the new set of lines.
            selectedIndex = -1;
            notifyPositionChanged();
        }
    }

    private void notifyPositionChanged() {
        if (listener != null && lineDatas.size() > 0) {
            // Rounds to the nearest index (2.6 gives 3, 2.4 gives 2) and clamps it. The listener
            // is called only when this differs from the last index reported.
            int selectedIndex = (int) (scrollPos + 0.5f);
            selectedIndex = Math.max(0, Math.min(lineDatas.size() - 1, selectedIndex));
            if (this.selectedIndex != selectedIndex) {
                this.selectedIndex = selectedIndex;
                listener.onPointChanged(selectedIndex, lineDatas.get(selectedIndex));
            }
        }
    }

    private TextView createLegendView(LineType lineType) {
        // Unselected entries use the secondary text colour for both text and icon.
        int color = lineType.selected ? lineType.color : colorText;
        TextView textView = new TextView(getContext());
        textView.setText(lineType.name);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPxScaled(getContext(), 12f));
        textView.setCompoundDrawablePadding(AppUtils.dpToPx(getContext(), 8.4f));

        Drawable drawable = createLegendIcon(lineType.selected, color);
        int size = AppUtils.dpToPx(getContext(), 9);
        drawable.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(drawable, null, null, null);
        return textView;
    }

    /** Shows the line's selection state on its legend entry: icon and text colour. */
    private void bindLegend(TextView legendView, LineType type) {
        int color = type.selected ? type.color : colorText;
        Drawable drawable = createLegendIcon(type.selected, color);
        int size = AppUtils.dpToPx(getContext(), 9);
        drawable.setBounds(0, 0, size, size);
        legendView.setCompoundDrawables(drawable, null, null, null);
        legendView.setTextColor(color);
    }

    private Drawable createLegendIcon(boolean selected, int color) {
        // An unselected icon is an outlined circle; a selected one adds a filled circle inset 2dp
        // inside the outline.
        GradientDrawable unselectBg = new GradientDrawable();
        unselectBg.setShape(GradientDrawable.OVAL);
        unselectBg.setStroke(1, color);
        unselectBg.setColor(Color.TRANSPARENT);
        if (!selected) {
            return unselectBg;
        }

        int size = AppUtils.dpToPx(getContext(), 2);
        GradientDrawable selectBg = new GradientDrawable();
        selectBg.setShape(GradientDrawable.OVAL);
        selectBg.setColor(color);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{unselectBg, selectBg});
        layerDrawable.setLayerInset(1, size, size, size, size);
        return layerDrawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without data, returning false lets touches fall through to the parent.
        if (lineDatas.size() == 0)
            return false;
        // The finger-up handling runs before the gesture detector sees the event, so touching is
        // already false when a fling from this same event starts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onFingerUp();
        }
        if (zoomable)
            scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        touching = true;
        // A new touch stops any fling or snap, leaving the cursor where it is.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            postInvalidate();
        }
        // The direction is still undecided. The parent is asked not to intercept until onScroll
        // decides.
        gestureMode = 0;
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // Only taps above the bottom of the label text count. For example, with xPos 850,
        // stepWidth 155, scrollPos 3 and a tap at x 540, (850 - 540) / 155 + 3 + 0.5 = 5.5 selects
        // index 5, reached by animation.
        boolean isFitRegion = y <= baselineY + (hasLabels ? 3 * paint.getTextSize() : 1.5f * paint.getTextSize());
        if (isFitRegion) {
            float xPos = getWidth() - horizontalPadding - stepWidth;
            setCurrentPos((int) ((xPos - x) / stepWidth + scrollPos + 0.5f), true);
        }
        return isFitRegion;
    }

    /**
     * Drag state for the current touch: 0 means undecided, 1 means a horizontal drag owned by the
     * chart, and -1 means handed back to the parent.
     */
    int gestureMode;

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Converts pixel movement into index units. Moving the finger right (negative distanceX)
        // raises scrollPos and reveals higher indices, which lie further left.
        float delta = distanceX / stepWidth;
        int last = lineDatas.size() - 1;
        if (gestureMode == 0) {
            int next = (int) (scrollPos - delta);
            boolean isOut = next != Math.max(0, Math.min(last, next));
            // The first move decides. Mostly vertical motion, or a move that would go past either
            // end, releases the gesture to the parent for the rest of the touch.
            if (Math.abs(distanceX) <= Math.abs(distanceY) || isOut) {
                getParent().requestDisallowInterceptTouchEvent(false);
                gestureMode = -1;
                return false;
            } else {
                gestureMode = 1;
            }
        } else if (gestureMode == -1) {
            return false;
        }
        scrollPos = Math.max(0, Math.min(last, scrollPos - delta));
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (gestureMode == -1) {
            return false;
        }
        // The fling runs in pixels, starting from the current index's offset and bounded by 0 and
        // the last index's offset.
        int startX = (int) (scrollPos * stepWidth);
        int maxX = (int) ((lineDatas.size() - 1) * stepWidth);
        scroller.fling(startX, 0, (int) velocityX, (int) velocityY, 0, maxX, 0, 0);
        postInvalidate();
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Converts the animated pixel offset back into a fractional index and reports index
            // changes as they are passed.
            scrollPos = scroller.getCurrX() / stepWidth;
            postInvalidate();
            notifyPositionChanged();
        } else {
            // Once no animation is running, the cursor settles on a whole index.
            snapToPoint();
        }
        super.computeScroll();
    }

    /**
     * Fractional index under the cursor. 0 puts the first point at the cursor, and each point i is
     * drawn (i - scrollPos) steps to its left.
     */
    private float scrollPos = 0;

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || lineDatas == null || lineDatas.size() == 0) {
            return;
        }
        // Picks the indices worth drawing, with a margin of step on each side. At zoom 1,
        // visibleCount 7 and scrollPos 3: step = 2, end = ceil(3 + 2 + 5) = 10 (capped at the last
        // index), and start = 1.
        int step = (int) (1 / zoom + 0.5f) + 1;
        int end = Math.min(lineDatas.size() - 1,
                (int) Math.ceil(scrollPos + step + 1f * (visibleCount - 2) / zoom));
        int start = Math.max(0, (int) (scrollPos - step));
        // drawXLabels sets baselineY, which the paths and grid need. recalcPaths updates maxValue
        // before the grid prints axis values. The lines and then the cursor are painted on top.
        drawXLabels(canvas, end, start);
        recalcPaths();
        drawGrid(canvas);
        drawLines(canvas, end, start);
        drawCursor(canvas);
    }

    private void drawXLabels(Canvas canvas, int end, int start) {
        // Labels end 11dp above the legend, or above the view's bottom when the legend is hidden.
        int top = (legendLayout.getVisibility() == VISIBLE ? legendLayout.getTop() : getHeight())
                - AppUtils.dpToPx(getContext(), 11);
        paint.setColor(colorText);
        paint.setStyle(Paint.Style.FILL);

        // Thins labels when zoomed out; at zoom 0.3 only every 4th index is labelled.
        int step = (int) Math.ceil(1 / zoom);
        float xPos = getWidth() - horizontalPadding - stepWidth;
        String prevLabelKey;

        if (hasLabels) {
            int textHeight = (int) paint.getTextSize();
            int bottomT = top - textHeight;
            int topB = bottomT - AppUtils.dpToPx(getContext(), 4);
            int topT = topB - textHeight;
            // Bottom labels end at top, the top-label row sits 4dp above them, and the chart
            // baseline sits 5.5dp above that row.
            baselineY = topT - AppUtils.dpToPx(getContext(), 5.5f);

            int lastIndex = lineDatas.size() - 1;
            // Starts from the label of the first index past the range, so a run that continues
            // off-screen is not labelled again at its visible edge.
            prevLabelKey = end >= lastIndex ? null : lineDatas.get(end + 1).getBottomLabel();
            for (int i = end; i >= start; i--) {
                if (i % step != 0) {
                    continue;
                }
                int x = (int) (xPos - (i - scrollPos) * stepWidth);
                rect.set(x, topT, x, topB);
                LineData lineData = lineDatas.get(i);
                drawCenteredText(lineData.getTopLabel(), canvas, rect, paint);
                // A bottom label is drawn only where it differs from the previous labelled index.
                // For example, labels B at 5, 4 and 3 and A at 2 and 1 print B at 5 and A at 2.
                if (!TextUtils.isEmpty(lineData.getBottomLabel()) &&
                        !TextUtils.equals(lineData.getBottomLabel(), prevLabelKey)) {
                    rect.set(x, bottomT, x, top);
                    drawCenteredText(lineData.getBottomLabel(), canvas, rect, paint);
                }
                prevLabelKey = lineData.getBottomLabel();
            }
        } else {
            int labelTop = (int) (top - paint.getTextSize());
            // A single label row, with the baseline 5.5dp above it.
            baselineY = labelTop - AppUtils.dpToPx(getContext(), 5.5f);

            for (int i = end; i >= start; i--) {
                if (i % step != 0) {
                    continue;
                }
                int x = (int) (xPos - (i - scrollPos) * stepWidth);
                LineData lineData = lineDatas.get(i);
                rect.set(x, labelTop, x, top);
                drawCenteredText(lineData.getTopLabel(), canvas, rect, paint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        float top = topY;
        // The middle line is halfway between the top line and the baseline.
        float center = topY + (baselineY - topY) / 2.0f;
        path.reset();
        path.moveTo(0, baselineY);
        path.lineTo(getWidth(), baselineY);
        path.moveTo(0, top);
        path.lineTo(getWidth(), top);
        path.moveTo(0, center);
        path.lineTo(getWidth(), center);

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(gridDashEffect);
        paint.setColor(colorDivider);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        // Axis values are left-aligned at a third of the padding, half a text size above each
        // line. The alignment is reset afterwards because drawCenteredText centres on
        // rect.centerX.
        float x = horizontalPadding / 3.0f;
        // A symmetric range reads magnitude, 0 and the negative value from top to bottom.
        if (maxValue < 0) {
            canvas.drawText(String.valueOf(-maxValue), x, top - paint.getTextSize() / 2.0f, paint);
            canvas.drawText("0", x, center - paint.getTextSize() / 2.0f, paint);
            canvas.drawText(String.valueOf(maxValue), x, baselineY - paint.getTextSize() / 2.0f, paint);
        } else {
            canvas.drawText(String.valueOf(maxValue), x, top - paint.getTextSize() / 2.0f, paint);
            canvas.drawText(String.valueOf(maxValue / 2), x, center - paint.getTextSize() / 2.0f, paint);
            canvas.drawText("0", x, baselineY - paint.getTextSize() / 2.0f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawLines(Canvas canvas, int end, int start) {
        // A range of a single index draws no line; the cursor dot still marks the point.
        if (start == end) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        for (LineType lineType : lineTypes.values()) {
            if (lineType.selected) {
                buildPath(path, end, start, lineType.name, scrollPos);
                paint.setColor(lineType.color);
                // Each line casts a shadow of its own colour at alpha 102 of 255, offset
                // haloRadius downward. The shadow is then cleared so later drawing has none.
                paint.setShadowLayer(shadowRadius, 0, haloRadius, withAlpha(lineType.color, 102));
                canvas.drawPath(path, paint);
                paint.setShadowLayer(0, 0, 0, 0);
            }
        }
    }

    private void drawCursor(Canvas canvas) {
        float xPos = getWidth() - horizontalPadding - stepWidth;
        // The cursor line rises from the baseline to two halo radii above topY, where the
        // pointer's tip sits.
        float pathEnd = topY - haloRadius * 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(colorDivider);
        canvas.drawLine(xPos, baselineY, xPos, pathEnd, paint);
        // Moves the cursor position into the coordinates of the cached paths, which were laid out
        // with scrollPos 0. For example, xPos 850, scrollPos 2 and stepWidth 155 give 540.
        int x = (int) (xPos - scrollPos * stepWidth);
        // A single point has no cached curve to sample, so its position is computed directly.
        if (lineDatas.size() == 1) {
            for (LineType lineType : lineTypes.values()) {
                if (lineType.selected) {
                    int y = getPointAt(0, lineType.name, scrollPos).y;
                    if (y >= 0) {
                        drawPoint(canvas, lineType.color, xPos, y);
                    }
                }
            }
        } else {
            for (LineType lineType : lineTypes.values()) {
                if (lineType.selected) {
                    SparseIntArray subPathCache = pathCache.get(lineType.name);
                    if (subPathCache.size() == 0) {
                        continue;
                    }
                    int y = findNearestX(x, subPathCache);
                    if (y >= 0) {
                        drawPoint(canvas, lineType.color, xPos, y);
                    }
                }
            }
        }

        // A downward triangle whose tip is at pathEnd and whose height is two thirds of the text
        // size.
        float triHeight = 2 * paint.getTextSize() / 3;
        path.reset();
        path.moveTo(xPos, pathEnd);
        path.lineTo(xPos - triHeight, pathEnd - triHeight);
        path.lineTo(xPos + triHeight, pathEnd - triHeight);
        path.close();
        paint.setColor(colorBackground);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        int selectedIndex = (int) (scrollPos + 0.5f);
        selectedIndex = Math.max(0, Math.min(selectedIndex, lineDatas.size() - 1));
        LineData lineData = lineDatas.get(selectedIndex);
        // The bubble is as wide as the text plus one text size on each side and three text sizes
        // tall, resting on the triangle. It is shifted left if it would pass the right edge.
        int width = (int) (paint.measureText(lineData.getCursorLabel()) + 2 * paint.getTextSize());
        labelRect.set(xPos - width / 2, pathEnd - triHeight - (int) (3 * paint.getTextSize()) + 1,
                xPos + width / 2, pathEnd - triHeight + 1);
        if (labelRect.right > getWidth()) {
            labelRect.offset(getWidth() - labelRect.right, 0);
        }
        canvas.drawRoundRect(labelRect, paint.getTextSize() / 3, paint.getTextSize() / 3, paint);
        rect.set((int) labelRect.left, (int) labelRect.top, (int) labelRect.right, (int) labelRect.bottom);
        paint.setColor(colorPrimary);
        drawCenteredText(lineData.getCursorLabel(), canvas, rect, paint);
    }

    private void drawPoint(Canvas canvas, int lineColor, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        // The halo is the line colour at alpha 76 of 255, under a solid inner dot.
        paint.setColor(withAlpha(lineColor, 76));
        canvas.drawCircle(x, y, haloRadius, paint);
        paint.setColor(lineColor);
        canvas.drawCircle(x, y, pointRadius, paint);
    }

    private void recalcPaths() {
        // Runs at most once per change, and only when there is something to lay out.
        if (!dirty || lineTypes.size() == 0 || lineDatas.size() == 0 || getWidth() <= 0) {
            return;
        }
        long start = SystemClock.elapsedRealtime();
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        selectedIndex = -1;
        updateMaxValue();
        pathCache.clear();
        int last = lineDatas.size() - 1;
        for (LineType type : lineTypes.values()) {
            if (type.selected) {
                // Each full series is built from the last index down to 0 at scrollPos 0, so the
                // cache does not depend on scrolling; drawCursor shifts its lookup x instead.
                buildPath(path, last, 0, type.name, 0);
                pathCache.put(type.name, measurePathPoints(path));
            }
        }
        dirty = false;
        Log.d("---", "calc Path point cost time -> " + (SystemClock.elapsedRealtime() - start) + "ms");
    }

    private SparseIntArray measurePathPoints(Path path) {
        int capacity = (int) (stepWidth * lineDatas.size());
        SparseIntArray sparseArray = new SparseIntArray(capacity);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        float[] position = {0, 0};
        // Samples the curve at every pixel of arc length, so consecutive samples differ by at most
        // one pixel in x. Where the curve is steep, several samples share an x and the last one
        // wins.
        for (float distance = 0; distance < length; distance += 1) {
            pathMeasure.getPosTan(distance, position, null);
            sparseArray.put((int) position[0], (int) position[1]);
        }
        return sparseArray;
    }

    private int withAlpha(int color, int alpha) {
        // Replaces the alpha byte; for example, withAlpha(0xff3366cc, 102) gives 0x663366cc.
        int rgb = color & 0x00ffffff;
        return (alpha << 24) | rgb;
    }

    private void buildPath(Path path, int end, int start, String type, float scrollPos) {
        path.reset();
        // Fewer than two points, or a range of one index, produces only a moveTo, which strokes
        // nothing.
        if (lineDatas.size() < 2 || end - start < 1) {
            Point point = getPointAt(end, type, scrollPos);
            path.moveTo(point.x, point.y);
            pointPool.release(point);
        } else {
            // Control points sit 35% of a step away horizontally, each at its own end point's
            // height. Each segment therefore has a flat tangent at every data point, and its y
            // stays between its two end values.
            float step = stepWidth * 0.35f;
            Point prePoint = null;
            for (int i = end; i >= start; i--) {
                Point point = getPointAt(i, type, scrollPos);
                if (i == end) {
                    path.moveTo(point.x, point.y);
                } else {
                    // prePoint is the higher index and lies to the left, so the first control
                    // point moves right from it and the second moves left from the current point.
                    path.cubicTo(prePoint.x + step, prePoint.y, point.x - step, point.y, point.x, point.y);
                    pointPool.release(prePoint);
                }
                prePoint = point;
            }
        }
    }

    private int findNearestX(int xPos, SparseIntArray array) {
        // Tries the exact pixel first, then alternately 1 to 19 pixels right and left. It returns
        // -1 when nothing is found, and callers then skip the dot.
        int y = array.get(xPos, -1);
        if (y < 0) {//没找到，模糊查找。
            for (int i = 1; i < 20; i++) {
                y = array.get(xPos + i, -1);
                if (y >= 0) {
                    return y;
                }
                y = array.get(xPos - i, -1);
                if (y >= 0) {
                    return y;
                }
            }
            y = -1;
        }
        return y;
    }

    private Point getPointAt(int index, String type, float scrollPos) {
        float stepX = getWidth() - horizontalPadding - stepWidth;
        float stepY = baselineY - topY;
        float value = lineDatas.get(index).values.get(type).floatValue();
        // A negative maxValue means a range from -|max| to |max|; otherwise the range is 0 to max.
        int minValue = maxValue > 0 ? 0 : maxValue;
        int maxValue = this.maxValue > 0 ? this.maxValue : -this.maxValue;
        Point point = pointPool.acquire();
        point.x = (int) (stepX - (index - scrollPos) * stepWidth);
        // For example, with maxValue -80 a value of 40 lands at baselineY - height * 120 / 160,
        // three quarters of the way up. With maxValue 80 it lands halfway up.
        point.y = (int) (baselineY - stepY * (value - minValue) / (maxValue - minValue));
        return point;
    }

    protected void drawCenteredText(String text, Canvas canvas, Rect rect, Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        paint.getFontMetrics(fontMetrics);
        // Centres the font's top-to-bottom box vertically in rect; horizontal centring relies on
        // the paint's CENTER alignment.
        float y = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, rect.centerX(), y, paint);
    }

    private void snapToPoint() {
        if (touching || !scroller.isFinished()) {
            return;
        }
        // Distance past the last whole index; for example, scrollPos 3.3 gives 0.3.
        float off = scrollPos % 1;
        // Offsets within 1% of an index are set directly without animation.
        if (off < 0.01f) {
            scrollPos = (int) scrollPos;
            notifyPositionChanged();
        } else if (off > 0.99f) {
            scrollPos = (int) (scrollPos + 1);
            notifyPositionChanged();
        } else {
            int startX = (int) (scrollPos * stepWidth);
            // Eases to the nearer index. With stepWidth 100, 3.3 scrolls -30px back to 3, and 3.7
            // scrolls +30px on to 4.
            if (off > 0.5f) {
                off = 1 - off;
            } else {
                off = -off;
            }
            scroller.startScroll(startX, 0, (int) (off * stepWidth), 0, SCROLL_DURATION);
            postInvalidate();
        }
    }

    /**
     * One index on the x axis: its labels and one value per series name. Each visible series must
     * have an entry in values.
     */
    public static class LineData {
        private final String topLabel;
        private final String bottomLabel;
        private final ArrayMap<String, Double> values;
        private final String cursorLabel;

        public LineData(String topLabel, String bottomLabel, String cursorLabel,
                        ArrayMap<String, Double> values) {
            this.topLabel = topLabel;
            this.bottomLabel = bottomLabel;
            this.values = values;
            this.cursorLabel = cursorLabel;
        }

        public String getTopLabel() {
            return topLabel;
        }

        public String getBottomLabel() {
            return bottomLabel;
        }

        public String getCursorLabel() {
            return cursorLabel;
        }

        public ArrayMap<String, Double> getValues() {
            return values;
        }
    }

    public static class LineType {
        public final boolean selectable;
        public final String name;
        public final int color;
        private boolean selected;
        private String eventId;

        public LineType(boolean selectable, String name, int color, boolean selected, String eventId) {
            this.selectable = selectable;
            this.name = name;
            // A colour with no alpha byte is made opaque; for example, 0x3366cc becomes
            // 0xff3366cc.
            if (color >>> 24 == 0) {
                color |= 0xff << 24;
            }
            this.color = color;
            this.selected = selected;
            this.eventId = eventId;
        }

        @Override
        public int hashCode() {
            // Equality and hashing use only the name, which is also the key in the view's map.
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LineType && name.equals(((LineType) obj).name);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public interface CurveListener {

        /**
         * Called with the index rounded from scrollPos when it changes, and again after the data
         * or the visible lines change.
         */
        void onPointChanged(int position, LineData data);

        /**
         * Receives the selected series in registration order.
         */
        void onLinesChanged(List<LineType> list);
    }
}
