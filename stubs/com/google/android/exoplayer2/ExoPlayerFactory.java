// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Builds players.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            TrackSelector trackSelector) {
        // Only the context is used; the extension renderer mode is never read.
        return new SimpleExoPlayer(renderersFactory.context, trackSelector);
    }
}
