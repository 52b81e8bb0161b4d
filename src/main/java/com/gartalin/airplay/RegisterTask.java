/*
 * Performs one register or unregister step for an NsdRegister on its own thread. run() holds the
 * owner's semaphore so steps never overlap, and a task that is no longer current does nothing. A
 * non-null serviceInfo registers, a null one unregisters. Registration first waits until a
 * hardware address is known, re-checking every 5 seconds until cancel() stops it.
 */
package com.gartalin.airplay;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.gartalin.airshare.HardwareTools;

final class RegisterTask extends Thread {
	NsdServiceInfo serviceInfo;
	private boolean stopped;
	
	final NsdRegister owner;
	
	RegisterTask(NsdRegister owner) {
		super();
		this.owner=owner;
	}
	
	void cancel(){
		synchronized (this) {
			stopped = true;
			// Wakes the wait in doRegister so the stop is seen at once.
			notifyAll();
		}
	}
	
	void doRegister(){
		// wait until the hardware address is available
		while(!stopped && HardwareTools.getMac()==null){
			synchronized (this) {
				try {
					wait(5000);
				} catch (InterruptedException e) {
					
				}
			}
		}
		if(stopped) return;
		if(owner.mContext==null){
			Log.e("NsdRegister","Context is null ,register nsd failed");
			return;
		}
		if(owner.nsdManager==null){
			owner.nsdManager=(NsdManager)owner.mContext.getSystemService(Context.NSD_SERVICE);
		}
		// The earlier registration is withdrawn whether it is active or still pending.
		if(owner.registeredInfo!=null && !owner.registeredInfo.equals(serviceInfo)){
			try{
				owner.nsdManager.unregisterService(owner.listener);
			}catch(Exception ex){
				
			}
		}
		// NsdManager refuses a listener that is still in use, so each registration has its own.
		owner.listener=new NsdRegistrationListener(owner);
		owner.nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, owner.listener); 
		owner.registeredInfo=serviceInfo;
	}
	
	void doUnregister(){
		if(owner.nsdManager!=null){
			// Unregisters only after a confirmed registration, but drops the manager either way,
			// so the next registration fetches it again.
			if(owner.registeredInfo!=null && owner.mRegistered) {
				try{
					owner.nsdManager.unregisterService(owner.listener);
				}catch(Exception ex){
				}
				owner.registeredInfo=null;
			}
			owner.nsdManager=null;
		}
	}
	
	@Override
	public void run() {
		try {
			owner.registerLock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		// A newer register() call has replaced this task, so it releases the lock and skips its
		// work.
		if(!owner.isCurrent(this)){
			owner.registerLock.release();
			return;
		}
		try{
			if(serviceInfo!=null){
				doRegister();
			}else{
				doUnregister();
			}
		}finally{
			owner.registerLock.release();
		}
	}
}
