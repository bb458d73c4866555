/*
 * Runs a background service that shows node views in a floating AbsoluteLayout added to the
 * WindowManager and drives them through a status machine. reset clears definitions, addUiNodeDef
 * records them, prepare builds nodes by reflection and adds their views, render shows the overlay,
 * stop hides it, and action hands a parsed ActionDef to its target node. Bound clients reach these
 * methods through the RenderBinder from onBind. View work is posted to uiHandler, so status, nodes
 * and the definition lists are shared between the calling thread and those posted tasks. The
 * expected order is reset, addUiNodeDef, prepare, render, then action calls, then stop.
 */
package com.prisavo.wae.uiAcceleration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.HashMap;

/*
    UI加速的后台渲染服务
 */

public class RenderService extends Service implements IRender{
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;

    private WebView webview;
    private View rootView;


    /**
     * prepare needs ST_RESETED and its task sets ST_READY; render's task moves READY to RENDERING;
     * stop's task moves RENDERING to END; only reset goes back to ST_RESETED.
     */
    private static final int ST_RESETED = 0;
    private static final int ST_READY = 1;
    private static final int ST_RENDERING = 2;
    private static final int ST_END = 3;
    private int status = ST_RESETED;

    /**
     * Each method forwards to the service method of the same name.
     */
    public class RenderBinder extends Binder implements IRender{
        public void bindJsHandler(WebView webview){
            RenderService.this.bindJsHandler(webview);
        }

        public void unbindJsHandler(WebView webview){
            RenderService.this.unbindJsHandler(webview);
        }

        public void reset(){
            RenderService.this.reset();
        }

        public void prepare(Runnable done){
            RenderService.this.prepare(done);
        }

        public void render(){
            RenderService.this.render();
        }

        public void stop(){
            RenderService.this.stop();
        }

        public String addUiNodeDef(UiNodeDef def){
            return RenderService.this.addUiNodeDef(def);
        }

        public UiNodeDef getUiNodeDef(String id){
            return RenderService.this.getUiNodeDef(id);
        }

        public Handler getUiHandler(){
            return RenderService.this.getUiHandler();
        }

        public Context getContext(){
            return RenderService.this.getContext();
        }

        public void setRootView(View view){
            RenderService.this.setRootView(view);
        }


        public void action(String actionDef,Runnable finishCallback){
            RenderService.this.action(actionDef,finishCallback);
        }
    }

    /**
     * nodes maps definition id to built node and is replaced by each prepare; uiNodeDefs indexes
     * definitions by id, while lsUiNodeDefs keeps insertion order, which sets the order views are
     * added.
     */
    private HashMap<String,Node> nodes = new HashMap<>();
    private HashMap<String,UiNodeDef> uiNodeDefs = new HashMap<>();
    private ArrayList<UiNodeDef> lsUiNodeDefs = new ArrayList<>();

    /**
     * A Handler built with no Looper uses the Looper of the thread creating the service, so posted
     * tasks run there in posting order.
     */
    Handler uiHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        log("on create");

        // The overlay is built in a posted task, so wm and rootView stay null until it runs;
        // onDestroy and clear check wm for that reason.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // 获取WindowManager
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wmParams = new WindowManager.LayoutParams();

                //设置好悬浮窗的参数
                wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                wmParams.format = PixelFormat.RGBA_8888;
                //悬浮窗的行为，小窗口外的区域也可以处理事件。
                wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                // The overlay starts invisible and only render makes it visible.
                rootView = new AbsoluteLayout(RenderService.this);
                wm.addView(rootView, wmParams);
                // myviews records views added to the window so onDestroy and clear can remove
                // them.
                myviews.add(rootView);
                rootView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public WebView getWebview() {
        return webview;
    }

    /**
     * prepare hands this WebView to every node through setBindView, so bind it before prepare.
     */
    public void bindJsHandler(WebView webview){
        this.webview = webview;
    }

    public void unbindJsHandler(WebView webview){
        this.webview = null;
    }

