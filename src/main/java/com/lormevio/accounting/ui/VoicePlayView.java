/*
 * Draws a voice-message bubble (a rounded bar with a triangular tip, a wave or spinning loading
 * icon, and a seconds label) and plays an audio Uri through a MediaPlayer created on first use.
 * The state field tracks loading: 0 means no data is prepared, 1 means prepareAsync is running,
 * and 2 means prepared and ready to start. A tap calls startPlayback or stopPlayback.
 * startPlayback prepares asynchronously, and the prepared callback records the real duration and
 * starts playback. A static weak reference remembers the last view that started, so starting
 * another view pauses it first.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.observer.SkinObserver;

import java.lang.ref.WeakReference;

public class VoicePlayView extends View implements SkinObserver {
    /**
     * Both periods are in milliseconds: in each period the spinner turns once and the waves cycle
     * from one arc to three.
     */
    private static final int LOADING_PERIOD_MS = 900;
    private static final int WAVE_PERIOD_MS = 900;
    private RectF bounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Distance from the bar's end to the centre of the duration text, set in updateLayout as half
     * the width of a two-digit label plus spacing.
     */
    float labelOffset;
    /**
     * Set whenever size, duration, spacing or colors change, so that the next onDraw rebuilds the
     * path before drawing.
     */
    private boolean needsLayout = true;
    /**
     * -1 means unknown: the bar is drawn at full width and no label is shown.
     */
    private int duration = -1;
    private boolean playing;
    /**
     * Reset to 0 by a new Uri, a release or a load error, which makes the next tap prepare the
     * data again.
     */
    private int state = 0;
    private boolean arrowDirLeft = false;
    /**
     * Start of the current loading or playing phase; drawLoading and drawWaves derive their
     * animation frame from the time elapsed since it.
     */
    private long playStartTime;
    private MediaPlayer mediaPlayer;
    private Uri audioUri;
    /**
     * Duration in seconds that fills the whole bar; shorter clips get a proportional width.
     */
    private int maxVoiceLen = 10;
    private OnDeleteClickListener deleteListener;
    public void setOnDeleteClickListener(OnDeleteClickListener listener){
        deleteListener = listener;
    }
    /**
     * Static and weak, so only one view plays at a time, while this reference alone does not keep
     * a view from being collected.
     */
    private static WeakReference<VoicePlayView> currentPlayer;
    private Logger logger = new Logger("VoicePlayView");

    public VoicePlayView(Context context){
        super(context);
        init(context,null);
    }

    public VoicePlayView(Context context,@Nullable AttributeSet attrs){
        super(context,attrs);
        init(context,attrs);
    }

    public VoicePlayView(Context context,@Nullable AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context,attrs);
    }

    private int primaryColor,waveColor,secondaryColor;
    @Override
    public void onSkinChanged(SkinResources newSkin) {
        int textPrimaryColor = newSkin.getColor("skin_color_text_primary");
        int textSecondColor = newSkin.getColor("skin_color_text_second");
        secondaryColor = textSecondColor;
        // Keeps the RGB of the primary text color and forces alpha to 0x66, e.g. 0xFF333333
        // becomes 0x66333333, so the bar is a translucent tint.
        primaryColor = ((textPrimaryColor & 0x00FFFFFF) | 0x66000000);
        waveColor = 0xFFFFFFFF;
        needsLayout = true;
        postInvalidate();
    }

    private float barStartX;
    private float spacing;
    private float cornerRadius;
    private float strokeWidth;
    private void init(Context context,@Nullable AttributeSet attrs){
        // Colors are taken from the current skin before any draw happens.
        onSkinChanged(SkinManager.getInstance().getResources());
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Sizes are in dp scaled by density, e.g. on a density-2 screen the arrow tip is 10 px
        // wide and the label text is 20 px.
        barStartX = dm.density * 5;
        paint.setTextSize(dm.density * 10);
        paint.setTextAlign(Paint.Align.CENTER);
        spacing = dm.density * 10;
        cornerRadius = dm.density * 2;
        strokeWidth = dm.density * 1;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing without a Uri; while loading (state 1) it only shows a wait
                // message instead of preparing a second time.
                if (audioUri != null) {
                    if (!playing) {
                        if (state == 1) {
                            Toast.makeText(getContext(), "音频加载中，请等待...", Toast.LENGTH_SHORT).show();
                        } else {
                            startPlayback();
                        }
                    } else {
                        stopPlayback();
                    }
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(audioUri != null && deleteListener != null){
                    deleteListener.onDelete();
                }
                // Returns true even without a listener, so a long press never also fires the
                // click.
                return true;
            }
        });
    }

    public void setTextPadding(float padding){
        if(spacing != padding){
            spacing = padding;
            needsLayout = true;
            postInvalidate();
        }
    }

    public void setMaxVoiceLen(int maxLen){
        if(maxVoiceLen != maxLen){
            maxVoiceLen = maxLen;
            needsLayout = true;
            postInvalidate();
        }
    }

    public void setVoiceDuration(int seconds){
        if(duration != seconds){
            needsLayout = true;
            duration = seconds;
            postInvalidate();
        }
    }

    private float barEndX;

    public void setArrowDirLeft(boolean dir){
        if(arrowDirLeft == dir){
            arrowDirLeft = !dir;
            needsLayout = true;
            postInvalidate();
        }
    }

    public void setAudioUri(Uri uri){
        // A null Uri releases the player entirely; a different Uri pauses current playback and
        // resets state to 0 so the next tap loads the new data, while the same Uri again changes
        // nothing.
        if(uri == null){
            releasePlayer();
            audioUri = null;
        }else if(audioUri == null || !audioUri.equals(uri)){
            stopPlayback();
            audioUri = uri;
            state = 0;
            postInvalidate();
        }
    }

    /**
     * If already prepared (state 2), playback starts at once; at state 0 prepareAudio starts an
     * async prepare and onPrepared starts playback later; during state 1 nothing new happens.
     */
    public void startPlayback(){
        if(audioUri != null) {
            prepareAudio();
            if (state == 2) {
                startPlaying();
            }
        }
    }

    /**
     * Pauses and rewinds instead of stopping, so the player stays prepared and a later tap
     * restarts from the beginning without reloading.
     */
    public void stopPlayback(){
        try {
            if(mediaPlayer != null) {
                playing = false;
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }
        }catch (Exception e){
            logger.error("stop audio failed!",e);
        }
    }

    private void createMediaPlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Rounds milliseconds to whole seconds: 2400 ms gives 2.9, truncated to 2, and
                // 2600 ms gives 3.1, truncated to 3.
                int audioDuration = (int)(mediaPlayer.getDuration()/1000f + 0.5f);
                if(duration != audioDuration){
                    duration = audioDuration;
                    needsLayout = true;
                }
                state = 2;
                startPlaying();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing playing stops onDraw from re-posting frames and returns the waves to
                // their static three-arc form.
                if(playing){
                    playing = false;
                    postInvalidate();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    // this is an unrecoverable error, the MediaPlayer is now in the Error state, so we have to reset it
                    logger.error("media player server died! re-prepare data");
                    // Parsed as state == 1 || (state == 2 && playing), and saved before
                    // releasePlayer clears both fields; data is reloaded only if it was loading or
                    // actively playing, and startPlayback then builds a fresh player.
                    boolean reReadData = state == 1 || state == 2 && playing;
                    releasePlayer();
                    if(reReadData){
                        startPlayback();
                    }
                }else {
                    // Other errors drop back to state 0 so a later tap tries to prepare again;
                    // returning true marks the error as handled, so OnCompletionListener is not
                    // called.
                    logger.error("media player load failed! error="+what);
                    playing = false;
                    state = 0;
                }
                postInvalidate();
                return true;
            }
        });
    }

    private void prepareAudio(){
        try {
            if(mediaPlayer == null) {
                createMediaPlayer();
                // A new player has no data, so state is forced to 0 to make the block below load
                // the Uri.
                state = 0;
            }
            if(state == 0 && audioUri != null) {
                mediaPlayer.reset();
                // Marks the start of the loading spinner's rotation.
                playStartTime = System.currentTimeMillis();
                mediaPlayer.setDataSource(getContext(),audioUri);
                mediaPlayer.prepareAsync();
                state = 1;
                postInvalidate();
            }
        }catch(Exception e){
            logger.error("play audio, prepare data failed!->audioUri="+audioUri,e);
        }
    }

    private void startPlaying(){
        // Only valid at state 2; otherwise the method just logs.
        if(state != 2) {
            logger.error("call doPlay at state " + state);
        }else{
            // Pauses the previously started view, if it still exists, is a different view and is
            // playing, so only one voice plays at a time.
            if(currentPlayer != null && currentPlayer.get() != null){
                VoicePlayView player = currentPlayer.get();
                if(player != this && player.mediaPlayer != null){
                    if(player.playing){
                        player.stopPlayback();
                    }
                }
            }
            try {
                mediaPlayer.start();
                playing = true;
                // Restarts the wave cycle from one arc.
                playStartTime = System.currentTimeMillis();
                invalidate();
                currentPlayer = new WeakReference<>(this);
            }catch (Exception e){
                logger.error("play audio failed!",e);
            }
        }
    }

    private void releasePlayer(){
        try {
            playing = false;
            if (mediaPlayer != null) {
                try {
                    // stop can throw IllegalStateException when the player was never prepared;
                    // catching it here lets release still run.
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    logger.error("stop audio failed!", e);
                }
                mediaPlayer.release();
                mediaPlayer = null;
                state = 0;
            }
        }catch(Exception e){
            logger.error("releease audio failed!",e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(audioUri != null && mediaPlayer == null){
            setAudioUri(audioUri);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the native player when the view leaves the window; state returns to 0, so the next
        // tap prepares the data again.
        releasePlayer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsLayout = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before the view has a size, since the layout math depends on the width.
        if(getWidth() <= 0){
            return;
        }
        if(needsLayout){
            updateLayout();
        }
        boolean flip = arrowDirLeft;
        // For a left-pointing bubble the canvas is mirrored horizontally, so the same path and
        // waves point the other way.
        if(arrowDirLeft){
            canvas.save();
            canvas.scale(-1,1);
            canvas.translate(-getWidth(),0);
        }
        paint.setColor(primaryColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        if(state != 1) {
            drawWaves(canvas);
        }else{
            drawLoading(canvas);
        }
        if(flip){
            // Restored before the label so the text is not drawn mirrored; drawDuration mirrors
            // its x position itself.
            canvas.restore();
        }
        drawDuration(canvas);
        // While playing or loading, each frame requests the next, which drives both animations;
        // below Jelly Bean it falls back to postInvalidate.
        if(playing || state == 1){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            }else {
                postInvalidate();
            }
        }
    }

    private void updateLayout(){
        int centerY = getHeight()/2;
        // Reserves room for a two-digit label so the bar length does not depend on the actual
        // digits.
        float labelWidth = paint.measureText("10″");
        labelOffset = labelWidth/2f + spacing;
        // Example with width 200, barStartX 5, spacing 10 and label width 20: barMaxWidth = 200 −
        // 5 − 20 − 40 = 135, so a full bar ends at 5 + 20 + 135 = 160, and a 4-second clip with
        // maxVoiceLen 10 ends at 5 + 20 + 54 = 79.
        float barMaxWidth = getWidth() - barStartX - labelWidth - spacing*4;//起始位置算两边
        float barEndX = barStartX + spacing*2 + barMaxWidth;
        // Clips at or above maxVoiceLen, and unknown durations, keep the full width.
        if(duration != -1 && duration < maxVoiceLen){
            barEndX = barStartX + spacing*2 + (barMaxWidth*duration)/maxVoiceLen;
        }
        this.barEndX = barEndX;
        bounds.set(barStartX,0,barEndX,getHeight());
        path.reset();
        path.addRoundRect(bounds,cornerRadius,cornerRadius, Path.Direction.CCW);
        // Adds a triangle from the left edge at mid-height to the bar's left side, spanning
        // barStartX above and below the centre, forming the bubble's tip.
        path.moveTo(0,centerY);
        path.lineTo(barStartX,centerY-barStartX);
        path.lineTo(barStartX,centerY+barStartX);
        path.close();
        needsLayout = false;
    }

    private void drawWaves(Canvas canvas){
        int centerY = getHeight()/2;
        int parts = 3;
        // The static display shows all three arcs; while playing, elapsed time in the period maps
        // to 1–3 arcs, e.g. 100 ms rounds to 0 and is clamped to 1, 450 ms gives 2, and 800 ms
        // gives 3.
        if(playing) {
            long offset = (System.currentTimeMillis() - playStartTime) % WAVE_PERIOD_MS;
            parts = (int)((offset*3) / (float)WAVE_PERIOD_MS + 0.5f);
            parts = Math.max(1, Math.min(parts, 3));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(waveColor);
        paint.setStrokeWidth(strokeWidth);
        float offsetX = barStartX + spacing;
        for (int i = 0; i < parts; ++i) {
            // i = 0 draws the innermost arc (radius centerY minus six stroke widths) and i = 2 the
            // outermost (radius centerY), so arcs appear from the inside out.
            int x = 3 - i - 1;
            float r = centerY - strokeWidth*3*x;
            bounds.set(offsetX - r, centerY - r, offsetX + r, centerY + r);
            // Each arc spans 70 degrees centred on the positive x axis, opening toward the bar's
            // far end.
            canvas.drawArc(bounds, -35, 70, false, paint);
        }
    }

    private void drawLoading(Canvas canvas){
        float r = getHeight()/3f;
        float centerY = getHeight()/2;
        float offsetX = barStartX + spacing*2;
        bounds.set(offsetX - r, centerY - r, offsetX + r, centerY + r);
        long offset = System.currentTimeMillis() - playStartTime;
        // Maps time within a period to a start angle, e.g. 450 ms into a 900 ms period gives 180
        // degrees.
        int startAngle = (int)(offset%LOADING_PERIOD_MS*360/(float)LOADING_PERIOD_MS);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(waveColor);
        paint.setStrokeWidth(strokeWidth);
        // Three 100-degree arcs spaced 120 degrees apart leave three 20-degree gaps that rotate
        // together.
        canvas.drawArc(bounds,startAngle,100,false,paint);
        canvas.drawArc(bounds,startAngle+120,100,false,paint);
        canvas.drawArc(bounds,startAngle+240,100,false,paint);
    }

    private void drawDuration(Canvas canvas){
        paint.setColor(secondaryColor);
        paint.setStyle(Paint.Style.FILL);
        if(duration != -1) {
            paint.getFontMetrics(fontMetrics);
            // The canvas is no longer mirrored here, so for a left-pointing bubble the x position
            // is mirrored by hand.
            float centerX = arrowDirLeft ? getWidth() - barEndX - labelOffset : barEndX + labelOffset;
            // Places the baseline so the text's top-to-bottom box is centred vertically; top is
            // negative, so subtracting it moves the baseline below the box's top edge.
            float centerY = (getHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(duration + "″", centerX, centerY, paint);
        }
    }

    public interface OnDeleteClickListener{
        void onDelete();
    }
}
