/*
 * Receives NsdManager callbacks for a registration and logs each outcome with the owner's name and
 * latest service info. It maintains the owner's mRegistered flag: set on a successful
 * registration, cleared on a successful unregistration. Failures are only logged.
 */
package com.gartalin.airplay;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class NsdRegistrationListener implements NsdManager.RegistrationListener {
	
	final NsdRegister owner;
	
	NsdRegistrationListener(NsdRegister owner){
		this.owner=owner;
	}
	
	public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { 
		Log.w("NsdRegister",owner.mName+"NsdManager unregister service:"+owner.registeredInfo+" failed");
	}
    
	public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
		Log.d("NsdRegister",owner.mName+"NsdManager unregister service:"+owner.registeredInfo+" ok");
		owner.mRegistered = false;
	}
	
    public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {  
    	Log.d("NsdRegister",owner.mName+"NsdManager register service ."+owner.registeredInfo+" ok");
    	owner.mRegistered = true;
    }

    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {  
    	Log.d("NsdRegister",owner.mName+"NsdManager register service ."+owner.registeredInfo+" failed");
    }  
}
