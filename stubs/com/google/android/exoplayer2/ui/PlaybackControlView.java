// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.ui;

/**
 * Playback controls. Only the listener type is used (by PlayerView.setControllerVisibilityListener).
 */
public final class PlaybackControlView {

    private PlaybackControlView() {
    }

    /** Told when the controls are shown or hidden. */
    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }
}
