/*
 * Reacts to screen-on and screen-off broadcasts by bringing the registered main activity to the
 * front and notifying the page in the registered WebView. Callers set both through the setters;
 * either may be left null and its step is skipped. The context from the latest broadcast is kept
 * and used to start the activity.
 */
package com.prisavo.wae.cloud.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

public   class ScreenReceiver extends BroadcastReceiver {
    Context context=null;
    Activity mainActivity=null;

    WebView mainWebview=null;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Wae","ScreenReceiver onReceive ...." + intent);

        // Stored before dispatch because the handlers start the activity through this context.
        this.context=context;

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            onScreenOff();
        }
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }
    public void setMainWebview(WebView webview){this.mainWebview=webview;}

    private void onScreenOff(){
        Log.d("Wae","ScreenReceiver onScreenOff ....");

        if(mainActivity!=null){
            Log.d("Wae","ScreenReceiver onScreenOff try bring to top...." + mainActivity.getClass());
            // NEW_TASK is needed to start an activity from the application context, and
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            Intent newIntent = new Intent(context.getApplicationContext(),mainActivity.getClass());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.getApplicationContext().startActivity(newIntent);
        }
        if(mainWebview!=null){
            Log.d("Wae","ScreenReceiver onScreenOff try run script on webview...." + mainWebview + " : " + mainWebview.getUrl());
            // The script runs first, then pauseTimers stops timers for every WebView in the
            // process, not only this one.
            mainWebview.evaluateJavascript("wae.onScreenOff();", null);
            mainWebview.pauseTimers();
        }
    }

    private void onScreenOn() {
        Log.d("Wae","ScreenReceiver onScreenOn ....");

        if(mainActivity!=null){
            Log.d("Wae","ScreenReceiver onScreenOn try bring to top...." + mainActivity.getClass());
            Intent newIntent = new Intent(context.getApplicationContext(),mainActivity.getClass());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.getApplicationContext().startActivity(newIntent);
        }

        if(mainWebview!=null){
            Log.d("Wae","ScreenReceiver onScreenOn try run script on webview...." + mainWebview + " : " + mainWebview.getUrl());
            // Timers resume before the script, so any timers it starts run at once.
            mainWebview.resumeTimers();
            mainWebview.evaluateJavascript("wae.onScreenOn();", null);
        }
    }

}
