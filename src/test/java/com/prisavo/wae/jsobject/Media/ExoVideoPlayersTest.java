package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

/** The players on the ExoPlayer stand-in: VideoPlayerNew, EVideoPlayer, EVideoPlayer1, EVideoPlayero. */
@RunWith(RobolectricTestRunner.class)
public class ExoVideoPlayersTest extends MediaPage {

    /** Calls the object's method as the page does: by name and argument count. */
    private Object call(Object o, String name, Object... args) throws Exception {
        // The first public method with the name and argument count is called. Overloads with equal
        // counts are not told apart.
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(o, args);
        throw new NoSuchMethodException(name);
    }

    private int position(Object p) throws Exception {
        events.clear();
        int ms = ((Number) call(p, "getCurrentPosition")).intValue();
        // Its getCurrentPosition answer is not the position, so the second number of the next
        // onPlay event is used. For "onPlay( { arguments : [6000,3100]" the result is 3100.
        if (p instanceof EVideoPlayer1) // answers with a Play(duration, position) event
            ms = Integer.parseInt(await("onPlay(").replaceAll("(?s).*onPlay\\( \\{ arguments : \\[-?\\d+,(\\d+)\\].*", "$1"));
        return ms;
    }

    @Test
    public void eachPlaysAServedFile() throws Exception {
        for (String name : new String[] {"VideoPlayerNew", "EVideoPlayer", "EVideoPlayer1", "EVideoPlayero"}) {
            Object p = create("Media." + name);
            await("onCreated(");
            events.clear();
            call(p, "setDataSource", media(name + ".mp4", 6000));
            await("onPrepared(");
            // The url reaches the page URL-encoded, followed by 100 percent buffered.
            await("onBufferingUpdate( { arguments : [decodeURIComponent(\"http%3A%2F%2F127.0.0.1%3A" + server.port() + "%2F" + name + ".mp4\"),100,");
            assertTrue(name, (Boolean) call(p, "isPlaying"));
            call(p, "seekTo", 3000);
            // The seek is given 200 ms of device time to land before the position is read.
            run(200);
            assertTrue(name, position(p) >= 3000);
            call(p, "pause");
            until(() -> !isPlaying(p));
            call(p, "start");
            until(() -> isPlaying(p));
            // The 6000 ms file plays to its end from the 3000 ms mark.
            await("onCompletion(");
            call(p, "stop");
            until(() -> !isPlaying(p));
            // After a stop, the same player must take a new source and report its failure.
            call(p, "setDataSource", missing(name + "-gone.mp4"));
            await("onError(");
            call(p, "destory");
        }
    }

    private boolean isPlaying(Object p) {
        try {
            return (Boolean) call(p, "isPlaying");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoPlayerNewAnswersAfterDestroy() throws Exception {
        VideoPlayerNew p = create("Media.VideoPlayerNew");
        await("onCreated(");
        p.destory();
        p.start();
        p.pause();
        assertFalse(p.isPlaying());
        // After destroy, the controls do nothing and getPlaytime answers -1.
        assertEquals(-1, p.getPlaytime(), 0);
    }

    @Test
    public void videoPlayerNewCachesUnderThePathTheLauncherSets() throws Exception {
        File dir = new File(activity.getFilesDir(), "launcher-cache");
        // 500 × 1024 × 1024 = 524,288,000 and 512 × 1024 = 524,288. The setting is static, so it
        // must come before the player is created.
        VideoPlayerNew.setCachePath(dir.getPath(), 500L * 1024 * 1024, 512L * 1024);
        VideoPlayerNew p = create("Media.VideoPlayerNew");
        await("onCreated(");
        p.setDataSource(media("cached.mp4", 1000));
        await("onPrepared(");
        assertTrue(new File(dir, "media").isDirectory());
        // The media cache must go under the set path and never under the app's cache directory.
        assertFalse(new File(activity.getCacheDir(), "media").exists());
    }
}
