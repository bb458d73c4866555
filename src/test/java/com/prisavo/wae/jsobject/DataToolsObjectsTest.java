package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.Authority.LocalBoss;
import com.prisavo.wae.jsobject.DATA.*;
import com.prisavo.wae.jsobject.UiAcceleration.Render;
import com.prisavo.wae.jsobject.WindowView.NativeAnimation;
import com.prisavo.wae.jsobject.plugins.SystemInitExpands;
import com.prisavo.wae.jsobject.tools.ErrorHandler;
import com.prisavo.wae.jsobject.tools.ZipHandler;
import com.prisavo.wae.uiAcceleration.RenderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataToolsObjectsTest extends PageTest {

    /** Another app's provider: answers each path with one row holding that path. */
    public static class OtherAppProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "value" });
            c.addRow(new Object[] { "v" + uri.getPath() });
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void keyValueStoresAndFiles() {
        Preferences prefs = create("DATA.Preferences");
        prefs.put("k", "v");
        assertEquals("v", ((Preferences) create("DATA.Preferences")).get("k"));
        Session session = create("DATA.Session");
        session.put("s", "1");
        assertTrue(((Session) create("DATA.Session")).has("s"));
        Parameters params = create("DATA.Parameters");
        params.addPersistence("p", "2");
        assertEquals("2", params.getPersistence("p"));
        assertEquals("d", params.get("none", "d"));
        params.addPrivateInnerFlashPersistenceWithAutoCommit("q", "3");
        assertEquals("3", params.getPrivateInnerFlashPersistence("q"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TALMEFEN/" + activity.getPackageName()).exists());

        SimpleFile sf = create("DATA.SimpleFile");
        assertTrue(sf.writeToAppRootPath("notes/a.txt", "text", false));
        assertFalse(sf.writeToAppRootPath("notes/a.txt", "other", false));
        assertEquals("text", sf.readFromAppRootPath("/notes/a.txt"));
        assertFalse(sf.writeToAppRootPath("../../escaped.txt", "x", true));
        assertEquals("NULL", sf.readFromAppRootPath("../../etc/hosts"));
    }

    @Test
    public void dataCleanerClearsAppData() {
        File f = new File(activity.getFilesDir(), "user.dat");
        assertTrue(com.prisavo.wae.jsobject.DATA.File.writeAll(f.getPath(), "x"));
        DataCleaner dc = create("DATA.DataCleaner");
        dc.cleanAllViewsHistory();
        dc.cleanAppNow();
        assertFalse(f.exists());
    }

    @Test
    public void otherAppsProvidersAndBugReport() throws Exception {
        Robolectric.buildContentProvider(OtherAppProvider.class).create("com.talmefen.db.localboss.providers");
        LocalBoss lb = create("Authority.LocalBoss");
        assertEquals("v/deviceid", lb.getLocalBossDeviceId());
        assertEquals("v/serverlist", lb.getLocalBossServerLists());
        assertEquals("v/errorstate", ((SystemInitExpands) create("plugins.SystemInitExpands")).getVerfyState());
        Robolectric.buildContentProvider(OtherAppProvider.class).create("com.talmefen.db.network.providers");
        assertEquals("v/netstate", ((com.prisavo.wae.jsobject.Authority.NetWorkState) create("Authority.NetWorkState")).getNetworkState());

        ErrorHandler eh = create("tools.ErrorHandler");
        eh.noticeErrorCode(" 404 ");
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.prisavo.bugreport", sent.intent.getPackage());
        assertEquals(404, sent.intent.getIntExtra(ErrorHandler.ERROR_CODE, 0));
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_INFO_TAG", "filed"));
        assertTrue(awaitJs(".onErrorHandlerResult(").contains("'filed'"));
    }

    @Test
    public void netWorkStateWithoutAnActiveNetworkIsWired() {
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        com.prisavo.wae.jsobject.Authority.NetWorkState ns = create("Authority.NetWorkState");
        assertEquals(ns.NiredNetwork, ns.getNetState());
    }

    @Test
    public void zipHandlerRefusesEntriesLeavingTheFolder() throws Exception {
        ZipHandler zh = create("tools.ZipHandler");
        File out = new File(activity.getCacheDir(), "out");
        File good = zip("good.zip", "dir/a.txt"), evil = zip("evil.zip", "../evil.txt");
        assertEquals(out.getPath(), zh.unzip(evil.getPath(), out.getPath()));
        awaitJs(".onValidZipFile(");
        assertFalse(new File(activity.getCacheDir(), "evil.txt").exists());
        zh.unzip(good.getPath(), out.getPath());
        awaitJs(".onUnZipSuccess(");
        assertEquals("data", new String(Files.readAllBytes(new File(out, "dir/a.txt").toPath())));
        zh.unzip(new File(activity.getCacheDir(), "none.zip").getPath(), out.getPath());
        awaitJs(".onValidZipFile(");
    }

    private File zip(String name, String entry) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("data".getBytes());
        }
        return f;
    }

    @Test
    public void startupChecksReachTheServerSetByActivator() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/tv/return.php", "1".getBytes());
            ((Activator) create("Activator")).set_serverurl("http://127.0.0.1:" + server.port() + "/tv");
            SystemInitExpands sie = create("plugins.SystemInitExpands");
            sie.getNetState();
            assertTrue(awaitJs(".onnetstate(").contains("[true]"));
            assertEquals("1:", sie.isSystemIntegrity());
        }
    }

    @Test
    public void nativeAnimationShowsItsOverlay() throws Exception {
        NativeAnimation na = create("WindowView.NativeAnimation");
        na.sendJson("{\"ViewList\":[{\"id\":\"bg\",\"address\":\"/a.png\",\"x\":\"0\",\"y\":\"0\",\"left\":\"0\",\"top\":\"0\",\"width\":\"10\",\"hight\":\"10\"}]}");
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ViewGroup overlay = null;
        for (int i = 0; i < 100 && overlay == null; i++) {
            Thread.sleep(20);
            idle();
            for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
                if (v instanceof android.widget.RelativeLayout) overlay = (ViewGroup) v;
        }
        assertEquals(2, overlay.getChildCount());
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());
        na.hide();
        assertFalse(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().contains(overlay));
    }

    @Test
    public void renderDrivesTheRenderService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RenderService service = Robolectric.buildService(RenderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, RenderService.class), service.onBind(new Intent()));
        WaeActivity act = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView page = new WaeWebView(act);
        page.loadUrl("file:///android_asset/html/init/init0.html");
        Render render = (Render) page.jsObjectHelper._create("UiAcceleration.Render");
        String id = render.addUiNodeDef("{\"name\":\"FocusZoomBox\",\"id\":\"fz\",\"width\":\"100\",\"height\":\"50\",\"duration\":\"100\","
                + "\"grid\":\"[{\\\"index\\\":\\\"a\\\",\\\"location\\\":\\\"10,10,40,20\\\"}]\"}");
        assertEquals("fz", id);
        render.prepare();
        assertTrue(awaitJs(page, ".onPrepared(").contains("wae[" + render.getObjectId() + "]"));
        render.startRender();
        idle();
        render.sendAction("{\"name\":\"focus\",\"target\":\"fz\",\"args\":\"a\"}", 0);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(shadowOf(page).getLastLoadedUrl().contains(".onFinished[0]()"));
    }
}
