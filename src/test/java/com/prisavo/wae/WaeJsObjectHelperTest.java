package com.prisavo.wae;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.prisavo.wae.jsobject.RawKey;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.jsobject.WAE.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bridge "iwae" as a page uses it. */
@RunWith(RobolectricTestRunner.class)
public class WaeJsObjectHelperTest {

    private WaeWebView newView() {
        WaeActivity activity = Robolectric.buildActivity(WaeActivity.class).setup().get();
        WaeWebView view = new WaeWebView(activity);
        view.loadUrl("file:///android_asset/html/init/init0.html");
        return view;
    }

    @Test
    public void pageCreatesOnlyAllowedObjects() {
        WaeWebView view = newView();
        // The page reaches the helper as the JavaScript interface "iwae".
        assertSame(view.jsObjectHelper, shadowOf(view).getJavascriptInterface("iwae"));
        // Permissions are a colon-delimited list of object names, with a colon at both ends.
        WaeSettings.s().permissions.put("file://", ":WAE.Permission:WAE.Window:");
        Permission permission = (Permission) view.jsObjectHelper._create("WAE.Permission");
        assertNotNull(permission);
        assertTrue(permission.can("WAE.Window"));
        // An existing object that is not listed, and a name with no object, both give null.
        assertNull(view.jsObjectHelper._create("RawKey"));
        assertNull(view.jsObjectHelper._create("NoSuchObject"));
        WaeSettings.s().permissions.put("file://", ":WAE.Permission:RawKey:NoSuchObject:");
        // Listing a name does not make an object that does not exist.
        assertNull(view.jsObjectHelper._create("NoSuchObject"));
        assertTrue(view.jsObjectHelper._create("RawKey") instanceof RawKey);
    }

    @Test
    public void pageStartDropsGeneralObjectsAndKeepsPersistentOnes() {
        WaeWebView view = newView();
        WaeSettings.s().permissions.put("file://", ":WAE.MessageManager:RawKey:");
        WaeAbstractJsObject general = view.jsObjectHelper._create("RawKey");
        WaeAbstractJsObject persistent = view.jsObjectHelper._create("WAE.MessageManager");
        assertTrue(persistent instanceof MessageManager);
        // A new page start drops general objects from the pool but keeps persistent ones, so the
        // same MessageManager instance comes back.
        new WaeWebViewClient().onPageStarted(view, "file:///android_asset/html/init/init0.html", null);
        assertFalse(view.jsObjectHelper.objectPool.containsValue(general));
        assertTrue(view.jsObjectHelper.objectPool.containsValue(persistent));
        assertSame(persistent, view.jsObjectHelper._create("WAE.MessageManager"));
    }
}
