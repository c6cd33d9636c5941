package com.lormevio.accounting.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The start page's video: fills the view whatever the video's aspect (the surface takes the
 * view's measured size), and lets the caller set the sound volume once the player is ready.
 */
public class ResizeVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener preparedListener;
    private float volume = 1.0f;

    public ResizeVideoView(Context context) {
        this(context, null);
    }

    public ResizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This calls super's setter because this class's override only stores the caller's
        // listener. As a result, this view always gets onPrepared first.
        super.setOnPreparedListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers, whatever the video's aspect, so the picture stretches.
        // An unspecified spec gives 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        // Applied before the caller's listener, so a volume set before preparing takes effect.
        mp.setVolume(volume, volume);
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    /**
     * 0 mutes the video, 1 plays it at full volume.
     */
    public void setVolume(float volume) {
        // Remembered so it also applies once the player is ready.
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
