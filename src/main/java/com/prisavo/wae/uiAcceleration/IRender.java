package com.prisavo.wae.uiAcceleration;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

/**
 * The UI acceleration renderer, as RenderService and its binder offer it.
 */
public interface IRender {
    void bindJsHandler(WebView webview);

    void unbindJsHandler(WebView webview);

    void reset();

    void prepare(Runnable done);

    void render();

    void stop();

    String addUiNodeDef(UiNodeDef def);

    UiNodeDef getUiNodeDef(String id);

    Handler getUiHandler();

    Context getContext();

    void setRootView(View view);

    void action(String actionDef, Runnable finishCallback);
}
