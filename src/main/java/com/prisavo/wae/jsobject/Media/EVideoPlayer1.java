/*
 * Wraps an ExoPlayer instance as a script-controlled video view. _create posts initVideoView to
 * the UI thread, which adds a 100x100 SurfaceView to the activity's root view, builds the player
 * once and reports "Created" through MessageManager. Script calls then drive setDataSource, start,
 * pause, seekTo and the volume methods. Player state changes and errors flow back as
 * "BufferingUpdate", "Completion" and "Error" messages tagged with objectId. The player, iview and
 * url fields are shared between caller threads and UI-thread runnables, so setFullScreen and
 * setDataSource expect _create to have set iview first.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;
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
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;

/**
 * this implmentation depends on EXOPLAYER
 */

public class EVideoPlayer1 extends IView {
    private static final String VTAG="EVideoPlayer";
    private static int logEnabled=-1; // -1 auto, to confirm ,
                                      // 0 disabled
                                      // 1 enabled

    public static void log(String data){
        // The mode is resolved only on the first call. A marker file on external storage or the
        // web-console output flag turns logging on; otherwise it stays 0 for the life of the
        // process. Any exception from the file check is swallowed and counts as the file being
        // absent.
        if ( logEnabled==-1 ){
            logEnabled=0;
            try {
                if (new File("/sdcard/tva/log.videoplayer").exists()) {
                    logEnabled=1;
                }
            }catch (Exception e){}

            if ( WaeWebChromeClient.isOutputConsoleMessage==true ){
                logEnabled=1;
            }
            // Reports the resolved mode once, even when logging ends up disabled.
            Log.d(VTAG,"logEnabled: "+logEnabled);
        }
        if ( logEnabled==0 ) return;

        Log.d(VTAG,data);
    }

