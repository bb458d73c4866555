// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.source;

/**
 * Type of the listener argument of HlsMediaSource.Factory.createMediaSource. The project always
 * passes null, and the stand-in reports loading only through Player.EventListener, so it is empty.
 */
public interface MediaSourceEventListener {
}
