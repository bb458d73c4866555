package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: a page of a WaeWebView that records the events sent to it, and media served on 127.0.0.1. */
public abstract class MediaPage {
    /**
     * Other threads may still append while a test reads events.toString(). A copy-on-write list
     * gives a consistent snapshot.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected WaeActivity activity;
    protected WaeWebView view;
    protected PortalServer server;

    @Before
    public void openPage() throws IOException {
        // Set before the activity and view are built, so the page's default permissions already
        // name every media object these tests create.
        WaeSettings.s().permissions.put("default", ":Media.VideoPlayer:Media.VideoPlayerOld:Media.VideoPlayerNew:"
                + "Media.EVideoPlayer:Media.EVideoPlayer1:Media.EVideoPlayero:Media.MusicPlayer:Media.MusicPlayer2:"
                + "Media.AD:Media.TalmefenPlayer:Media.StandalonePlayer:Media.ButteryHatchPlayer:Media.Camera:Media.MediaService:");
        activity = Robolectric.buildActivity(WaeActivity.class).setup().get();
        // Every script line sent to the page is recorded before it runs. await and the tests'
        // string checks read this record.
        view = new WaeWebView(activity) {
            @Override
            public void execScriptLineAsync(String code) {
                events.add(code);
                super.execScriptLineAsync(code);
            }
        };
        server = new PortalServer(0);
    }

    @After
    public void closeServer() {
        // Each test gets a fresh server on a new port, so urls never carry over.
        server.close();
    }

    @SuppressWarnings("unchecked")
    protected <T> T create(String name) {
        // The object is built as the page builds it, by its dotted name, and cast to the type the
        // caller expects.
        return (T) view.jsObjectHelper._create(name);
    }

    /** A served media file the player device knows: durationMs long, prepared in 500 ms. */
    protected String media(String name, int durationMs) {
        // The 1024 zero bytes only make the url answer. Duration and prepare time come from the
        // MediaInfo below.
        server.put("/" + name, new byte[1024]);
        String url = "http://127.0.0.1:" + server.port() + "/" + name;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 500));
        return url;
    }

    /** A url the server answers with 404: the player device fails to open it. */
    protected String missing(String name) {
        String url = "http://127.0.0.1:" + server.port() + "/" + name;
        // The player fails at setDataSource with an IOException, whatever the server answers.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        return url;
    }

    /** Runs the UI and player threads for ms of device time. */
    protected void run(int ms) throws InterruptedException {
        // The looper runs in 50 ms steps. The 5 ms sleeps let the player and server threads catch
        // up, so run(200) is 4 steps.
        for (int i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 5 s of device time) until the condition holds. */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        // 100 × run(50) = 5 s of device time. The assert re-checks once more at the end.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits (up to 60 s of device time) for the page to get the text, e.g. "onPrepared( { arguments : ['u',3000". */
    protected String await(String text) throws InterruptedException {
        // 300 × run(200) = 60 s of device time. The whole record is returned so callers can parse
        // it.
        for (int i = 0; i < 300 && !events.toString().contains(text); i++) {
            run(200);
        }
        assertTrue(text + " not in " + events, events.toString().contains(text));
        return events.toString();
    }
}
