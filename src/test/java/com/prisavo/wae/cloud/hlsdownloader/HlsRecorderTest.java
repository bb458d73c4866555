package com.prisavo.wae.cloud.hlsdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisavo.wae.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** M3u8down appending a live HLS playlist's segments into v.ts. */
@RunWith(RobolectricTestRunner.class)
public class HlsRecorderTest {

    public static void playlist(PortalServer s, long seq, String... segs) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (String seg : segs) {
            b.append("#EXTINF:5.0,\n").append(seg).append(".ts\n");
            s.put("/live/" + seg + ".ts", seg.toUpperCase().getBytes(StandardCharsets.UTF_8));
        }
        s.put("/live/index.m3u8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String ts(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "v.ts").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void eachRoundAppendsTheNextNewSegmentOnce() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        try (PortalServer s = new PortalServer(0)) {
            playlist(s, 10, "a", "b");
            M3u8down down = new M3u8down("http://127.0.0.1:" + s.port() + "/live/index.m3u8", dir.getPath());
            assertTrue(down.start());
            down.download();
            assertEquals("A", ts(dir));
            playlist(s, 11, "b", "c");
            down.download();
            down.download();
            assertEquals("ABC", ts(dir));
            down.download();
            assertEquals("ABC", ts(dir));
            String list = new String(Files.readAllBytes(new File(dir, "playlist.m3u8").toPath()), StandardCharsets.UTF_8);
            assertTrue(list, list.contains("#EXT-X-MEDIA-SEQUENCE:10\n") && list.endsWith("c.ts\n#EXT-X-ENDLIST\n"));
        }
    }

    @Test
    public void aPlaylistWithoutAMediaSequenceStartsWithItsFirstSegment() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        try (PortalServer s = new PortalServer(0)) {
            playlist(s, 0, "a", "b");
            s.put("/live/index.m3u8", "#EXTM3U\n#EXTINF:5.0,\na.ts\n#EXTINF:5.0,\nb.ts\n".getBytes(StandardCharsets.UTF_8));
            M3u8down down = new M3u8down("http://127.0.0.1:" + s.port() + "/live/index.m3u8", dir.getPath());
            assertTrue(down.start());
            down.download();
            assertEquals("A", ts(dir));
        }
    }

    @Test
    public void recordingRecoversFromAFailedStartAndAnEmptyPlaylist() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        try (PortalServer s = new PortalServer(0)) {
            M3u8down down = new M3u8down("http://127.0.0.1:" + s.port() + "/live/index.m3u8", dir.getPath());
            assertFalse(down.start());
            playlist(s, 1);
            assertTrue(down.update());
            down.download();
            assertFalse(new File(dir, "v.ts").exists());
            playlist(s, 1, "x");
            assertTrue(down.update());
            down.download();
            assertEquals("X", ts(dir));
        }
    }
}
