// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Media to play: the Uri and the data source factory it was built with. SimpleExoPlayer hands
 * the Uri on to android.media.MediaPlayer and takes request headers from the factory.
 */
public interface MediaSource {

    /**
     * Neither this nor getDataSourceFactory is part of ExoPlayer's MediaSource.
     */
    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
