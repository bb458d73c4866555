// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.video;

/**
 * Video events of SimpleExoPlayer, called on the main thread.
 */
public interface VideoListener {

    /** The video's size, from android.media.MediaPlayer (rotation 0, square pixels). */
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** The size of the surface the video is shown on; 0x0 when the surface is gone. */
    void onSurfaceSizeChanged(int width, int height);

    /** The first video frame has been shown. */
    void onRenderedFirstFrame();
}
