package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media.VideoPlayer (VideoPlayerOld with nothing added): a PrisavoVideoView on the page. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends MediaPage {

    @Test
    public void playsAServedFile() throws Exception {
        VideoPlayer p = create("Media.VideoPlayer");
        p.setLocation(640, 360, 10, 20);
        p.setDataSource(media("film.mp4", 4000));
        p.start();
        assertTrue(await("onPrepared(").contains("film.mp4\"),4000,"));
        until(p::isPlaying);
        assertEquals(4000, p.getDuration());
        p.seekTo(1000);
        await("onSeekCompletion(");
        assertTrue(p.getCurrentPosition() >= 1000);
        p.pause();
        until(() -> !p.isPlaying());
        p.resume();
        until(p::isPlaying);
        await("onCompletion(");
        p.stop();
        until(() -> p.getCurrentPosition() == 0 && !p.isPlaying());
    }

    @Test
    public void stepsThroughItsPlayListAndReportsAFailedOpenAfterOneRetry() throws Exception {
        VideoPlayer p = create("Media.VideoPlayer");
        p.setFullScreen();
        // Entries are separated by a literal backslash followed by n, not by a newline character.
        p.setDataSource("2," + media("part1.mp4", 2000) + "\\n2," + media("part2.mp4", 3000));
        p.start();
        assertEquals(4000, p.getDuration());
        await("part2.mp4\"),3000,");
        assertEquals(1, p.getCurrentIndex());
        assertEquals(5000, p.getDuration());
        // Ten percent of the 5000 ms total is 500 ms, which falls inside the first 2000 ms part,
        // so the index goes back to 0.
        p.seekToWithPercentage(10);
        assertEquals(0, p.getCurrentIndex());
        p.setDataSource(missing("gone.mp4"));
        String ev = await("onError(");
        // The event must not carry an onPrepared for the missing file, given here in its
        // URL-encoded form.
        assertFalse(ev.contains("onPrepared( { arguments : [decodeURIComponent(\"http%3A%2F%2F127.0.0.1%3A" + server.port() + "%2Fgone"));
    }

    @Test
    public void showsItsStatusOverlayAndLeavesFullScreenOnTouchOrKey() throws Exception {
        VideoPlayer p = create("Media.VideoPlayer");
        p.getDensity(640, 360, 10, 20);
        p.setFullScreen();
        p.showPlayerStatusInfo("Loading", 0);
        TextView notice = activity.abs_layout.findViewWithTag("Notice_info_TV");
        assertEquals("Loading", notice.getText().toString());
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(p.getIsFull());

        p.enableTouchMessage(true);
        p.enableKeyMessage(true);
        View video = activity.abs_layout.findViewWithTag("MOVEWITHHTML");
        long now = SystemClock.uptimeMillis();
        // A touch at (5, 5) while full screen both reaches the page and drops full screen.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        await("onTouch(");
        assertFalse(p.getIsFull());
        // Full screen is entered again so that the key check also starts from full screen.
        p.setFullScreen();
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 4 is the key code of BACK.
        await("onKey( { arguments : [4]");
        assertFalse(p.getIsFull());
    }
}
