/*
 * Alarm2 variant that cancels any pending alarm when the object is destroyed and logs interval
 * starts; its nested receiver only logs each broadcast it receives.
 */
package com.prisavo.wae.jsobject.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmEvent extends Alarm2 {

    public static class AlarmEventReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AlarmEventReceiver", "AlarmEventReceiver recv message!");

        }

    }

    @Override
    public void destory() {
        // Cancelling first keeps an alarm from outliving the page object that set it.
        cancel();
        super.destory();
    }

    @Override
    public boolean startInternval(int seconds) {
        Log.d("AlarEvent" ,"AlarmEvent set internval " + seconds + " : " + pintent);
        return super.startInternval(seconds);
    }

    @Override
    protected void init() {

    }

    @Override
    public void reset() {

    }

}
