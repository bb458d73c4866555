// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream;

/**
 * Where media bytes come from. The stand-in's data sources only carry settings (such as the
 * User-Agent) to SimpleExoPlayer; android.media.MediaPlayer does the reading.
 */
public interface DataSource {

    /** Makes data sources. */
    interface Factory {

        DataSource createDataSource();
    }
}
