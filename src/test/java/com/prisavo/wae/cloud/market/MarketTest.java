package com.prisavo.wae.cloud.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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

import com.prisavo.wae.cloud.market.core.MarketService;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        startService();
        ContentResolver cr = app.getContentResolver();
        assertEquals(List.of("com.example.notes", app.getPackageName()), rows(cr, APPS, "packagename"));

        install("com.example.clock", true, 0, null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.clock")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(app.getPackageName(), "com.example.clock"), rows(cr, APPS, "packagename"));
        assertEquals("clock", rows(cr, APPS, "title").get(1));
        assertTrue(rows(cr, APPS, "imagepath").get(1).endsWith("app_OTT_MARKET/icon_cache/com.example.clock.png"));
        assertEquals(MarketPluginAdapter.getInstance(), null);
    }
}
