package com.talmefen.service.notification;

import com.prisavo.wae.WaeEventSender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test host: Robolectric drops keys injected through Instrumentation, so the keys asked for are recorded. */
@Implements(WaeEventSender.class)
public class ShadowWaeEventSender {
    /**
     * Static and copy-on-write, because the service adds from its own threads while the test reads
     * it directly.
     */
    static final List<Integer> keys = new CopyOnWriteArrayList<>();

    @Implementation
    protected void postKeyEvent(int[] keyCodes) {
        for (int k : keyCodes)
            keys.add(k);
    }
}
