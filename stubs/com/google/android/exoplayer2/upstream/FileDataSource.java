// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream;

/**
 * Reads a local file; used as the cache-reading source of CacheDataSource. Holds nothing.
 */
public final class FileDataSource implements DataSource {

    /**
     * Reads nothing, unlike ExoPlayer.
     */
    public FileDataSource() {
    }
}
