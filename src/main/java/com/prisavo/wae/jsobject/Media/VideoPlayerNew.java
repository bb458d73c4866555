/*
 * Wraps an ExoPlayer instance as a scriptable view object. _create builds a SurfaceView on the UI
 * thread, adds it to the activity's root view, creates the player once and then reports "Created"
 * through MessageManager. setDataSource picks an HLS, cached or plain HTTP media source from the
 * URL and the static cache settings, then prepares the player on the UI thread and posts
 * "Prepared". Player state changes and errors go back to the script as BufferingUpdate, Completion
 * and Error messages tagged with the current url. Most controls first check that the host view
 * still exists and post their player work to the UI thread, while volume calls go straight to the
 * application's AudioManager music stream.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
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

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerNew extends IView {
    /**
     * Tri-state flag: -1 means not decided yet, 0 suppresses log output and 1 allows it. It is
     * decided once, on the first call to log.
     */
    private static int logEnabled = -1;

    /**
     * On the first call, logging is turned on if a marker file exists on external storage or the
     * web client's console-output flag is set. The result is cached, so later changes to either
     * source are not seen.
     */
    public static void log(String msg) {
        if (logEnabled == -1) {
            logEnabled = 0;
            // Any exception from the file check, such as a storage permission error, is swallowed
            // and leaves logging off unless the console flag turns it on.
            try {
                File f = new File("/sdcard/tva/log.videoplayer");
                if (f.exists()) {
                    logEnabled = 1;
                }
            } catch(Exception e) {
            }
            if (WaeWebChromeClient.isOutputConsoleMessage) {
                logEnabled = 1;
            }
            // The decision itself is logged directly, bypassing the flag, so it appears once per
            // process.
            android.util.Log.d(VTAG, "logEnabled: " + logEnabled);
        }

        if (logEnabled == 0) {
            // disable normal log.
            return;
        }

        Log.d(VTAG, msg);
    }

    /**
     * Releases the player and nulls the field so the null checks in later control calls skip it,
     * then hides the view.
     */
    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        if (player != null) {
            player.release();
            player = null;
        }
        hide();
    }

    /**
     * The object counts as destroyed when the host view or its activity is gone. Public controls
     * check this before they dereference view.activity.
     */
    boolean _has_destroied() {
        if (view == null || view.activity == null) {
            return true;
        }

        return false;
    }
    /**
     * Both helpers post to the activity's UI thread, so player calls and view changes run on the
     * thread where _create built the player.
     */
    void _runOnPlayer(Runnable run) {
        view.activity.runOnUiThread(run);
    }
    void _runOnUI(Runnable run) {
        view.activity.runOnUiThread(run);
    }

    /**
     * The view is built asynchronously. "Created" is sent only if initVideoView returns a view
     * without throwing, so on failure the script receives no message at all.
     */
    @Override
    public void _create() {
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try {
                    iview = initVideoView();
                } catch (Exception e) {
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return ;
                }
                if (iview == null) {
                    return ;
                }
                MessageManager.sendMessage(view, objectId, "Created");
            }
        });

    }
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    /**
     * Applied to the player each time a view is initialised. It defaults to true, so playback
     * begins as soon as prepared media is ready.
     */
    boolean playWhenReady = true;
    /**
     * A single static meter feeds adaptive track selection and the non-cached HTTP sources, so
     * their bandwidth estimates are pooled across players.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Filled in only when initVideoView creates the player, and read by setDataSource. It stays
     * empty if setDataSource runs before _create has finished.
     */
    String userAgent = "";
    private static final String VTAG = "VideoPlayer";

    SurfaceView mSurfaceView;
    /**
     * Creates a 100x100 surface in the root view; setFullScreen and setLocation resize it later.
     * Media-overlay z-order places the surface above other surface views but still behind the
     * window's own content.
     */
    private android.view.View initVideoView() {
        mSurfaceView = new SurfaceView(view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(mSurfaceView, params);

        // The player is created only once per instance. A second call reuses it and just binds it
        // to the new surface.
        if (player == null) {
            String mPlayerUserAgent = WaeSettings.s().mPlayerUserAgent;
            // Util.getUserAgent combines the configured application name with device and library
            // version details.
            userAgent = Util.getUserAgent(view.activity, mPlayerUserAgent);

            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // EXTENSION_RENDERER_MODE_PREFER chooses extension renderers over the built-in ones
            // when both can play a format.
            player = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                    trackSelector);
            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Buffering sends percent 0 and ready sends 100, both with the url. Ended
                    // sends Completion, and idle sends nothing.
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");

                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError" + error.toString());
                    // The error text is forwarded with the url; the listener does not reset or
                    // re-prepare the player.
                    MessageManager.sendMessage(view, objectId, "Error", url, error.toString());

                }
            };
            player.addListener(eventListener);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change " + width + "x" + height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: " + width + "x" + height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });

        }
        player.setVideoSurfaceView(mSurfaceView);
        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    /**
     * These capability queries return true for every source, including HLS streams.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }
    
  /**
   * Set to true by setFullScreen and cleared by setLocation; getIsFull reports it.
   */
  boolean isFullscreen = false;
  /**
   * When true, fullscreen uses a fixed 1920x1080 pixel size instead of MATCH_PARENT. Being static,
   * it applies to every player.
   */
  public static boolean Force_1080P_Fullscreen = true;
  public void setFullScreen() {
      // The early-return check reads iview on the caller's thread, but isFullscreen is set only
      // after the posted layout change runs, so two quick calls can both post it.
      log("setFullScreen isFullscreen : " + isFullscreen + " isvisbile : " + iview.getVisibility());
      if (isFullscreen && iview.getVisibility() == View.VISIBLE) {
          return ;
      }
      _runOnUI(new Runnable(){
          @Override
          public void run() {
              if (iview.getVisibility() != View.VISIBLE) {
                  iview.setVisibility(View.VISIBLE);
              }
              int height = ViewGroup.LayoutParams.MATCH_PARENT;
              int width = ViewGroup.LayoutParams.MATCH_PARENT;
              if (Force_1080P_Fullscreen) {
                  width = 1920;
                  height = 1080;
              }
              log("setFullScreen: " + width + "x" + height);
              // Reuses the FrameLayout params attached when the view was added. The margins are
              // reset so any offset from setLocation is cleared and the view starts at the
              // top-left corner.
              FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iview.getLayoutParams();
              if (params == null) {
                  params = new FrameLayout.LayoutParams(width, height);
              }
              params.leftMargin = 0;
              params.topMargin = 0;
              params.height = height;
              params.width = width;
              {
                  // Both branches apply the params; a hidden view gets its new size before it is
                  // shown.
                  if (iview.getVisibility() != View.VISIBLE) {
                      iview.setLayoutParams(params);
                      iview.setVisibility(View.VISIBLE);
                  } else {
                      iview.setLayoutParams(params);
                  }
              }

              isFullscreen = true;
          }
      });
  }

  public void keepScreenOn() {
      // Adds FLAG_KEEP_SCREEN_ON to the activity window. Nothing in this class clears it again.
      Window w = view.activity.getWindow();
      w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }


  /**
   * -1 means unset. Caching is used only when both maxCacheSize and maxFileSize are greater than
   * 0.
   */
  public static long maxCacheSize = -1;

  public static long maxFileSize = -1;
  /**
   * Static, so it affects sources created later by any player. It must run before the first cached
   * createDataSource call, because the shared SimpleCache is built once using the size in effect
   * at that moment.
   */
  public static void setCachePath(String path, long cacheSize, long fileSize) {
      cachePath = path;
      maxCacheSize = cacheSize;
      maxFileSize = fileSize;
  }

    /**
     * Network reads go through an HTTP source carrying the user agent and are copied into a shared
     * SimpleCache under cachePath/media, which evicts least-recently-used data beyond
     * maxCacheSize.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory{
        private final Context context;
        private final DefaultDataSourceFactory defaultDatasourceFactory;
        private final long maxCacheSize;
        private final long maxFileSize;

        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String userAgent) {
            super();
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
            // When cachePath is unset, it defaults to the app's cache directory, and the static
            // field is written so later factories reuse the same folder.
            if (cachePath == null) {
                cachePath = this.context.getCacheDir().getAbsolutePath();
            }
            // The cache is static and created lazily once, so a later setCachePath call with a
            // different size does not change its evictor or directory.
            if (simpleCache == null) {
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                simpleCache = new SimpleCache(new File(cachePath, "media"), evictor);
            }

            // Reads come from cached files when present and otherwise from upstream, while the
            // sink writes the data into files of at most maxFileSize bytes. FLAG_BLOCK_ON_CACHE
            // waits while another reader holds the same range, and FLAG_IGNORE_CACHE_ON_ERROR
            // falls back to upstream after a cache error.
            return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }

    public static SimpleCache simpleCache = null;
  public static String cachePath = null;

    /**
     * The path last given to setDataSource, included in every event message.
     */
    String url = null;

  public void setDataSource(String v_path) {
    log("setDataSource " + v_path);
    if (_has_destroied()) {
      log("setDataSource since mediaplayer has be destoried!");
      return;
    }

      // Visibility is read on the caller's thread, and only the change to VISIBLE is posted.
      if (iview.getVisibility() != android.view.View.VISIBLE) {
          view.activity.runOnUiThread(new Runnable(){
              @Override
              public void run() {
                  iview.setVisibility(android.view.View.VISIBLE);
              }
          });
      }

    url = v_path;
    Uri uri = Uri.parse(v_path);
    MediaSource videoSource;
    // Any path containing ".m3u8" anywhere, including the query string (for example
    // "list.m3u8?t=1"), is streamed as HLS and never uses the cache.
    if ( v_path.contains(".m3u8") ) {
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
              new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            videoSource = factory.createMediaSource(uri, null, null);
    } else {
        // Progressive media uses the caching factory only when both limits are positive; otherwise
        // it uses a plain HTTP source with the user agent.
        if ( maxFileSize > 0 && maxCacheSize > 0) {
            MyCacheDataSourceFactory factory = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent);

            ExtractorMediaSource.Factory factory1 = new ExtractorMediaSource.Factory(factory);
            videoSource = factory1.createMediaSource(uri);
        } else {
            ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent));
            videoSource = factory.createMediaSource(uri);
        }
    }
    final MediaSource mediaSource = videoSource;
    // Preparing is asynchronous, so the duration is usually still unknown when "Prepared" is sent.
    // In that case getTotaltime returns -1 and getDuration reports -1 * 1000 = -1000.
    view.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          player.prepare(mediaSource);
          player.setPlayWhenReady(true);

          MessageManager.sendMessage(view, objectId, "Prepared", url, getDuration(), getVolume());
      }
    });
  }

  /**
   * Setting playWhenReady resumes playback once the state is READY. pause clears it, which keeps
   * the loaded media and the current position.
   */
  public void start() {
      if (_has_destroied()) {
          return ;
      }

      view.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          if (player == null) {
              return;
          }
          player.setPlayWhenReady(true);
          player.getPlaybackState();
      }
    });
  }

  public void pause() {
      if (_has_destroied()) {
          return ;
      }

      view.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          if (player == null) {
              return;
          }
          player.setPlayWhenReady(false);
          player.getPlaybackState();
      }
        });
  }

  /**
   * After stop the player returns to idle with no media loaded, so it needs a new setDataSource
   * call before it can play again.
   */
  public void stop() {
      if (_has_destroied()) {
          return ;
      }
    view.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          if ( player != null) {
              player.stop();
          }
      }
    });
  }

  /**
   * Takes milliseconds and copies them to a final local so the posted runnable can read them.
   */
  public void seekTo(int mMsec) {
      if (_has_destroied()) {
          return ;
      }
    final int msec = mMsec;
    _runOnPlayer(new Runnable() {
      @Override
      public void run() {
          if (player != null) {
              player.seekTo(msec);
          }
      }
    });
  }

  /**
   * Counts as playing only when playback is requested and the state is READY, so buffering, paused
   * and ended all return false.
   */
  public boolean isPlaying() {
      if (_has_destroied() || player == null) {
          return false;
      }
      int state = player.getPlaybackState();
      if ( player.getPlayWhenReady() && state == Player.STATE_READY ) {
         return true;
      } else {
          return false;
      }
  }

  /**
   * Position in seconds as a float, for example 12345 ms gives 12.345. Returns -1 when the view is
   * destroyed or there is no player.
   */
  public float getPlaytime() {
      if (_has_destroied() || player == null) {
          return -1;
      }
    return ( (float)player.getCurrentPosition() / 1000f);
  }
  
  /**
   * Returns -1 while the duration is C.TIME_UNSET, for example before the timeline has loaded.
   */
  public float getTotaltime() {
      if (_has_destroied() || player == null) {
          return -1;
      }
    long duration = player.getDuration();
    if (duration == C.TIME_UNSET) {
        return -1;
    }
    return ( (float)duration / 1000f);
  }

  /**
   * Gives the music volume as a fraction of the maximum, for example index 7 of 15 gives about
   * 0.467.
   */
  public float getCurrentVolume() {
    return (((float) view.activity.application.audioManager
        .getStreamVolume(AudioManager.STREAM_MUSIC)) / ((float) view.activity.application.audioManager
        .getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
  }

  /**
   * The fraction is scaled and truncated, for example 0.5 * 15 = 7.5 becomes index 7. No range
   * check is done here.
   */
  public void setCurrentVolume(float volume) {
    int streamVolume = (int) (volume * view.activity.application.audioManager
        .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    view.activity.application.audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC, streamVolume, 0);
  }

  public void setMute(boolean type) {
    view.activity.application.audioManager.setStreamMute(
            AudioManager.STREAM_MUSIC, type);
  }


  public void getDensity(int density, int a, int b, int c) {
    log("getDensity unused!");
  }

  public void setMaxFreezeCount(int count) {
    log("setMaxFreezeCount unused!");
  }
  public void startFreezeChecker() {
    log("startFreezeChecker unused!");
  }

  public void stopFreezeChecker() {
    log("stopFreezeChecker unused!");
  }

  public void initview() {
    log("initview unused!");
  }

  public boolean getIsFull() {
    return isFullscreen;
  }

  public int getAudioTrackLength() {
        log("getAudioTrackLength unused!");
        return -1;
  }

  public String getAudioTrackLanguage(int index) {
        log("getAudioTrackLanguage unused!");
        return "";
  }

    public boolean selectAudioTrackByIdx(int index) {
        log("selectAudioTrackByIdx unused!");
        return false;
    }

  public int getSubtitleTrackLength() {
        log("getSubtitleTrackLength unused!");
        return -1;
  }

  public String getSubtitleTrackLanguage(int index) {
        log("getSubtitleTrackLanguage unused!");
        return "";
  }
    public boolean selectSubtitleTrackByIdx(int index) {
        log("selectSubtitleTrackByIdx unused!");
        return false;
    }

    public boolean setVolume(float left, float right) {
        log("setVolume unused left right!");
        return false;
    }

  public void BufferSwitch(int showBuffering) {
    log("BufferSwitch unused !");
  }

  public void getSize() {
    log("getSize unused !");
  }

  public void enableTouchMessage(boolean enable) {
    log("enableTouchMessage unused !");
  }
    public void enableKeyMessage(boolean enable) {
        log("enableKeyMessage unused !");
    }

  public void showPlayerStatusInfo(String statusInfo, int duration) {
    log("showPlayerStatusInfo unused !");
  }

    public void hidePlayerStatusInfo() {
        log("hidePlayerStatusInfo unused !");
    }

  @Override
  public void show() {
    show(true);
  }

  /**
   * Forwards to IView.move with arguments ordered as (width, height, top, left), and clears
   * isFullscreen so the next setFullScreen call is not skipped.
   */
  public void setLocation(int top, int left, int width, int height) {
    move(width, height, top, left);
    isFullscreen = false;
  }

  public void setOnTop(boolean is_top) {
    log("unused setOnTop: " + is_top);
  }

  public void setVisible(boolean visiable) {
    show(visiable);
  }

  public void addSubtitle(String url) {
    log("addSubtitle unsed: ");
  }

  public void setPsidMode(boolean mode) {
    log("setPsidMode unsed: ");
  }

  public void enableExtraTrack(boolean enable) {
    log("unused enableExtraTrack: ");
  }

  void cleanOKLisener() {
    log("cleanOKLisener unsed: ");
  }

  public void resume() {
     start();
  }
  
  public void prepare() {
    log("prepare needn't ");
  }
  
  public void prepareAsync() {
    log("prepareAsync needn't ");
  }

  /**
   * Replies asynchronously with a GetStatus message. Only isPlaying gives "Playing"; a missing
   * view or player, a pause, buffering or the end of the media all report "Stopped".
   */
  public void checkStatus() {
    if (view == null || view.activity == null || iview == null) {
        MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
    } else {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                } else if (!isPlaying()) {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                } else {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Playing");
                }
            }
        });
    }
  }

    /**
     * Checks only that the host view exists, not the state of the player.
     */
    public boolean isReady() {
        if (view == null) return false;
        return true;
    }

    public boolean isLooping() {
        return false;
    }


    /**
     * The cast applies before the multiply, so the position is truncated to whole seconds: 12.7 s
     * becomes 12 and then 12000 ms. With no player, -1 becomes -1000.
     */
    public int getCurrentPosition() {
        return (int)getPlaytime() * 1000;
    }

    /**
     * Posting at the front of the UI handler's queue takes the snapshot ahead of other pending UI
     * work. Position and duration are sent in milliseconds as a JSON string, followed by the
     * caller's two arguments.
     */
    public void notifyPlayingInfo(final String EPGID, final String argv2) {
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("CURRENT_POSITION", getCurrentPosition());
                    obj.put("DURATION", getDuration());
                    MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", obj.toString(), EPGID, argv2);
                } catch (JSONException e) {
                    e.printStackTrace();;
                }
            }
        });
        return ;
    }

    private void measumePlayedTime() {
        log("unused measumePlayedTime");
    }

    /**
     * Truncated in the same way as getCurrentPosition: 95.4 s becomes 95000 ms, and an unknown
     * duration becomes -1000.
     */
    public int getDuration() {
        return (int)getTotaltime() * 1000;
    }

    public void setLooping( boolean isLoop) {
        log("unused setLooping");
    }

    public int getBufferPercentage() {
        log("getBufferPercentage is unimplemented ");
        return 0;
    }

    /**
     * Returns the raw stream index rather than a fraction, and 0 when the view or activity is
     * gone.
     */
    public int getVolume() {
        if (view == null || view.activity == null) return 0;
        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return (int) view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Steps by one index, and flags 0 means no system volume UI is shown. turnDownVolume works the
     * same way in the other direction.
     */
    public void turnUpVolume() {
        int volume = getVolume() +  1;
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void turnDownVolume() {
        int volume = getVolume() - 1;
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void setVolume(int index) {
        log("unused setVolue");
    }

    /**
     * Converts a percentage to a fraction, for example 50 becomes 0.5, and passes it to
     * setCurrentVolume.
     */
    public void setVolumeWithPercentage(int percentage) {
        this.setCurrentVolume((float)percentage/100);
    }

    public void setSoundOff() {
        setMute(true);
    }

    public void setSoundOn() {
        setMute(false);
    }

    public void setOnCompletionListener() {
        log ("unused setOnCompletionListener ");
    }

    public void setOnBufferingUpdateListener() {
        log ("unused setOnBufferingUpdateListener ");
    }

    public void setOnErrorListener() {
        log ("unused setOnErrorListener ");
    }

    public void setVideoViewScale(int type) {
        log("unused setVideoViewScale ");
    }

    public void seekToWithPercentage(int percent) {
        log("unused seekToWithPercentage in Js Thread , start running . precentage" + percent);
    }

    /**
     * Reports a one-item playlist: index 0 of a total of 1 part.
     */
    public int getCurrentIndex() {
        return 0;
    }

    public int getTotalParts() {
        return  1;
    }

    public String getPlayList() {
        log("unused getPlayList");
        return "";
    }

    public void play(int index) {
        log("unused play");
    }

    public void addPlayItem(int index, String data) {
        log("unused addPlayItem");
    }

    public void appendPlayItem(String data) {
        log("unused appendPlayItem");
    }

    public void exec(String... param) {
        log("function VideoPlayer.exec isn't implemented  ");
    }

    private void resetVideoPlayerGlobDate() {
        log("unused resetVideoPlayerGlobDate  ");
    }

    private void resetVideoPlayerUI() {
        log("unused resetVideoPlayerUI  ");
    }
}
