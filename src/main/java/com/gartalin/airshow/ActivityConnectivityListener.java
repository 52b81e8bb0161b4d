/*
 * Keeps the activity's network flag in step with connectivity changes, then asks the activity to
 * refresh its displayed IP details.
 */
package com.gartalin.airshow;

import android.util.Log;

import com.gartalin.airshare.NetworkStateListener;

class ActivityConnectivityListener implements NetworkStateListener
{
    private final AirShowActivity activity;
  
    ActivityConnectivityListener(AirShowActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(boolean connected)
    {
        // The flag is set before refreshIpInfo runs, so the refresh sees the new state.
        this.activity.networkReady = connected;
        Log.d("AirShowActivity", "==========onConnectivityChange changed to " + connected);
        this.activity.refreshIpInfo();
    }
}
