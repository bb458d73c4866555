package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;

import com.prisavo.player.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The players that drive the player service (PlayerService stand-in) through BasePrisavoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayersTest extends MediaPage {
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void bindPlayerService() {
        // Robolectric does not start bound services: hand it the service's binder, as Android would.
        ComponentName cn = new ComponentName(activity, PlayerService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(cn,
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent()));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void talmefenPlayerControlsTheServicePlayer() throws Exception {
        TalmefenPlayer p = create("Media.TalmefenPlayer");
        p.start(media("tv.mp4", 25000));
        await("onCreateSuccess");
        p.setOnPreparedListener("p");
        p.setOnCompletionListener("c");
        p.setOnErrorListener("e");
        p.setOnPlayerExitListener("x");
        await("onPrepared( { arguments : ['p']");
        assertTrue(player().isPlaying());
        p.seekto(15000);
        run(100);
        p.fastReverse();
        run(100);
        assertEquals(5000, player().getCurrentPosition(), 500);
        p.pause();
        assertFalse(player().isPlaying());
        p.resume();
        assertTrue(player().isPlaying());
        await("onCompletionSuccess( { arguments : ['c']");
        p.start(missing("gone.mp4"));
        await("onError( { arguments : ['e']");
        p.stop();
        await("onPlayerExit( { arguments : ['x']");
        p.destory();
    }
}
