/*
 * Drives one on-screen video player for page script and reports its events back to the page as
 * named messages through MessageManager, such as Prepared, Completion, Error, Freeze and
 * BufferingUpdate. Geometry and visibility work is posted to the activity's UI thread, while
 * source loading, start, seek and looping go to a private handler thread started in init. A source
 * string is parsed into a playlist of url and duration entries; playback begins with the first
 * entry, onCompletion advances through the rest, and each entry's duration is filled in when it is
 * prepared. A repeating stall check and the error listener both reopen curPlayingUrl, and with
 * maxErrorCount at 1 an error is retried once before it is reported. release tears the views down,
 * and a generation counter keeps its delayed cleanup from undoing a newer setDataSource.
 */
package com.prisavo.wae.jsobject.Media;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.TalmefenMediaPlayerControl;
import com.prisavo.view.PrisavoVideoView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields for the video view, its container and the notice label start null and are built on
 * first use; release drops them, so any later call that needs a view builds a fresh one and wires
 * the listeners again.
 */
public class VideoPlayerOld extends WaeAbstractJsObject implements IPlayer {

    private static final String VTAG = "VideoPlayer";
    /**
     * Tri-state cache for log: -1 means not decided yet, 0 off, 1 on. It is static, so the first
     * log call from any instance settles it for the whole process, and onPrepared also reads it
     * before dumping track details.
     */
    private static int logEnabled = -1;

    public int mWidth;
    public int mHigth;
    public int mX;
    public int mY;
    /**
     * Only stores the geometry; nothing moves here. While the player is full screen, the touch and
     * key listeners pass these four values to setLocation, so they must be set before
     * setFullScreen for the restore to land in the right place.
     */
    public void getDensity(int width, int high, int x, int y) {
        this.mWidth = width;
        this.mHigth = high;
        this.mX = x;
        this.mY = y;

    }
    /**
     * Handler on the private thread started in init. start, seekTo, setLooping, setOnErrorListener
     * and the setVideoPath step of setDataSourceInner are posted here, so they run one after
     * another on that thread without blocking the caller.
     */
    private Handler mPlayerHandler = null;
    private WaeActivity activity = null;
    private Thread mJsThread = null;
    /**
     * Errors counted by onErrorListener across reopen attempts; it is reset only when an error is
     * passed on to the page, not after a successful prepare.
     */
    private int recordErrorCount = 0;
    private int maxErrorCount = 1;
    protected final static int STARTPLAY = 0;
    protected final static int STOPPLAY = 1;
    protected int playState = STARTPLAY;
    /**
     * Both flags are set by setFullScreen and cleared by setLocation; while set, the next touch or
     * key press shrinks the player back to the getDensity box, and that call clears them again.
     */
    private boolean mTouchFlag = false;
    private boolean mKeydown = false;

    /**
     * Writes to the debug log only when logging is enabled; the decision is made on the first call
     * and cached in logEnabled, so creating the marker file or changing the console flag
     * afterwards has no effect for the rest of the process.
     */
    public static void log(String log) {

        if(logEnabled == -1){
            logEnabled = 0;
            try {
                // Existence of this file turns logging on; any exception while checking is
                // swallowed and leaves logging off unless the console flag below turns it on.
                File file = new File("/sdcard/tva/log.videoplayer");

                if(file.exists()){
                    logEnabled = 1;
                }
            }catch(Exception e){

            }

            if(WaeWebChromeClient.isOutputConsoleMessage){
                logEnabled = 1;
            }

            Log.d(VTAG,"logEnabled: " + logEnabled);
        }
        if(logEnabled == 0){
            return;
        }
        Log.d(VTAG, log);
    }

    /**
     * Static, so it switches freeze checking for every instance. The runnable reads it on each
     * tick: setting it false ends the loop at the next tick, and setting it true again needs a
     * startFreezeChecker call to resume.
     */
    public static boolean bCheckFreezed = true;

    public static void enableCheckFreezed(boolean bVal) {
        bCheckFreezed = bVal;
    }

    /**
     * Built on the looper of the thread that constructs this object; it runs the freeze checks and
     * the delayed clear in release on that thread, not on the player thread.
     */
    Handler handler = new Handler();

    /**
     * Reposts itself 2000 ms later after each successful check. The loop ends when checking is
     * disabled or when checkFreezeOneTime returns false because nothing is playing, and only
     * startFreezeChecker starts it again.
     */
    private Runnable checkFreezeRunnable = new Runnable() {

        @Override
        public void run() {
            if(bCheckFreezed) {
                if(checkFreezeOneTime() == false) {
                    log("VideoPlayer skip checkFreezeOneTime checkFreezeOneTime return false !");
                    return;
                }
                handler.postDelayed(checkFreezeRunnable, 2000);
            }
            else {
                log("VideoPlayer skip checkFreezeOneTime !");
            }
        }
    };

    /**
     * Playback positions in milliseconds. oldPosion advances only while playing, so after a pause
     * the first check compares against the position from before the pause.
     */
    long oldPosion;
    long currentPosion;
    /**
     * Number of consecutive stalled checks that triggers a reopen. With the default 10 and the
     * 2000 ms period, about 20 seconds without progress while the view reports playing leads to
     * rePlayVideo.
     */
    public int maxFreezeCount = 10;
    public void setMaxFreezeCount(int count) {
        maxFreezeCount = count;
    }
    /**
     * Consecutive stalled checks so far; reset when progress resumes, after a reopen, and whenever
     * a check finds nothing playing.
     */
    int pause_count = 0;

    /**
     * Runs one stall check and tells the runnable whether to keep going. Progress is judged only
     * while the view reports playing: a position that moves by 200 ms or less between two checks 2
     * seconds apart counts as a stall.
     */
    private boolean checkFreezeOneTime() {
        currentPosion = getCurrentPosition();
        long dis = currentPosion - oldPosion;
        log("checkFreezeOneTime: " + oldPosion + " : inc : " + dis + " pause_count " +pause_count + " : videoView isplaying: " + (videoView == null ? "null": videoView.isPlaying()));
        if (videoView != null && videoView.isPlaying()) {
            // A negative gain, for example after a backward seek, also falls in this branch and
            // counts as a stall.
            if (dis <= 200) {
                pause_count ++;
            } else {
                pause_count = 0;
            }
            // From the fourth stalled check in a row, every further stalled check sends a Freeze
            // message with the count and the last gain; with the default limit, counts 4 through
            // 10 each send one, and the reopen follows at 10.
            if(pause_count > 3) {
                MessageManager.sendMessage(view, objectId, "Freeze", curPlayingUrl, pause_count, dis);
            }

            if (pause_count >= maxFreezeCount) {
                log("checkFreezeOneTime: found freezed !! " + pause_count);
                // Reloads the current url in place; urls and mIndex are left alone, so a
                // multi-part list reloads the same part.
                rePlayVideo();
                pause_count = 0;
            }
            oldPosion = currentPosion;
            return true;
        }
        else {
            // Returning false stops the loop, so checks stay off until start, onPrepared or
            // onSeekComplete calls startFreezeChecker again.
            log("checkFreezeOneTime: videoView is null or isPlaying is false!");
            pause_count = 0;
            return false;
        }
    }

    /**
     * Removing first keeps at most one pending check, so repeated calls from start, onPrepared and
     * onSeekComplete do not stack loops; the first check runs after 100 ms instead of a full
     * period.
     */
    public void startFreezeChecker() {
        handler.removeCallbacks(checkFreezeRunnable);
        handler.postDelayed(checkFreezeRunnable, 100);
    }

