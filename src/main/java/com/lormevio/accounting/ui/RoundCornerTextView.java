/*
 * TextView that clips all of its drawing, background included, to a rounded rectangle with
 * per-corner radii. init reads the radii from attributes and passes them to setCorner.
 * onSizeChanged and setCorner rebuild the clip path from the current size and radii, and draw
 * applies it around super.draw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lormevio.accounting.R;

@SuppressWarnings("unused")
public class RoundCornerTextView extends AppCompatTextView {

    private Path clipPath = new Path();
    private RectF bounds = new RectF();
    private float[] cornerRadii;

    public RoundCornerTextView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundCornerTextView, 0, 0);

        // cornerRadius is the fallback for any single-corner attribute that is not set.
        float defVal = a.getDimension(R.styleable.RoundCornerTextView_cornerRadius, 0);
        float lt = a.getDimension(R.styleable.RoundCornerTextView_cornerTopLeftRadius, defVal);
        float lb = a.getDimension(R.styleable.RoundCornerTextView_cornerBottomLeftRadius, defVal);
        float rt = a.getDimension(R.styleable.RoundCornerTextView_cornerTopRightRadius, defVal);
        float rb = a.getDimension(R.styleable.RoundCornerTextView_cornerBottomRightRadius, defVal);

        a.recycle();

        setCorner(lt, rt, rb, lb);

        // Path clipping needs a software layer below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        updateClipPath();
    }

    private void updateClipPath() {
        // Skipped until the view has a width, so the path is first built in onSizeChanged.
        if (cornerRadii != null && bounds.width() > 0) {
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (cornerRadii != null) {
            canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    /**
     * set view corners radius
     *
     * @param lt radius for left top corner
     * @param rt radius for right top corner
     * @param rb radius for right bottom corner
     * @param lb radius for left bottom corner
     */
    public void setCorner(float lt, float rt, float rb, float lb) {
        // Path.addRoundRect takes x/y radius pairs clockwise from top-left, so each corner gets
        // one value for both axes.
        cornerRadii = new float[]{lt, lt, rt, rt, rb, rb, lb, lb};
        updateClipPath();
        postInvalidate();
    }
}
