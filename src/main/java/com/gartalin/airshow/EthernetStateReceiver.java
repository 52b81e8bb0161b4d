package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the activity's IP info on the ethernet broadcasts it is registered for.
 */
final class EthernetStateReceiver extends BroadcastReceiver {
    final AirShowActivity activity;

    EthernetStateReceiver(AirShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refreshIpInfo();
    }
}
