package com.prisavo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.tools.data.ExtraContentProviderUtil;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.wae.WaeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** talmefen.db behind its providers, read as the program reads it; the default rows the service writes. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The DAOs and wrappers are singletons holding the first context: each test gets fresh ones. */
    @Before
    public void freshSingletons() throws Exception {
        // Each class's static field of its own type is its singleton; nulling it makes the getter
        // build one again with this test's context.
        for (Class<?> c : new Class<?>[]{GlobalDataParamsDAO.class, GlobalDeviceInfoDAO.class,
                PropertyContentProviderUtil.class, DeviceInfoContentProviderUtil.class, ExtraContentProviderUtil.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Test
    public void serverAddressAndParametersGoThroughProviders() {
        GlobalDataParamsDAO dao = GlobalDataParamsDAO.getGlobalDataParamsDAO(app);
        // save returns non-null when the row was written.
        assertNotNull(dao.save(new DataParams("mainhosturl", "http://127.0.0.1:9")));
        // dbMode is static: the old mode is restored so other tests keep it.
        int mode = WaeActivity.dbMode;
        WaeActivity.dbMode = WaeActivity.DBMODE_DAO;
        try {
            // The stored address comes back with a trailing slash added.
            assertEquals("http://127.0.0.1:9/", WaeActivity.getServerAddr(app));
        } finally {
            WaeActivity.dbMode = mode;
        }
        PropertyContentProviderUtil props = PropertyContentProviderUtil.getPropertyContentProviderUtil(app);
        // update returns the number of changed rows: one here.
        assertEquals(1, dao.update(new DataParams("mainhosturl", "http://b")));
        assertEquals("http://b", props.getString("mainhosturl"));
        // A removal through the property provider is seen by the DAO, leaving no rows.
        assertEquals(1, props.remove("mainhosturl"));
        assertNull(dao.find("mainhosturl"));
        assertEquals(0, dao.getCount());

        DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(app).setDeviceID("a0011");
        // The device id is stored under TALMEFEN_DEVICE_ID_NAME, in statusDetailInfo.
        assertEquals("a0011", GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(app).find("TALMEFEN_DEVICE_ID_NAME").statusDetailInfo);

        ExtraContentProviderUtil extra = ExtraContentProviderUtil.getExtraContentProviderUtil(app);
        extra.putString("k", "v");
        assertEquals("v", extra.getString("k"));
        extra.clear();
        assertNull(extra.getString("k"));
    }

    @Test
    public void unknownPathsAreRefused() {
        // A path an authority doesn't serve throws IllegalArgumentException; data_params belongs
        // to the other authority, not the extra one.
        for (String uri : new String[]{"content://com.talmefen.db.providers/entries",
                "content://com.talmefen.db.extra.providers/data_params"}) {
            try {
                app.getContentResolver().insert(Uri.parse(uri), new ContentValues());
                fail(uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Creating the database asks for InitDefaultDBService; started as Android starts it, it writes the asset's rows. */
    @Test
    public void serviceWritesDefaultServerRows() {
        GlobalDataParamsDAO dao = GlobalDataParamsDAO.getGlobalDataParamsDAO(app);
        assertNull(dao.find("mainhosturl"));
        // The first DAO access created the database, which asked for the service by action only.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals("com.prisavo.db.INITDEFAULT", asked.getAction());
        // Robolectric doesn't start services itself: the action is resolved to its class and
        // started as Android would.
        Intent started = new Intent(asked).setClassName(app, app.getPackageManager().resolveService(asked, 0).serviceInfo.name);
        Robolectric.buildService(InitDefaultDBService.class, started).create().startCommand(0, 1);
        // Up to 30 s of looper time lets the service finish writing before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("http://portal.example:16310/", dao.find("mainhosturl").value);
        assertEquals("1", dao.find("readwrite").value);
    }
}
