package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF from a raw or drawable resource, scaled to fit and centred. It can be paused, sent
 * to a point in time, and told to stop (and hide) at the end of one run instead of looping.
 */
public class XGifView extends View {

    private Movie movie;
    private boolean paused;
    private boolean autoStop;
    private long startTime;
    private int movieTime;

    public XGifView(Context context) {
        this(context, null);
    }

    public XGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas, so this view must not use hardware drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Loads the GIF; {@code play} starts it at once, otherwise it stays on its first frame. A
     * resource id of -1 lets the GIF go (the account tree passes it when its bean animation ends).
     */
    public void setResourceId(int resId, boolean play) {
        // -1 releases the GIF; onDraw then draws nothing.
        if (resId == -1) {
            movie = null;
        } else {
            InputStream in = getResources().openRawResource(resId);
            movie = Movie.decodeStream(in);
        }
        // Not playing leaves the GIF on frame 0, because the time is reset just below.
        paused = !play;
        setMovieTime(0);
        requestLayout();
    }

    public void setMovieTime(int time) {
        movieTime = time;
        // Back-dating the start makes the elapsed time equal time. Example: setMovieTime(500)
        // resumes playback at 500 ms.
        startTime = SystemClock.uptimeMillis() - time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        if (this.paused && !paused) {
            // Resuming back-dates the start by the frozen time, so play continues from that frame
            // instead of jumping ahead.
            startTime = SystemClock.uptimeMillis() - movieTime;
        }
        this.paused = paused;
        invalidate();
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        // A duration of 0 is raised to 1 so the modulo below never divides by zero.
        int duration = Math.max(1, movie.duration());
        if (!paused) {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // After one full run with autoStop on, the view holds the last frame, pauses so no
            // further redraws are posted, and hides.
            if (autoStop && elapsed >= duration) {
                movieTime = duration - 1;
                paused = true;
                setVisibility(GONE);
            } else {
                // Looping: with elapsed 2500 ms and a duration of 1000, frame time is 500.
                movieTime = (int) (elapsed % duration);
            }
        }
        movie.setTime(movieTime);
        // Fit and centre: a 300×200 view and a 100×100 GIF give scale 2, drawn 50 px in from the
        // left.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // A redraw is posted only while playing; a paused GIF draws once and stops.
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}
