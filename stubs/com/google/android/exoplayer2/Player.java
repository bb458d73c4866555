// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2;

/**
 * A player's playback states and its state/error listener. SimpleExoPlayer is the only player.
 */
public interface Player {

    /** No media prepared, or stopped, or failed. */
    int STATE_IDLE = 1;
    /** Media is loading and cannot play from the current position yet. */
    int STATE_BUFFERING = 2;
    /** Media can play from the current position. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    /** Called on the main thread. */
    interface EventListener {

        /** Called when either the play-when-ready flag or the playback state changes. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** Called when playback fails; the player is then in STATE_IDLE. */
        void onPlayerError(ExoPlaybackException error);
    }
}
