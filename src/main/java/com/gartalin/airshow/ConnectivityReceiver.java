/*
 * Reacts to broadcasts that the service registers: Ethernet state or dongle changes refresh the
 * tips dialog when it is showing, and the service's connection action dismisses it.
 */
package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {
    final AirShowService service;

    ConnectivityReceiver(AirShowService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.net.conn.ETHERNET_STATE_CHANGED")
                || action.equals("android.net.conn.ETHERNET_DONGLE_IN")
                || action
                        .equals("android.net.conn.ETHERNET_DONGLE_OUT")) {
            // The tips are rebuilt only if the dialog already exists and is visible; otherwise the
            // broadcast has no effect.
            if (AirShowService.tipsDialog != null
                    && AirShowService.tipsDialog.isShowing())
                service.showTips(service.getApplicationContext());
        } else if (action.equals(AirShowService.connectionAction)) {
            AirShowService.dismissTips(true);
        }
    }
}
