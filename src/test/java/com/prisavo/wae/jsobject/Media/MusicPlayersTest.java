package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media.MusicPlayer (MediaPlayer on the page's thread) and Media.MusicPlayer2 (on its own thread, with a timeout). */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayersTest extends MediaPage {

    @Test
    public void musicPlayerPlaysAServedFile() throws Exception {
        MusicPlayer p = create("Media.MusicPlayer");
        p.play(media("song.mp3", 3000));
        // The listeners are set after play but before the 500 ms prepare ends, so the page still
        // gets onPrepared.
        p.setOnPreparedListener();
        p.setOnSeekCompleteListener();
        await("onPrepared(");
        p.start(); // the page's Prepared listener took the place of the auto start
        until(p::isPlaying);
        assertEquals(3000, p.getDuration());
        p.seekTo(1000);
        await("onSeekComplete(");
        // Reading the position after onSeekComplete makes it at least the seek target.
        assertTrue(p.getCurrentPosition() >= 1000);
        p.pause();
        until(() -> !p.isPlaying());
        p.start();
        await("onCompletion(");
        p.play(missing("gone.mp3"));
        await("onError(");
    }

    @Test
    public void musicPlayer2PlaysAServedFileAndTimesOutASlowOne() throws Exception {
        MusicPlayer2 p = create("Media.MusicPlayer2");
        p.setUrl(media("song2.mp3", 4000));
        // MusicPlayer2 starts on its own once prepared, so the test only waits.
        until(() -> p.getDuration() == 4000);
        until(() -> p.getPlaytime() > 0);
        assertTrue(p.isPlaying());
        p.pause();
        until(() -> !p.isPlaying());
        // 6000 ms paused is longer than the 4000 ms file, so no onCompletion may arrive while
        // paused.
        run(6000);
        assertFalse(events.toString().contains("onCompletion("));
        p.start();
        until(p::isPlaying);
        await("onCompletion(");
        assertFalse(p.isPlaying());
        String slow = "http://127.0.0.1:" + server.port() + "/slow.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(4000, 5000));
        // A 1 s timeout against a 5000 ms prepare must end in onError with 'Timeout'.
        p.setTimeout(1);
        p.setUrl(slow);
        await("onError( { arguments : ['Timeout']");
        p.setTimeout(3);
    }
}
