// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream.cache;

/**
 * Cache eviction rule: keep at most maxBytes, dropping the least recently used first. Holds the size.
 */
public final class LeastRecentlyUsedCacheEvictor {

    private final long maxBytes;

    /**
     * Evicts nothing, unlike ExoPlayer.
     */
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}
