// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * A media cache in a directory. Makes the directory and holds the evictor it is given; the stand-in
 * writes no cache (android.media.MediaPlayer reads from the network itself).
 */
public final class SimpleCache {

    private final File cacheDir;
    private final LeastRecentlyUsedCacheEvictor evictor;

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
        // The evictor is kept but never run.
        this.evictor = evictor;
    }
}
