package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media.AD names the advertisement file and its type. */
@RunWith(RobolectricTestRunner.class)
public class ADTest extends MediaPage {

    @Test
    public void namesTheAdFileAndItsType() {
        // Nothing is set up before asking: the address and type are fixed.
        AD ad = create("Media.AD");
        assertEquals("file:///sdcard/da.mp4", ad.getADAddr());
        assertEquals("video/mp4", ad.getADType());
    }
}
