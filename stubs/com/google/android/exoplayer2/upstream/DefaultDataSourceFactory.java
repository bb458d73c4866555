// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Holds a context, a bandwidth meter and the factory for network (http) data. Its data sources
 * are those of the network factory: local Uris (file, content, asset) are opened by
 * android.media.MediaPlayer itself.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        this.context = context;
        this.bandwidthMeter = bandwidthMeter;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Unlike ExoPlayer, gives only the network source, not local-Uri reading.
        return baseDataSourceFactory.createDataSource();
    }
}
