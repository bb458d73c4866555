/*
 * Plays video for the JavaScript side with an ExoPlayer instance drawing into a SurfaceView
 * attached to the activity's root view. _create builds the surface and player on the UI thread and
 * sends Created; setDataSource then picks an HLS, cached progressive or plain HTTP source and
 * prepares it. Player state changes come back as Prepared, BufferingUpdate, Completion and Error
 * messages carrying the current url. Volume calls act on the device's music stream rather than on
 * the player, and after destory releases the player the methods that check _has_destroied return
 * early or give defaults.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;

public class EVideoPlayer extends IView{
    private static final String VTAG = "EVideoPlayer";
    /**
     * Tri-state switch: -1 means not yet decided, 0 off, 1 on; log settles it on its first call
     * and keeps it for the life of the process.
     */
    private static int logEnabled = -1;

    public static void log(String msg) {
        // Logging turns on when the marker file exists or WaeWebChromeClient has console output
        // enabled; otherwise every later message is dropped.
        if (logEnabled == -1) {
            logEnabled = 0;
            try {
                File _file = new File("/sdcard/tva/log.videoplayer");
                if (_file.exists()) {
                    logEnabled = 1;
                }
            } catch (Exception ex) {
            }
            if (WaeWebChromeClient.isOutputConsoleMessage) {
                logEnabled = 1;
            }
            Log.d(EVideoPlayer.VTAG, "logEnabled: " + logEnabled);
        }
        if (logEnabled== 0) {
            return;
        }
        Log.d(VTAG, msg);
    }

    /**
     * Builds data sources that read through a disk cache in the media folder of the app cache
     * directory; upstream reads go through DefaultDataSourceFactory, whose HTTP requests use the
     * given user agent.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {
        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;
        private final DefaultDataSourceFactory defaultDatasourceFactory;
        /**
         * One cache shared by every factory instance; it is built on the first createDataSource
         * call, so the size limit of whichever factory gets there first is the one its evictor
         * enforces.
         */
        public static SimpleCache simpleCache;

        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String userAgent) {
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            defaultDatasourceFactory = new DefaultDataSourceFactory(this.context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        }

        @Override
        public DataSource createDataSource() {
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
            if (simpleCache == null) {
                simpleCache = new SimpleCache(new File(context.getCacheDir(), "media"), evictor);
            }
            // FLAG_BLOCK_ON_CACHE makes a read wait while another reader is writing the same
            // cached range, FLAG_IGNORE_CACHE_ON_ERROR sends reads to the upstream source once the
            // cache fails, and the sink splits cached data into files of at most maxFileSize
            // bytes.
            return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Both limits start at -1, which makes setDataSource skip caching until both are set above
     * zero.
     */
    public static long maxCacheSize = -1;
    public static   long maxFileSize = -1;
    SurfaceView mSurfaceView;

    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    boolean playWhenReady = true;
    /**
     * Set just before prepare and cleared at the next STATE_READY, so Prepared is sent once per
     * setDataSource while later buffer refills send only BufferingUpdate.
     */
    boolean pendingPrepared = false;
    /**
     * Filled when the player is first built and reused for every HTTP request made by
     * setDataSource.
     */
    String userAgent = "";

    public EVideoPlayer() {
        super();
    }

    @Override
    public void destory(){
        log("VideoPlayer destroy!");

        // Releasing and nulling the player makes _has_destroied true, so later guarded calls
        // return early instead of touching a released player.
        if (player != null) {
            player.release();
            player = null;
        }

    }

    boolean _has_destroied() {
        // Also true before _create has built the player, so methods called too early behave as
        // they do after destruction.
        if (view == null || view.activity == null || player == null) return true;
        return false;
    }

    void _runOnPlayer(Runnable r) {
        // Player calls are posted to the UI thread, the same thread _runOnUI uses, so they run in
        // one order with the view changes.
        view.activity.runOnUiThread(r);

    }

    void _runOnUI(Runnable r) {
        this.view.activity.runOnUiThread(r);
    }

    @Override
    public void _create() {
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {

                try {
                    // A failure while building the view is logged and swallowed, and Created is
                    // then not sent, so the JavaScript side learns of it only by its absence.
                    iview = initVideoView();
                } catch (Exception e) {

                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                if (iview == null) return;
                MessageManager.sendMessage(view, objectId, "Created");
            }
        });
    }

    private View initVideoView() {
        mSurfaceView = new SurfaceView(view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);

        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int arg1, int width, int height) {
            }
        };
        mSurfaceView.getHolder().addCallback(callback);

        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        // The surface is added at 100 by 100 pixels; setFullScreen later stretches it to fill its
        // parent.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(mSurfaceView, fp);
        // The player is built once; a second _create adds another surface but reuses this player
        // and points it at the new surface.
        if (player == null) {
            String ua = WaeSettings.s().mPlayerUserAgent;
            // Util.getUserAgent joins the configured player name with the app version and Android
            // release.
            userAgent = Util.getUserAgent(this.view.activity, ua);
            AdaptiveTrackSelection.Factory trackSelectFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            DefaultTrackSelector selector = new DefaultTrackSelector(trackSelectFactory);

            // EXTENSION_RENDERER_MODE_PREFER puts any available extension decoders ahead of the
            // built-in ones, and the adaptive selector switches video quality using the shared
            // bandwidth meter.
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    , selector);

            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // STATE_IDLE is not handled, so reaching idle sends no message of its own.
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            // Prepared carries the duration in milliseconds and the music-stream
                            // volume as a fraction, and is followed by a BufferingUpdate of 100.
                            if (pendingPrepared) {
                                pendingPrepared = false;
                                MessageManager.sendMessage(view, objectId, "Prepared", url, getDuration(), getVolume());
                            }
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            break;
                    }

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError" + error.toString());
                    MessageManager.sendMessage(view, objectId, "Error", url, error.toString());
                }
            };
            player.addListener(eventListener);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change " + width + "x" + height );
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: "+width +"x"+height );
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ..." );
                }
            });
        }

        player.setVideoSurfaceView(mSurfaceView);
        player.setPlayWhenReady(playWhenReady);
        return mSurfaceView;
    }

    boolean isFullscreen = false;
    public void setFullScreen() {
        log("setFullScreen isFullscreen : "+isFullscreen+" isvisbile : "+iview.getVisibility());
        // Only a view that is already full screen and visible is left alone; a hidden view is
        // redone even when isFullscreen is set.
        if (isFullscreen && iview.getVisibility() == View.VISIBLE ) {
            return;
        }
        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) iview.getLayoutParams();
                // A view with no layout params gets fresh ones, whose 100 by 100 size is then
                // replaced by MATCH_PARENT below.
                if (fp == null) {
                    fp = new FrameLayout.LayoutParams(100, 100);
                }
                fp.leftMargin = 0;
                fp.topMargin = 0;
                fp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                fp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                iview.setScaleX(1.0f);
                iview.setScaleY(1.0f);
                log("setFullScreen: scale " + iview.getScaleX() + " : " + iview.getScaleY());
                if (iview.getVisibility()!= View.VISIBLE) {
                    iview.setLayoutParams(fp);
                    iview.setVisibility(View.VISIBLE);
                } else
                    iview.setLayoutParams(fp);
                isFullscreen = true;
            }
        });
    }


    public void keepScreenOn() {
        // The flag is set on the whole activity window and stays until cleared, not only while a
        // video plays.
        this.view.activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @interface
     * @anno web-interface
     * 设置播放的地址，注意，如果是多个播放地址，请自己解析clip标签。并把播放地址设置到这里
     */
    public void setDataSource(final String url) {
        log("setDataSource "+url);
        // A destroyed or not-yet-created player makes this a logged no-op; the url field is then
        // left unchanged.
        if (_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }
        if (iview.getVisibility() != View.VISIBLE) {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });
        }

        this.url = url;
        Uri uri = Uri.parse(url);
        MediaSource mediaSource;
        // The check is a plain substring match, so a URL whose path or query holds .m3u8 anywhere
        // goes to HlsMediaSource, and everything else is played as a single progressive file.
        if (url.contains(".m3u8")) {// 这里需要判断类型
            DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));

            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(mediaDataSourceFactory);
            mediaSource = factory.createMediaSource(uri, null, null);
        } else {
            // The disk cache is used only when both static limits are positive; otherwise the
            // source reads through a DefaultHttpDataSourceFactory with no caching.
            if (EVideoPlayer.maxFileSize > 0 && EVideoPlayer.maxCacheSize > 0) {
                MyCacheDataSourceFactory factory = new MyCacheDataSourceFactory(view.activity, EVideoPlayer.maxCacheSize, EVideoPlayer.maxFileSize, userAgent);
                mediaSource = new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
            } else {
                DataSource.Factory factory = new DefaultHttpDataSourceFactory(userAgent);
                mediaSource = new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
            }
        }

        final MediaSource mediaSource0 = mediaSource;

        // pendingPrepared is raised before prepare so the STATE_READY that follows produces the
        // Prepared message, and play-when-ready makes playback start as soon as enough is
        // buffered.
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Prepare the player with the source.
                pendingPrepared = true;
                player.prepare(mediaSource0);
                player.setPlayWhenReady(true);
            }
        });
    }

    /**
     * start the video
     *
     * @interface
     * @anno web-interface
     */
    public void start() {
        if (_has_destroied()) return;

        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resuming only sets play-when-ready; if no source was prepared the player stays
                // idle.
                player.setPlayWhenReady(true);

                int state = player.getPlaybackState();
            }
        });

    }

    /**
    * address of the current data source
    */
    String url = null;

    public void pause() {
        if (_has_destroied()) return;
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(false);
                int state = player.getPlaybackState();
            }
        });
    }

    public void stop() {
        if (_has_destroied()) return;
        // Unlike start and pause, this runs on the caller's thread rather than being posted to the
        // UI thread.
        player.stop();
    }

    public void seekTo(int sec) {
        if (_has_destroied()) return;
        // The value goes straight to ExoPlayer's seekTo, which takes milliseconds, so 5000 seeks
        // to the five-second mark.
        player.seekTo(sec);
    }

    public boolean isPlaying()  {
        if (_has_destroied()) return false;
        int state = player.getPlaybackState();
        // Paused, buffering, ended or idle all count as not playing; only play-when-ready together
        // with STATE_READY counts.
        if (!player.getPlayWhenReady() || state != Player.STATE_READY) return false;
        return true;
    }

    public float getCurrentPosition() {
        if (_has_destroied()) return -1;

        // Position is in milliseconds, widened to float; -1 signals a destroyed player.
        return player.getCurrentPosition();
    }

    public float getDuration() {
        if (_has_destroied()) return -1;
        // ExoPlayer returns a negative unset marker until the source knows its length, so callers
        // can see a negative duration other than -1.
        return player.getDuration();
    }

    public float getVolume() {
        // The device's music-stream level as a fraction of its maximum: level 6 of 15 gives 0.4.
        return this.view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*1.0f/this.view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(float alpha) {
        // The fraction is scaled by the stream maximum and truncated, so 0.5 with a maximum of 15
        // gives level 7; flag 0 shows no volume UI.
        int volume = (int) (this.view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * alpha);
        this.view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void setMute(boolean m) {
        // Mutes or unmutes the whole music stream, so other audio on that stream is affected too.
        this.view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, m);
    }

}
