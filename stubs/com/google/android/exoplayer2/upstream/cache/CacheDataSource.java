// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A data source reading through a cache. Holds what it is given; SimpleExoPlayer takes the
 * upstream (network) source from it, and android.media.MediaPlayer reads without caching.
 */
public final class CacheDataSource implements DataSource {

    /** Wait for a cache part another reader is writing. */
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    /** Read from upstream when the cache fails. */
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    /** Type of the listener argument; the project passes null. */
    public interface EventListener {
    }

    private final SimpleCache cache;
    private final DataSource upstream;
    private final DataSource cacheReadDataSource;
    private final CacheDataSink cacheWriteDataSink;
    private final int flags;
    private final EventListener eventListener;

    /**
     * Arguments are only stored; unlike ExoPlayer, nothing reads or writes the cache.
     */
    public CacheDataSource(SimpleCache cache, DataSource upstream, DataSource cacheReadDataSource,
            CacheDataSink cacheWriteDataSink, int flags, EventListener eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheReadDataSource = cacheReadDataSource;
        this.cacheWriteDataSink = cacheWriteDataSink;
        this.flags = flags;
        this.eventListener = eventListener;
    }

    /** The source read when the data is not cached. */
    public DataSource getUpstream() {
        return upstream;
    }
}
