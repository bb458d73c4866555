// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream;

/**
 * Bandwidth estimate shared by data sources and track selection. android.media.MediaPlayer
 * measures and adapts by itself, so it holds nothing.
 */
public class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
