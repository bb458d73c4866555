package com.prisavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.prisavo.softupdate.domain.AppInfo;
import com.prisavo.softupdate.util.SoftUpdateUtil;
import com.prisavo.wae.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Self-update from the market's api/bao answer: version compare, dialog, APK download and install. */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateTest {

    /**
     * Serves appdata inside a data root; an empty appdata gives a root with no entries.
     */
    static void answer(PortalServer s, String appdata) {
        s.put("/index.php/api/bao", ("<?xml version=\"1.0\"?><data>" + appdata + "</data>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the service once and waits up to 40 × 50 ms = 2 s for a dialog; null means none
     * showed. The reset keeps a dialog from an earlier run from being returned.
     */
    static AlertDialog run(Application app, PortalServer s, File dir, boolean forced) throws Exception {
        ShadowAlertDialog.reset();
        Intent intent = new Intent(app, SoftUpdateService.class)
                .putExtra(SoftUpdateService.MARKET_SEARCH_ADDR, "http://127.0.0.1:" + s.port())
                .putExtra(SoftUpdateService.PACKAGE_NAME, app.getPackageName())
                .putExtra(SoftUpdateService.DOWNLOAD_APK_SAVE_DIRECTORY, dir.getPath())
                .putExtra(SoftUpdateService.FORCED_OPEN_DIALOG, forced);
        Robolectric.buildService(SoftUpdateService.class, intent).create().startCommand(0, 1);
        // The check runs off the main thread, and its dialog shows only once the main looper is
        // idled.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalledSameOrOlderIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File dir = Files.createTempDirectory("apk").toFile();
        // Without an activity whose filter takes file: APK views, the install intent would not
        // resolve and nothing would be started.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("file");
        apk.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        try (PortalServer s = new PortalServer(0)) {
            // The downloaded file is compared byte for byte with these four bytes.
            s.put("/new.apk", new byte[] { 'P', 'K', 3, 4 });
            // One version above the installed code, so the dialog offers the update.
            answer(s, "<appdata version=\"" + (installed + 1) + "\" download=\"http://127.0.0.1:" + s.port() + "/new.apk\"/>");
            AlertDialog dialog = run(app, s, dir, false);
            assertEquals("Version " + (installed + 1) + " is available (installed: " + installed + "). Update now?",
                    shadowOf(dialog).getMessage());
            // The neutral button is the update choice; download and install follow in the
            // background.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Intent install = null;
            // Waits up to 2 s for the download to finish and the install activity to start.
            for (int i = 0; i < 40 && install == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
            // The APK is saved straight into the directory passed as DOWNLOAD_APK_SAVE_DIRECTORY.
            assertEquals(dir, new File(install.getData().getPath()).getParentFile());

            // Same version: no dialog unless forced, and the forced one says the installed version
            // is the latest.
            answer(s, "<appdata version=\"" + installed + "\" download=\"x\"/>");
            assertNull(run(app, s, dir, false));
            dialog = run(app, s, dir, true);
            assertEquals("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + " ("
                    + installed + ") is the latest.", shadowOf(dialog).getMessage());
            // An older version also gives no dialog.
            answer(s, "<appdata version=\"" + (installed - 1) + "\" download=\"x\"/>");
            assertNull(run(app, s, dir, false));
        }
    }

    @Test
    public void answersWithoutExactlyOneVersionedAppdataGiveNoUpdate() throws Exception {
        SoftUpdateUtil util = SoftUpdateUtil.getSoftUpdateUtil(RuntimeEnvironment.getApplication());
        try (PortalServer s = new PortalServer(0)) {
            SoftUpdateUtil.setMarketAddr("http://127.0.0.1:" + s.port());
            // Spaces around the number still parse as 7.
            answer(s, "<appdata version=\" 7 \" download=\"http://h/a.apk\"/>");
            AppInfo info = util.getUpdateAppInfo("p");
            assertEquals(7, info.getVersion().intValue());
            assertEquals("http://h/a.apk", info.getDownloadAddr());
            // Two appdata entries give no update, even with valid versions.
            answer(s, "<appdata version=\"7\" download=\"a\"/><appdata version=\"8\" download=\"b\"/>");
            assertNull(util.getUpdateAppInfo("p"));
            // A version that isn't a plain number gives no update.
            answer(s, "<appdata version=\"v7\" download=\"a\"/>");
            assertNull(util.getUpdateAppInfo("p"));
            answer(s, "");
            assertNull(util.getUpdateAppInfo("p"));
            // With the server closed the lookup gives null rather than throwing.
            s.close();
            assertNull(util.getUpdateAppInfo("p"));
        }
    }
}
