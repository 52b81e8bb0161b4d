/*
 * Brings the service's networking back on any connectivity change: it puts the server online,
 * refreshes the client manager and media bridge, and rebuilds the tips dialog if it is showing.
 */
package com.gartalin.airshow;

import android.util.Log;

import com.gartalin.airshare.NetworkStateListener;

class ServiceConnectivityListener implements NetworkStateListener {
    private final AirShowService service;

    ServiceConnectivityListener(AirShowService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(boolean ready) {
        Log.d("AirShowService", "==========onConnectivityChange changed to "
                + ready);
        // Runs whatever the ready value is; that value is only logged.
        AirShowService.serverManager.setOnline(true, true);
        AirShowService.clientManager.refresh();
        AirShowService.mediaBridge.refresh();
        // The tips are rebuilt only when the dialog exists and is visible.
        if (AirShowService.tipsDialog != null
                && AirShowService.tipsDialog.isShowing()) {
            service.showTips(service.getApplicationContext());
        }
    }
}