    public void stopFreezeChecker() {
        handler.removeCallbacks(checkFreezeRunnable);
    }

    /**
     * Reports the full-screen flag set by setFullScreen, not the actual size of the view.
     */
    public boolean getIsFull() {
        log("getIsFull   ??mTouchFlag==" + mTouchFlag);
        return mTouchFlag;
    }



    private PrisavoVideoView videoView = null;
    /**
     * Index into urls of the part being played; script calls and media callbacks both write it,
     * hence volatile. After the last part completes, onCompletion leaves it equal to urls.size().
     */
    private volatile int mIndex = 0;
    /**
     * Milliseconds covered by the parts before mIndex, as computed by measumePlayedTime.
     */
    private volatile int mPlayedTime = 0;
    /**
     * Set by setDataSourceInner before the asynchronous load starts, so rePlayVideo and every
     * outgoing message use the requested url even while the view is still loading it.
     */
    private String curPlayingUrl = "";

    /**
     * Captures the activity and the script thread and starts the thread behind mPlayerHandler; any
     * method that posts to mPlayerHandler needs this to have run first.
     */
    @Override
    protected void init() {
        activity = view.activity;
        mJsThread = view.jsObjectHelper.jsThread;
        HandlerThread thread = new HandlerThread("myHandlerThread");
        thread.start();
        mPlayerHandler = new Handler(thread.getLooper());
        // Writes the current music stream index back through the clamping int setter, so the
        // volume only changes if it lies outside the range from 0 to the stream maximum.
        setVolume(getVolume());

        view.activity.runOnUiThread(new  Runnable() {
            @Override
            public void run() {
                log("threadName is 1 "+ Thread.currentThread().getName());
                initview();
            }
        });
    }

