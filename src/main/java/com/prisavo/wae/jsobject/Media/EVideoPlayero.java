/*
 * Wraps an ExoPlayer instance as a script-controlled video view that renders into a PlayerView
 * whose playback controls are kept hidden. _create posts view and player setup to the UI thread
 * and reports "Created". Later player calls run directly on the caller's thread. setDataSource
 * sets pendingPrepared before preparing, so the first STATE_READY sends "Prepared" with the real
 * duration ahead of its "BufferingUpdate". Player state, errors and the url field flow back to the
 * script through MessageManager keyed by objectId. stop hides the view and the next setDataSource
 * shows it again.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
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

public class EVideoPlayero extends IView {
    private static final String VTAG="EVideoPlayer";
    private static int logEnabled=-1; // -1 auto, to confirm ,
                                      // 0 disabled
                                      // 1 enabled

    public static void log(String data){
        // Resolved only on the first call, from a marker file on external storage or the
        // web-console output flag. An exception in the file check counts as the file being absent.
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
            Log.d(VTAG,"logEnabled: "+logEnabled);
        }
        if ( logEnabled==0 ) return;

        Log.d(VTAG,data);
    }

    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        if (player!=null) {
            player.release();
            player=null;
        }
    }

    /**
     * Shared by every instance. It feeds adaptive track selection and the HLS data source, so
     * measured speed steers track choice.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    SimpleExoPlayer  player=null;
    Player.EventListener eventListener=null;
    boolean playWhenReady = true;
    /**
     * Set just before prepare and cleared by the first STATE_READY, so each setDataSource yields
     * one "Prepared". Later returns to READY after rebuffering or seeking only yield
     * "BufferingUpdate".
     */
    boolean pendingPrepared = false;
    String userAgent="";


    public EVideoPlayero() {
    }
    /**
     * Player methods check this before touching the player; a null view, activity or player means
     * the object is unusable.
     */
    boolean _has_destroied(){
        return view==null || view.activity==null || player==null;
    }
    void _runOnPlayer(Runnable r){
        view.activity.runOnUiThread(r);
    }
    void _runOnUI(Runnable r){
        view.activity.runOnUiThread(r);
    }

    @Override
    public void _create() {
        // Runs on the UI thread because it creates views. On an exception the failure is logged,
        // iview stays unset and no "Created" is sent.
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
        // PlayerView brings its own surface and controller. It is final so the visibility listener
        // can hide the controller again.
        final PlayerView playerView =new PlayerView(view.activity);

        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        // Starts as a 100x100 box at the root's top-left until setFullScreen resizes it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(playerView, params);
        playerView.hideController();

        // keep the playback controls hidden whenever they become visible
        playerView.setControllerVisibilityListener(new PlaybackControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {

                if (visibility==PlayerView.VISIBLE){
                    playerView.hideController();
                }
            }
        });

        log("playerview is getVisibility "+playerView.getVisibility());

        // Keeps one player per object even if initVideoView runs again.
        if (player==null){
            userAgent = Util.getUserAgent(view.activity, "TVA EVideoPlayer");
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            TrackSelector trackSelector =
            new DefaultTrackSelector(trackSelectionFactory);

            // Create the player
            player =
                    ExoPlayerFactory.newSimpleInstance(
                            new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                            trackSelector);

            eventListener = (new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState){
                        case Player.STATE_BUFFERING:  {
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering"); // percent, msg
                            break;
                        }
                        case Player.STATE_ENDED: {
                            MessageManager.sendMessage(view,objectId,"Completion", url);
                            break;
                        }
                        // IDLE follows stop or an error and sends nothing; errors arrive through
                        // onPlayerError.
                        case Player.STATE_IDLE: {
                            break;
                        }
                        case Player.STATE_READY: {
                            // "Prepared" goes out before the ready "BufferingUpdate", and
                            // getDuration now returns the loaded media's duration.
                            if (pendingPrepared) {
                                pendingPrepared = false;
                                MessageManager.sendMessage(view,objectId,"Prepared",url,getDuration(),getVolume());
                            }
                            MessageManager.sendMessage(view,objectId,"BufferingUpdate", url, 100, "ready");
                            break;
                        }
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The error is sent as its toString text with the current url.
                    MessageManager.sendMessage(view,objectId,"Error",url,error.toString());
                }
            });
            player.addListener(eventListener);

            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width,
                                               int height,
                                               int unappliedRotationDegrees,
                                               float pixelWidthHeightRatio) {

                    EVideoPlayero.log("video size change "+width+"x"+height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    EVideoPlayero.log("sufacesize change: "+width+"x"+height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    EVideoPlayero.log("render start ...");
                }
            });
        }
        // PlayerView routes the player's video output to its own surface.
        playerView.setPlayer(player );
        // With the default true, playback starts as soon as a prepared source is ready.
        player.setPlayWhenReady(playWhenReady);
        return playerView;

    }


    boolean isFullscreen=false;
    public void setFullScreen() {
        // Skips the posted resize when the view is already full screen and shown; a hidden view is
        // resized and shown again.
        if ( isFullscreen&&iview.getVisibility()==View.VISIBLE)return;

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (iview.getVisibility()!=View.VISIBLE) iview.setVisibility(View.VISIBLE);

                DisplayMetrics dm  = new DisplayMetrics();
                // getRealMetrics measures the full display, including system bar areas, not only
                // the app window.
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
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.height = realHeight;
                layoutParams.width=realWidth;

                if (iview.getVisibility()!=View.VISIBLE) {
                    iview.setLayoutParams(layoutParams); // position.
                    iview.setVisibility(View.VISIBLE);
                } else
                    iview.setLayoutParams(layoutParams); // position.

                // Set on the UI thread, so two quick calls can both pass the early check.
                isFullscreen=true;
            }
        });
    }

    public void keepScreenOn() {
        view.activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    String url=null;
    /**
     * Prepares the player synchronously on the calling thread; the visibility change is posted to
     * the UI thread. playWhenReady keeps the value set in initVideoView, so playback starts
     * automatically only if that value was true. "Prepared" is sent once the player is ready, with
     * the known duration.
     */
    public void setDataSource(String in_url){
        // Returns before _create has built the player or after destory.
        if(_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }
        // Also shows the view again after stop has set it to GONE.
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
        final BaseMediaSource videoSource;
        // Any URL containing ".m3u8" is played as HLS; anything else, such as an .mp4 link, uses
        // the progressive extractor.
        if ( in_url.contains(".m3u8")) {
            // DefaultDataSourceFactory wraps HTTP so local schemes also load, and reports
            // transfers to the bandwidth meter.
            DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(view.activity,
                    BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));

            videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mp4VideoUri,null,null);
        } else {
            // The progressive path uses plain HTTP without the bandwidth meter.
            DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

            videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(mp4VideoUri);
        }

        // Must be set before prepare, since the READY callback that consumes it can only follow
        // prepare.
        pendingPrepared = true;
        player.prepare(videoSource);
    }

    /**
     * Resumes playback at once, or starts it when the prepared source reaches READY.
     */
    public void start() {
        if ( _has_destroied() ) return;
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    public void pause() {
        if ( _has_destroied() ) return;
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    /**
     * Stops loading and hides the view. A new setDataSource must prepare again and will show the
     * view. This changes view state directly, so it must be called on the UI thread.
     */
    public void stop() {
        if ( _has_destroied() ) return;
        player.stop();
        iview.setVisibility(View.GONE);
    }

    /**
     * The time is in milliseconds and is widened to long for the player.
     */
    public void seekTo(final int time) {
        if ( _has_destroied() ) return;
        player.seekTo(time);
    }

    /**
     * Buffering counts as not playing even when playback was requested.
     */
    public boolean isPlaying() {
        if ( _has_destroied() ) return false;
        int pb = player.getPlaybackState();
        return player.getPlayWhenReady() && pb == Player.STATE_READY;
    }

    /**
     * Returns the position in milliseconds, narrowed from long to int.
     */
    public int getCurrentPosition() {
        if ( _has_destroied() ) return -1;
        return (int) player.getCurrentPosition();
    }

    /**
     * Returns the duration in milliseconds, narrowed from long to int.
     */
    public int getDuration() {
        if ( _has_destroied() ) return -1;
        return (int) player.getDuration();
    }

    /**
     * Returns the music-stream level as a fraction, e.g. 7 of 15 gives about 0.467.
     */
    public float getVolume() {
        return ((float) (view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0))
                / view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Scales by the stream maximum and truncates, e.g. 0.5 with max 15 gives 7; flag 0 shows no
     * system UI.
     */
    public void setVolume(float input) {
        // set [0-1]
        int volume = (int) (view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * input);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Mutes the whole device music stream, not just this player.
     */
    public void setMute(boolean s) {
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, s );
    }

}
