/*
 * Tracks network connectivity for registered listeners: the first registration installs a
 * broadcast receiver, the receiver recomputes the connected state on each relevant broadcast and
 * pushes it to every listener, and removing the last listener unregisters the receiver. State
 * lives in static fields shared with NetworkChangeReceiver.
 */
package com.gartalin.airshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class NetworkDetector {
    private static BroadcastReceiver receiver = null;

    /**
     * Last Wi-Fi Direct network info set by the receiver; null after any other broadcast.
     */
    static NetworkInfo lastNetworkInfo;

    /**
     * Raw list of NetworkStateListener; registerCallback refuses duplicates.
     */
    protected static ArrayList mCallbacks = new ArrayList();

    // android.permission.ACCESS_NETWORK_STATE
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean active = (networkInfo != null) && networkInfo.isConnected();
        // Example: no active network but a connected peer-to-peer group gives false from the first
        // check, then true after the OR.
        if (lastNetworkInfo != null && Build.VERSION.SDK_INT >= 14) {
            active |= lastNetworkInfo.isConnected();
        }
        return active;
    }

    public static void registerCallback(Context context, NetworkStateListener callback) {
        if (mCallbacks.contains(callback)) {
            Log.w("NetworkDetector", "Duplicated registerCallback:" + callback);
        } else {
            mCallbacks.add(callback);
            // Monitoring starts only on the step from zero to one listener.
            if (mCallbacks.size() == 1) {
                startMonitoring(context);
            }
        }
    }

    public static void unregisterCallback(Context context, NetworkStateListener callback) {
        if (!mCallbacks.contains(callback)) {
            Log.w("NetworkDetector", "unregisterCallback but not exist:" + callback);
        } else {
            mCallbacks.remove(callback);
            if (mCallbacks.isEmpty()) {
                stopMonitoring(context);
            }
        }
    }

    public static void stopMonitoring(Context context) {
        // Clears all listeners, not just the caller's, so later unregisterCallback calls only log
        // warnings.
        mCallbacks.clear();

        if (receiver != null) {
            // Registering and unregistering on the application context lets the same receiver
            // match whichever context the caller passes.
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static void startMonitoring(Context context) {
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION); // "android.net.conn.CONNECTIVITY_CHANGE"
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            if (Build.VERSION.SDK_INT >= 14) {
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            }

            context.getApplicationContext().registerReceiver(receiver, intentFilter);
        }
    }

    static void notifyCallbacks(boolean active) {
        // Runs on whatever thread the receiver is called on, and iterates the live list without
        // copying it.
        for (Iterator iter2 = mCallbacks.iterator(); iter2.hasNext();) {
            NetworkStateListener listener = (NetworkStateListener) iter2.next();
            listener.onStateChanged(active);
        }
    }
}