    @Override
    public void reset() {
        // The value 2 is ST_RENDERING. The status is set to reset below before posted work runs,
        // so the overlay is hidden by a posted task that does not check the status.
        if(2 == status)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != rootView)
                        rootView.setVisibility(View.INVISIBLE);
                }
            });

        // The definitions are cleared at once on the calling thread, while the hide above runs
        // later on the UI thread.
        uiNodeDefs.clear();
        lsUiNodeDefs.clear();
        nodes.clear();
        status = ST_RESETED;
    }

    @Override
    public void prepare(final Runnable onPrepared) {
        Log.v("AAA","prepare");
        // Outside the reset status nothing is built and onPrepared is never run.
        if(status != ST_RESETED){
            log("wrong status");
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Children left from an earlier prepare are hidden and then removed before the new
                // views are added.
                ViewGroup container = null;
                if(rootView instanceof  ViewGroup){
                    container = (ViewGroup)rootView;
                    for(int n=0;n<container.getChildCount();n++)
                        container.getChildAt(n).setVisibility(View.INVISIBLE);
                    container.removeAllViews();
                    container.requestLayout();
                    Log.v("AAA","removeAllViews" + lsUiNodeDefs);
                }

                nodes = new HashMap<>();
                // Definitions are built in the order they were added; for name "ButtonItem" the
                // class com.prisavo.wae.uiAcceleration.nodes.ButtonItem is loaded and made with
                // its no-argument constructor, and a failure logs and skips that definition.
                for(UiNodeDef def : lsUiNodeDefs) {
                    // 节点类型按名称在 nodes 包中反射创建
                    String clsName = "com.prisavo.wae.uiAcceleration.nodes."+def.name;
                    Node node = null;
                    try{
                        Class cls = Class.forName(clsName);
                        node = (Node)cls.newInstance();
                    }catch(Exception e){
                        e.printStackTrace();
                        log("No such node define type === " + def.name);
                        continue;
                    }
                    // A node of type ImageLayer is dropped here and never stored in nodes, so
                    // actions aimed at it are ignored.
                    if(null== node
                            ||Node.NodeType.View != node.getNodeType()) {
                        continue;
                    }

                    // parse comes first so getView can use the parsed properties; handler, binding
                    // and service are set before the node is stored.
                    node.parse(def);
                    Log.v("AAA","new node="+node.toString());
                    node.uiHanler = uiHandler;
                    View v = node.getView(RenderService.this);
                    node.setBindView(webview);
                    node.service = RenderService.this;
                    if(null!=v){
                        container.addView(v);
                    }

                    // A duplicate id replaces the earlier node in the map, though both views stay
                    // in the container.
                    nodes.put(def.id,node);
                }


                Log.v("AAA","child="+container.getChildCount());
                // onPrepared runs on the UI thread only after every node is built and the status
                // is ready.
                status = ST_READY;
                if(null!=onPrepared)
                    onPrepared.run();
            }
        });
    }

    @Override
    public void setRootView(View v) {
        rootView = v;
    }

    @Override
    public void render() {
        // The status is checked when the task runs, so render called right after prepare still
        // works, because prepare's task was posted first on the same handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(ST_READY == status) {
                    log("start render");
                    if(null!=rootView)
                        rootView.setVisibility(View.VISIBLE);

                    status = ST_RENDERING;
                }else{
                    log("Render in wrong status");
                }
            }
        });
    }

    @Override
    public void stop() {
        // Has effect only while rendering; after ST_END another prepare needs a reset first.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(ST_RENDERING != status)
                    return;

                if(null != rootView)
                    rootView.setVisibility(View.INVISIBLE);

                status = ST_END;
                log("End render.");
            }
        });

    }

    @Override
    public void onDestroy() {
        // The view is removed only if onCreate's posted task already ran and set wm, and clear()
        // has not already removed it.
        if(null!=wm && null!=rootView && myviews.contains(rootView)) {
            wm.removeView(rootView);
            myviews.remove(rootView);
        }

        super.onDestroy();
    }

    private ArrayList<View> myviews = new ArrayList<>();
    /**
     * Removes every view this service added to the window, rootView included, on the UI thread; a
     * failed removal is printed and the loop goes on.
     */
    public void clear(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(null != wm)
                    for(View v : myviews)
                    {
                        try {
                            wm.removeView(v);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                myviews.clear();
            }
        });
    }


    @Override
    public void action(final String actionDef,final Runnable finishCallback) {
        // The status is read on the calling thread; unparseable JSON or an unknown target id is
        // dropped without calling finishCallback.
        if(ST_RENDERING != status){
            log("The status is not Rendering");
            return;
        }

        final ActionDef def = ActionDef.parse(actionDef);
        if(null != def){
            log(def.toString());
            if(nodes.containsKey(def.target)){
                final Node nn = nodes.get(def.target);
                // onAction runs on the UI thread, and the node decides whether and when
                // finishCallback runs.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        nn.onAction(def,finishCallback);
                    }
                });

            }
        }
    }

    private void log(String desc){
        Log.v("UiAcceleration " + "render",desc);
    }



    @Override
    public String addUiNodeDef(UiNodeDef nodeDef) {
        if("".equals(nodeDef) || "".equals(nodeDef.name))
            return null;
        // valueOf throws IllegalArgumentException for a name not in NodeDefName, so such a name
        // returns null.
        try {
            // Enum valueOf needs an exact, case-sensitive match with a constant name.
            if(null == NodeDefName.valueOf(nodeDef.name))
                return null;
        }catch(IllegalArgumentException e){
            return null;
        }

        // A duplicate id overwrites the map entry but the list keeps both, so prepare builds both.
        uiNodeDefs.put(nodeDef.id,nodeDef);
        lsUiNodeDefs.add(nodeDef);
        // The returned id is the empty string when the JSON had no "id".
        return nodeDef.id;
    }

    @Override
    public UiNodeDef getUiNodeDef(String id) {
        if(uiNodeDefs.containsKey(id)){
            return uiNodeDefs.get(id);
        }
        return null;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that forwards to this one service.
        return new RenderBinder();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
