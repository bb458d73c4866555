package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.service.PlayerService;
import com.prisavo.wae.WaeWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

    @Test
    public void talmefenPlayerStartsOnceConnectedThoughAnotherPagesPlayerWentMeanwhile() throws Exception {
        WaeWebView other = new WaeWebView(activity);
        other.jsObjectHelper._create("Media.TalmefenPlayer");
        TalmefenPlayer p = create("Media.TalmefenPlayer");
        p.start(media("late.mp4", 3000));
        other.destroy(); // its player goes (clearing the shared player) while the service still connects
        await("onCreateSuccess");
        until(() -> !players.isEmpty() && player().isPlaying());
        p.destory();
    }

    @Test
    public void playerAppsServiceIsBoundOnceTheAppIsInstalled() throws Exception {
        ComponentName app = new ComponentName("com.prisavo.player", PlayerService.class.getName());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(app);
        IntentFilter filter = new IntentFilter("com.prisavo.aidl.PLAYERSERVICE");
        filter.setPriority(1);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(app, filter);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(filter.getAction(0)).setPackage(app.getPackageName()), app,
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent()));
        activity.getSharedPreferences("PLAYERINFO_SP", 0).edit().putInt("IS_PRISAVO_PLAYER_INSTALLED_SP", 1)
                .putString("PRISAVO_PLAYER_PACKAGENAME_SP", app.getPackageName())
                .putString("PRISAVO_PLAYER_APK_PATH_SP", "/data/player.apk").commit(); // installed: no install again
        List<ComponentName> bound = new CopyOnWriteArrayList<>();
        BasePrisavoPlayer.setExtraServiceConnection(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.add(name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        TalmefenPlayer p = create("Media.TalmefenPlayer");
        p.start(media("app.mp4", 3000));
        await("onCreateSuccess");
        assertEquals(List.of(app), bound);
        BasePrisavoPlayer.setExtraServiceConnection(null);
        p.destory();
    }

    @Test
    public void standalonePlayerPlaysBySmartPlayOrByAPlayerActivity() throws Exception {
        StandalonePlayer p = create("Media.StandalonePlayer");
        p.play(media("vod.mp4", 3000));
        await("onCreateSuccess");
        await("onCompleteSuccess( { arguments : [decodeURIComponent(\"http%3A%2F%2F127.0.0.1%3A" + server.port() + "%2Fvod.mp4\")]");
        p.callLivePlayer(missing("none.mp4"), null);
        await("onCompleteFailure( { arguments : [decodeURIComponent(\"http%3A%2F%2F127.0.0.1%3A" + server.port() + "%2Fnone.mp4\")]");

        Intent hvod = new Intent("com.prisavo.player.hvod");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.hvod";
        info.activityInfo.name = "com.example.hvod.Play";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(hvod, info);
        p.callAutoVODPlayer("http://127.0.0.1:1/live.m3u8", "title");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.hvod.Play", started.getComponent().getClassName());
        assertEquals("title", started.getStringExtra("DATA"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        await("onCompleteSuccess( { arguments : [decodeURIComponent(\"http%3A%2F%2F127.0.0.1%3A1%2Flive.m3u8\")]");
        p.destory();
    }

    @Test
    public void standalonePlayerOffersTheVideoPlayersInAChooser() throws Exception {
        StandalonePlayer p = create("Media.StandalonePlayer");
        Intent video = new Intent(Intent.ACTION_VIEW);
        video.setDataAndType(Uri.parse("file:///aa"), "video/*");
        for (String app : new String[] {"com.example.one", "com.example.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Play";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            info.nonLocalizedLabel = app;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(video, info);
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = app;
            pkg.applicationInfo = info.activityInfo.applicationInfo;
            pkg.activities = new ActivityInfo[] {info.activityInfo};
            shadowOf(activity.getPackageManager()).installPackage(pkg);
        }
        p.callAutoVODPlayer("http://127.0.0.1:1/film.mp4", "title");
        run(100);
        ListView list = (ListView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("resolve_LV");
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.two.Play", started.getComponent().getClassName());
        assertEquals(Uri.parse("http://127.0.0.1:1/film.mp4"), started.getData());
    }

    @Test
    public void standalonePlayerStartsTheOnlyVideoPlayerWithoutAChooser() throws Exception {
        StandalonePlayer p = create("Media.StandalonePlayer");
        Intent video = new Intent(Intent.ACTION_VIEW);
        video.setDataAndType(Uri.parse("file:///aa"), "video/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.one";
        info.activityInfo.name = "com.example.one.Play";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.one";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(video, info);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.one";
        pkg.applicationInfo = info.activityInfo.applicationInfo;
        pkg.activities = new ActivityInfo[] {info.activityInfo};
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        p.callAutoVODPlayer("http://127.0.0.1:1/film.mp4", "title");
        run(100);
        assertEquals("com.example.one.Play", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse("the chooser's window is left on screen", ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void butteryHatchPlayerShowsTheEmbeddedPlayerInItsBox() throws Exception {
        ButteryHatchPlayer p = create("Media.ButteryHatchPlayer");
        String url = media("box.mp4", 60000);
        p.start(url, 320, 180, 10, 20);
        await("onCreateSuccess");
        ViewGroup box = (ViewGroup) ((ViewGroup) activity.getRootView().getChildAt(activity.getRootView().getChildCount() - 1)).getChildAt(0);
        assertEquals(10, ((AbsoluteLayout.LayoutParams) box.getLayoutParams()).x);
        assertTrue(box.getChildAt(0) instanceof SurfaceView);
        run(1000);
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        p.pause();
        assertFalse(player().isPlaying());
        int children = activity.getRootView().getChildCount();
        p.stop();
        assertEquals(children - 1, activity.getRootView().getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        p.destory();
    }
}
