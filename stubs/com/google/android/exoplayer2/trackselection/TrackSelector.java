// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.trackselection;

/**
 * Chooses which tracks a player plays; passed to ExoPlayerFactory.newSimpleInstance.
 */
public abstract class TrackSelector {
}
