// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one media source by handing it on to android.media.MediaPlayer.
 *
 * Each prepare() builds a fresh MediaPlayer, so callbacks from an earlier one are told apart and
 * dropped. The MediaPlayer's callbacks are turned into ExoPlayer states (BUFFERING while preparing
 * or stalled, READY when it can play, ENDED at completion, IDLE when stopped or failed). Listeners
 * are always called on the main thread, while the control methods may be called from any thread.
 * The disk cache and track selection are not reproduced: MediaPlayer reads the Uri itself.
 */
public class SimpleExoPlayer implements Player {

    private static final String TAG = "SimpleExoPlayer";

    private final Context context;
    private final TrackSelector trackSelector;
    /**
     * Listeners always run on the main looper, while ExoPlayer uses the looper of the thread that
     * created the player.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final MediaPlayerCallbacks mediaPlayerCallbacks = new MediaPlayerCallbacks();
    private final SurfaceCallback surfaceCallback = new SurfaceCallback();

    // All fields below are guarded by this.
    private MediaPlayer mediaPlayer;    // null while idle
    private boolean prepared;           // mediaPlayer has finished preparing
    private boolean started;            // mediaPlayer.start() was called since preparing
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;            // position while there is no prepared mediaPlayer
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean released;

    SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.context = context;
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    /** Shows the video on the view's surface, now if the surface exists, else once it is created. */
    public synchronized void setVideoSurfaceView(SurfaceView view) {
        if (released || view == surfaceView) {
            return;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            setDisplay(null);
        }
        surfaceView = view;
        surfaceHolder = view == null ? null : view.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
            attachDisplay();
        }
    }

    /** Starts loading the source from its beginning. Playback starts once loaded if play-when-ready is set. */
    public synchronized void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        releaseMediaPlayer();
        positionMs = 0;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(mediaPlayerCallbacks);
        mp.setOnInfoListener(mediaPlayerCallbacks);
        mp.setOnCompletionListener(mediaPlayerCallbacks);
        mp.setOnErrorListener(mediaPlayerCallbacks);
        mp.setOnVideoSizeChangedListener(mediaPlayerCallbacks);
        setState(STATE_BUFFERING);
        Uri uri = mediaSource.getUri();
        try {
            mp.setDataSource(context, uri, requestHeaders(mediaSource));
            attachDisplay();
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException("Cannot open " + uri + ": " + e, e));
        }
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState != STATE_ENDED) {
            if (playWhenReady) {
                startMediaPlayer();
            } else if (started) {
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    fail(new ExoPlaybackException("Cannot pause: " + e, e));
                    return;
                }
            }
        }
        notifyStateChanged();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized int getPlaybackState() {
        return playbackState;
    }

    /** Stops loading and playing and goes to STATE_IDLE; prepare must be called again to play. */
    public synchronized void stop() {
        if (released) {
            return;
        }
        positionMs = getCurrentPosition();
        releaseMediaPlayer();
        setState(STATE_IDLE);
    }

    public synchronized void seekTo(long positionMs) {
        if (released) {
            return;
        }
        long target = Math.max(0, positionMs);
        if (!prepared) {
            // Applied when the media has been prepared.
            this.positionMs = target;
            return;
        }
        try {
            // MediaPlayer takes an int, so targets past Integer.MAX_VALUE ms (about 24.8 days)
            // stop there, while ExoPlayer takes a long.
            mediaPlayer.seekTo((int) Math.min(target, Integer.MAX_VALUE));
        } catch (IllegalStateException e) {
            fail(new ExoPlaybackException("Cannot seek: " + e, e));
            return;
        }
        if (playbackState == STATE_ENDED) {
            if (playWhenReady) {
                startMediaPlayer();
            }
            setState(STATE_READY);
        }
    }

    /** Frees the MediaPlayer. The player can't be used again and no listener is called any more. */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        releaseMediaPlayer();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = null;
        surfaceView = null;
        listeners.clear();
        videoListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Playback position in milliseconds. */
    public synchronized long getCurrentPosition() {
        if (prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                Log.w(TAG, "getCurrentPosition: " + e);
            }
        }
        return positionMs;
    }

    /** Media duration in milliseconds, or C.TIME_UNSET while unknown. */
    public synchronized long getDuration() {
        if (prepared) {
            try {
                int duration = mediaPlayer.getDuration();
                if (duration > 0) {
                    return duration;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "getDuration: " + e);
            }
        }
        return C.TIME_UNSET;
    }

    // ---- internals, called with the lock held ----

    private void startMediaPlayer() {
        try {
            mediaPlayer.start();
            started = true;
        } catch (IllegalStateException e) {
            fail(new ExoPlaybackException("Cannot start: " + e, e));
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        prepared = false;
        started = false;
    }

    /** Reports the error, drops the MediaPlayer and goes to STATE_IDLE, as ExoPlayer does. */
    private void fail(final ExoPlaybackException error) {
        Log.w(TAG, "playback error", error);
        if (prepared) {
            positionMs = getCurrentPosition();
        }
        releaseMediaPlayer();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = playbackState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void attachDisplay() {
        if (surfaceHolder == null) {
            return;
        }
        Surface surface = surfaceHolder.getSurface();
        if (surface != null && surface.isValid()) {
            setDisplay(surfaceHolder);
        }
    }

    private void setDisplay(SurfaceHolder holder) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setDisplay(holder);
        } catch (RuntimeException e) {
            Log.w(TAG, "setDisplay: " + e);
        }
    }

    /** The User-Agent header set on the HTTP data source factory behind the media source, if any. */
    private static Map<String, String> requestHeaders(MediaSource mediaSource) {
        Map<String, String> headers = new HashMap<>();
        DataSource.Factory factory = mediaSource.getDataSourceFactory();
        DataSource dataSource = factory == null ? null : factory.createDataSource();
        if (dataSource instanceof CacheDataSource) {
            dataSource = ((CacheDataSource) dataSource).getUpstream();
        }
        if (dataSource instanceof DefaultHttpDataSource) {
            String userAgent = ((DefaultHttpDataSource) dataSource).getUserAgent();
            if (userAgent != null && !userAgent.isEmpty()) {
                headers.put("User-Agent", userAgent);
            }
        }
        return headers;
    }

    private void postVideoSizeChanged(final int width, final int height) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoListener listener : videoListeners) {
                    // Rotation and pixel aspect ratio are always 0 and 1, while ExoPlayer reports
                    // the values from the video format.
                    listener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
    }

    private void postSurfaceSizeChanged(final int width, final int height) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoListener listener : videoListeners) {
                    listener.onSurfaceSizeChanged(width, height);
                }
            }
        });
    }

    private void postRenderedFirstFrame() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
        });
    }

    /** Turns MediaPlayer callbacks into player states; ignores those of an earlier MediaPlayer. */
    private final class MediaPlayerCallbacks implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (SimpleExoPlayer.this) {
                if (mp != mediaPlayer) {
                    return;
                }
                prepared = true;
                if (positionMs > 0) {
                    mp.seekTo((int) Math.min(positionMs, Integer.MAX_VALUE));
                }
                if (playWhenReady) {
                    startMediaPlayer();
                    if (!prepared) {
                        return;
                    }
                }
                setState(STATE_READY);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            synchronized (SimpleExoPlayer.this) {
                if (mp != mediaPlayer) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && prepared
                        && playbackState == STATE_READY) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && prepared
                        && playbackState == STATE_BUFFERING) {
                    setState(STATE_READY);
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    postRenderedFirstFrame();
                }
                return false;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (SimpleExoPlayer.this) {
                if (mp != mediaPlayer || !prepared) {
                    return;
                }
                setState(STATE_ENDED);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (SimpleExoPlayer.this) {
                if (mp == mediaPlayer) {
                    fail(new ExoPlaybackException("MediaPlayer error what=" + what + " extra=" + extra, null));
                }
                return true;
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            synchronized (SimpleExoPlayer.this) {
                if (mp != mediaPlayer) {
                    return;
                }
                postVideoSizeChanged(width, height);
            }
        }
    }

    /** Follows the video surface: attaches it when created, detaches it before it goes. */
    private final class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (SimpleExoPlayer.this) {
                if (holder == surfaceHolder) {
                    attachDisplay();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            synchronized (SimpleExoPlayer.this) {
                if (holder == surfaceHolder) {
                    postSurfaceSizeChanged(width, height);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (SimpleExoPlayer.this) {
                if (holder == surfaceHolder) {
                    setDisplay(null);
                    postSurfaceSizeChanged(0, 0);
                }
            }
        }
    }
}
