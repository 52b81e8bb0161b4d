package com.gartalin.airshow;

import android.util.Log;

import com.gartalin.airshare.NetworkStateListener;

class ActivityConnectivityListener implements NetworkStateListener
{
    private final AirShowActivity activity;
  
    ActivityConnectivityListener(AirShowActivity paramAirShowActivity)
    {
        this.activity = paramAirShowActivity;
    }

    @Override
    public void onStateChanged(boolean paramBoolean)
    {
        // The flag is stored before refreshIpInfo so the refresh sees the new connection state.
        this.activity.networkReady = paramBoolean;
        Log.d("AirShowActivity", "==========onConnectivityChange changed to " + paramBoolean);
        this.activity.refreshIpInfo();
    }
}
