package com.prisavo.tools.ui;

import android.webkit.WebView;

public class WebViewZoomManager {

    /** Zooms the view in one step, as a double tap on its content does. */
    public static void doDoubleTap(WebView view) {
        // One zoom step per call; the result of zoomIn is ignored.
        view.zoomIn();
    }
}
