// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream.cache;

/**
 * Writes into a cache in pieces of at most maxCacheFileSize bytes. Holds the cache and the size.
 */
public final class CacheDataSink {

    private final SimpleCache cache;
    private final long maxCacheFileSize;

    /**
     * Writes nothing, unlike ExoPlayer.
     */
    public CacheDataSink(SimpleCache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
