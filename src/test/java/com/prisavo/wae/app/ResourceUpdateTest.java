package com.prisavo.wae.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.PortalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The multi-zip resource update of WaeHtmlResDownloadService and WaeNativeResDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {
    private File root;

    @Before
    public void freshRoot() throws Exception {
        // Each test gets a fresh root directory for the unpacked resources.
        root = Files.createTempDirectory("res").toFile();
        FileOperateUtil.setRootPath(root.getPath());
        // The static rootHtmlPath is cleared so it is not kept from an earlier test's root.
        Field f = FileOperateUtil.class.getDeclaredField("rootHtmlPath");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static void serve(PortalServer s, int portalVersion, int tvVersion) throws Exception {
        String base = "http://127.0.0.1:" + s.port();
        // Two packages, "portal" and "tv", each with its own version and absolute zip URL.
        s.put("/zip_config.xml", ("<resources><string name=\"portal\" version=\"" + portalVersion + "\" url=\"" + base
                + "/portal.zip\"/><string name=\"tv\" version=\"" + tvVersion + "\" url=\"" + base + "/tv.zip\"/></resources>")
                .getBytes(StandardCharsets.UTF_8));
        s.put("/portal.zip", zip("index.html", "portal " + portalVersion));
        s.put("/tv.zip", zip("tv.html", "tv " + tvVersion));
    }

    /**
     * Waits up to 100 x 100 ms for INDEX_PAGE to differ from old, then returns it either way; the
     * caller asserts the change.
     */
    private static String awaitIndexPage(String old) throws InterruptedException {
        SharedPreferences main = RuntimeEnvironment.getApplication().getSharedPreferences("MAIN", 0);
        // INDEX_PAGE is the path of the folder holding the portal files; "tv" is a sibling folder.
        for (int i = 0; i < 100 && old.equals(main.getString("INDEX_PAGE", "")); i++)
            Thread.sleep(100);
        return main.getString("INDEX_PAGE", "");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static String round(PortalServer s, int portalVersion, int tvVersion, String old) throws Exception {
        serve(s, portalVersion, tvVersion);
        // Only the requests of this round are counted.
        s.requests.clear();
        Thread.sleep(5);
        Intent intent = new Intent().putExtra(WaeHtmlResDownloadService.ZIP_CONFIG_ADDR,
                "http://127.0.0.1:" + s.port() + "/zip_config.xml").putExtra(WaeHtmlResDownloadService.FOLDER_NAME_TAG, 2);
        // The update finishes on another thread, so the result is polled rather than read at once.
        Robolectric.buildService(WaeHtmlResDownloadService.class, intent).create().startCommand(0, 1);
        String page = awaitIndexPage(old);
        assertNotEquals(old, page);
        // the versions are stored just after the page: the next round must see them
        SharedPreferences versions = RuntimeEnvironment.getApplication().getSharedPreferences("ZIP_UPDATE_SHAREDPREFERENCES_TAG", 0);
        // Waits up to 100 x 20 ms for both stored versions to match what was served.
        for (int i = 0; i < 100 && (versions.getInt("tv", 0) != tvVersion || versions.getInt("portal", 0) != portalVersion); i++)
            Thread.sleep(20);
        return page;
    }

    @Test
    public void htmlUpdateDownloadsChangedZipsAndCopiesUnchangedFoldersFromTheLatest() throws Exception {
        try (PortalServer s = new PortalServer(0)) {
            String page = round(s, 1, 1, "");
            assertEquals("portal 1", read(page + "index.html"));
            // Only tv changed (1 to 2), so only its zip is fetched.
            page = round(s, 1, 2, page);
            assertEquals("[/zip_config.xml, /tv.zip]", s.requests.toString());
            // Only portal changed, so tv 2 must have been copied from the previous round's folder.
            page = round(s, 2, 2, page);
            assertEquals("[/zip_config.xml, /portal.zip]", s.requests.toString());
            assertEquals("portal 2", read(page + "index.html"));
            assertEquals("tv 2", read(page + "../tv/tv.html"));
        }
    }

    @Test
    public void nativeUpdateTakesTheConfigFromTheIntentData() throws Exception {
        try (PortalServer s = new PortalServer(0)) {
            serve(s, 3, 4);
            // This service reads the config URL from the intent data, not from an extra.
            Intent intent = new Intent().setData(Uri.parse("http://127.0.0.1:" + s.port() + "/zip_config.xml"));
            Robolectric.buildService(WaeNativeResDownloadService.class, intent).create().startCommand(0, 1);
            String page = awaitIndexPage("");
            assertEquals("portal 3", read(page + "index.html"));
            assertEquals("tv 4", read(page + "../tv/tv.html"));
        }
    }
}
