/*
 * Schedules alarms for an intent that the page first builds with the Intent2 setters. A setPending
 * call must then wrap that intent as an activity, service or broadcast PendingIntent; until it
 * does, each scheduling method returns false. cancel clears pintent, so after cancelling a
 * setPending call is needed again before rescheduling. init and reset do nothing, so the intent
 * starts null.
 */
package com.prisavo.wae.jsobject.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm2 extends Intent2 {

    /**
     * Null until a setPending call and again after cancel; every start method checks it first and
     * returns false while it is null.
     */
    PendingIntent pintent = null;

    public void setPendingActivity() {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for an equal
        // intent, which also makes that earlier object stop working.
        pintent = PendingIntent.getActivity(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void setPendingService() {
        pintent = PendingIntent.getService(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void setPendingBroadcast() {
        pintent = PendingIntent.getBroadcast(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public boolean cancel() {
        if (pintent == null) {
            return false;
        }
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        pintent = null;
        return true;
    }

    /**
     * Adds delay seconds to the current wall-clock time and fires with RTC_WAKEUP.
     */
    public boolean startDelayed(int delay) {
        if (pintent == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);

        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        return true;
    }

    public boolean startAt(int year, int month, int hour, int minute, int seconds) {
        if (pintent == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Months are passed as 1 to 12 and shifted to Calendar's 0-based value; day of month keeps
        // the current day.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        return true;
    }

    public boolean startAtToday( int hour, int minute, int seconds) {
        if (pintent == null) {
            return false;
        }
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
        return true;
    }

    public boolean startAtTomorrow(int hour, int minute, int seconds) {
        if (pintent == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Moving to tomorrow before setting the time fields lets Calendar handle the change of
        // month or year.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("Alarm", "alarm will be run at " + format.format(calendar.getTime()));
        return true;
    }
    /**
     * Repeats on ELAPSED_REALTIME starting now, and this timebase does not wake the device. The
     * interval is seconds*1000 in int arithmetic, so 60 gives 60000 ms, and seconds must stay at
     * or below 2147483 for the product to fit.
     */
    public boolean startInternval(int seconds) {
        Log.d("Alarm" ,"Alarm set internval " + seconds + " : " + pintent);
        if (pintent == null) {
            return false;
        }
        AlarmManager alarm = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), seconds * 1000, pintent);
        return true;
    }

    @Override
    protected void init() {

    }

    @Override
    public void reset() {

    }

}