    /**
     * Releases the player and clears the reference. The view and its surface stay attached to the
     * root view. Later calls that skip _has_destroied() would then dereference a null player.
     */
    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        if (player!=null) {
            player.release();
            player=null;
        }
    }

    /**
     * Shared by every instance. It feeds AdaptiveTrackSelection and, on the HLS path of
     * setDataSource, is passed as transfer listener, so measured download speed drives track
     * choice.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Created on the UI thread in initVideoView and cleared by destory; null here makes
     * _has_destroied report true.
     */
    SimpleExoPlayer  player=null;
    SurfaceView mSurfaceView;
    Player.EventListener eventListener=null;
    /**
     * Applied once in initVideoView; setDataSource ignores it and always requests playback.
     */
    boolean playWhenReady = true;
    /**
     * Set in initVideoView together with the player, so it is filled whenever setDataSource gets
     * past its _has_destroied check.
     */
    String userAgent="";


    public EVideoPlayer1() {
    }
    /**
     * A null view, activity or player marks the object as unusable. Every method that posts to the UI
     * thread must check this first, because view.activity is dereferenced directly.
     */
    boolean _has_destroied(){
        return view==null || view.activity==null || player==null;
    }
    /**
     * _runOnPlayer and _runOnUI both post to the UI thread, so player setup and view changes run
     * there in posting order.
     */
    void _runOnPlayer(Runnable r){
        view.activity.runOnUiThread(r);
    }
    void _runOnUI(Runnable r){
        view.activity.runOnUiThread(r);
    }

    @Override
    public void _create() {
        // Runs on the UI thread because it creates and attaches views. On an exception the failure
        // is logged, iview stays unset and no "Created" message is sent.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                View v = null;
                try{
                    v = initVideoView();
                }catch (Exception e){
                    log("initVideoView meet : "+ e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                iview = v;
                if ( iview==null ) return;

                MessageManager.sendMessage(view,objectId,"Created");
            }
        });
    }
    private View initVideoView(){
        // The SurfaceView is the render target handed to the player below and is also returned as
        // iview.
        mSurfaceView =new SurfaceView(view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        // The callbacks are empty; SimpleExoPlayer.setVideoSurfaceView registers its own holder
        // callback to follow the surface.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
        // The media-overlay layer places this surface above other regular SurfaceViews. With
        // on-top off, it stays behind the window's own content.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        // Starts as a 100x100 box at the top-left of the root FrameLayout; setFullScreen later
        // replaces these params with the display size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(mSurfaceView, params);
        // Keeps one player per object if initVideoView runs again, while a new surface is still
        // created and attached each time.
        if (player==null){
            userAgent = Util.getUserAgent(view.activity, "TVA EVideoPlayer");
            // Adaptive selection switches video tracks using the shared bandwidth estimate.
            // EXTENSION_RENDERER_MODE_PREFER below makes extension renderers win over built-in
            // ones when both are available.
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            TrackSelector trackSelector =
            new DefaultTrackSelector(trackSelectionFactory);

            // Create the player
            player =
                    ExoPlayerFactory.newSimpleInstance(
                            new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                            trackSelector);

            // Maps player states to script messages. BUFFERING sends percent 0, READY sends
            // percent 100, and ENDED sends "Completion". Each message carries the url field as it
            // is when the callback fires.
            eventListener = (new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState){
                        case Player.STATE_BUFFERING:  {
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering"); // percent, msg
                            break;
                        }
                        case Player.STATE_ENDED: {
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view,objectId,"Completion", url);
                            break;
                        }
                        // IDLE is reached after stop or a playback error; it sends nothing, since
                        // errors are reported through onPlayerError.
                        case Player.STATE_IDLE: {
                            break;
                        }
                        case Player.STATE_READY: {
                            log("STATE_READY");
                            MessageManager.sendMessage(view,objectId,"BufferingUpdate", url, 100, "ready");
                            break;
                        }
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError"+error.toString());
                    // The error is sent as its toString text together with the current url.
                    MessageManager.sendMessage(view,objectId,"Error",url,error.toString());
                }
            });
            player.addListener(eventListener);

            // Video events are only logged and never reach the script.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width,
                                               int height,
                                               int unappliedRotationDegrees,
                                               float pixelWidthHeightRatio) {

                    EVideoPlayer1.log("video size change "+width+"x"+height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    EVideoPlayer1.log("sufacesize change: "+width+"x"+height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    EVideoPlayer1.log("render start ...");
                }
            });
        }
        // Binds the render target each time, whether the player is new or reused.
        player.setVideoSurfaceView(mSurfaceView);
        // With the default true, playback begins as soon as a prepared source becomes ready.
        player.setPlayWhenReady(playWhenReady);
        return mSurfaceView;
    }


    boolean isFullscreen=false;
    public void setFullScreen() {
        // Reads iview on the caller thread, so _create must have finished first.
        log("setFullScreen isFullscreen : "+isFullscreen+" isvisbile : "+iview.getVisibility());

        // Skips the posted resize when the view is already full screen and shown. A view hidden
        // since then is resized and shown again.
        if ( isFullscreen&&iview.getVisibility()==View.VISIBLE)return;

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (iview.getVisibility()!=View.VISIBLE) iview.setVisibility(View.VISIBLE);

                DisplayMetrics dm  = new DisplayMetrics();
                // getRealMetrics measures the whole display, including system bar areas, e.g.
                // 1920x1080 on a full-HD panel rather than the smaller app window.
                view.activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int realWidth      = dm.widthPixels;
                int realHeight     = dm.heightPixels;

                log("setFullScreen: "+realWidth+"x"+realHeight);
                // The cast holds because initVideoView attached the view with
                // FrameLayout.LayoutParams.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iview.getLayoutParams();
                if (layoutParams==null) {
                    layoutParams = new FrameLayout.LayoutParams(realWidth,realHeight);
                }
                // Zero margins pin the view to the root's top-left corner before it is stretched
                // to the display size.
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.height = realHeight;
                layoutParams.width=realWidth;

                if (iview.getVisibility()!=View.VISIBLE) {
                    iview.setLayoutParams(layoutParams); // position.
                    iview.setVisibility(View.VISIBLE);
                } else
                    iview.setLayoutParams(layoutParams); // position.

                // Set on the UI thread after the resize, so a second call made before this runs
                // still passes the early check and posts another resize.
                isFullscreen=true;
            }
        });
    }

    /**
     * Sets the keep-screen-on window flag.
     */
    public void keepScreenOn() {
        view.activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    String url=null;
    public void setDataSource(String in_url){
        log("setDataSource "+in_url);
        // Returns before _create has built the player or after destory, so no source is built
        // without a player or user agent.
        if(_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }
        // The visibility change is posted because it touches a view from a possibly non-UI thread.
        if (iview.getVisibility()!=View.VISIBLE) {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE); // position.
                }
            });
        }
        this.url = in_url;
        Uri mp4VideoUri = Uri.parse(in_url);

        // This is the MediaSource representing the media to be played.
        final MediaSource videoSource;
        // Any URL containing ".m3u8", e.g. a path ending in "index.m3u8?x=1", is played as HLS;
        // everything else, such as an .mp4 link, goes through the progressive extractor.
        if ( in_url.contains(".m3u8")) {
            // DefaultDataSourceFactory wraps the HTTP factory, so local schemes such as file or
            // content also load. The bandwidth meter sees every transfer.
            DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(view.activity,
                    BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));

            // Null handler and listener mean no media-source events are delivered.
            videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mp4VideoUri,null,null);
        } else {
            // The progressive path uses plain HTTP without the bandwidth meter.
            DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

            videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(mp4VideoUri);
        }

        // The source is built on the caller thread, but prepare runs on the UI thread where the
        // player was created.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.prepare(videoSource);
                player.setPlayWhenReady(true);
                // Sent right after prepare is called, before any media has loaded. getDuration
                // here returns 0 and posts its own "Play" message, which later carries the real
                // duration.
                MessageManager.sendMessage(view,objectId,"Prepared",url,getDuration(),getVolume());
            }
        });
    }

    /**
     * Posted to the UI thread. Playback resumes at once if the source is READY, or as soon as it
     * gets there.
     */
    public void start() {
        if ( _has_destroied() ) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });
    }

    public void pause() {
        if ( _has_destroied() ) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });
    }

    /**
     * Unlike start and pause, this and seekTo call the player directly on the caller's thread.
     */
    public void stop() {
        if ( _has_destroied() ) return;
        player.stop();
    }

    public void seekTo(final int time) {
        if ( _has_destroied() ) return;
        // The time is in milliseconds and is widened to long for the player.
        player.seekTo(time);
    }

    public boolean isPlaying() {
        if ( _has_destroied() ) return false;
        int pb = player.getPlaybackState();
        // Buffering counts as not playing even when playback was requested, because the state is
        // then BUFFERING rather than READY.
        return player.getPlayWhenReady() && pb == Player.STATE_READY;
    }

    /**
     * Returns 0 at once. The real duration and position, in milliseconds, reach the script as a
     * "Play" message once the posted runnable runs.
     */
    public int getCurrentPosition() {
        if ( _has_destroied() ) return -1;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long dur = player.getDuration();
                long pos = player.getCurrentPosition();
                MessageManager.sendMessage(view,objectId,"Play",dur,pos);
            }
        });
        return 0;
    }

    /**
     * Works exactly like getCurrentPosition: it returns 0, or -1 when unusable, and delivers both
     * values through "Play".
     */
    public int getDuration() {
        if ( _has_destroied() ) return -1;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long dur = player.getDuration();
                long pos = player.getCurrentPosition();
                MessageManager.sendMessage(view,objectId,"Play",dur,pos);
            }
        });
        return 0;
    }

    /**
     * Returns the device music-stream level as a fraction, e.g. level 7 of max 15 gives about
     * 0.467.
     */
    public float getVolume() {
        return ((float) (view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0))
                / view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Scales the fraction by the stream maximum and truncates, e.g. 0.5 with max 15 gives 7. Flag
     * 0 shows no system volume UI.
     */
    public void setVolume(float input) {
        // set [0-1]
        int volume = (int) (view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * input);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void setMute(boolean s) {
        // Mutes or unmutes the whole device music stream, not only this player.
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, s );
    }

}
