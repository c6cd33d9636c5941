/*
 * Draws a multi-series line chart on its own canvas, with a row of tappable legend labels docked
 * at the bottom and a floating value popup placed through the WindowManager. Callers set the
 * series with setLineTypes, then the values with setLineDatas and the X labels with setXAxis.
 * recalcAxisMax derives a rounded Y maximum from the visible series. onDraw runs drawXLabels first
 * because it computes bottomY, which the Y axis, the lines, the selected marker and the touch
 * bounds all use. A touch inside the plot band selects the nearest point and shows the popup,
 * vertical drags go back to the parent, and skin colors are read in init and refreshed by
 * applySkin.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.callback.Skinnable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormCurveView2 extends FrameLayout implements Skinnable {

    /**
     * Each constructor hands off to init, which reads chartHeight from the styled attributes and
     * builds the legend container; defStyleAttr reaches only the superclass.
     */
    public FormCurveView2(Context context) {
        super(context);
        init(context, null);
    }

    public FormCurveView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormCurveView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private static final int ANIMATION_DURATION = 3000;

    /**
     * A series description; when any visible series has negative set, recalcAxisMax makes axisMax
     * negative, and the chart then draws a mirrored axis running from -max through 0 to +max.
     */
    public static class LineType {
        public final boolean negative;
        public final String name;
        public final int color;

        private boolean visible;

        public LineType(boolean negative, String name, int color, boolean visible) {
            this.negative = negative;
            this.name = name;
            // A color with a zero alpha byte is made opaque, so a plain RGB int such as 0x00ff0000
            // becomes 0xffff0000; a fully transparent color can therefore never be kept.
            if ((color >>> 24) == 0) {
                color = color | 0xff000000;
            }
            this.color = color;
            this.visible = visible;
        }

        /**
         * Equality and hashing use only the name, so two types that differ only in color or flags
         * are equal.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LineType && name.equals(((LineType) o).name);
        }

        /**
         * toggleLineType and setLineTypeVisible write the field directly, and the drawing code
         * reads it directly rather than through this getter.
         */
        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * One X slot of data: label becomes the first row of the popup, and values holds one number
     * per series for that slot.
     */
    public static class LineData {
        private String label;
        /**
         * Keys are LineType names, read by index through keyAt(i) and by name through get. Every name
         * looked up must be present, or unboxing the Double throws.
         */
        private android.support.v4.util.ArrayMap<String, Double> values;

        /**
         * The map is stored by reference, so later changes the caller makes to it appear at the
         * next recalculation or draw.
         */
        public LineData(String label, android.support.v4.util.ArrayMap<String, Double> values) {
            this.label = label;
            this.values = values;
        }
    }

    /**
     * position is a fraction of the plot width between the two paddingLeft insets: 0 maps to x =
     * paddingLeft and 1 to getWidth() - paddingLeft.
     */
    public static class XAxisEntry {
        private final float position;
        private final String label;
        private final String subLabel;

        /**
         * With this constructor the entry has no second row; the X axis uses two rows only if some
         * other entry has a non-empty subLabel.
         */
        public XAxisEntry(float position, String label) {
            this.position = position;
            this.label = label;
            subLabel = null;
        }

        public XAxisEntry(float position, String label, String subLabel) {
            this.position = position;
            this.label = label;
            this.subLabel = subLabel;
        }
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormCurveView2);
        // chartHeight is the height of the plot band alone; the default is 146dp converted to
        // pixels, and onMeasure adds the legend and the X-axis band on top of it.
        chartHeight = a.getInt(R.styleable.FormCurveView2_chartHeight, AppUtils.dpToPx(context, 146));
        a.recycle();

        float scale = context.getResources().getDisplayMetrics().density;
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        dividerColor = resources.getColor("skin_color_divider");
        secondaryTextColor = resources.getColor("skin_color_text_second");
        // With no skin applied, the popup and its text use a fixed dark background and white text
        // instead of the skin's values.
        if (SkinManager.getInstance().isSkinApplied()) {
            dialogBgColor = resources.getColor("skin_color_bg_dialog");
            primaryTextColor = resources.getColor("skin_color_text_primary");
        } else {
            dialogBgColor = 0xff333333;
            primaryTextColor = 0xffffffff;
        }
        // paddingLeft is used as the inset on both sides of the plot; the Y labels also sit at a
        // third of it.
        paddingLeft = AppUtils.dpToPx(getContext(), 25);
        // The scaled 9dp size is capped at 10dp, so a large system font scale cannot grow the axis
        // text past 10dp.
        float defaultTextSize = Math.min(AppUtils.dpToPxScaled(context, 9), AppUtils.dpToPx(context, 10));
        paint.setTextSize(defaultTextSize);
        // The one Paint is shared by every draw step. CENTER is its resting alignment: drawYAxis
        // switches to LEFT and restores CENTER afterwards.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);

        // topY stays fixed at 30dp from the top of the view; bottomY is recomputed on each draw in
        // drawXLabels.
        topY = 30 * scale;
        pointRadius = 3 * scale;

        float pathIntervals = 4 * scale;
        // The grid lines are dashed 4dp on and 4dp off, with a phase of 2.
        dashEffect = new DashPathEffect(new float[]{pathIntervals, pathIntervals}, 2);
        legendLayout = new AutoLayoutView(context);
        legendLayout.setHGravity(Gravity.CENTER_HORIZONTAL);
        legendLayout.setVGravity(AutoLayoutView.VERTICAL_CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.bottomMargin = (int) (5 * scale);
        // The legend's top edge is where drawXLabels anchors the X-axis labels when the legend is
        // visible.
        addView(legendLayout, lp);
        // A ViewGroup skips onDraw by default, so the chart would not paint without this call.
        setWillNotDraw(false);
    }

    @Override
    public void applySkin(SkinResources resources) {
        // Dropping detailView makes the next showDetailPopup build a new popup with the new
        // background and text colors.
        detailView = null;
        dividerColor = resources.getColor("skin_color_divider");
        secondaryTextColor = resources.getColor("skin_color_text_second");
        if (SkinManager.getInstance().isSkinApplied()) {
            dialogBgColor = resources.getColor("skin_color_bg_dialog");
            primaryTextColor = resources.getColor("skin_color_text_primary");
        } else {
            dialogBgColor = 0xff333333;
            primaryTextColor = 0xffffffff;
        }
        for (int i = 0, N = legendLayout.getChildCount(); i < N; i++) {
            View child = legendLayout.getChildAt(i);
            if (child instanceof TextView) {
                if (child.getTag() != null) {
                    LineType lineType = lineTypes.get((String) child.getTag());
                    if (lineType != null) {
                        TextView textView = ((TextView) child);
                        textView.setTextColor(lineType.visible ? lineType.color : secondaryTextColor);
                        // Index 0 is the left compound drawable, which is the dot that
                        // createLegendView sets; hidden series are tinted with secondaryTextColor.
                        textView.getCompoundDrawables()[0].setColorFilter(lineType.visible ? lineType.color : secondaryTextColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int regulatoryHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Unless the height is exact, it is computed as legend height (when visible) + X-axis band
        // + chartHeight and clamped to an AT_MOST limit. For example, with no legend, no
        // sub-labels and the default chartHeight, that gives about 27.5dp + 146dp = 173.5dp.
        if (heightMode != MeasureSpec.EXACTLY) {
            //处理有图例和没有图例的情况
            boolean isLegendiLayoutVisible = legendLayout.getVisibility() == View.VISIBLE;
            if (isLegendiLayoutVisible){
                // The legend must be measured here so its measured height is known before the
                // total is added up.
                legendLayout.measure(widthMeasureSpec, heightMeasureSpec);
            }
            //加上X轴高度计算
            int axisHeight = hasSubLabels ? AppUtils.dpToPx(getContext(), 42.5f) : AppUtils.dpToPx(getContext(), 27.5f);
            int theoreticalHeight = (isLegendiLayoutVisible ? legendLayout.getMeasuredHeight() : 0) + axisHeight + chartHeight;
            int measuredHeight = (heightMode == MeasureSpec.AT_MOST && theoreticalHeight > regulatoryHeight) ? regulatoryHeight : theoreticalHeight;
            // The computed height is passed on as EXACTLY, so the children are measured against
            // the final height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The list must be non-empty; null or empty throws. The call also clears all line data, so
     * setLineDatas has to be called again afterwards. Insertion order is kept by the
     * LinkedHashMap, and the legend children are added in the same order, which toggleLineType
     * relies on when it maps a name to a child index.
     */
    public void setLineTypes(List<LineType> lineTypes) {
        if (lineTypes == null || lineTypes.size() == 0) {
            throw new IllegalArgumentException("lineTypes can't be null!");
        }
        hideDetail();
        this.lineTypes.clear();
        lineDatas.clear();
        legendLayout.removeAllViews();
        // One listener serves every legend entry; it identifies the series by the name stored as
        // the view's tag.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineType((String) v.getTag());
            }
        };
        int hMargin = AppUtils.dpToPx(getContext(), 15);
        int height = AppUtils.dpToPx(getContext(), 20);
        int visibleCount = 0;
        for (LineType lineType : lineTypes) {
            // put returns the earlier entry for a repeated name; by the time this throws, the map
            // and the legend have already been partly rebuilt.
            if (this.lineTypes.put(lineType.name, lineType) != null) {
                throw new IllegalArgumentException("类别名重复->" + lineType.name);
            }
            if (lineType.visible) {
                visibleCount++;
            }
            TextView legend = createLegendView(lineType);

            MarginLayoutParams lp = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, height);
            lp.leftMargin = hMargin;
            lp.rightMargin = hMargin;
            legend.setTag(lineType.name);
            legendLayout.addView(legend, lp);
            legend.setOnClickListener(clickListener);
        }
        // A single type needs no legend. The layout is set to GONE for one type and shown again
        // for several.
        if (this.lineTypes.size() <= 1) {
            legendLayout.setVisibility(GONE);
        } else {
            legendLayout.setVisibility(VISIBLE);
        }
        // If no series starts visible, the first one is switched on. toggleLineType then
        // recalculates the axis and hides the popup, which also triggers a redraw.
        if (visibleCount == 0) {
            toggleLineType(lineTypes.get(0).name);
        } else {
            recalcAxisMax();
            requestLayout();
        }
    }

    /**
     * pointCount sets the number of X slots used for horizontal spacing and touch hit-testing,
     * apart from the list size. An empty list is accepted, but recalcAxisMax then returns early
     * and axisMax keeps its previous value.
     */
    public void setLineDatas(List<LineData> lineDatas, int pointCount) {
        if (lineDatas == null) {
            throw new IllegalArgumentException("line data can't be null!");
        }
        hideDetail();
        this.lineDatas.clear();
        // The list itself is copied, but the LineData objects are shared with the caller.
        this.lineDatas.addAll(lineDatas);
        this.pointCount = pointCount;
        recalcAxisMax();
        requestLayout();
    }

    public void setXAxis(List<XAxisEntry> xAxisEntries) {
        // At most 7 entries are allowed. This method neither requests layout nor invalidates, so a
        // change in hasSubLabels affects the height only at the next measure pass.
        if (xAxisEntries == null || xAxisEntries.size() > 7) {
            throw new IllegalArgumentException("Illegal xAxes value, size must be [0-7]");
        }
        boolean hasSubLabels = false;
        for (XAxisEntry xAxisEntry : xAxisEntries) {
            if (!TextUtils.isEmpty(xAxisEntry.subLabel)) {
                hasSubLabels = true;
                break;
            }
        }
        this.hasSubLabels = hasSubLabels;
        this.xAxisEntries.clear();
        this.xAxisEntries.addAll(xAxisEntries);
    }

    /**
     * Takes the largest absolute value among the visible series and rounds it up to a step of 20
     * (below 100) or 200. For example, 45 becomes 60, 137 becomes 200, and an exact 60 stays 60.
     * If any visible series is negative, the result is stored negated. If every value is 0,
     * axisMax stays 0.
     */
    private void recalcAxisMax() {
        if (lineTypes.size() == 0 || lineDatas.size() == 0) {
            return;
        }
        axisMax = 0;
        //找出可见线路的最大绝对值，并取整到刻度步长
        boolean negativeAxis = false;
        double maxValue = 0;
        for (LineData data : lineDatas) {
            for (int i = 0, N = data.values.size(); i < N; i++) {
                // Every key in a LineData must be a registered LineType name; an unknown key
                // yields null here and fails on the visible check.
                LineType lineType = lineTypes.get(data.values.keyAt(i));
                if (!lineType.visible) {
                    continue;
                }
                if (lineType.negative) {
                    negativeAxis = true;
                }
                double value = data.values.get(lineType.name);
                if (Math.abs(value) > maxValue) {
                    maxValue = Math.abs(value);
                }
            }
        }
        if (maxValue != 0) {
            int step = maxValue < 100 ? 20 : 200;
            // Rounding up: floor(45 / 20) * 20 + 20 = 60; an exact multiple skips this step and
            // keeps its value.
            if (maxValue % step > 0) {
                maxValue = step + Math.floor(maxValue / step) * step;
            }
            // The rounded value is a whole multiple of the step, so the int cast loses nothing;
            // the sign alone tells the draw code to use the mirrored layout.
            this.axisMax = (int) (negativeAxis ? -maxValue : maxValue);
        }
    }

    /**
     * Iteration order of this map is the legend order, the order lines are drawn, and the order of
     * the popup rows.
     */
    private Map<String, LineType> lineTypes = new LinkedHashMap<>(4);
    private List<LineData> lineDatas = new ArrayList<>();
    private List<XAxisEntry> xAxisEntries = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private Path path = new Path();
    /**
     * Index of the highlighted X slot, or -1 when nothing is selected; hideDetail resets it.
     */
    private int selectedIndex = -1;
    private DashPathEffect dashEffect;
    private float paddingLeft;
    private int dialogBgColor;
    private int dividerColor, secondaryTextColor,primaryTextColor;
    private float bottomY, topY;   //图表纵向坐标
    private int axisMax;    //纵坐标最大值
    private int pointCount;
    private float pointRadius;
    private int chartHeight;    //不是表格整个View的高度，而是表格中图标（除X，Y轴,图例和下方空白区）的高度
    private boolean hasSubLabels;   //X轴是否有副标签
    private LinearLayout detailView;
    /**
     * touchState records whether the current gesture belongs to the chart: UNKNOWN until the first
     * move decides it, VALID for a horizontal scrub, and INVALID for a touch outside the band or a
     * vertical drag.
     */
    private static final int STATE_UNKNOWN = 0, STATE_VALID = 1, STATE_INVALID = -1;
    private int touchState = STATE_UNKNOWN;
    private float touchDownX, touchDownY;
    private Runnable showDetailRunnable = null;
    private Runnable hideRunnable;
    private AutoLayoutView legendLayout;
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * The popup lives in its own window, not in this view hierarchy, so it and any pending show
     * must be removed explicitly when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
        }
        if (showDetailRunnable != null) {
            removeCallbacks(showDetailRunnable);
        }
        hideDetail();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawXLabels must run first, because it sets the bottomY used by every later step.
        drawXLabels(canvas);
        drawYAxis(canvas);
        drawLines(canvas);
        if (selectedIndex != -1) {
            drawSelectedMarker(canvas);
        }
    }

    private void drawXLabels(Canvas canvas) {
        // The X labels sit above the legend when it is shown, or above the view's bottom edge
        // otherwise, with an 11dp gap.
        int xAxisTop = legendLayout.getVisibility() == View.VISIBLE ? legendLayout.getTop() : getHeight();
        xAxisTop -= AppUtils.dpToPx(getContext(), 11);
        paint.setColor(secondaryTextColor);
        // Each label is centered in a box half the view's width wide (plus or minus a quarter
        // width) around its x position.
        int unitWidth = getWidth() >> 2;
        int width = (int) (getWidth() - paddingLeft * 2);
        paint.setStyle(Paint.Style.FILL);
        // With sub-labels there are two rows: the label row from top2 to bottom2 and a 4dp gap
        // above the sub-label row from middle to xAxisTop. bottomY ends 5.5dp above the upper row.
        if (hasSubLabels) {
            //两排X轴数据
            int padding = AppUtils.dpToPx(getContext(), 11);
            int bottom = xAxisTop;
            int middle = bottom - padding;
            int bottom2 = middle - AppUtils.dpToPx(getContext(), 4);
            int top2 = bottom2 - padding;
            bottomY = top2 - AppUtils.dpToPx(getContext(), 5.5f);
            // A single entry is centered across the full width rather than placed at its position.
            if (xAxisEntries.size() == 1) {
                XAxisEntry entry = xAxisEntries.get(0);
                textBounds.set(0, top2, getWidth(), xAxisTop);
                drawCenteredText(entry.label, canvas, textBounds, paint);
                if (!TextUtils.isEmpty(entry.subLabel)) {
                    textBounds.set(0, middle, getWidth(), xAxisTop);
                    drawCenteredText(entry.subLabel, canvas, textBounds, paint);
                }
            } else {
                for (XAxisEntry entry : xAxisEntries) {
                    int x = (int) (paddingLeft + width * entry.position);
                    textBounds.set(x - unitWidth, top2, x + unitWidth, bottom2);
                    drawCenteredText(entry.label, canvas, textBounds, paint);
                    if (!TextUtils.isEmpty(entry.subLabel)) {
                        textBounds.set(x - unitWidth, middle, x + unitWidth, xAxisTop);
                        drawCenteredText(entry.subLabel, canvas, textBounds, paint);
                    }
                }
            }
        } else {
            int top = xAxisTop - AppUtils.dpToPx(getContext(), 11);
            // Without sub-labels the band has one 11dp row, and the plot bottom is set 5.5dp above
            // it.
            bottomY = top - AppUtils.dpToPx(getContext(), 5.5f);
            if (xAxisEntries.size() == 1) {
                XAxisEntry xAxisEntry = xAxisEntries.get(0);
                textBounds.set(0, top, getWidth(), xAxisTop);
                drawCenteredText(xAxisEntry.label, canvas, textBounds, paint);
            } else {
                for (XAxisEntry xAxisEntry : xAxisEntries) {
                    int x = (int) (paddingLeft + width * xAxisEntry.position);
                    textBounds.set(x - unitWidth, top, x + unitWidth, xAxisTop);
                    drawCenteredText(xAxisEntry.label, canvas, textBounds, paint);
                }
            }
        }
    }

    private void drawYAxis(Canvas canvas) {
        // Three dashed grid lines are drawn, at topY, at bottomY and at the midpoint between them.
        float lineY0 = topY, lineY1 = bottomY, lineY2 = topY + (bottomY - topY) / 2;
        path.reset();
        path.moveTo(0, lineY1);
        path.lineTo(getWidth(), lineY1);

        path.moveTo(0, lineY0);
        path.lineTo(getWidth(), lineY0);

        path.moveTo(0, lineY2);
        path.lineTo(getWidth(), lineY2);

        paint.setStyle(Paint.Style.STROKE);

        paint.setPathEffect(dashEffect);
        paint.setColor(dividerColor);
        canvas.drawPath(path, paint);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = paddingLeft / 3f;

        // On a mirrored axis, for example axisMax = -60, the labels from top to bottom read 60, 0
        // and -60. Otherwise they read max, max/2 and 0; the steps of 20 or 200 keep max/2 a whole
        // number.
        if (axisMax < 0) {
            // Each label's baseline is half the text size above its grid line, so the text sits
            // just over the line.
            canvas.drawText(String.valueOf(-axisMax), x, lineY0 - paint.getTextSize() / 2, paint);
            canvas.drawText("0", x, lineY2 - paint.getTextSize() / 2, paint);
            canvas.drawText(String.valueOf(axisMax), x, lineY1 - paint.getTextSize() / 2, paint);
        } else {
            canvas.drawText(String.valueOf(axisMax), x, lineY0 - paint.getTextSize() / 2, paint);
            canvas.drawText(String.valueOf(axisMax / 2), x, lineY2 - paint.getTextSize() / 2, paint);
            canvas.drawText("0", x, lineY1 - paint.getTextSize() / 2, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawLines(Canvas canvas) {
        if (lineDatas.size() == 0 || lineTypes == null || lineTypes.size() == 0) {
            return;
        }
        float width, spaceX;
        int N = pointCount;
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        width = getWidth() - paddingLeft * 2;
        // spaceY is pixels per unit. On a mirrored axis the band covers 2*|axisMax| units and
        // values are offset from axisMax, so with axisMax = -60 and a 120px band, spaceY is 1 and
        // a value of 0 lands 60px up, on the midline. When axisMax is 0, every point lies on
        // bottomY.
        double bottomValue = axisMax < 0 ? axisMax : 0;
        // 每格宽度
        spaceX = N == 1 ? getWidth() / 2 : width / (N - 1);
        float spaceY = axisMax == 0 ? 0 : (bottomY - topY) / (axisMax > 0 ? axisMax : -axisMax * 2);
        float lastX = 0, lastY = 0;
        // With a single data point, dots are drawn instead of lines. With N == 1 they sit at half
        // the width, otherwise at the first X slot.
        if (lineDatas.size() == 1) {
            LineData lineData = lineDatas.get(0);
            paint.setStyle(Paint.Style.FILL);
            for (int j = 0, c = lineData.values.size(); j < c; j++) {
                LineType lineType = lineTypes.get(lineData.values.keyAt(j));
                if (!lineType.visible) {
                    continue;
                }
                double value = lineData.values.get(lineType.name);
                float y = bottomY - (float) ((value - bottomValue) * spaceY);
                paint.setColor(lineType.color);
                canvas.drawCircle(N == 1 ? spaceX : paddingLeft, y, 4, paint);
            }
        } else {
            // Each visible series becomes one stroked path. The selected point is drawn as a
            // circle outline of pointRadius, and the segments on either side of it stop at the
            // circle's edge instead of running to its center.
            for (LineType lineType : lineTypes.values()) {
                if (!lineType.visible) {
                    continue;
                }
                path.reset();
                for (int j = 0, c = lineDatas.size(); j < c; j++) {
                    LineData lineData = lineDatas.get(j);
                    double value = lineData.values.get(lineType.name);
                    float y = bottomY - (float) ((value - bottomValue) * spaceY);
                    float x = paddingLeft + j * spaceX;
                    // Entering the selected point: the circle is added, then a segment is drawn
                    // from the previous point up to the edge of the circle.
                    if (j == selectedIndex) {
                        path.addCircle(x, y, pointRadius, Path.Direction.CW);
                        if (j > 0) {
                            connectSegment(path, x, y, lastX, lastY);
                        }
                    } else if (selectedIndex >= 0 && j == (selectedIndex + 1)) {
                        connectSegment(path, lastX, lastY, x, y);
                        path.moveTo(x, y);
                    } else if (j == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                    lastX = x;
                    lastY = y;
                }
                paint.setColor(lineType.color);
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Adds a segment from p2 to the point that lies pointRadius - 1 along the line from p1 toward
     * p2. The angle mirrors x, so cos and sin here give that direction. For example, p1 = (0,0),
     * p2 = (10,0) and pointRadius 3 give angle π and an end point of (2,0). Stopping 1px short of
     * the radius lands on the inner edge of the 2px ring stroke.
     */
    private void connectSegment(Path path, float x1, float y1, float x2, float y2) {
        // p1 - p2的直线与p1对外圆的交点
        double angle = Math.atan2(y2 - y1, x1 - x2);
        float edgeDistance = pointRadius - 1;
        float cx1 = (float) (x1 - edgeDistance * Math.cos(angle));
        float cy1 = (float) (y1 + edgeDistance * Math.sin(angle));

        path.moveTo(x2, y2);
        path.lineTo(cx1, cy1);
    }

    /**
     * Draws a 3px vertical cursor at the selected slot from topY to bottomY, with a filled
     * triangle in the popup color whose tip rests on the cursor's top end. selectedIndex must be a
     * valid index into lineDatas.
     */
    private void drawSelectedMarker(Canvas canvas) {
        if (pointCount == 0) {
            return;
        }
        float x;
        if (this.pointCount == 1) {
            x = getWidth() / 2;
        } else {
            float spaceX = (getWidth() - paddingLeft * 2) / (float) (this.pointCount - 1);
            // Same slot spacing as drawLines, truncated to whole pixels.
            x = (int) (spaceX * selectedIndex + paddingLeft);
        }
        double max = Double.MIN_VALUE;
        LineData lineData = lineDatas.get(selectedIndex);
        for (LineType lineType : lineTypes.values()) {
            if (!lineType.visible) {
                continue;
            }
            double value = lineData.values.get(lineType.name);
            if (value > max) {
                max = value;
            }
        }

        //光标顶部坐标
        float y1 = topY;
        //底部坐标
        float y2 = bottomY;

        //绘制光标
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(dividerColor);
        canvas.drawLine(x, y1, x, y2, paint);

        //绘制对应的三角标
        float arrowWidth = AppUtils.dpToPx(getContext(), 6);
        path.reset();
        path.moveTo(x, y1);
        path.lineTo(x + arrowWidth, y1 - arrowWidth);
        path.lineTo(x - arrowWidth, y1 - arrowWidth);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dialogBgColor);
        canvas.drawPath(path, paint);
    }

    /**
     * Builds a legend label with a 6dp colored dot as its left compound drawable; the dot is later
     * recolored through setColorFilter.
     */
    private TextView createLegendView(LineType lineType) {
        int color = lineType.visible ? lineType.color : secondaryTextColor;
        TextView textView = new TextView(getContext());
        textView.setText(lineType.name);
        textView.setTextColor(color);
        float scale = AppUtils.getTextScaleFactor(getContext());
        // Font scales above 1 are damped by 0.8 but never drop below 1. For example, 1.3 becomes
        // 1.04 and 1.1 becomes 1; scales below 1 are used as they are.
        scale = scale > 1 ? Math.max(1f, scale * 0.8f) : scale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPx(getContext(), 12) * scale);
        textView.setCompoundDrawablePadding(AppUtils.dpToPx(getContext(), 8.4f));
        int size = AppUtils.dpToPx(getContext(), 6);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(dot, null, null, null);
        return textView;
    }

    /**
     * Flips one series' visibility and recolors its legend entry. The child index is the series'
     * position in the map, which matches the legend order built by setLineTypes. The name must be
     * registered, or toggledLineType stays null. Hiding the last visible series is refused, so at
     * least one always stays shown.
     */
    private void toggleLineType(String name) {
        LineType toggledLineType = null;
        int index = 0, visibleCount = 0;
        for (LineType lineType : lineTypes.values()) {
            if (lineType.visible) {
                visibleCount++;
            }
            if (name.equals(lineType.name)) {
                toggledLineType = lineType;
            } else if (toggledLineType == null) {
                index++;
            }
        }
        assert toggledLineType != null;
        if (visibleCount <= 1 && toggledLineType.visible) {
            return;
        }
        toggledLineType.visible = !toggledLineType.visible;
        TextView tv = (TextView) legendLayout.getChildAt(index);
        Drawable dot = tv.getCompoundDrawables()[0];
        int color = toggledLineType.visible ? toggledLineType.color : secondaryTextColor;
        dot.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        tv.setTextColor(color);
        // The axis is recalculated before hideDetail, whose postInvalidate redraws the chart with
        // the new scale.
        recalcAxisMax();
        hideDetail();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            // A touch outside the band between topY and bottomY is not handled and falls through
            // to super. A touch inside claims the gesture from the parent and schedules the popup
            // after a short delay.
            case MotionEvent.ACTION_DOWN: {
                // 图表上下边界之外的区域不响应触摸事件
                if (y < topY || y > bottomY) {
                    touchState = STATE_INVALID;
                } else {
                    touchState = STATE_UNKNOWN;
                    touchDownX = x;
                    touchDownY = y;
                }
                if (touchState != STATE_INVALID) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scheduleDetail(x);
                    return true;
                }
                hideDetail();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            // Lifting or cancelling always hides the popup, so it shows only while a finger is on
            // the chart.
            case MotionEvent.ACTION_UP: {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (touchState == STATE_INVALID) {
                    hideDetail();
                    break;
                }
                hideDetail();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The first move decides the gesture. More vertical than horizontal hands it back
                // to the parent; otherwise it becomes a scrub. Equal movement, including none,
                // counts as a scrub.
                if (touchState == STATE_UNKNOWN) {
                    float movY = Math.abs(y - touchDownY);
                    float movX = Math.abs(x - touchDownX);
                    if (movY > movX) {
                        touchState = STATE_INVALID;
                        getParent().requestDisallowInterceptTouchEvent(false);
                        hideDetail();
                        return false;
                    } else {
                        touchState = STATE_VALID;
                    }
                } else if (touchState == STATE_INVALID) {
                    return false;
                }
                updateDetail(x);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only one delayed show is pending at a time; the touch x from ACTION_DOWN is captured for it,
     * and it fires after 200ms unless a move or hideDetail cancels it first.
     */
    private void scheduleDetail(final float touchX) {
        if (showDetailRunnable != null) {
            removeCallbacks(showDetailRunnable);
        }
        showDetailRunnable = new Runnable() {
            @Override
            public void run() {
                updateDetail(touchX);
            }
        };
        postDelayed(showDetailRunnable, 200);
    }

    /**
     * Cancels any delayed show, since this call shows the popup now. The popup is redrawn only
     * when the nearest slot changes or when the popup is not attached to a window.
     */
    private void updateDetail(float touchX) {
        if (showDetailRunnable != null) {
            removeCallbacks(showDetailRunnable);
        }
        if (lineDatas.size() == 0) {
            return;
        }
        int N = pointCount;
        int lineDataCount = lineDatas.size();

        if (N == 0) {
            return;
        } else if (N == 1) {
            // X轴仅有单点时
            if (selectedIndex == 0 && detailView != null && detailView.getWindowToken() != null) {
            } else {
                selectedIndex = 0;
                showDetailPopup(0, getWidth() / 2);
                postInvalidate();
            }
        } else {
            float unit = (getWidth() - 2 * paddingLeft) / (float) (N - 1);
            // Rounds to the nearest slot. For example, a 400px view with paddingLeft 50 and N = 4
            // gives unit 100; touchX 180 gives (180 - 50 + 50) / 100 = 1.8, truncated to 1, which
            // is x = 150. The result is then clamped to 0 through N-1.
            int index = (int) ((touchX - paddingLeft + unit / 2) / unit);
            index = Math.max(0, Math.min(index, N - 1));
            if (selectedIndex != index || detailView == null || detailView.getWindowToken() == null) {
                // If pointCount is larger than the number of LineData, the index is capped at the
                // last data entry.
                index = index < lineDataCount ? index : lineDataCount - 1;
                selectedIndex = index;
                showDetailPopup(selectedIndex, unit);
                postInvalidate();
            }
        }
    }

    /**
     * Creates the popup once, as a LinearLayout in its own non-focusable, non-touchable window
     * positioned from the top-left corner. Row 0 shows the label, and one row follows for each
     * visible series. The unit argument is used only when pointCount is greater than 1.
     */
    private void showDetailPopup(int selectedIndex, float unit) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            if (detailView == null) {
                detailView = new LinearLayout(getContext());
                detailView.setOrientation(LinearLayout.VERTICAL);
                int padding = AppUtils.dpToPx(getContext(), 3);
                detailView.setPadding(padding, padding, padding, padding);
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(AppUtils.dpToPx(getContext(), 4));
                gd.setColor(dialogBgColor);
                detailView.setBackgroundDrawable(gd);
                WindowManager.LayoutParams param = new WindowManager.LayoutParams();
                param.height = WindowManager.LayoutParams.WRAP_CONTENT;
                param.width = WindowManager.LayoutParams.WRAP_CONTENT;
                param.format = PixelFormat.TRANSLUCENT;
                param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                param.dimAmount = 0f;
                param.gravity = Gravity.TOP | Gravity.LEFT;
                detailView.setLayoutParams(param);
            }
            // The count starts at 1 to include the label row.
            int visibleCount = 1;
            for (LineType lineType : lineTypes.values()) {
                if (lineType.visible) {
                    visibleCount++;
                }
            }
            if (detailView.getChildCount() <= visibleCount) {
                // This adds visibleCount - childCount + 1 rows, at least as many as needed; the
                // loop further down hides the surplus.
                for (int k = 0, N = visibleCount - detailView.getChildCount(); k <= N; k++) {
                    TextView tv = new TextView(getContext());
                    tv.setTextColor(primaryTextColor);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPxScaled(getContext(), 9));
                    MarginLayoutParams lp = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
                    lp.topMargin = AppUtils.dpToPx(getContext(), 2);
                    detailView.addView(tv, lp);
                }
            }
            LineData lineData = lineDatas.get(selectedIndex);
            TextView tv = (TextView) detailView.getChildAt(0);
            tv.setText(lineData.label);
            double sum = Double.MIN_VALUE;
            int k = 1;
            for (LineType lineType : lineTypes.values()) {
                if (!lineType.visible) {
                    continue;
                }
                double value = lineData.values.get(lineType.name);
                tv = (TextView) detailView.getChildAt(k++);
                tv.setVisibility(VISIBLE);
                // Each row reads name：value with two decimals, using the default locale and a
                // full-width colon.
                tv.setText(String.format(Locale.getDefault(), "%s：%.2f", lineType.name, value));
                if (value > sum) {
                    sum = value;
                }
            }
            for (; k < detailView.getChildCount(); k++) {
                tv = (TextView) detailView.getChildAt(k);
                tv.setVisibility(GONE);
            }
            int[] location = new int[2];
            getLocationInWindow(location);
            detailView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) detailView.getLayoutParams();
            if (pointCount == 1) {
                // The popup is centered horizontally on the selected point's x within the view,
                // and its bottom sits 2px below the view's top edge in window coordinates.
                lp.x = getWidth() / 2 - detailView.getMeasuredWidth() / 2;
            } else {
                lp.x = (int) (paddingLeft + selectedIndex * unit - detailView.getMeasuredWidth() / 2);
            }
            lp.y = location[1] - detailView.getMeasuredHeight() + 2;
            // An attached popup is moved in place. Otherwise any stale attachment is removed (its
            // failure is ignored) before adding it again. Failures are logged rather than thrown.
            if (detailView.getWindowToken() != null) {
                try {
                    wm.updateViewLayout(detailView, lp);
                } catch (Throwable throwable) {
                    Log.e("---", "can't update detail view", throwable);
                }
            } else {
                try {
                    wm.removeView(detailView);
                } catch (Throwable ignored) {
                }
                try {
                    wm.addView(detailView, lp);
                } catch (Throwable throwable) {
                    Log.e("---", "can't add detail view to window", throwable);
                }
            }
        }
    }

    /**
     * Cancels any pending show, clears the selection and removes the popup window; the removal
     * throws when the popup is not attached, and that is ignored. detailView itself is kept for
     * reuse.
     */
    private void hideDetail() {
        if (showDetailRunnable != null) {
            removeCallbacks(showDetailRunnable);
        }
        selectedIndex = -1;
        if (detailView != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.removeView(detailView);
                } catch (Exception ignored) {
                }
            }
        }
        postInvalidate();
    }

    /**
     * Places the baseline so the font's top-to-bottom box is vertically centered in bounds. For
     * example, bounds 0 to 20 with top -10 and bottom 3 give 0 + (20 - 13) / 2 + 10 = 13.5. Null
     * or empty text is skipped.
     */
    protected void drawCenteredText(String text, Canvas canvas, Rect bounds, Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            paint.getFontMetrics(fontMetrics);
            canvas.drawText(text, bounds.centerX(), bounds.top + (((bounds.bottom - bounds.top) - fontMetrics.bottom + fontMetrics.top) / 2f) - fontMetrics.top, paint);
        }
    }
    /**
     * 得到指定类型tab的可见性，类型不存在时返回null
     */
   public Boolean isLineTypeVisible(String name){
    LineType lineType = lineTypes.get(name);
        return lineType == null ? null : lineType.visible ;
    }

  /**
   * 设置线路可见性。如果设置结果使得所有线路都不可见，第一条线路将自动转为可见。
   * @param lineVisibilities 存放线路可见性关系的Map：key是线路名称，value是可见性
   */
   public void setLineTypeVisible(Map<String, Boolean> lineVisibilities){
       int visibles = 0;
       //得到要切换线路为可见性
       for (LineType lineType : lineTypes.values()) {
           // Names that are not registered are ignored; each value must be a non-null Boolean,
           // because it is unboxed.
           if (lineVisibilities.containsKey(lineType.name)){
               lineType.visible = lineVisibilities.get(lineType.name);
           }
           if (lineType.visible) {
               visibles++;
           }
       }

       for (int i = 0, N = legendLayout.getChildCount(); i < N; i++) {
           // Every legend child is a TextView created by createLegendView and tagged with its
           // series name.
           TextView legend = (TextView) legendLayout.getChildAt(i);
           LineType lineType = lineTypes.get((String) legend.getTag());
           if (lineType != null) {
               int color = lineType.visible ? lineType.color : secondaryTextColor;
               legend.setTextColor(color);
               legend.getCompoundDrawables()[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
           }
       }

       //如果所有线路都不可见，则改变一条线路为可见
       if (visibles == 0 && lineTypes.size()> 0) {
           // The first series in insertion order is the one turned back on; toggleLineType also
           // recalculates the axis.
           this.toggleLineType(lineTypes.values().iterator().next().name);
       } else {
           recalcAxisMax();
           requestLayout();
       }
   }
}
