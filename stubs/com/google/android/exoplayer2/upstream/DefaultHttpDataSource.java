// Stand-in for Google ExoPlayer 2 (not served by Maven Central), written from this project's calls
// in jsobject/Media/VideoPlayerNew.java and EVideoPlayer*.java. Only what those files use.
package com.google.android.exoplayer2.upstream;

/**
 * An http data source: carries the User-Agent that SimpleExoPlayer sends with the MediaPlayer
 * request. Made by DefaultHttpDataSourceFactory (the project does not name this class).
 */
public final class DefaultHttpDataSource implements DataSource {

    private final String userAgent;

    /**
     * Unlike ExoPlayer, opens no connection.
     */
    DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
