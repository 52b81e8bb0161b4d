/*
 * Keeps a single DNS-SD registration on Android's NsdManager. Each register() call cancels the
 * pending RegisterTask and starts a fresh one; tasks run one at a time under registerLock, and a
 * replaced task does nothing. A null serviceInfo means unregister.
 */
package com.gartalin.airplay;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.Semaphore;

public class NsdRegister {
	
	String mName;
	Context mContext;
	
	NsdManager nsdManager;
	NsdServiceInfo registeredInfo;
	Semaphore registerLock = new Semaphore(1);
	
	private RegisterTask registerTask;
	boolean								mRegistered= false;
	
	NsdManager.RegistrationListener		listener=new NsdRegistrationListener(this);
	
	public NsdRegister(Context context,String name){
		mContext=context;
		mName=name;
	}

	public synchronized void register(NsdServiceInfo serviceInfo) {
		if (registerTask != null) {
			registerTask.cancel();
			registerTask = null;
		}
		registerTask = new RegisterTask(this);
		registerTask.serviceInfo=serviceInfo;
		registerTask.start();
	}
	
	synchronized boolean isCurrent(RegisterTask task){
		return registerTask == task;
	}
}
