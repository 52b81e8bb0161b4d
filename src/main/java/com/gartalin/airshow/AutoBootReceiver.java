/*
 * When the boot-completed broadcast arrives and auto start is enabled (true by default), starts
 * the service with tipsRequested false, so its onCreate may show the tips dialog.
 */
package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoBootReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean autoStart = AirShowPrefs.isAutoStart(context);
        if(action != null && action.equals(Intent.ACTION_BOOT_COMPLETED) && autoStart)
            AirShowService.start(context, false);
    }
}
