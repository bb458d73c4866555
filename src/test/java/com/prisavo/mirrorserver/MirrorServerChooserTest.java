package com.prisavo.mirrorserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prisavo.exception.FileNotMovedException;
import com.prisavo.tools.file.FileOperateUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The mirror helper under <root>/native answers yes:<url> or no; its answer is cached until a forced flush. */
@RunWith(RobolectricTestRunner.class)
public class MirrorServerChooserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helperAnswerChoosesTheUrl() throws Exception {
        FileOperateUtil.setRootPath(tmp.getRoot().getPath());
        MirrorServerChooser chooser = new MirrorServerChooser(RuntimeEnvironment.getApplication());
        String base = "http://127.0.0.1:9/base/";
        try {
            // Without a helper under the root, a forced lookup throws FileNotMovedException.
            chooser.getMirrorServerUrl(base, true);
            fail();
        } catch (FileNotMovedException expected) {
        }
        File helper = new File(tmp.getRoot(), "native/prisavo_mirrorserver/mirrorserver");
        helper.getParentFile().mkdirs();
        // The helper is a shell script printing yes:<url>; it only runs once marked executable.
        Files.write(helper.toPath(), "#!/bin/sh\necho \"yes:http://127.0.0.1:8/mirror/\"\n".getBytes());
        helper.setExecutable(true);
        assertEquals("http://127.0.0.1:8/mirror/", chooser.getMirrorServerUrl(base));

        // The answer changes to no, but the cached URL is still returned until a forced lookup
        // runs the helper again and falls back to base.
        Files.write(helper.toPath(), "#!/bin/sh\necho no\n".getBytes());
        assertEquals("http://127.0.0.1:8/mirror/", chooser.getMirrorServerUrl(base));
        assertEquals(base, chooser.getMirrorServerUrl(base, true));
        // Resets the root so later tests use the default one.
        FileOperateUtil.setRootPath(null);
    }
}
