package com.prisavo.wae.cloud.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.prisavo.wae.cloud.market.core.ForceInstallManager;
import com.prisavo.wae.cloud.market.core.MarketService;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;
import com.prisavo.wae.utils.Market.ObserverArgs;

import com.prisavo.market.database.AppDBHelper;
import com.prisavo.market.database.AppDBServer;
import com.prisavo.wae.PortalServer;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.Market.Manager;
import com.prisavo.wae.jsobject.Market.OutsideInquirier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/** The app market's components as Android starts them: store screen, MarketService, provider. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    static final Uri APPS = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MarketService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Installs a package in Robolectric's package manager, with a bitmap icon and optionally a launcher activity. */
    static void install(String pkg, boolean launchable, int flags, Bundle meta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 3;
        pi.versionName = "3.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = flags;
        pi.applicationInfo.metaData = meta;
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.installPackage(pi);
        spm.setApplicationIcon(pkg, new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> rows(ContentResolver cr, Uri uri, String column) {
        List<String> res = new ArrayList<>();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            while (c.moveToNext()) res.add(c.getString(c.getColumnIndex(column)));
        }
        return res;
    }

    /** Starts MarketService as Android does and waits for its first scan of the installed apps. */
    ServiceController<MarketService> startService() throws InterruptedException {
        service = Robolectric.buildService(MarketService.class).create();
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "prisavo.market.DataBaseChanged".equals(i.getAction())));
        return service;
    }

    final List<String> events = new CopyOnWriteArrayList<>();
    ActivityController<TvAppStoreActivity> store;

    /** A page's web view on the store screen, keeping every event sent to the page. */
    WaeWebView page() {
        store = Robolectric.buildActivity(TvAppStoreActivity.class).setup();
        return new WaeWebView(store.get()) {
            @Override
            public void execScriptLineAsync(String code) {
                events.add(code);
            }
        };
    }

    /** Market.Manager as a store page makes it, with MarketService running and bound. */
    Manager manager() throws InterruptedException {
        startService();
        Intent bind = new Intent(app, MarketService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MarketService.class), service.get().onBind(bind));
        Manager mgr = (Manager) page().jsObjectHelper._create("Market.Manager");
        shadowOf(Looper.getMainLooper()).idle();
        return mgr;
    }

    String sent(String type) {
        return events.stream().filter(e -> e.contains(".on" + type + "(")).reduce("", String::concat);
    }

    @Test
    public void managerDownloadsWithProgressAndInstallsThroughSystem() throws Exception {
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        try (PortalServer server = new PortalServer(0)) {
            server.put("/apks/notes.apk", apk);
            Manager mgr = manager();
            String url = "http://127.0.0.1:" + server.port() + "/apks/notes.apk";
            mgr.addDownloadInstallApp(url, "12", "", "com.example.notes", "Notes");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("com.talmefen.ott.market.fileprovider", installer.getData().getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(apk, in.readAllBytes());
            }
            assertTrue(sent("ProgressChanged").split("onProgressChanged").length > 5);
            assertTrue(sent("ProgressChanged").contains("arguments : [100,"));
            assertTrue(sent("AppDownloaded").contains("arguments : [200,'ok','com.example.notes'"));
            assertEquals("", sent("AppInstalled"));

            install("com.example.notes", true, 0, null);   // the system installer's work
            store.pause().resume();
            assertTrue(sent("AppInstalled"), sent("AppInstalled").contains("arguments : [200,'ok','com.example.notes']"));
            assertTrue(mgr.getLatestInstalleds().contains("apk_name=\"com.example.notes\""));
            try (Cursor c = app.getContentResolver().query(APPS, null, "packagename=?", new String[]{"com.example.notes"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("12", c.getString(c.getColumnIndex("category")));
            }
        }
    }

    @Test
    public void managerStopsObservingDownloadsWhenItsPageGoes() throws Exception {
        manager();
        Observable downloads = MarketPluginAdapter.getInstance().getAppDownloadManager().getObservable();
        int observers = downloads.countObservers();
        WaeWebView next = page();
        next.jsObjectHelper._create("Market.Manager");
        assertEquals(observers + 1, downloads.countObservers());
        next.destroy();
        assertEquals(observers, downloads.countObservers());
    }

    @Test
    public void managerListsOpensAndUninstallsApps() throws Exception {
        install("com.example.clock", true, 0, null);
        Manager mgr = manager();
        String latest = mgr.getLatestInstalleds();
        assertTrue(latest, latest.contains(" ico=\"" + service.get().getDir("OTT_MARKET", 0) + "/icon_cache/com.example.clock.png\""));
        String local = mgr.getLocalApps("com.example.clock");
        assertTrue(local, local.contains(" ico=\"file:///") && local.contains("apk_name=\"com.example.clock\""));
        assertTrue(mgr.isAppInstalled("com.example.clock"));
        assertEquals(3, mgr.getAppVersionCode("com.example.clock"));
        assertEquals("7", mgr.getModelId());

        mgr.openApp("com.example.clock");
        assertEquals("com.example.clock.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        mgr.deleteApp("com.example.clock");
        Intent delete = shadowOf(store.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.clock", delete.getDataString());
    }

    @Test
    public void pendingTasksAreListedAndEachEndedTaskLeavesTheList() throws Exception {
        Manager mgr = manager();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            String base = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            mgr.addDownloadInstallApp(base + "a.apk");
            mgr.addDownloadInstallApp(base + "b.apk");
            String tasks = mgr.getAllDownloadTasks();
            assertTrue(tasks, tasks.equals("[\"" + base + "a.apk\",\"" + base + "b.apk\"]")
                    || tasks.equals("[\"" + base + "b.apk\",\"" + base + "a.apk\"]"));
        }
        await(() -> mgr.getAllDownloadTasks().equals("[]"));
    }

    @Test
    public void failedDownloadIsReportedAsFailure() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            Manager mgr = manager();
            List<ObserverArgs> seen = new CopyOnWriteArrayList<>();
            MarketPluginAdapter.getInstance().getAppDownloadManager().getObservable().addObserver((o, arg) -> seen.add((ObserverArgs) arg));
            String url = "http://127.0.0.1:" + server.port() + "/missing.apk";
            mgr.addDownloadInstallApp(url, "12", "", "com.example.gone", "Gone");
            await(() -> !seen.isEmpty() && mgr.getAllDownloadTasks().equals("[]"));
            assertEquals(1, seen.size());
            assertEquals(4, seen.get(0).type);
            assertEquals(List.of(-5, "Gone: download failed, check the network"), seen.get(0).args);
            await(() -> "Gone: download failed, check the network".equals(ShadowToast.getTextOfLatestToast()));

            mgr.downloadInstallApp(url, "com.example.gone");
            await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", sent("Success"));
            assertEquals(null, shadowOf(store.get()).getNextStartedActivity());
            assertEquals(0, new File(store.get().getFilesDir(), "apk").list().length);

            server.put("/apks/broken.apk", "APK".getBytes());   // downloaded, but the system installer refuses it
            mgr.addDownloadInstallApp(url.replace("missing", "apks/broken"), "12", "", "com.example.broken", "Broken");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            store.pause().resume();
            assertTrue(sent("AppInstalled"), sent("AppInstalled").contains("arguments : [-1,'fail','com.example.broken']"));
            assertTrue(!rows(app.getContentResolver(), APPS, "packagename").contains("com.example.broken"));
        }
    }

    @Test
    public void managerDownloadHandsApkToInstallerThroughFileProvider() throws Exception {
        try (PortalServer server = new PortalServer(0)) {
            server.put("/apks/news.apk", "APK".getBytes());
            Manager mgr = manager();
            mgr.downloadInstallApp("http://127.0.0.1:" + server.port() + "/apks/news.apk", "com.example.news");
            await(() -> shadowOf(store.get()).peekNextStartedActivity() != null);
            Intent installer = shadowOf(store.get()).getNextStartedActivity();
            assertEquals("com.talmefen.ott.market.fileprovider", installer.getData().getAuthority());
            assertTrue(installer.getData().getPath().startsWith("/apk/"));
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
                assertEquals("APK", new String(in.readAllBytes()));
            }
            assertTrue(sent("Success").contains("onSuccess("));
        }
    }

    static ContentValues row(String pkg, String category, String icon, long installtime) {
        ContentValues v = new ContentValues();
        v.put("packagename", pkg);
        v.put("title", pkg);
        v.put("category", category);
        v.put("imagepath", icon);
        v.put("versioncode", 1);
        v.put("installtime", installtime);
        return v;
    }

    @Test
    public void providerKeepsAppsAndTagsAndJoinsCatalog() {
        ContentResolver cr = app.getContentResolver();
        Uri root = Uri.parse("content://com.prisavo.wae.market.provider/");
        cr.insert(APPS, row("com.example.game", "14", "", 1));
        cr.insert(APPS, row("com.example.misc", "99", "", 2));
        assertEquals(List.of("com.example.game"), rows(cr, Uri.withAppendedPath(root, "appinfoorder"), "packagename"));
        assertEquals(List.of("游戏"), rows(cr, Uri.withAppendedPath(root, "appinfoorder"), "title_cata"));
        ContentValues cate = new ContentValues();
        cate.put("category", "9");
        assertEquals(1, cr.update(APPS, cate, "packagename=?", new String[]{"com.example.misc"}));
        assertEquals(List.of("影音", "游戏"), rows(cr, Uri.withAppendedPath(root, "appinfoorder"), "title_cata"));

        ContentValues tag = new ContentValues();
        tag.put("tag", "hot");
        tag.put("pkname", "com.example.game");
        cr.insert(Uri.withAppendedPath(root, "apptag"), tag);
        assertEquals(List.of("com.example.game"), rows(cr, Uri.withAppendedPath(root, "apptag"), "pkname"));
        assertEquals(1, cr.delete(Uri.withAppendedPath(root, "apptag"), "tag=?", new String[]{"hot"}));
        assertEquals(1, cr.delete(APPS, "packagename=?", new String[]{"com.example.game"}));

        // a catalog lost while apps are listed is seeded again
        new AppDBHelper(app).getWritableDatabase().delete("cataloginfo", null, null);
        new AppDBServer(app);
        assertEquals(9, rows(cr, Uri.withAppendedPath(root, "cataloginfo"), "title_cata").size());
    }

    @Test
    public void outsideInquirierAnswersFromTableNewestFirst() throws Exception {
        ContentResolver cr = app.getContentResolver();
        File icon = File.createTempFile("icon", ".png");
        cr.insert(APPS, row("com.example.a", "12", icon.getPath(), 100));
        cr.insert(APPS, row("com.example.b", "12", icon.getPath(), 300));
        cr.insert(APPS, row("com.example.c", "9", icon.getPath(), 200));
        cr.insert(APPS, row("com.example.noicon", "12", "/nonexistent.png", 400));
        OutsideInquirier inq = (OutsideInquirier) page().jsObjectHelper._create("Market.OutsideInquirier");
        assertEquals(List.of("com.example.b", "com.example.a"), names(inq.getAllInstalledApps("12")));
        assertEquals(List.of("com.example.c"), names(inq.getAllInstalledAppsWithoutCate("12")));
        assertEquals(List.of("com.example.b", "com.example.c"), names(inq.getLatestInstalleds(null, 2)));
        assertEquals("", inq.getAllInstalledApps("15"));
        assertTrue(inq.getAllInstalledApps("12").contains(" ico=\"file://" + icon.getPath() + "\""));
        app.sendBroadcast(new Intent("prisavo.market.DataBaseChanged"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("DatabaseChanged").contains("wae[" + inq.getObjectId() + "].onDatabaseChanged("));
    }

    @Test
    public void outsideInquirierListsAnAppWhoseNameHoldsAnAmpersand() throws Exception {
        ContentValues v = row("com.example.cartoon", "12", File.createTempFile("icon", ".png").getPath(), 100);
        v.put("title", "Tom & Jerry");
        app.getContentResolver().insert(APPS, v);
        OutsideInquirier inq = (OutsideInquirier) page().jsObjectHelper._create("Market.OutsideInquirier");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(inq.getAllInstalledApps("12"))));
        assertEquals("Tom & Jerry", xml.getElementsByTagName("appdata").item(0).getTextContent());
    }

    static List<String> names(String xml) {
        List<String> res = new ArrayList<>();
        Matcher m = Pattern.compile("apk_name=\"([^\"]*)\"").matcher(xml);
        while (m.find()) res.add(m.group(1));
        return res;
    }

    @Test
    public void forceInstallFetchesOnlyAppsMissingOrOlderOnTerminal() throws Exception {
        install("com.example.clock", true, 0, null);   // version 3
        try (PortalServer server = new PortalServer(0)) {
            String base = "http://127.0.0.1:" + server.port();
            server.put("/api/force", ("<content><appdata apk_name=\"com.example.clock\" ver_code=\"3\" download=\"" + base
                    + "/clock3.apk\"/><appdata apk_name=\"com.example.news\" ver_code=\"1\" download=\"" + base
                    + "/news.apk\"/><appdata apk_name=\"com.example.clock\" ver_code=\"4\" download=\"" + base
                    + "/clock4.apk\"/></content>").getBytes());
            ForceInstallManager force = new ForceInstallManager(app, app.getCacheDir());
            force.beginService(base, "7", "", 60_000);
            await(() -> server.requests.size() == 3);
            force.stopService();
            assertEquals(List.of("/api/force", "/news.apk", "/clock4.apk"), server.requests);
        }
    }

    @Test
    public void storeScreenLoadsMarketPageNamedByExtra() {
        Intent intent = new Intent(app, TvAppStoreActivity.class).putExtra("url", "//list.html?cate=12");
        TvAppStoreActivity store = Robolectric.buildActivity(TvAppStoreActivity.class, intent).create().get();
        assertEquals("http://127.0.0.1:16330/market/list.html?cate=12", shadowOf(store.views.getFirst()).getLastLoadedUrl());
        intent.putExtra("url", "a/%2E%2E/../secret");
        store = Robolectric.buildActivity(TvAppStoreActivity.class, intent).create().get();
        assertEquals("http://127.0.0.1:16330/market/app.html", shadowOf(store.views.getFirst()).getLastLoadedUrl());
    }

    @Test
    public void serviceKeepsInstalledAppTableInStepWithSystem() throws Exception {
        Bundle hide = new Bundle();
        hide.putString("TALMEFEN_APP_LIST", "HIDE");
        install("com.example.notes", true, 0, null);
        install("com.example.hidden", true, 0, hide);
        install("com.example.system", true, ApplicationInfo.FLAG_SYSTEM, null);
        install("com.example.service", false, 0, null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MarketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        startService();
        ContentResolver cr = app.getContentResolver();
        assertEquals(List.of("com.example.notes", app.getPackageName()), rows(cr, APPS, "packagename"));
        Manager first = (Manager) page().jsObjectHelper._create("Market.Manager");   // the store's first opening
        assertEquals(List.of(app.getPackageName(), "com.example.notes"), names(first.getLatestInstalleds()));

        install("com.example.clock", true, 0, null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.clock")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(app.getPackageName(), "com.example.clock"), rows(cr, APPS, "packagename"));
        assertEquals("clock", rows(cr, APPS, "title").get(1));
        assertTrue(rows(cr, APPS, "imagepath").get(1).endsWith("app_OTT_MARKET/icon_cache/com.example.clock.png"));
    }
}
