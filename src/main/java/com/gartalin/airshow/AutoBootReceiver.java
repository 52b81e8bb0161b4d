package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoBootReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        boolean flag = AirShowPrefs.isAutoStart(context);
        if(s != null && s.equals("android.intent.action.BOOT_COMPLETED") && flag)
            AirShowService.start(context, false);
    }
}
