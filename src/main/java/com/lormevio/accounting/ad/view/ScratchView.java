/*
 * Scratch-card view: a mask image is drawn over the view's background, and finger strokes erase it
 * pixel by pixel. After each touch event the cleared pixels are counted; once they exceed 40% of
 * the view's area, the listener fires and the mask fades out over one second. scratchState goes
 * from 0 (untouched, hint text shown) to 1 (scratched below the threshold) to 2 (done), and
 * maskAlpha drives the fade. The mask bitmap is created when the view first gets a size, so reset
 * has nothing to rebuild and touches are ignored before layout, and setCanScratch must be true for
 * strokes to erase anything.
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.lormevio.accounting.R;

public class ScratchView extends View {

    public interface ScratchListener {
        void onScratchOk();
    }

    private ScratchListener listener;
    private Paint scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private float lastX;
    private float lastY;
    /**
     * 0 before any touch, 1 while scratched below the threshold, and 2 once the threshold is
     * passed or setHasFinishScratch(true) is called.
     */
    private int scratchState = 0;
    /**
     * Fraction of the view's area that must be cleared for the card to count as finished.
     */
    private static final float SCRATCH_THRESHOLD = 0.4f;
    private static final int FADE_DURATION_MS = 1000;

    private boolean canScratch = false;
    /**
     * Alpha for the mask and the hint text: 255 is opaque, and 0 stops onDraw from drawing either.
     */
    private int maskAlpha = 255;
    private Interpolator fadeInterpolator = new AccelerateInterpolator();

    private String contentText;

    public ScratchView(Context context) {
        super(context);
        initPaints(context);
    }

    public ScratchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ScratchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        scratchPaint.setStyle(Paint.Style.STROKE);
        // Initial stroke width; onSizeChanged replaces it with a sixth of the view's height.
        scratchPaint.setStrokeWidth(15 * density);
        scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR mode sets the touched mask pixels to 0, which getMaskArea counts as scratched.
        scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Rebuilds the mask only if one already exists, so before the first layout only the state and
     * alpha are reset; invalidate is not called, so the fresh mask appears on the next redraw.
     */
    public void reset() {
        scratchState = 0;
        maskAlpha = 255;
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = createMaskBitmap();
            maskCanvas = new Canvas(maskBitmap);
        }
    }

    public void setHasFinishScratch(boolean finished) {
        if (finished) {
            // Marks the card done with the mask already hidden, with no fade and no listener call.
            scratchState = 2;
            maskAlpha = 0;
            invalidate();
        } else {
            reset();
        }
    }

    public void setScratchOkListener(ScratchListener listener) {
        this.listener = listener;
    }

    private Bitmap createMaskBitmap() {
        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.bg_scratch_mask);
        // Scales to the current size, so the view must already have a nonzero width and height.
        Bitmap scaled = Bitmap.createScaledBitmap(mask, getWidth(), getHeight(), true);
        // createScaledBitmap can return its input when the size already matches, so the source is
        // recycled only when a separate copy was made.
        if (mask != scaled) {
            mask.recycle();
        }
        return scaled;
    }

    public void setContentText(String text) {
        this.contentText = text;
    }

    public void setCanScratch(boolean canScratch) {
        this.canScratch = canScratch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable background = getBackground();
        if (background != null && background.getIntrinsicWidth() != -1 && background.getIntrinsicHeight() != -1) {
            int intrinsicWidth = background.getIntrinsicWidth();
            int intrinsicHeight = background.getIntrinsicHeight();
            int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int width;
            switch (modeWidth) {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    width = widthSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    width = intrinsicWidth;
                    break;
                default:
                    width = 0;
                    break;
            }

            int height;
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            if(modeHeight == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                // Unless the height is set exactly, it follows the background's aspect ratio: a
                // 300 × 100 background at width 600 gives 100 / 300 × 600 = 200.
                height = (int) ((float) intrinsicHeight / intrinsicWidth * width);
            }
            setMeasuredDimension(width, height);
        } else {
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The existing mask is rescaled, so strokes already made carry over to the new size.
        if (maskBitmap != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(maskBitmap, w, h, true);
            if (scaled != maskBitmap) {
                maskBitmap.recycle();
                maskBitmap = scaled;
                maskCanvas = new Canvas(maskBitmap);
            }
        } else {
            maskBitmap = createMaskBitmap();
            maskCanvas = new Canvas(maskBitmap);
        }
        // Integer division: a view 120 px high gets a 20 px stroke.
        scratchPaint.setStrokeWidth(h / 6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskAlpha != 0 && maskBitmap != null) {
            if (maskBitmap.isRecycled()) return;
            textPaint.setAlpha(maskAlpha);
            // The mask is drawn with textPaint, so its alpha follows maskAlpha during the fade.
            canvas.drawBitmap(maskBitmap, 0, 0, textPaint);
            // The hint text shows only before the first touch.
            if (scratchState == 0 && !TextUtils.isEmpty(contentText)) {
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float x = getWidth() / 2;
                // Centers the text box vertically: for a height of 100 with font top -20 and
                // bottom 5, the baseline is (100 - 5 - 20) / 2 + 20 = 57.5.
                float y = (getHeight() - fm.bottom + fm.top) / 2 - fm.top;
                canvas.drawText(contentText, x, y, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored until scratching is enabled and the mask exists.
        if (!canScratch || maskBitmap == null) return true;
        // Once the card is finished and fully faded, touches pass through to other views.
        if (scratchState == 2 && maskAlpha == 0) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A filled circle one stroke wide marks the press point, so a tap without movement
                // still clears a spot.
                scratchPaint.setStyle(Paint.Style.FILL);
                maskCanvas.drawCircle(x, y, scratchPaint.getStrokeWidth() / 2, scratchPaint);
                scratchPaint.setStyle(Paint.Style.STROKE);
                lastX = x; lastY = y;
                // The check runs only until state 2, so the listener and the fade start once per
                // scratch.
                if (scratchState != 2) {
                    checkScratchResult();
                }
                // Stops parent scroll views from taking the gesture while scratching; the block is
                // lifted on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                maskCanvas.drawLine(lastX, lastY, x, y, scratchPaint);
                lastX = x; lastY = y;
                if (scratchState != 2) {
                    checkScratchResult();
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    private void checkScratchResult() {
        float maskArea = getMaskArea();
        // For example, a 200 × 100 view needs more than 8,000 cleared pixels to finish.
        float totalArea = getWidth() * getHeight();
        boolean ok = maskArea > totalArea * SCRATCH_THRESHOLD;
        scratchState = ok ? 2 : 1;
        if (scratchState == 2) {
            if (listener != null) {
                listener.onScratchOk();
            }
            // The fade reposts itself on the view's message queue until a full second has passed,
            // then sets alpha to 0 and stops.
            long startTime = System.currentTimeMillis();
            post(new Runnable() {
                @Override
                public void run() {
                    long current = System.currentTimeMillis();
                    if (current - startTime >= FADE_DURATION_MS) {
                        maskAlpha = 0;
                    } else {
                        // The accelerating curve keeps the mask mostly opaque early on: at 500 ms,
                        // progress is 0.25 and the alpha is 191.
                        float progress = fadeInterpolator.getInterpolation((float) (current - startTime) / FADE_DURATION_MS);
                        maskAlpha = (int) (255 * (1 - progress));
                        post(this);
                    }
                    postInvalidate();
                }
            });
        }
    }

    /**
     * Counts pixels whose whole ARGB value is 0, including any already transparent in the mask
     * image, reading one row at a time into a reused buffer; the full bitmap is scanned on every
     * down and move event until the card is finished.
     */
    private float getMaskArea() {
        if (maskBitmap == null) return 0;
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        int count = 0;
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            maskBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int p : pixels) {
                if (p == 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
