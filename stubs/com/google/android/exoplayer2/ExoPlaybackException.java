// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2;

/**
 * A playback failure, passed to Player.EventListener.onPlayerError.
 */
public final class ExoPlaybackException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike ExoPlayer's exception, this one records no failure type.
     */
    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
