package com.prisavo.mirrorserver;

/**
 * One answer of the mirror helper: "yes:&lt;url&gt;" gives a usable server and its URL.
 */
public class MirrorServer {
    private String serverUrl;

    /**
     * An unusable answer keeps no URL, and getServerUrl then returns null.
     */
    public MirrorServer(boolean usable, String serverUrl) {
        this.serverUrl = usable ? serverUrl : null;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
