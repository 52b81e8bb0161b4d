/*
 * Broadcast receiver that turns connectivity, hotspot and Wi-Fi Direct broadcasts into a connected
 * flag and hands it to NetworkDetector's callbacks.
 */
package com.gartalin.airshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

final class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {// "android.net.conn.CONNECTIVITY_CHANGE"
            // Cleared so isNetworkConnected decides from the active network alone, not a stale
            // peer-to-peer state.
            NetworkDetector.lastNetworkInfo = null;
            NetworkDetector.notifyCallbacks(NetworkDetector.isNetworkConnected(context));
        } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            NetworkDetector.lastNetworkInfo = null;
            // 13: access point enabled, 11: access point disabled
            int state = intent.getIntExtra("wifi_state", 11);
            // Reports connected only for state 13; a missing extra defaults to 11 and is reported
            // as disconnected.
            NetworkDetector.notifyCallbacks(state == 13);
        } else if (Build.VERSION.SDK_INT >= 14 && action.endsWith(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
            // Kept so isNetworkConnected also counts a connected peer-to-peer group when no active
            // network exists.
            NetworkDetector.lastNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            NetworkDetector.notifyCallbacks(NetworkDetector.isNetworkConnected(context));
        }
    }
}
