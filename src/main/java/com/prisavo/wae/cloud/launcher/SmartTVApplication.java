/*
 * Launcher application that turns on the forced font reset before TvaApplication's startup runs.
 */
package com.prisavo.wae.cloud.launcher;

import com.prisavo.wae.WaeSettings;

public class SmartTVApplication extends TvaApplication {

    @Override
    public void onCreate() {

        WaeSettings.s().force_Reset_Font=true;
        super.onCreate();

    }
}
