// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.trackselection;

/**
 * A choice among a media's tracks. Only its Factory type is used: MediaPlayer chooses tracks itself.
 */
public interface TrackSelection {

    /** Makes track selections; passed to DefaultTrackSelector. */
    interface Factory {
    }
}
