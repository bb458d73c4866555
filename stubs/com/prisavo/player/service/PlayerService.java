// Stand-in for the player service of the Prisavo player (another app, not available here; also
// shipped as a jar for the embedded player), which BasePrisavoPlayer binds by the action
// com.prisavo.aidl.PLAYERSERVICE or by this class name. Written from the calls in
// BasePrisavoPlayer and MainLayout: a plain service whose IPlayerService binder plays the url it
// is given through android.media.MediaPlayer, on the embedded player's surface when one is shown,
// and tells the registered listeners. Buttons without a screen here (play list, about, aspect
// ratio, previous/next) only log.
package com.prisavo.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;

public class PlayerService extends Service {

    private static final String TAG = "PlayerService";
    /** Fast forward / rewind step. */
    private static final int STEP_MS = 10000;

    // One player per process, as the player app has one screen; shared with the embedded layout.
    private static MediaPlayer player;
    private static boolean prepared;
    private static String playUrl;
    private static SurfaceHolder display;
    private static OnPreparedListener onPrepared;
    private static OnCompletionListener onCompletion;
    private static OnErrorListener onError;
    private static OnDestroyPlayListener onDestroyPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Plays url from its start, replacing what was playing. */
    public static synchronized void play(String url) {
        release();
        playUrl = url;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                synchronized (PlayerService.class) {
                    if (m != player) return;
                    prepared = true;
                    m.start();
                }
                try {
                    if (onPrepared != null) onPrepared.onPrepared();
                } catch (RemoteException e) {
                    Log.w(TAG, "onPrepared: " + e);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                try {
                    if (m == player && onCompletion != null) onCompletion.onCompletion();
                } catch (RemoteException e) {
                    Log.w(TAG, "onCompletion: " + e);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                if (m == player) fail("what=" + what + " extra=" + extra);
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            if (display != null) mp.setDisplay(display);
            mp.prepareAsync();
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /** The embedded player's surface (null when it goes). */
    public static synchronized void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (player != null) player.setDisplay(holder);
    }

    private static synchronized void fail(String why) {
        Log.w(TAG, "cannot play " + playUrl + ": " + why);
        release();
        // Told after the call returns, as the player app answers from its own process: the caller
        // sets its listeners right after start.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onError != null) onError.onError();
                } catch (RemoteException e) {
                    Log.w(TAG, "onError: " + e);
                }
            }
        });
    }

    private static synchronized void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private static void seekBy(int deltaMs) {
        synchronized (PlayerService.class) {
            if (prepared) player.seekTo(Math.max(0, player.getCurrentPosition() + deltaMs));
        }
    }

    private void adjustVolume(int direction) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }

    private final IPlayerService.Stub binder = new IPlayerService.Stub() {

        @Override
        public void start(String url, String playFromName, String playTitle) {
            Log.d(TAG, "start " + url + " from " + playFromName + " title " + playTitle);
            play(url);
        }

        @Override
        public void mImBtnStop() throws RemoteException {
            release();
            if (onDestroyPlay != null) onDestroyPlay.OnDestroyPlay();
        }

        @Override
        public void mPgbPlay(int msec) {
            synchronized (PlayerService.class) {
                if (prepared) player.seekTo(msec);
            }
        }

        @Override
        public void mImBtnSoundSub() {
            adjustVolume(AudioManager.ADJUST_LOWER);
        }

        @Override
        public void mImBtnSoundAdd() {
            adjustVolume(AudioManager.ADJUST_RAISE);
        }

        @Override
        public void mPgbSound(int scale) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, scale, 0);
        }

        @Override
        public void mImBtnFfwd() {
            seekBy(STEP_MS);
        }

        @Override
        public void mImBtnRew() {
            seekBy(-STEP_MS);
        }

        @Override
        public void mImBtnPrev() {
            Log.d(TAG, "prev: no play list here");
        }

        @Override
        public void mImBtnNext() {
            Log.d(TAG, "next: no play list here");
        }

        @Override
        public void mBtnEpgList() {
            Log.d(TAG, "play list: no screen here");
        }

        @Override
        public void mImBtnAbout() {
            Log.d(TAG, "about: no screen here");
        }

        @Override
        public void mImBtnSwitchAspectRatio() {
            Log.d(TAG, "aspect ratio: no screen here");
        }

        @Override
        public void mImBtnSoundYes() {
            adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE);
        }

        /** Pause button: pauses, or plays on when paused. */
        @Override
        public void mImBtnPause() {
            synchronized (PlayerService.class) {
                if (!prepared) return;
                if (player.isPlaying()) player.pause();
                else player.start();
            }
        }

        @Override
        public void mImBtnPauseSecond() {
            synchronized (PlayerService.class) {
                if (prepared && player.isPlaying()) player.pause();
            }
        }

        /** Plays the current url with oldSymbol replaced by newSymbol. */
        @Override
        public void updatePlayPath(String oldSymbol, String newSymbol) {
            if (playUrl != null && oldSymbol != null && newSymbol != null && playUrl.contains(oldSymbol))
                play(playUrl.replace(oldSymbol, newSymbol));
        }

        @Override
        public void setOnPreparedListener(OnPreparedListener l) {
            onPrepared = l;
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener l) {
            onCompletion = l;
        }

        @Override
        public void setOnErrorListener(OnErrorListener l) {
            onError = l;
        }

        @Override
        public void setOnDestroyPlayListener(OnDestroyPlayListener l) {
            onDestroyPlay = l;
        }
    };
}
