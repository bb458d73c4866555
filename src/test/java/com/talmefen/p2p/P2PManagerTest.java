package com.talmefen.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** As the launcher sets P2P up: the peer's config written, no engine to load, and URLs for the local peer. */
@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configAndPeerUrls() throws Exception {
        // init2 writes the config text as given to peerconfig.ini under the folder passed in, and
        // get then returns the same instance.
        P2PManager p2p = P2PManager.init2(tmp.getRoot().getPath(), "[cache]\ncache_flag=1\n");
        assertSame(p2p, P2PManager.get());
        assertEquals("[cache]\ncache_flag=1\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "peerconfig.ini").toPath())));
        // The test host has no peer engine to load, so checkLib reports false.
        assertFalse(p2p.checkLib());

        String url = "http://h.example/live/a.m3u8?tid={TID}&ssum={SSUM}";
        String signed = P2PManager.getSupportedUrl(url, "dev1");
        // {TID} becomes the device id, and ssum gives way to a 32-hex tsum and a numeric ct, so
        // only their shape is checked.
        assertTrue(signed, signed.matches("http://h\\.example/live/a\\.m3u8\\?tid=dev1&tsum=[0-9a-f]{32}&ct=\\d+"));
        // This equality holds only while two signings of one URL agree. The signed URL goes in
        // unencoded.
        assertEquals("http://127.0.0.1:24188/playlist/play.m3u8?url=" + signed, p2p.getPlayedUrl1(url, "dev1"));
        assertEquals("http://127.0.0.1:24188/vttv/down.flv?url=http://h.example/a.flv", p2p.getVodUrl("http://h.example/a.flv"));
    }
}
