/*
 * Builds one shared Intent from page calls and then either launches it at once or schedules it
 * with AlarmManager as an activity PendingIntent. init and reset point the intent at the hosting
 * activity's own class. The setters change that same intent, and setPackage and initByPackage
 * redirect it to another app's launch component. Every scheduling method wraps the current intent
 * with request code 0 and FLAG_CANCEL_CURRENT. Scheduling again with an equal intent therefore
 * replaces the earlier alarm, and cancel only matches an alarm whose intent has not been changed
 * since. All times are wall-clock RTC_WAKEUP.
 */
package com.prisavo.wae.jsobject.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm extends WaeAbstractJsObject {

    /**
     * The single intent that every setter changes and every start or schedule method uses; it is
     * rebuilt from scratch only by init or reset.
     */
    Intent intent;

    @Override
    protected void init() {
        intent  = new Intent();
        intent.setPackage(view.activity.getPackageName());
        intent.setClass(view.activity, view.activity.getClass());
    }

    public void reset() {
        init();
    }

    public void setAction(String action) {
        intent.setAction(action);
    }

    /**
     * Copies only the component of the package's launch intent, so any action, data or extras
     * already set are kept; returns false and leaves the intent unchanged when the package has no
     * launch intent.
     */
    public boolean setPackage(String packageName) {
        PackageManager packageManager = view.activity.getPackageManager();
        Intent packageIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (packageIntent == null) {
            return false;
        }
        intent.setComponent(packageIntent.getComponent());
        return true;
    }

    /**
     * Unlike setPackage, this replaces the whole intent and drops earlier settings; when no launch
     * intent exists, nothing changes.
     */
    public void initByPackage(String packageName) {
        PackageManager packageManager = view.activity.getPackageManager();
        Intent packageIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (packageIntent != null) {
            intent = packageIntent;
        }
    }

    public boolean setPackage(String packageName, String className) {
        // Null or very short class names fall back to the launch-component lookup; otherwise an
        // explicit component is set without checking that it exists, and the method returns true.
        if (className == null || className == "" || className.length() < 3) {
            return setPackage(packageName);
        }
        intent.setComponent(new ComponentName(packageName, className));
        return true;
    }

    public void setDataAndType(String url, String type) {
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, type);
    }

    public void putExtra(String name, String value) {
        intent.putExtra(name, value);
    }

    /**
     * A missing target activity is only printed, so the page gets no sign that nothing started.
     */
    public void start() {
        try {
            view.activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void startByAction(String action) {
        intent.setAction(action);
        start();
    }

    public void startByPackage(String packageName, String className) {
        // The result of setPackage is ignored, so a failed lookup leaves the previous target in
        // place and that target is started.
        setPackage(packageName, className);
        start();
    }

    /**
     * delay is in seconds from now; for example, 90 called at 10:00:00 fires at 10:01:30.
     */
    public void startDelayed(int delay) {
        PendingIntent pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);

        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
    }

    /**
     * Rebuilds a PendingIntent with the same request code, because AlarmManager cancels alarms by
     * matching intent; the action, data and component must therefore be unchanged since
     * scheduling.
     */
    public void cancel() {
        PendingIntent pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }
    public void startAt(int year, int month, int hour, int minute, int seconds) {
        PendingIntent pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Callers pass months from 1 to 12, and Calendar counts from 0, so 1 becomes JANUARY. Day
        // of month is not set and keeps the current day.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
    }

    /**
     * Fixes the time of day on the current date; if that time has already passed, AlarmManager
     * fires the alarm immediately.
     */
    public void startAtToday( int hour, int minute, int seconds) {
        PendingIntent pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("Alarm", "alarm will be run at " + format.format(calendar.getTime()));
    }

    public void startAtTomorrow(int hour, int minute, int seconds) {
        PendingIntent pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The day is added before the time fields are set, and Calendar rolls over month and year
        // ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("Alarm", "alarm will be run at " + format.format(calendar.getTime()));
    }
}
