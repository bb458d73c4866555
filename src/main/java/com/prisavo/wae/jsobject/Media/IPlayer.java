package com.prisavo.wae.jsobject.Media;

/**
 * The control surface of a page's play-list player (VideoPlayerOld): transport, position,
 * volume, looping and the play list of "secs,url" parts.
 */
public interface IPlayer {

    void start();

    void setDataSource(String url);

    void stop();

    void pause();

    void resume();

    void prepare();

    void prepareAsync();

    boolean isPlaying();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getCurrentPosition();

    int getDuration();

    int getCurrentIndex();

    int getTotalParts();

    boolean isLooping();

    void setLooping(boolean looping);

    int getBufferPercentage();

    int getVolume();

    int getMaxVolume();

    void turnUpVolume();

    void turnDownVolume();

    void seekTo(int msec);

    void setOnCompletionListener();

    void setOnErrorListener();

    void seekToWithPercentage(int precentage);

    String getPlayList();

    void play(int index);

    void addPlayItem(int index, String path);

    void appendPlayItem(String path);

    void exec(String... args);

    void release();
}
