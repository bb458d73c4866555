/*
 * Holds one Intent that the page builds and then dispatches as an activity, a service or a
 * broadcast. Each setIntentBy method replaces the previous intent completely, so flags and extras
 * must be added after choosing the target. Every method that needs an intent returns false while
 * it is still null.
 */
package com.prisavo.wae.jsobject.Utils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.prisavo.wae.WaeAbstractJsObject;

public class Intent2 extends WaeAbstractJsObject {

    Intent intent = null;

    public void setIntentByCurrentApp() {
        intent = new Intent();
        intent.setPackage(view.activity.getPackageName());
        intent.setClass(view.activity, view.activity.getClass());
    }

    public void setIntentByAction(String action) {
        intent = new Intent();
        intent.setAction(action);
    }

    public boolean setIntentByPackage(String packageName) {
        PackageManager packageManager = view.activity.getPackageManager();
        // The package manager returns null when the package has no launch intent; the intent is
        // then null and later calls return false.
        intent  = packageManager.getLaunchIntentForPackage(packageName);
        return true;
    }

    public boolean setIntentByPackageAndClass(String packageName, String className) {
        intent = new Intent();
        // The component is set without checking that the class exists, so a bad name only shows up
        // when start returns false.
        intent.setComponent(new ComponentName(packageName, className));
        return true;
    }

    public void setIntentByDataAndType(String url, String type) {
        intent = new Intent();
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, type);
    }

    public boolean setFlagNew() {
        if (intent == null) {
            return false;
        }
        // NEW_TASK and CLEAR_TOP are added together, on top of any flags already set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return true;
    }

    public boolean putExtra(String name, String value) {
        if (intent == null) {
            return false;
        }
        intent.putExtra(name, value);
        return true;
    }

    /**
     * Returns false when no intent is set or no activity can handle it; otherwise true.
     */
    public boolean start() {
        if (intent == null) {
            return false;
        }
        try {
            view.activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean startService() {
        if (intent == null) {
            return false;
        }
        view.activity.startService(intent);
        return true;
    }

    public boolean startBroadcast() {
        if (intent == null) {
            return false;
        }
        view.activity.sendBroadcast(intent);
        return true;
    }

    @Override
    protected void init() {

    }

    public void reset() {

    }
}
