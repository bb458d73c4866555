// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * A FrameLayout holding a SurfaceView that fills it; the player set on it shows its video there.
 * The stand-in has no on-screen playback controls, so the controller is always hidden.
 */
public class PlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private Player player;
    private PlaybackControlView.VisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) {
        super(context);
        // The video is stretched to fill the view, while ExoPlayer's view keeps its aspect ratio
        // by default.
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the player's video in this view, and takes the surface from the previous player. */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) this.player).setVideoSurfaceView(null);
        }
        this.player = player;
        if (player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) player).setVideoSurfaceView(surfaceView);
        }
    }

    /** Hides the controls; there are none to show, so nothing changes. */
    public void hideController() {
    }

    /** Kept for when the controls' visibility changes, which never happens in the stand-in. */
    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }
}
