/*
 * Exposes to page JavaScript a wrapper around the IRender that the hosting activity supplies in
 * init, so init must run before any other call does real work. Every public method forwards to
 * that render when it is present and otherwise only logs "render is null". Render results come
 * back to the page in two ways: sendAction with an id runs a script that fires and clears a stored
 * page callback, and prepare posts a Prepared event through MessageManager. destory stops the
 * render and unbinds the view before the parent teardown.
 */
package com.prisavo.wae.jsobject.UiAcceleration;

import android.content.ServiceConnection;
import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.uiAcceleration.IRender;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

public class Render extends WaePersistentJsObject {

    /**
     * Event name that MessageManager delivers to this object once the render reports it is
     * prepared.
     */
    private static final String EV_Prepared = "Prepared";

    ServiceConnection connection;
    /**
     * Set in init from the activity and bound to the view there; while it is null every forwarding
     * method does nothing but log.
     */
    IRender render;
    boolean connected = false;

    public void sendAction(final String page, int finishedId) {
        Log.v("js id=", finishedId + "");
        // Script that calls the page callback stored at onFinished[finishedId], nulls that slot
        // and decrements finishedId. For example, objectId 3 and finishedId 5 give
        // "wae[3].onFinished[5]();wae[3].onFinished[5]=null;wae[3].finishedId--;".
        final String js = "wae[" + objectId + "].onFinished[" + finishedId + "]();"
                + "wae[" + objectId + "].onFinished[" + finishedId + "]=null;wae[" + objectId + "].finishedId--;";
        if (render != null) {
            Log.v("wae", "action at : " + System.currentTimeMillis());
            // The completion Runnable goes through runJs, which posts to the UI thread, so the
            // render may call it from any thread.
            render.action(page, new Runnable() {
                @Override
                public void run() {
                    runJs(js);
                }
            });
        } else {
            Log.v("wae", "render is null");
        }
    }

    public void sendAction(String page) {
        Log.v("WebView3=", "n=" + view.activity.views.size() + ",view=" + view.activity.views.getFirst());
        if (render != null) {
            Log.v("wae", "action at : " + System.currentTimeMillis());
            // A null completion means the page is never told when this action ends.
            render.action(page, null);
        } else {
            Log.v("wae", "render is null");
        }
    }

    public String addUiNodeDef(String nodeDef) {
        if (render != null) {
            // The raw string is parsed into a UiNodeDef; the return value is whatever the render
            // reports, or null when there is no render.
            UiNodeDef node = new UiNodeDef(nodeDef);
            Log.v("wae", "node=" + node);
            return render.addUiNodeDef(node);
        } else {
            Log.v("wae", "render is null");
            return null;
        }
    }

    public void reset() {
        if (render != null) {
            render.reset();
        } else {
            Log.v("wae", "render is null");
        }
    }

    public void prepare() {
        if (render != null) {
            // Preparation completes asynchronously; the page learns of it only through the
            // EV_Prepared event with an empty payload.
            render.prepare(new Runnable() {
                @Override
                public void run() {
                    Log.v("wae", "Render is prepared");
                    MessageManager.sendMessage(view, objectId, EV_Prepared, "");
                }
            });
        } else {
            Log.v("wae", "render is null");
        }
    }

    public void startRender() {
        if (render != null) {
            render.render();
        } else {
            Log.v("wae", "render is null");
        }
    }


    public void stopRender() {
        if (render != null) {
            render.stop();
        } else {
            Log.v("wae", "render is null");
        }
    }


    @Override
    public void destory() {
        // Stops rendering first, then undoes the bindJsHandler done in init, so the render stops
        // reaching this view before the parent releases it.
        if (render != null) {
            render.stop();
            render.unbindJsHandler(view);
        }
        super.destory();
    }

    /**
     * Adds the "javascript:" prefix and loads the script on the activity's UI thread, where the
     * WebView must be used.
     */
    private void runJs(final String js) {
        Log.v("wae_render", "js=" + js);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        };
        view.activity.runOnUiThread(r);
    }

    @Override
    protected void init() {
        render = view.activity.getUiAcclerationRender();
        if (render != null) {
            // Binding lets the render reach the page's view; it is undone in destory.
            render.bindJsHandler(view);
        }
    }

}
