package com.prisavo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.file.ZipUtil;
import com.prisavo.wae.cloud.launcher.HomeActivity;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Assets unpacked under the data root, the URL cache, zips, and starting activities. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    static void setStatic(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The application's start already built the singletons on the default root: build them again on a temp root. */
    @Before
    public void rootInTemp() throws Exception {
        defaultRoot();
        FileOperateUtil.setRootPath(tmp.getRoot() + "/root");
    }

    @After
    public void defaultRoot() throws Exception {
        for (String f : new String[]{"myUtil", "rootPath", "rootNativePath", "rootCachePath", "rootHtmlPath"})
            setStatic(FileOperateUtil.class, f, null);
        setStatic(DataCacher.class, "mDataCacher", null);
    }

    @Test
    public void assetsUnpackUnderTheAppDir() throws Exception {
        FileOperateUtil util = FileOperateUtil.getFileOperateUtil(app);
        String dir = util.moveSpecificAssetsFiles2Data(true, "html/init");
        assertEquals(app.getDir(app.getPackageName(), 0) + "/assets/html/init", dir);
        assertEquals(IOUtils.toString(app.getAssets().open("html/init/init0.html"), "UTF-8"),
                new String(Files.readAllBytes(new File(dir, "init0.html").toPath()), "UTF-8"));
        assertEquals(tmp.getRoot() + "/root/html", util.getRootHtmlPath());
    }

    @Test
    public void cacheKeepsBodiesAcrossStartsAndDropsExpiredOnes() throws Exception {
        DataCacher.getDataCacher(app).initCacheData();
        Thread.sleep(5);
        assertTrue(DataCacher.getDataCacher(app).addCacheData("http://127.0.0.1/a?b=1", "body"));
        DataCacher.getDataCacher(app).saveCacheData();
        setStatic(DataCacher.class, "mDataCacher", null);
        DataCacher cacher = DataCacher.getDataCacher(app);
        cacher.initCacheData();
        assertEquals("body", cacher.getCacheData("http://127.0.0.1/a?b=1"));

        Thread.sleep(5);
        cacher.setLastModefyInterval(new Timestamp(0));
        cacher.saveCacheData();
        assertNull(cacher.getCacheData("http://127.0.0.1/a?b=1"));
        assertEquals(0, new File(tmp.getRoot() + "/root/cache").list().length);
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolder() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("html/index.html"));
            out.write("page".getBytes());
        }
        File to = tmp.newFolder("out");
        assertTrue(ZipUtil.unzip(zip, to));
        assertEquals("page", new String(Files.readAllBytes(new File(to, "html/index.html").toPath())));

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("x".getBytes());
        }
        assertFalse(ZipUtil.unzip(zip.getPath(), to.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void startsOnlyWhatResolves() {
        assertFalse(ActivityIntentUtil.startActivity(app, new Intent("com.example.NOTHING")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ActivityIntentUtil.startActivity(app, new Intent(app, HomeActivity.class)));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsForResultInTheCallersTask() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(ActivityIntentUtil.startActivityForResult(activity, app.getPackageName(), 7));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void playerIntentResolvesToAVideoPlayer() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
        Intent play = ActivityIntentUtil.getPlayerIntent("http://127.0.0.1/v.mp4");
        assertEquals(player.getClassName(), app.getPackageManager().resolveActivity(play, 0).activityInfo.name);
        assertTrue(ActivityIntentUtil.startActivity(app, play));
    }
}
