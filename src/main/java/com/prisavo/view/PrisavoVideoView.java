package com.prisavo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video view (like android.widget.VideoView) that owns one MediaPlayer and hands it out, so its
 * user can add listeners, tracks and subtitles. The MediaPlayer is made on the thread that makes
 * the view (the UI thread), so its callbacks come on that thread; the control methods may be
 * called from any thread. start() before the media is prepared plays it once it is prepared.
 * The picture is fitted to the view by a ScaleType; touches and key presses go to the touch and
 * key listeners.
 */
public class PrisavoVideoView extends SurfaceView implements TalmefenMediaPlayerControl {

    private static final String TAG = "PrisavoVideoView";

    public interface VideoViewTouchListener {
        void onTouch();
    }

    public interface VideoViewKeyListener {
        void onkeyDown(int keyCode, KeyEvent event);
    }

    /**
     * Order matters: isInPlaybackState treats every state from PREPARED up as playable. New states
     * must keep ERROR, IDLE and PREPARING below PREPARED.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private int state = STATE_IDLE;
    /**
     * Set by start and cleared by pause, stop, error and completion. onPrepared starts playback
     * only when it is set.
     */
    private boolean playWhenPrepared;
    /**
     * Kept here so it is applied to each new source in setVideoPath.
     */
    private boolean looping;
    private int videoWidth;
    private int videoHeight;
    private ScaleType scaleType = ScaleType.AUTO;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    /**
     * Copy-on-write, so listeners may be added from any thread while a callback iterates.
     */
    private final CopyOnWriteArrayList<MediaPlayer.OnBufferingUpdateListener> bufferingListeners =
            new CopyOnWriteArrayList<MediaPlayer.OnBufferingUpdateListener>();
    private VideoViewTouchListener touchListener;
    private VideoViewKeyListener keyListener;

    public PrisavoVideoView(Context context) {
        super(context);
        Callbacks callbacks = new Callbacks();
        mediaPlayer.setOnPreparedListener(callbacks);
        mediaPlayer.setOnCompletionListener(callbacks);
        mediaPlayer.setOnErrorListener(callbacks);
        mediaPlayer.setOnBufferingUpdateListener(callbacks);
        mediaPlayer.setOnVideoSizeChangedListener(callbacks);
        getHolder().addCallback(callbacks);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void addOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        // addIfAbsent: a listener added twice is still called once.
        bufferingListeners.addIfAbsent(l);
    }

    public void setTouchListener(VideoViewTouchListener l) {
        touchListener = l;
    }

    public void setKeyListener(VideoViewKeyListener l) {
        keyListener = l;
    }

    /** Opens the url or file path and prepares it; a failure to open goes to the error listener. */
    public void setVideoPath(String path) {
        MediaPlayer.OnErrorListener errorListener;
        synchronized (this) {
            // reset first, because setDataSource is only allowed in MediaPlayer's idle state.
            mediaPlayer.reset();
            // Cleared so onMeasure stops using the previous video's shape until the new size is
            // reported.
            videoWidth = videoHeight = 0;
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(looping);
                mediaPlayer.prepareAsync();
                // Set only after prepareAsync succeeds; any exception from the calls above goes to
                // the catch.
                state = STATE_PREPARING;
                return;
            } catch (Exception e) {
                Log.w(TAG, "Unable to open " + path + ": " + e);
                state = STATE_ERROR;
                playWhenPrepared = false;
                // Copied under the lock but called after it, so user code never runs while the
                // view's lock is held.
                errorListener = onErrorListener;
            }
        }
        if (errorListener != null) {
            // An open failure has no player error code, so MEDIA_ERROR_UNKNOWN with extra 0 is
            // reported.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public synchronized void start() {
        // Before preparation only the flag is set, and onPrepared starts playback. A completed
        // player counts as playable, so start replays it.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            state = STATE_PLAYING;
        }
        playWhenPrepared = true;
    }

    public synchronized void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = STATE_PAUSED;
        }
        // Cleared even when nothing was playing, so a pending prepare will not start playback.
        playWhenPrepared = false;
    }

    /** Stops playing and drops the media; setVideoPath opens the next. */
    public synchronized void stopPlayback() {
        mediaPlayer.reset();
        state = STATE_IDLE;
        playWhenPrepared = false;
    }

    public synchronized void seekTo(int msec) {
        if (isInPlaybackState()) {
            // Ignored before preparation: the seek is dropped, not kept for later.
            mediaPlayer.seekTo(msec);
        }
    }

    /** Duration in ms, or -1 while no media is prepared. */
    public synchronized int getDuration() {
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public synchronized int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public synchronized boolean isLooping() {
        return looping;
    }

    public synchronized void setLooping(boolean looping) {
        this.looping = looping;
        // MediaPlayer does not allow setLooping in its error state. The value is still kept for
        // the next setVideoPath.
        if (state != STATE_ERROR) {
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    private boolean isInPlaybackState() {
        return state >= STATE_PREPARED;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified spec, getDefaultSize takes the video's own size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        float aspect;
        switch (scaleType) {
            case W16H10: aspect = 16f / 10; break;
            case W16H9: aspect = 16f / 9; break;
            case W4H3: aspect = 4f / 3; break;
            case AUTO:
            // 0 while the video size is unknown, which leaves the measured size unchanged.
            case WIDTH: aspect = videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight : 0; break;
            default: aspect = 0; break;
        }
        if (aspect > 0 && height > 0) {
            // Example: a 1920x1080 view with W4H3 keeps height 1080 and narrows width to 1440.
            // WIDTH always keeps the width, so height may exceed what the spec offered.
            if (scaleType == ScaleType.WIDTH || width < height * aspect) {
                height = (int) (width / aspect);
            } else {
                width = (int) (height * aspect);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN, so one notification per touch rather than per move. The event still
        // goes on to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            // The listener sees every key but cannot consume it; super still handles the key.
            keyListener.onkeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The MediaPlayer's and the surface's callbacks: keep the state, then tell the user. */
    private final class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (PrisavoVideoView.this) {
                state = STATE_PREPARED;
                if (playWhenPrepared) {
                    // Started inside the lock so a concurrent pause cannot slip between the check
                    // and the start.
                    mp.start();
                    state = STATE_PLAYING;
                }
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (PrisavoVideoView.this) {
                // An error keeps the ERROR state: when onError returns false, MediaPlayer calls
                // onCompletion afterwards.
                if (state != STATE_ERROR) {
                    state = STATE_COMPLETED;
                }
                playWhenPrepared = false;
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (PrisavoVideoView.this) {
                state = STATE_ERROR;
                playWhenPrepared = false;
            }
            // false when there is no listener, which makes MediaPlayer follow with onCompletion.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            for (MediaPlayer.OnBufferingUpdateListener l : bufferingListeners) {
                l.onBufferingUpdate(mp, percent);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Either value may be 0 when the size is unknown. requestLayout makes onMeasure use
            // the new shape.
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The media may be prepared before a surface exists, so the display is attached
            // whenever one appears.
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detached so the player does not draw to a surface that is being destroyed.
            mediaPlayer.setDisplay(null);
        }
    }
}
