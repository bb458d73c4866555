package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Key handling of the launcher: hotkeys, repeat filter, HoldKeyView, BACK policy, MENU x3. */
@RunWith(RobolectricTestRunner.class)
public class KeyHandlingTest {

    private static TvLauncherActivity launcher() {
        TvLauncherActivity a = Robolectric.buildActivity(TvLauncherActivity.class).setup().get();
        // Runs the work posted during startup before any key is sent.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void press(WaeActivity a, int... codes) {
        for (int c : codes) {
            // Each press is a down followed by an up.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c));
        }
    }

    @Test
    public void debugHotkeysOpenClearDataDialogAndTenUpsLoadLocalSettings() {
        TvLauncherActivity a = launcher();
        int r = KeyEvent.KEYCODE_DPAD_RIGHT, d = KeyEvent.KEYCODE_DPAD_DOWN, l = KeyEvent.KEYCODE_DPAD_LEFT,
                u = KeyEvent.KEYCODE_DPAD_UP;
        // Nine rights, two downs, two lefts and one up: one up short of the sequence, so no dialog
        // yet.
        press(a, r, r, r, r, r, r, r, r, r, d, d, l, l, u);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        press(a, u);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(com.talmefen.ott.v2017.R.string.confirm_clean), shadowOf(dialog).getMessage());
        // Ten up downs on the dialog load the local settings page and close the dialog.
        for (int i = 0; i < 10; i++) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, u));
        }
        assertEquals("file:///android_asset/html/settings/local.html", shadowOf(a.mainWebView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sixZerosOpenTheLinkActivityWhileTheWelcomeShows() {
        TvLauncherActivity a = launcher();
        // The six-zero hotkey only works while the welcome shows; earlier started activities are
        // drained first.
        a.hasClosedWelcome = false;
        while (shadowOf(a).getNextStartedActivity() != null) ;
        press(a, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0);
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
        press(a, KeyEvent.KEYCODE_0);
        assertEquals("com.prisavo.myapp.link.OPEN", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void repeatsFasterThanTheMinimumAreDroppedBeforeHotkeysAndHoldKeyView() {
        TvLauncherActivity a = launcher();
        final List<Integer> hotkeys = new ArrayList<>();
        View.OnKeyListener listener = (v, code, e) -> hotkeys.add(e.getAction());
        a.setHotkeyListener(KeyEvent.KEYCODE_F1, listener);
        final List<Integer> held = new ArrayList<>();
        View hold = new View(a) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                held.add(e.getKeyCode());
                return true;
            }
        };
        a.HoldKeyView = hold;
        int old = WaeSettings.s().minKeyRepeatMS;
        // A 10 s minimum makes the second down of each key count as too fast and be dropped.
        WaeSettings.s().minKeyRepeatMS = 10_000;
        try {
            press(a, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        } finally {
            WaeSettings.s().minKeyRepeatMS = old;
        }
        // one F1 down reaches the hotkey (its up too), one UP down reaches the HoldKeyView (ups are not filtered)
        assertEquals(3, hotkeys.size());
        assertEquals(3, held.size());
        // A HoldKeyView that is gone is dropped at the next key and receives nothing.
        hold.setVisibility(View.GONE);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(a.HoldKeyView == null);
        assertEquals(3, held.size());
    }

    @Test
    public void backTwiceWithinFiveSecondsExitsTheLauncher() {
        TvLauncherActivity a = launcher();
        a.backAction = WaeSettings.BackAction.EXIT_DBBACK_LAST;
        ShadowToast.reset();
        // The first back only shows the double-back message.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(WaeSettings.s().dbback_msg, ShadowToast.getTextOfLatestToast());
        ((WaeActivity) a).last_back_press_time -= 5_001;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuThreeTimesStartsTheResourceUpdate() {
        TvLauncherActivity a = launcher();
        while (shadowOf(a).getNextStartedService() != null) ;
        // Without ZIP_URL_CONFIG three MENU presses start nothing.
        press(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        assertTrue(shadowOf(a).getNextStartedService() == null);
        a.values.put("ZIP_URL_CONFIG", "http://127.0.0.1:1/zip_config.xml");
        // Two more presses after it is set start nothing; the third does, carrying the address as
        // ZIP_CONFIG_ADDR.
        press(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        assertTrue(shadowOf(a).getNextStartedService() == null);
        press(a, KeyEvent.KEYCODE_MENU);
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(WaeHtmlResDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/zip_config.xml", started.getStringExtra("ZIP_CONFIG_ADDR"));
    }
}
