/*
 * Lays out its children from left to right and starts a new row when the next child would not fit
 * the width left after padding. onMeasure measures every child, groups consecutive children into
 * rows and records each row in childRows. onLayout reads only those records, so it depends on the
 * latest measure pass. Each row is placed by the horizontal gravity, and each child within its row
 * by the vertical gravity. Children must carry MarginLayoutParams, which the generateLayoutParams
 * overrides supply so the casts in measure and layout hold.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 按行自动换行排列子view的布局
 */
public class AutoLayoutView extends ViewGroup {

    public static final int VERTICAL_TOP = 0;
    public static final int VERTICAL_CENTER = 1;
    public static final int VERTICAL_BOTTOM = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VERTICAL_TOP, VERTICAL_CENTER, VERTICAL_BOTTOM})
    @interface VerticalGravity {
    }

    public static final int HORIZONTAL_LEFT = 0;
    public static final int HORIZONTAL_CENTER = 1;
    public static final int HORIZONTAL_RIGHT = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HORIZONTAL_LEFT, HORIZONTAL_CENTER, HORIZONTAL_RIGHT})
    @interface HorizontalGravity {
    }

    /**
     * Rebuilt from scratch by each onMeasure and read by onLayout; the row widths include the
     * children's left and right margins.
     */
    private List<int[]> childRows = new ArrayList<>();
    @HorizontalGravity
    private int horizontalGravity = HORIZONTAL_CENTER;
    @VerticalGravity
    private int verticalGravity = VERTICAL_CENTER;


    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return this.createDefaultMarginParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return this.createMarginParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Existing MarginLayoutParams are reused as they are, and any other params are wrapped so
        // their width and height carry over.
        return this.convertToMarginParams(p);
    }

    public AutoLayoutView(Context context) {
        this(context, null);
    }

    public AutoLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both gravities fall back to centre when the attribute is absent, including in the
        // one-argument constructor, which passes null attributes.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.AutoLayoutView);
        this.horizontalGravity = typeArray.getInt(R.styleable.AutoLayoutView_horizontalGravity, HORIZONTAL_CENTER);
        this.verticalGravity = typeArray.getInt(R.styleable.AutoLayoutView_verticalGravity, VERTICAL_CENTER);
        typeArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = this.getChildCount();
        // With no children the view measures 0 by 0, and old rows are dropped so onLayout places
        // nothing.
        if (childCount == 0) {
            this.childRows.clear();
            this.setMeasuredDimension(0, 0);
            return;
        }

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        this.childRows.clear();

        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With no width limit, all children go into one row. Its width is the sum of measured
        // widths plus left and right margins, and its height is the tallest measured height
        // without margins.
        if (measureWidthMode == MeasureSpec.UNSPECIFIED) {//无大小模式
            int maxW = 0, maxH = 0;

            for (int i = 0; i < childCount; i++) {
                View child = this.getChildAt(i);
                MarginLayoutParams layoutParam = (MarginLayoutParams) child.getLayoutParams();
                int currW = child.getMeasuredWidth() + layoutParam.leftMargin;
                maxW += currW + layoutParam.rightMargin;
                maxH = Math.max(maxH, child.getMeasuredHeight());
            }

            int selfH;
            // An exact height spec is always used, and an at-most spec caps the content height;
            // otherwise the content height stands. The wrapping branch below uses the same rule.
            if (measureHeightMode == MeasureSpec.EXACTLY || (measureHeightMode == MeasureSpec.AT_MOST && maxH > measureHeight)) {
                selfH = measureHeight;
            } else {
                selfH = maxH;
            }

            this.addRow(0, childCount - 1, maxW, selfH);
            this.setMeasuredDimension(maxW, selfH);
        } else {
            //可用宽度
            int realWidth = measureWidth - this.getPaddingLeft() - this.getPaddingRight();
            int rowCount = 0;//当前行view个数
            int currWidth = 0, currHeight = 0;
            int height = 0;

            for (int i = 0; i < childCount; i++) {
                View view = this.getChildAt(i);
                MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
                int childW = view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                int childH = view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

                // A child at least as wide as the available width takes a row of its own, and any
                // open row is closed first: with 300 px free, a 300 px child forms its own row.
                if (childW >= realWidth) {//当前view过宽,则换行并将其独自作为一行
                    if (rowCount != 0) {//结束上一行流并加入到行记录中
                        this.addRow(i - rowCount, i - 1, currWidth, currHeight);
                        height += currHeight;
                    }
                    //将过宽view作为独自一行
                    this.addRow(i, i, childW, childH);
                    height += childH;
                    rowCount = 0;
                    currWidth = 0;
                    currHeight = 0;
                } else if (childW + currWidth > realWidth) {//当前行无法再添加
                    this.addRow(i - rowCount, i - 1, currWidth, currHeight);
                    height += currHeight;
                    rowCount = 1;
                    currWidth = childW;
                    currHeight = childH;
                } else {//当前行将加入
                    rowCount++;
                    currWidth += childW;
                    currHeight = Math.max(currHeight, childH);
                }

            }

            if (rowCount != 0) {
                // The last open row ends with the final child, so it begins rowCount children
                // before the end.
                this.addRow(Math.max(childCount - rowCount, 0), childCount - 1, currWidth, currHeight);
                height += currHeight;
            }

            int selfH;
            if (measureHeightMode == MeasureSpec.EXACTLY || (measureHeightMode == MeasureSpec.AT_MOST && height > measureHeight)) {
                selfH = measureHeight;
            } else {
                selfH = height;
            }

            // The measured width is always the full spec size, even when every row is narrower.
            this.setMeasuredDimension(measureWidth, selfH);
        }
    }

    private void addRow(int startIndex, int endIndex, int rowW, int rowH) {
        int[] info = new int[4];//0:起始下标,1:结束下标,2:行宽,3:行高
        info[0] = startIndex;
        info[1] = endIndex;
        info[2] = rowW;
        info[3] = rowH;
        this.childRows.add(info);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows stack downward from y = 0, each taking the full height recorded for it.
        int currX, currY = 0;
        for (int[] rowInfo : this.childRows) {//遍历每一行
            int startIndex = rowInfo[0];
            int endIndex = rowInfo[1];
            int wrapWidth = rowInfo[2];
            int wrapHeight = rowInfo[3];
            //根据横向对齐方式修改第一个子view的x坐标
            currX = this.getPaddingLeft();
            if (this.horizontalGravity == HORIZONTAL_CENTER) {
                // Centring splits the free space: an inner width of 400 and a row width of 240
                // give an offset of 80, and right alignment would give 160. A row wider than the
                // inner width gets a negative offset.
                currX += (r - l - this.getPaddingLeft() - this.getPaddingRight() - wrapWidth) / 2;
            } else if (this.horizontalGravity == HORIZONTAL_RIGHT) {
                // Right alignment shifts the row so that it ends at the inner right padding edge.
                currX += r - l - this.getPaddingLeft() - this.getPaddingRight() - wrapWidth;
            }

            for (int i = startIndex; i <= endIndex; i++) {
                View contentView = this.getChildAt(i);
                MarginLayoutParams marginParams = (MarginLayoutParams) contentView.getLayoutParams();

                int childL = currX + marginParams.leftMargin;
                int childR = childL + contentView.getMeasuredWidth();
                int childT;
                int childB;
                if (this.verticalGravity == VERTICAL_TOP) {
                    childT = currY;
                    childB = currY + contentView.getMeasuredHeight();
                } else if (this.verticalGravity == VERTICAL_CENTER) {
                    // Vertical gravity positions the child within the height recorded for its row.
                    childT = currY + (wrapHeight - contentView.getMeasuredHeight()) / 2;
                    childB = childT + contentView.getMeasuredHeight();
                } else {
                    childT = currY + wrapHeight - contentView.getMeasuredHeight();
                    childB = currY + wrapHeight;
                }
                contentView.layout(childL, childT, childR, childB);

                // The next child starts after this child's right margin.
                currX = childL + contentView.getMeasuredWidth() + marginParams.rightMargin;
            }
            currY += wrapHeight;
        }
    }

    public
    @HorizontalGravity
    int getHGravity() {
        return this.horizontalGravity;
    }

    public void setHGravity(@HorizontalGravity int gravity) {
        this.horizontalGravity = gravity;
        // requestLayout reruns measure and layout, so the rows are rebuilt before the new gravity
        // is applied.
        this.requestLayout();
    }

    public
    @VerticalGravity
    int getVGravity() {
        return this.verticalGravity;
    }

    public void setVGravity(@VerticalGravity int gravity) {
        this.verticalGravity = gravity;
        this.requestLayout();
    }

    protected MarginLayoutParams convertToMarginParams(LayoutParams source) {
        return source instanceof MarginLayoutParams ? (MarginLayoutParams) source : new MarginLayoutParams(source);
    }

    protected MarginLayoutParams createDefaultMarginParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public MarginLayoutParams createMarginParams(AttributeSet attrs) {
        return new MarginLayoutParams(this.getContext(), attrs);
    }
}