    /**
     * Counts audio entries in trackInfoList. The list is filled only in onPrepared with the extra
     * media tracker setting on, so this returns 0 before preparation, right after setDataSource,
     * or with the setting off.
     */
    public int getAudioTrackLength() {
        if(trackInfoList == null || trackInfoList.length == 0) {
            return 0;
        }
        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Language of the index-th audio track, counting audio tracks only; an index past the last
     * one, or no track list, gives an empty string.
     */
    public String getAudioTrackLanguage(int index) {
        if(trackInfoList == null || trackInfoList.length == 0) {
            return "";
        }
        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // The post-increment compares the count before bumping it, so index 0 matches the
                // first audio track. With tracks video, audio, timed text, audio, index 1 returns
                // the entry at position 3.
                if(count++ == index) {
                    return trackInfoList[i].getLanguage();
                }
            }
        }
        return "";
    }

    /**
     * Translates an audio-only index into the position in the full track list that
     * MediaPlayer.selectTrack expects. Returns false without a media player, without track info,
     * or when the index is out of range.
     */
    public boolean selectAudioTrackByIdx(int audio_idx) {
        log("selectAudioTrackByIdx " + audio_idx);
        if(videoView == null || videoView.getMediaPlayer() == null) {
            return false;
        }

        if(trackInfoList == null || trackInfoList.length == 0) {
            return false;
        }

        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if(count++ == audio_idx) {
                    log("selectAudioTrackByIdx found audio track for " + audio_idx);
                    // With tracks video, audio, timed text, audio, audio index 1 selects full-list
                    // track 3.
                    videoView.getMediaPlayer().selectTrack(i);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts timed text tracks, which include the subtitle files attached in onPrepared from
     * addSubtitle; like the audio count, it is 0 until a prepare runs with the extra tracker
     * setting on.
     */
    public int getSubtitleTrackLength() {
        if(trackInfoList == null || trackInfoList.length == 0) {
            return 0;
        }
        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Same counting scheme as getAudioTrackLanguage, restricted to timed text tracks.
     */
    public String getSubtitleTrackLanguage(int index) {
        if(trackInfoList == null || trackInfoList.length == 0) {
            return "";
        }

        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                if(count++ == index) {
                    return trackInfoList[i].getLanguage();
                }
            }
        }
        return "";
    }

    /**
     * Timed text counterpart of selectAudioTrackByIdx: the argument counts subtitle tracks only
     * and is mapped to the full list index before selectTrack.
     */
    public boolean selectSubtitleTrackByIdx(int audio_idx) {
        if(videoView == null || videoView.getMediaPlayer() == null) {
            return false;
        }

        if(trackInfoList == null || trackInfoList.length == 0) {
            return false;
        }

        int count = 0;
        for(int i=0;i<trackInfoList.length;i++){
            if(trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                if(count++ == audio_idx) {
                    videoView.getMediaPlayer().selectTrack(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the player's own left and right gains, separate from the system stream volume that the
     * int overload changes, and routes output to the music stream. Returns false while the view or
     * its MediaPlayer does not exist, for example before the first source is set.
     */
    public boolean setVolume(float left, float right) {
        if(videoView == null) {
            return false;
        }
        if(videoView.getMediaPlayer() != null) {
            MediaPlayer mp = videoView.getMediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            log("setVolume getMediaPlayer : " + left + " : " + right);
            mp.setVolume(left, right);
            return true;
        }
        return false;
    }

    /**
     * Static switches shared by all instances: buffering percent messages, GetStatus replies, and
     * the pause-then-resume done after each prepare.
     */
    public static boolean enable_onBufferingUpdate = false;
    public static boolean bDisableCheckStatus = false;
    public static boolean bPauseWhenPrepare = false;
    /**
     * 1 stops and 2 restarts the freeze checker, so a buffering pause the page reports does not
     * count as a stall; any other value is ignored.
     */
    public void BufferSwitch(int playorpause) {
        switch (playorpause) {
            case 1:
                stopFreezeChecker();
                break;
            case 2:
                startFreezeChecker();
                break;
        }
    }

    /**
     * Sums the stored durations of the parts before mIndex. With part times 30000, 45000 and 60000
     * ms and mIndex 2 it stores 75000. Needs urls set and mIndex no larger than urls.size().
     */
    private void measumePlayedTime() {
        int i = 0;
        int time = 0;
        while(i < mIndex) {
            time += urls.get(i).time;
            i++;
        }
        mPlayedTime = time;
    }

    /**
     * Repositions the view from abLayoutParams, so setLocation or setFullScreen must have built
     * them first. x moves by half the gap between the layout width and the view's measured width,
     * e.g. a box 800 wide with a view 600 wide adds 100; y ends at 300.
     */
    private void measumeVideoView() {

        int height = getVideoView().getWidth();
        int width = getVideoView().getHeight();

        abLayoutParams.x = abLayoutParams.x + ((abLayoutParams.width - height) / 2);
        abLayoutParams.y = abLayoutParams.y + ((abLayoutParams.height - width) / 2);
        abLayoutParams.y = 300;

        getVideoView().setLayoutParams(abLayoutParams);
    }

    /**
     * Logs the layout and view sizes, then applies measumeVideoView, so it needs abLayoutParams
     * just as that method does.
     */
    public void getSize() {
        log("getSize: " + abLayoutParams.width + " x " + abLayoutParams.height + getVideoView().getWidth() + getVideoView().getHeight());
        measumeVideoView();
    }

    private int mPosition = 0;
    private int curVolumeIndex = 0;
    private List<VideoAttr> urls = null;


    /**
     * Off by default; while off, touch and key events on the video view still run the full-screen
     * restore but send no message to the page.
     */
    boolean touchMessageEnabled = false;
    boolean keyMessageEnabled = false;

    public void enableTouchMessage(boolean touchEnable) {
        touchMessageEnabled = touchEnable;
    }

    public void enableKeyMessage(boolean keyEnable) {
        keyMessageEnabled = keyEnable;
    }

    /**
     * Installed on each new view by getVideoView. In full-screen mode a touch shrinks the player
     * back to the getDensity box; setLocation then clears the flag, so only the first touch
     * restores.
     */
    PrisavoVideoView.VideoViewTouchListener videoTouchListener = new PrisavoVideoView.VideoViewTouchListener() {

        @Override
        public void onTouch() {
            if (mTouchFlag) {
                setLocation(mWidth, mHigth, mX, mY);
                Log.d("TAG", "mWidth=" + mWidth + "mHigth==" + mHigth + "mX==" + mX + "mY==" + mY);
            }
            if(touchMessageEnabled){
                Log.d("VideoPlayer", "touchMessageEnabled touched!");
                MessageManager.sendMessage(view, objectId, "Touch");
            }
        }
    };

    /**
     * Key counterpart of videoTouchListener: the first key press in full screen restores the
     * getDensity box, and the key code is forwarded to the page when key messages are enabled.
     */
    PrisavoVideoView.VideoViewKeyListener keyListener = new PrisavoVideoView.VideoViewKeyListener() {
        @Override
        public void onkeyDown(int keyCode, KeyEvent event) {
            Log.d("TAG", "onkeyDown");
            if (mKeydown) {
                Log.d("TAG", "mKeydown 返回键");
                setLocation(mWidth, mHigth, mX, mY);
                Log.d("TAG", "mWidth=" + mWidth + "mHigth==" + mHigth + "mX==" + mX + "mY==" + mY);

            }
            if(keyMessageEnabled){
                Log.d("VideoPlayer", "keyMessageEnabled pressed!");
                MessageManager.sendMessage(view, objectId, "Key", keyCode);
            }
        }
    };

    /**
     * Changes a global setting, not a field of this player; each onPrepared reads it, so the
     * change applies from the next preparation on.
     */
    public void enableExtraTrack(boolean enable) {
        WaeSettings.s().enableExtraMediaTracker = enable;
    }

    /**
     * Lazily builds the video view and wires the prepare, completion, error, touch, key and
     * buffering listeners to it. Returns null while there is no page view or activity. After
     * release sets videoView to null, the next call builds and wires a new view.
     */
    private PrisavoVideoView getVideoView() {
        if (videoView == null) {
            if (view!=null){
                if (view.activity !=null && view != null) {
                    log("getVideoView create a new videoview !");
                    videoView = new PrisavoVideoView(view.activity);
                    videoView.setFocusable(false);
                    if (videoView != null){
                        videoView.setOnPreparedListener(onPreparedListener);
                        videoView.setOnCompletionListener(onCompletionListener);
                        videoView.setOnErrorListener(onErrorListener);
                        videoView.setTag("MOVEWITHHTML");
                        videoView.setTouchListener(videoTouchListener);
                        videoView.setKeyListener(keyListener);
                    }
                    setOnBufferingUpdateListener();
                }
            }
        }
        return videoView;
    }

    /**
     * Posted to the player thread by seekTo; it clamps the target to the current duration before
     * seeking.
     */
    private class SeekRunnable implements Runnable {

        private int msec = 0;

        public SeekRunnable( int msec ){
            this.msec = msec;
        }

        @Override
        public void run() {
            log("In Player Thread, start running seekTo");
            PrisavoVideoView vv = getVideoView();
            // With a duration of 120000 ms, -500 seeks to 0, 150000 seeks to 120000 and 30000 is
            // used as given.
            if(msec < 0)
            {
                vv.seekTo(0);
            }
            else if(msec > vv.getDuration())
                vv.seekTo( vv.getDuration());
            else
                vv.seekTo( this.msec);

            log("In Player Thread, stop running seekTo");
        }
    }

    /**
     * Runs on the player thread; it does nothing if no view exists yet, and otherwise starts
     * playback and restarts stall checking.
     */
    @Override
    public void start() {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.start();
                    startFreezeChecker();
                }
            }
        });
    }

    /**
     * Geometry last passed to getVideoViewLayout; shared by the container and measumeVideoView.
     */
    private AbsoluteLayout.LayoutParams abLayoutParams = null;
    private ViewGroup videoLayout = null;

    /**
     * Builds or reuses the container holding the video view and the notice label, and places it on
     * the page with the given size and position. Called on the UI thread by setLocation and
     * setFullScreen; returns null only when there is no page view.
     */
    private ViewGroup getVideoViewLayout(int width, int height, int x, int y) {

        if (view == null) {
            return null;
        }

        // A width and height of -1 equal the match-parent constant, which is how setFullScreen
        // gets a container filling its parent at 0,0.
        abLayoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);

        // Reuse path: the existing container is handed to the page view again with the new
        // geometry and the video view is made visible, without rebuilding the hierarchy.
        if(videoLayout != null) {
            view.addAtouchView(videoLayout, abLayoutParams);
            videoLayout.setLayoutParams(abLayoutParams);

            View v = videoView;
            if(v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            return videoLayout;
        }

        PrisavoVideoView vv = getVideoView();
        vv.setVisibility(View.VISIBLE);

        // First build: an absolute container, a centred transparent relative layout inside it, and
        // in that the video view with the notice label above it.
        AbsoluteLayout absLayout = new AbsoluteLayout(view.activity);
        view.addAtouchView(absLayout, abLayoutParams);
        absLayout.setLayoutParams(abLayoutParams);

        RelativeLayout mRelativeLayout = new RelativeLayout(view.activity);
        mRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        mRelativeLayout.setGravity(Gravity.CENTER);
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);

        mRelativeLayout.setFocusable(false);
        mRelativeLayout.setFocusableInTouchMode(false);

        // The video view is placed only when it has no parent yet; if it already has one, the new
        // containers stay empty but still become videoLayout.
        if(vv.getParent() == null) {
            RelativeLayout.LayoutParams videoViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            videoViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            videoViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            videoViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            videoViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            videoViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

           vv.setLayoutParams(videoViewLp);
            vv.setFocusable(false);
            vv.setFocusableInTouchMode(false);
            mRelativeLayout.addView(vv);
            // The label starts hidden and is added after the video so it draws on top;
            // showPlayerStatusInfo makes it visible.
            getNoticeInfoTextView().setVisibility(View.INVISIBLE);
            mRelativeLayout.addView(infoNotice_TV);
            absLayout.addView(mRelativeLayout);
            videoLayout = absLayout;
        }

        videoLayout = absLayout;
        videoLayout.setFocusable(false);
        videoLayout.setFocusableInTouchMode(false);

        return videoLayout;
    }


    private TextView infoNotice_TV = null;

    /**
     * Created once and reused until release nulls it, so the next container gets a fresh label:
     * single line, bold text at size 32 on a rounded light background.
     */
    private TextView getNoticeInfoTextView() {
        if(infoNotice_TV == null) {
            infoNotice_TV = new TextView(view.activity);
            infoNotice_TV.setTag("Notice_info_TV");
            Drawable d = WidgetBackgroundUtil.getRadiusBackground(10, 10, 0xffebebe4);
            infoNotice_TV.setBackgroundDrawable(d);
            infoNotice_TV.setTextSize(32);
            infoNotice_TV.setSingleLine(true);
            infoNotice_TV.setClickable(false);
            infoNotice_TV.setDrawingCacheEnabled(false);
            infoNotice_TV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return infoNotice_TV;
    }

    /**
     * Posted with a delay by showPlayerStatusInfo and cancelled by the next call, so only the
     * timer of the latest message hides the label.
     */
    private Runnable mHidePlayerStatusInfoRunnable = new Runnable() {

        @Override
        public void run() {
            TextView  textview = getNoticeInfoTextView();
            if(textview != null) {
                textview.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Shows text in the notice label over the video for time milliseconds, or until
     * hidePlayerStatusInfo when time is 0 or less. Skipped while the container does not exist.
     */
    public void showPlayerStatusInfo(final String info, final int time) {
        if(getVideoViewLayout() == null) {
            return;
        }

        // A container that is laid out but smaller than 200 by 100 counts as too small for the
        // label, so 180 by 90 is skipped; a 0 by 0 size before layout does not skip.
        if(getVideoViewLayout().getWidth() > 0 && getVideoViewLayout().getWidth() < 200 &&
                getVideoViewLayout().getHeight() > 0 && getVideoViewLayout().getHeight() < 100) {
            return;
        }

        // Cancelled before the new text appears so that a pending hide from an earlier message
        // cannot cut the new one short.
        view.activity.uiHandler.removeCallbacks(mHidePlayerStatusInfoRunnable);
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	System.out.println("++showPlayerStatusInfo "+info +" "+time);
                TextView textv = getNoticeInfoTextView();
                textv.setVisibility(View.VISIBLE);
                textv.setText(info);
                textv.setVisibility(View.VISIBLE);
                textv.invalidate();
            }
        });
        if(time > 0) {
            view.activity.uiHandler.postDelayed(mHidePlayerStatusInfoRunnable, time);
        }
    }

    /**
     * Hides the label on the UI thread; a delayed hide that is still pending stays scheduled.
     */
    public void hidePlayerStatusInfo() {
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView textv = getNoticeInfoTextView();
                textv.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Plain accessor; unlike the four-argument overload it never builds or places the container,
     * and it is null before the first setLocation or setFullScreen and after release.
     */
    private ViewGroup getVideoViewLayout() {
        return videoLayout;
    }

    /**
     * Leaves full-screen mode and places the player at the given pixel box. The flags are cleared
     * at once on the calling thread, while the container work is posted to the UI thread.
     */
    public void setLocation(final int width, final int height, final int x, final int y) {

        mTouchFlag = false;
        mKeydown = false;
        log("setLocation: width:height:x:y" + width + ":" + height+":"+x+":"+y);

        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup vl = getVideoViewLayout(width, height, x, y);
                if(vl == null) {
                    Log.d(VTAG,"getVideoViewLayout return null");
                    return;
                }

                vl.setVisibility(View.VISIBLE);
                // Added to the activity's absolute layout only when it has no parent; stop and
                // release later remove it from that layout.
                if (vl.getParent() == null) {
                    view.activity.abs_layout.addView(vl);
                }
            }
        });
    }

    /**
     * Enters full-screen mode: sets the flags so the next touch or key press restores the
     * getDensity box, then fills the parent at the origin through the -1 match-parent size.
     */
    public void setFullScreen() {
        mTouchFlag = true;
        mKeydown = true;

        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup vl = getVideoViewLayout(-1, -1, 0, 0);
                if(vl == null) {
                    Log.d(VTAG,"getVideoViewLayout return null");
                    return;
                }
                vl.setVisibility(View.VISIBLE);
                if (vl.getParent() == null) {
                    view.activity.abs_layout.addView(vl);
                }
            }
        });
    }

    /**
     * Visibility and playback go together here: showing starts playback, and hiding pauses it and
     * takes the view out of layout with GONE. Builds the view if it is missing.
     */
    public void setVisible(final boolean visible) {
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PrisavoVideoView vv = getVideoView();
                if(visible) {
                    vv.start();
                    vv.setVisibility(View.VISIBLE);
                }
                else {
                    vv.pause();
                    vv.setVisibility(View.GONE);
                }
                vv.invalidate();
            }
        });
    }

    /**
     * Replaces the playlist with one parsed from url and loads its first part. Index, played time,
     * duration and track list are reset first, so track queries report nothing until the next
     * onPrepared. The string needs at least one usable entry, since getTrueUrl reads entry 0.
     */
    @Override
    public void setDataSource(String url) {
        mIndex = 0;
        mPlayedTime = 0;
        mDuration = -1;
        trackInfoList = null;

        String playedUrl = getTrueUrl(url);
        log("In VideoPlayer ,the datasource is :" + url + " : playedUrl is " + playedUrl);
        setDataSourceInner(playedUrl);
    }

    /**
     * Subtitle file urls queued by addSubtitle; onPrepared attaches them to the source being
     * prepared and then clears the list, so they apply to the next prepared source only.
     */
    public ArrayList<String> subtitleUrlList = new ArrayList<String>();

    public void addSubtitle(String subtitleurl) {
        log("addsubtitle: " + subtitleurl);
        subtitleUrlList.add(subtitleurl);
        log("subtitleUrlList: " + subtitleUrlList.size() + " for " +  subtitleUrlList);
    }

    /**
     * Reloads curPlayingUrl without touching urls or mIndex, and does nothing while no url is set.
     */
    private void rePlayVideo() {

        log("rePlayVideo ...");
        if (curPlayingUrl==null || "".equals(curPlayingUrl)) {
            return;
        }else {
            log("rePlayVideo .....");
            setDataSourceInner(curPlayingUrl);
        }
    }

    /**
     * When on, urls of the playlist/play.m3u8 form get a fresh random session parameter on every
     * load, including reopens after stalls or errors.
     */
    boolean usePsidMode = false;
    public void setPsidMode(boolean enable) {
        usePsidMode = enable;
    }

    /**
     * Records the url at once, then hops to the UI thread to make sure the view exists, and from
     * there posts setVideoPath to the player thread. Without a page view or activity only the url
     * is recorded.
     */
    private void setDataSourceInner(final String uri) {
        log("setDataSource before play : setDataSourceInner: " + uri );
        curPlayingUrl = uri;
        if (view != null && view.activity != null) {
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Bumping the generation counter makes a delayed clear from an earlier release
                    // skip, so it cannot null the view this load is about to use.
                    mReleaseCount++;
                    // Built here on the UI thread if release had dropped the previous view; held
                    // in a final local so the player-thread task uses this exact instance.
                    final PrisavoVideoView playerView = getVideoView();
                    mPlayerHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            log("In Player Thread, start running setVideoPath : [" + playerView + "] " + uri);
                            if(playerView != null) {
                                if(usePsidMode && uri.contains("playlist/play.m3u8?")) {
                                    // insert a random 7-digit session id into the playlist query
                                    int pid = (int)Math.floor(1000000 + Math.random() * (9999999 - 1000000));
                                    // For a url containing playlist/play.m3u8?a=1 and pid 1234567,
                                    // the result contains playlist/play.m3u8?psid=1234567&a=1,
                                    // with the original query after the new parameter; pid ranges
                                    // from 1000000 to 9999998.
                                    String playUrl = uri.replace("playlist/play.m3u8?", "playlist/play.m3u8?psid="+pid +"&");
                                    log("VideoPlayer play the session url : " + playUrl);
                                    playerView.setVideoPath(playUrl);
                                }
                                else {
                                    log("In Player Thread, start running setVideoPath : 2 " + uri );
                                    playerView.setVideoPath(uri);
                                }
                            }
                            else {
                                log("videoplayer is null, may the videoplayer has closed!");
                            }
                        }
                    });
                }
            });
        }
    }

    private void resetVideoPlayerGlobDate() {

        curVolumeIndex = 0;
        mIndex = 0;
        mPlayedTime = 0;
        mPosition = 0;
        urls = null;
        curPlayingUrl = null;
    }

    private void resetVideoPlayerUI() {
        abLayoutParams = null;
        videoView = null;
        videoLayout = null;
        infoNotice_TV = null;
    }

    /**
     * Stops playback, hides the view and detaches the container from the activity layout, but
     * keeps the view object for reuse by a later setDataSource. With an activity this runs on the
     * UI thread; without one it stops the view directly on the calling thread.
     */
    @Override
    public void stop() {
        if(view != null && view.activity!=null) {
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    log("In Player Thread, stop running start");

                    // Cancelled first so that a pending check cannot reopen the url after the
                    // stop.
                    handler.removeCallbacks(checkFreezeRunnable);
                    if (videoView != null) {

                        Log.i("wae", "player stoping! for videoview is null : ");
                        videoView.stopPlayback();
                        videoView.setVisibility(View.GONE);
                    }
                    Log.i("wae", "player stopped!!!!");
                    view.activity.abs_layout.removeView(getVideoViewLayout());

                }
            });
        } else {
            log("view is null or view.activity is null!");
            if(videoView != null) {
                Log.i("wae", "player stoping! for view is null : ");
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
            }
            Log.i("wae","player stoping! videoview is : "+videoView);
        }
    }

    /**
     * Pauses on the UI thread and stops stall checking at once on the calling thread, instead of
     * waiting for the next check to find the view not playing. Does nothing without a page view or
     * activity.
     */
    @Override
    public void pause() {
        if(view != null && view.activity!=null) {
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getVideoView().pause();
                }
            });
            stopFreezeChecker();
        }

    }

    /**
     * Delegates to start, so it also restarts stall checking.
     */
    @Override
    public void resume() {

        start();
    }

    /**
     * No-op; readiness is reported by onPreparedListener as the Prepared message once the view has
     * prepared the source.
     */
    @Override
    public void prepare() {

        log("prepare needn't ");
    }



    @Override
    public void prepareAsync() {
        log("prepareAsync needn't ");
    }

    /**
     * Reads the view on the calling thread; false when no view exists.
     */
    @Override
    public boolean isPlaying() {
        if (videoView == null)
            return false;
        return videoView.isPlaying();
    }

    /**
     * Answers with a GetStatus message of Playing or Stopped rather than a return value. The check
     * runs on the UI thread, where videoView is tested again because release may have cleared it
     * in between; with bDisableCheckStatus set, no message is sent at all.
     */
    public void checkStatus(){
        if (bDisableCheckStatus) {
            return;
        }
        if(view != null && view.activity!=null && videoView != null){
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (videoView == null) {
                        MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                    } else {
                        if (videoView.isPlaying()) {
                            MessageManager.sendMessage(view, objectId, "GetStatus", "Playing");
                        } else {
                            MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                        }
                    }
                }

            });
        }else{
            MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
        }
    }

    /**
     * True as soon as a page view is attached; it says nothing about whether a source is loaded.
     */
    public boolean isReady() {
        if (view!=null) {
            return true;
        }
        return false;
    }

    /**
     * Each of these capability queries builds the view if it is missing and delegates to it.
     */
    @Override
    public boolean canPause() {

        return getVideoView().canPause();
    }

    @Override
    public boolean canSeekBackward() {

        return getVideoView().canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {

        return getVideoView().canSeekForward();
    }

    /**
     * Returns the position in milliseconds and caches it in mPosition; gives -1 when no view
     * exists or the view throws.
     */
    @Override
    public int getCurrentPosition() {

        if (videoView!=null) {
            try {
                mPosition = videoView.getCurrentPosition();
                return mPosition;
            }catch (Exception e) {

            }
        }

        return -1;
    }

    /**
     * Posted to the front of the UI queue so it runs before other pending UI work; sends
     * ShowPlayingInfo with JSON such as {"CURRENT_POSITION":5000,"DURATION":120000}, followed by
     * the caller's type and argument.
     */
    public void notifyPlayingInfo(final String type, final String args1) {
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("CURRENT_POSITION", getCurrentPosition());
                    json.put("DURATION", getDuration());
                    MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", json.toString(), type, args1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Returns -1 without a playlist. A single part asks the view for its real duration; several
     * parts sum the stored times, so unprepared parts count with their parsed or zero time, e.g.
     * stored times 30000, 0 and 60000 give 90000.
     */
    @Override
    public int getDuration() {
        if(urls == null)
            return -1;
        if(urls.size() == 0)
            return -1;

        if(this.urls != null && this.urls.size() == 1) {
            PrisavoVideoView vv = getVideoView();
            return vv.getDuration();
        }

        int duration = 0;

        Iterator<VideoAttr> iterator = urls.iterator();
        while (iterator.hasNext()) {
            VideoPlayerOld.VideoAttr attr = iterator
                    .next();

            int dur = attr.time;
            duration += dur;
        }

        return duration;
    }


    @Override
    public int getCurrentIndex() {

        return mIndex;
    }

    /**
     * Needs a playlist, so setDataSource must have run first.
     */
    @Override
    public int getTotalParts() {

        return urls.size();
    }

    @Override
    public boolean isLooping() {

        return getVideoView().isLooping();
    }

    /**
     * Posted to the player thread and ignored if no view exists when the task runs.
     */
    @Override
    @Deprecated
    public void setLooping(final boolean looping) {

        mPlayerHandler.post(new Runnable() {

            @Override
            public void run() {
                if(videoView != null)
                    videoView.setLooping(looping);
            }
        });
    }

    /**
     * Always 0; buffering progress reaches the page through BufferingUpdate messages instead.
     */
    @Override
    public int getBufferPercentage() {
        log("getBufferPercentage is unimplemented ");
        return 0;
    }



    /**
     * Current index of the device's music stream, not a percentage; 0 when there is no activity.
     */
    @Override
    public int getVolume() {
        if(view != null && view.activity!=null) {
            AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    @Override
    public int getMaxVolume() {
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Steps the music stream by one index without showing the system volume UI; this method does
     * no clamping itself.
     */
    @Override
    public void turnUpVolume() {
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() + 1, 0);
    }

    @Override
    public void turnDownVolume() {
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() - 1, 0);

    }

    /**
     * Clamps to the range from 0 to the stream maximum before applying; with a maximum of 15, 20
     * becomes 15 and -3 becomes 0.
     */
    public void setVolume(int index) {
        if( index>getMaxVolume() ){
            index = getMaxVolume();
        }else if(index < 0){
            index = 0;
        }
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    /**
     * Maps a 0 to 100 value onto stream indices with integer division: with a maximum of 15, 50
     * sets 7 and 100 sets 15. Negative input is treated as 0.
     */
    public void setVolumeWithPercentage(int precentage) {
        if( precentage>precentage ){
            precentage = getMaxVolume();
        }else if(precentage < 0){
            precentage = 0;
        }
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, precentage * getMaxVolume() / 100, 0);
    }

    /**
     * Remembers the current index in curVolumeIndex, then sets the stream to 0 and mutes it;
     * setSoundOn undoes both.
     */
    public void setSoundOff() {
        curVolumeIndex = getVolume();
        AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Acts only when the stream is at 0: restores the index saved by setSoundOff, or 9 if none was
     * saved, and unmutes. A volume turned off at 6 comes back at 6.
     */
    public void setSoundOn() {
        int index = getVolume();
        if (index == 0) {
            if(curVolumeIndex == 0)
                curVolumeIndex = 9;
            AudioManager mAudioManager = (AudioManager)view.activity.application.audioManager;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolumeIndex, 0);
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Queues the seek on the player thread, where SeekRunnable clamps it; onSeekCompleteListener
     * reports completion as SeekCompletion.
     */
    @Override
    public void seekTo(int msec) {
        log("In Js Thread, start running seekTo"+msec);
        mPlayerHandler.post(new SeekRunnable(msec));
    }

    /**
     * With several parts, loads and starts the next one while any remain; after the last part
     * mIndex equals urls.size(). Completion goes to the page after every part, not only the last.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            log("onCompletion ...");

            // Needs a playlist from setDataSource; with three parts, finishing part 0 sets mIndex
            // to 1 and mPlayedTime to the duration of part 0.
            mIndex++;
            if(urls.size() > 1) {
                if(mIndex < urls.size()) {
                    measumePlayedTime();
                    setDataSourceInner( urls.get(mIndex).path );
                    start();
                }
            }
            MessageManager.sendMessage(view, objectId, "Completion", curPlayingUrl);
        }
    };

    /**
     * Duration in ms reported by the last prepare; -1 after setDataSource until the next
     * onPrepared.
     */
    int mDuration = -1;

    /**
     * Track list of the last prepared source, or null; every track lookup method treats null and
     * empty the same way.
     */
    MediaPlayer.TrackInfo[] trackInfoList = null;
    /**
     * Runs each time a source becomes ready, reopened ones included: starts stall checking, wires
     * the seek and info listeners, attaches queued subtitles, records the part's real duration,
     * reads tracks if enabled, and finally sends Prepared with url, duration and stream volume.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        /** Called when the media file is ready for playback. */
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(mp == null)
            {
                return;
            }

            startFreezeChecker();

            mp.setOnSeekCompleteListener(onSeekCompleteListener);
            log("onPrepared set onInfoListener");
            mp.setOnInfoListener(onInfoListener);


            log("onPrepared check subtitleUrlList: " + subtitleUrlList.size() + " for " +  subtitleUrlList);
            for(int i =0;i<subtitleUrlList.size();i++) {
                String url = subtitleUrlList.get(i);
                log("onPrepared to add subtitle " + url);
                try {
                    // Each queued file is added as SubRip; a file that fails is logged and skipped
                    // without stopping the others.
                    mp.addTimedTextSource(view.activity, Uri.parse(url), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);

                }catch(IllegalArgumentException e) {
                    log("addTimedTextSource meet : " + e.getLocalizedMessage());
                }catch(IllegalStateException e) {
                    log("addTimedTextSource meet : " + e.getLocalizedMessage());
                }catch(IOException e) {
                    log("addTimedTextSource meet : " + e.getLocalizedMessage());

                }

            }
            // Cleared even when some files failed, so they are not tried again on the next
            // prepare.
            subtitleUrlList.clear();

            if(urls != null) {
                // Pulls an index beyond the list back to the last part; an index equal to the
                // size, as left by the last completion, stays and is skipped by the guard below.
                if (mIndex > urls.size()) {
                    mIndex = urls.size() - 1;
                }

                // The real duration replaces the parsed one for the current part, so getDuration
                // and measumePlayedTime use prepared values from then on; a reported 0 keeps the
                // parsed time.
                mDuration = mp.getDuration();
                if(mDuration != 0){
                    if(mIndex < urls.size())
                        urls.get(mIndex).time = mp.getDuration();
                }

                trackInfoList = null;
                // Track info and subtitle forwarding are set up only with the global extra tracker
                // setting on; otherwise trackInfoList stays null.
                if(WaeSettings.s().enableExtraMediaTracker) {
                    try {
                        trackInfoList = mp.getTrackInfo();
                    }catch(Exception e) {
                        log("getTrackInfo meet " + e.getLocalizedMessage());
                    }
                    log("onPrepared set trackinfolist " + trackInfoList);
                    // Forwards the text of each subtitle cue to the page as UpdateSubtitle; the
                    // bounds are only logged.
                    mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                        @Override
                        public void onTimedText(MediaPlayer mp, TimedText text) {
                            if(text == null) {
                                return;
                            }

                            if(text.getBounds() != null) {
                                log("onTimedText UpdateSubtitle rect = " + text.getBounds().toShortString());
                            }
                            log("onTimedText UpdateSubtitle text = " + text.getText());
                            MessageManager.sendMessage(view, objectId, "UpdateSubtitle",
                                    text.getText()
                            );

                        }
                    });

                    if(logEnabled ==1 && trackInfoList != null) {
                            for (int i = 0; i < trackInfoList.length; i++) {
                                MediaPlayer.TrackInfo info = trackInfoList[i];
                                log("trackinfo " + i + " : " + info.getLanguage() + ":" + info.getTrackType());
                            }
                    }
                }
            }

            // When set, playback pauses 10 ms after prepare and starts again 2 seconds later, both
            // through the UI handler.
            if(bPauseWhenPrepare)
            {
                view.activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pause();
                    }
                }, 10);
                view.activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, 2000);
            }

            MessageManager.sendMessage(view, objectId, "Prepared", curPlayingUrl, mDuration, getVolume());
        }
    };

    /**
     * Reports the seek and restarts stall checking with a 100 ms first check; the stall count and
     * the last position are not reset here.
     */
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer arg0) {
            MessageManager.sendMessage(view, objectId, "SeekCompletion", curPlayingUrl);
            startFreezeChecker();

        }
    };

    /**
     * Errors are counted across retries. With maxErrorCount 1, the first error reopens the same
     * url and the second reports Error to the page, stops playback and resets the count. While the
     * page is there, returning true keeps MediaPlayer from also raising onCompletion.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            recordErrorCount ++;
            log("play error " + what + " retry " + recordErrorCount + " : view " + String.valueOf(view) + " : vidwoView " + String.valueOf(videoView));
            // Without a page view the error is not retried: the view, or the bare MediaPlayer when
            // no view exists, is stopped, and false is returned.
            if(view == null) {
                if(videoView != null) {
                    log("play error stop with video view: " + String.valueOf(videoView));
                    videoView.stopPlayback();
                }
                else {
                    log("play error videoViewis null , mp " + String.valueOf(mp));
                    mp.setLooping(false);
                    mp.stop();
                    mp.release();
                }
                return false;
            }
            if(recordErrorCount > maxErrorCount){
                //notify error
                log("play error more then " + maxErrorCount + " will finish the video , in view " + String.valueOf(view) + " : " + objectId);

                MessageManager.sendMessage(view, objectId, "Error", curPlayingUrl);
                recordErrorCount = 0;
                if(videoView != null) {
                    log("play error stop with video view: " + String.valueOf(videoView) + " : maxErrorCount " + maxErrorCount);
                    videoView.stopPlayback();
                }
            }
            else{
                //replay
                stopFreezeChecker();
                // Stall checking is halted before the reopen so that the checker and this path do
                // not both reload the url.
                rePlayVideo();
            }
            return true;
        }
    };

    /**
     * Turns selected info codes into page messages: rendering start as RenderStart, lagging as
     * Lagging, and buffering start and end as BufferingUpdate with 0 and 100. Other codes are only
     * logged, and returning false marks every code as not handled here.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            log("VideoPlayer OnInfoListener onInfo: " + what +  " : extra: " + extra);
            switch(what){
                case 3: {
                    log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_RENDERING_START " + what + " : extra: " + extra);
                    MessageManager.sendMessage(view, objectId, "RenderStart", curPlayingUrl, "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                }

                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                    log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_TRACK_LAGGING " + what + " : extra: " + extra);
                    MessageManager.sendMessage(view, objectId, "Lagging", curPlayingUrl, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                }

                case 701: // MEDIA_INFO_BUFFERING_START
                {
                    log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_START " + what + " : extra: " + extra);
                    MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, 0, "MEDIA_INFO_BUFFERING_START");
                    break;
                }
                case 702: // MEDIA_INFO_BUFFERING_END
                {
                    log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_END " + what + " : extra: " + extra);
                    MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, 100, "MEDIA_INFO_BUFFERING_END");
                    break;
                }
                case 802://MEDIA_INFO_METADATA_UPDATE
                {
                    log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_METADATA_UPDATE " + what + " : extra: " + extra);
                    break;
                }
                default:
                    log("VideoPlayer OnInfoListener onInfo: what " + what + " : extra: " + extra);
                    break;
            }

            return false;
        }
    };

    private void setProcess(int percent) {
    }

    /**
     * Time of the last throttled BufferingUpdate; messages sent through the above-90 path do not
     * move it.
     */
    private long preBufferingUpdateTime = 0;

    /**
     * Sends buffering percentages only with enable_onBufferingUpdate on, at most one per second,
     * except that values above 90 always go through. Updates at 0 ms (40%), 500 ms (60%) and 600
     * ms (95%) send the first and the last, and the next regular one can go out after 1000 ms.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if(enable_onBufferingUpdate == false) {
                return;
            }

            log("VideoPlayer onBufferingUpdate percent: " + percent);

            setProcess(percent);
            if(System.currentTimeMillis() - preBufferingUpdateTime > 1000) {
                MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, percent, "onBufferingUpdate");
                preBufferingUpdateTime = System.currentTimeMillis();
            } else {
                if(percent > 90 ) {
                    MessageManager.sendMessage(view, objectId, "BufferingUpdate", curPlayingUrl, percent, "onBufferingUpdate");
                }
            }

        }
    };

    /**
     * getVideoView already attaches this listener when it creates a view; without a view this call
     * only logs.
     */
    @Override
    public void setOnCompletionListener() {

        System.out.println("setOnCompletionListener");
        if (videoView!=null) {
            videoView.setOnCompletionListener(onCompletionListener);
        } else {
            log("when call setOnCompletionListener,find the videoview is null  ");
        }
    }

    /**
     * Called by getVideoView for each new view; without a view it only logs.
     */
    public void setOnBufferingUpdateListener() {

        if (videoView!=null && onBufferingUpdateListener != null) {
            videoView.addOnBufferingUpdateListener(onBufferingUpdateListener);
        } else {
            log("when call setOnBufferingUpdateListener,find the videoview is null  ");
        }
    }

    /**
     * Posted to the player thread; it attaches the handler again after release removed it,
     * provided a view exists when the task runs.
     */
    @Override
    public void setOnErrorListener() {
        mPlayerHandler.post(new Runnable() {

            @Override
            public void run() {
                if(videoView != null)
                    videoView.setOnErrorListener(onErrorListener);
            }
        });
    }

    private void toastInfo(final String str) {
        view.activity.uiHandler.post(new Runnable() {

            @Override
            public void run() {
                MyToast.makeText(view.activity, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps 1 to 6 onto the view's scale types in the order shown; any other value leaves the scale
     * as it is. Builds the view if it is missing.
     */
    public void setVideoViewScale(int type) {
        switch(type)
        {
            case 1:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.FILLSCREEN);
                break;
            case 2:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.AUTO);
                break;
            case 3:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H10);
                break;
            case 4:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H9);
                break;
            case 5:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W4H3);
                break;
            case 6:
                getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.WIDTH);
                break;
            default:break;

        }

    }

    /**
     * A single part is seeked within; with several parts, playback jumps to the part whose equal
     * share of 0 to 100 holds the value and plays it from its start, with no offset inside that
     * part.
     */
    @Override
    public void seekToWithPercentage(int precentage) {
        log(" seekToWithPercentage in Js Thread , start running . precentage" + precentage);
        try {
            if (urls != null) {
                int size = urls.size();
                if (size == 1) {
                    log(" seekToWithPercentage video_player getDuration:" + getDuration());
                    // With a duration of 120000 ms, 25 gives 30000 ms.
                    int msec = getDuration() * precentage / 100;
                    log("seekToWithPercentage video_player seekIndex: " + msec);
                    seekTo(msec);
                    measumePlayedTime();
                    start();
                }else {
                    // 100 counts as the end of the list: the index moves to the last part and
                    // Completion is sent without loading anything.
                    if (precentage==100){//when the index is the last
                        mIndex = size-1;
                        measumePlayedTime();
                        MessageManager.sendMessage(view, objectId, "Completion", curPlayingUrl);
                        return;
                    }
                    // Each part covers 100/size percent; with four parts, 60 fails 25 and 50 and
                    // first passes 75, selecting index 2. Values above 100 match no slice and
                    // change nothing.
                    for (int i = 1; i <= size; i++) {
                        int per = 100 * i / size;
                        if (precentage < per) {
                            mIndex = i - 1;
                            measumePlayedTime();

                            String currentUrl = urls.get(mIndex).path;

                            setDataSourceInner(currentUrl);

                            start();
                            break;
                        }
                    }
                }
            }
        } finally {
            log(" seekToWithPercentage in Js Thread , end running . mIndex:" +mIndex);
        }




    }


    /**
     * One playlist entry: url and duration in milliseconds, 0 while unknown until the part is
     * prepared.
     */
    private static class VideoAttr {
        private String path;
        private int time;

        /**
         * Formats as the duration in ms, a comma and the path, plus a newline; getPlayList joins
         * these, so its times are milliseconds while the parsed input gives seconds.
         */
        @Override
        public String toString() {
            return time + "," + path + "\n";
        }

        public VideoAttr(String path, int time) {
            super();
            this.path = path;
            this.time = time;
        }
    }




    /**
     * Null when there is no playlist or it is empty; otherwise one line per part, e.g. 30000,a.mp4
     * then 45000,b.mp4.
     */
    @Override
    public String getPlayList() {

        if(urls == null || urls.isEmpty())
            return null;

        StringBuilder sb = new StringBuilder();
        for(VideoAttr attr : urls){
            sb.append(attr.toString());
        }

        return sb.toString();
    }

    /**
     * Jumps to the given part from its start; the index must lie within urls, which setDataSource
     * creates.
     */
    @Override
    public void play(int index) {

        mIndex = index;
        measumePlayedTime();

        log("play " + index + " setDataSourceInner ...");
        setDataSourceInner(urls.get(mIndex).path);


        start();
    }

    /**
     * Inserts a part with unknown duration 0 into the current list, which must already exist;
     * inserting before mIndex does not shift mIndex.
     */
    @Override
    public void addPlayItem(int index, String path) {

        urls.add(index, new VideoAttr(path, 0));
    }

    /**
     * Adds a part at the end with duration 0; onCompletion reaches it when the list has more than
     * one part.
     */
    @Override
    public void appendPlayItem(String path) {

        urls.add(new VideoAttr(path, 0));
    }

    /**
     * Not supported; it only logs an error.
     */
    @Override
    public void exec(String... args) {
        Log.e("wae", "function VideoPlayer.exec isn't implemented  ");

    }

    /**
     * Hides the view, which also stops playback if it is running, and cancels stall checks before
     * the base cleanup runs.
     */
    @Override
    public void destory() {
        log("destory VideoPlayer ");
        hide();
        handler.removeCallbacks(checkFreezeRunnable);
        log("destory VideoPlayer 1 ");
        super.destory();
        log("destory VideoPlayer over!! " + videoView);
    }

    /**
     * Replaces urls with the parsed list and returns the first part's url; a blank string, or one
     * with no usable line, leaves no entry 0 to read.
     */
    private String getTrueUrl(String path){
        urls = getVideoVariableList(path);
        return urls.get(0).path;
    }

    /**
     * Parses the source string. If it contains any comma, every line must be seconds and url
     * joined by one comma; otherwise each non-blank line is a url with duration 0. Lines may be
     * separated by real newlines or by the two characters backslash and n.
     */
    private static List<VideoAttr> getVideoVariableList(String str) {
        List<VideoAttr> urls = null;
        if (str != null) {
            str = str.trim();

            if (str.equals("")) {
                return null;
            }
            if (str.indexOf(",") != -1) {
                // The regex matches a literal backslash followed by n; both splits are tried and
                // the one with more pieces wins, so either separator works but a mix of both does
                // not.
                String[] arrStr = str.split("\\\\n");

                String[] arrStr2 = str.split("\n");
                if (arrStr2.length > arrStr.length) {
                    arrStr = arrStr2;
                }

                if (arrStr.length == 0) {
                    return null;
                }
                urls = new ArrayList<VideoAttr>();
                /*
                 * 视频时长（秒）， 视频地址
				 */
                int strLen = arrStr.length;
                VideoAttr val = null;
                for (int i = 0; i < strLen; i++) {
                    String curStr = arrStr[i].trim();
                    String[] ss = curStr.split(",");
                    // A line with no comma or with more than two fields is skipped, which also
                    // drops urls that contain a comma.
                    if (ss.length != 2) {
                        continue;
                    }

                    if (ss[1].trim().equals("")) {
                        continue;
                    }

                    String timestr = ss[0].trim();
                    String url = ss[1].trim();
                    if (!timestr.equals("") && !url.equals("")) {

                        float cft = Float.parseFloat(timestr);
                        // The cast applies before the multiplication, so fractions are dropped:
                        // 12.7 becomes 12000 ms and 30 becomes 30000 ms. A time that is not a
                        // number throws NumberFormatException.
                        int time = (int) (cft) * 1000;
                        val = new VideoAttr(url, time);
                        urls.add(val);
                    }

                }
            } else {
                // 没有时间配置，每行一个视频地址
                String[] arrStr = str.split("\\\\n");
                String[] arrStr2 = str.split("\n");
                if (arrStr2.length > arrStr.length) {
                    arrStr = arrStr2;
                }
                if (arrStr.length == 0) {
                    return null;
                }
                urls = new ArrayList<VideoAttr>();
                // Blank lines are dropped and entries keep their order.
                for (String url : arrStr) {
                    url = url.trim();
                    if (!url.equals("")) {
                        urls.add(new VideoAttr(url, 0));
                    }
                }
            }
        }

        return urls;
    }

    /**
     * Generation counter shared by release and setDataSourceInner, both of which change it only
     * from UI-thread tasks.
     */
    private int mReleaseCount = 0;

    /**
     * Work on views runs on the UI thread. The delayed clear makes sure fields filled again by UI
     * tasks still in the queue are dropped a second later, unless a new source was set since.
     */
    @Override
    public void release() {
        if(view != null&& view.activity != null){
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Each release takes the next generation number, which the delayed clear below
                    // compares against.
                    final int releaseCount = ++mReleaseCount;
                    if (videoView != null) {
                        videoView.stopPlayback();
                        // The error listener is removed so that an error from the stopping player
                        // is not retried; setOnErrorListener puts it back.
                        videoView.setOnErrorListener(null);
                    }

                    // Detached before the fields are cleared, since getVideoViewLayout returns
                    // null afterwards.
                    view.activity.abs_layout.removeView(getVideoViewLayout());

                    if (videoView != null) {
                        videoView.setVisibility(View.GONE);
                        videoView = null;
                    }
                    if (infoNotice_TV != null) {
                        infoNotice_TV.setVisibility(View.GONE);
                        infoNotice_TV = null;
                    }
                    if(videoLayout != null) {
                        videoLayout.setVisibility(View.GONE);
                        videoLayout = null;
                    }

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (releaseCount != mReleaseCount) {
                                return;
                            }
                            videoView = null;
                            videoLayout = null;
                            infoNotice_TV = null;
                        }
                    },1000);
                }
            });
        } else {
            // Without an activity nothing is stopped or detached; the views are only hidden and
            // their references dropped.
            log("view is null or view.activity is null!");
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
                videoView = null;
            }
            if (infoNotice_TV != null) {
                infoNotice_TV.setVisibility(View.GONE);
                infoNotice_TV = null;
            }
            if(videoLayout != null) {
                videoLayout.setVisibility(View.GONE);
                videoLayout = null;
            }
        }

    }

    /**
     * Makes both view and container visible again on the UI thread, and does nothing unless both
     * exist; playback is not restarted.
     */
    public void show() {

        if(videoView == null)
            return;
        if(videoLayout != null) {
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.invalidate();
                    videoLayout.setVisibility(View.VISIBLE);
                    videoLayout.invalidate();
                }
            });
        }

    }

    /**
     * Hides view and container on the UI thread and stops playback if it is running; does nothing
     * without both a view and a container.
     */
    public void hide() {

        Log.i("VideoPlayer","Video Player Hide, videoview is "+videoView+":"+videoLayout);

        if(videoView == null)
        {
            return;
        }

        if(videoLayout != null) {
            view.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Checked again because release may clear the view between posting and
                    // running.
                    if(videoView==null){
                        return;
                    }
                    Log.i("VideoPlayer", "Video Player Hide, videoview hide first! ");
                    videoView.setVisibility(View.INVISIBLE);
                    videoView.invalidate();
                    videoLayout.setVisibility(View.INVISIBLE);
                    videoLayout.invalidate();

                    if(videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }

                }
            });
        }

    }

    /**
     * Sets both z-order flags of the view to the same value directly on the calling thread; a
     * no-op without a view.
     */
    public void setOnTop(final boolean onTop) {
    	
    	 Log.d("VideoPlayer","setOnTop: " + onTop);
        if(videoView == null) {
            return;
        }
       
        Log.d("VideoPlayer","setOnTop 2: " + onTop);
        videoView.setZOrderOnTop(onTop);
        videoView.setZOrderMediaOverlay(onTop);
    }

    /**
     * true raises the video view within its container; false raises the page view instead.
     */
    public void bringToFront(final boolean bring_vv) {
        if(videoView == null) {
            return;
        }

        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (bring_vv) {
                    videoView.bringToFront();
                } else {
                    view.bringToFront();
                }

            }
        });

    }
    public void initview() {
    }

    void cleanOKLisener() {
    }

}
