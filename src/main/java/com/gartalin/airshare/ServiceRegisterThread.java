/*
 * Worker thread that registers or unregisters an mDNS service through JmDNS for a
 * ServiceAdvertiser. It works only while holding the advertiser's startLock and only if the
 * advertiser still reports it as current worker; a non-null serviceInfo means register, null means
 * unregister. Registration waits for a local IPv4 address, creates the shared JmDNS instance on
 * first use and replaces a different earlier service.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;

import javax.jmdns.ServiceInfo;

final class ServiceRegisterThread extends Thread {

    /**
     * Set by cancel; checked by the address polling loop and before registering.
     */
    private boolean cancelled;

    final ServiceAdvertiser registrar;

    /**
     * Service to publish; left null to request unregistration.
     */
    ServiceInfo serviceInfo;

    ServiceRegisterThread(ServiceAdvertiser registrar) {
        super();
        this.registrar = registrar;
    }

    void cancel() {
        synchronized (this) {
            cancelled = true;
            // notifyAll wakes the five-second wait so cancellation takes effect at once rather
            // than at the next poll.
            this.notifyAll();
        }
    }

    void registerService() {
        try {
            Inet4Address address = null;
            while (!cancelled) {
                address = FileUtils.getLocalIpv4Address();
                if (address != null) {
                    break;
                }
                synchronized (this) {
                    try {
                        // Polls every five seconds; ignored interrupts keep the loop retrying
                        // until an address appears or cancel is called.
                        this.wait(5000L);
                    } catch (InterruptedException ex) {
                        /* ignore */
                    }
                }
            }
            if (!cancelled) {
                if (registrar.jmdnsRegistry == null) {
                    registrar.jmdnsRegistry = javax.jmdns.JmDNS.create(address);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    /* ignore */
                }
                // The earlier service is unregistered only when it differs from the one about to
                // be registered.
                if (registrar.serviceInfo != null && !registrar.serviceInfo.equals(this.serviceInfo)) {
                    registrar.jmdnsRegistry.unregisterService(registrar.serviceInfo);
                    Log.d("JmDNSRegister", registrar.mName + " unregister service ok.");
                }

                registrar.jmdnsRegistry.registerService(serviceInfo);
                registrar.serviceInfo = this.serviceInfo;

                Log.d("JmDNSRegister", registrar.mName + " register service ok.");
            }
        } catch (IOException ex) {
            Log.e("JmDNSRegister", registrar.mName + " registerService Error:" + ex.toString());
        }
    }

    void unregisterService() {
        if (registrar.jmdnsRegistry != null) {
            if (registrar.serviceInfo != null) {
                registrar.jmdnsRegistry.unregisterService(registrar.serviceInfo);
                Log.d("JmDNSRegister", registrar.mName + " unregisterService done.");
                registrar.serviceInfo = null;
            }
            try {
                registrar.jmdnsRegistry.close();
            } catch (IOException ex) {
                Log.e("JmDNSRegister", "close DNS Error:" + ex.toString());
            }
            registrar.jmdnsRegistry = null;
        }
    }

    @Override
    public void run() {
        try {
            registrar.startLock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        // If the advertiser no longer reports this thread as its current worker, the lock is
        // returned and nothing is done.
        if (!registrar.isCurrentWorker(this)) {
            registrar.startLock.release();
            return;
        }
        try {
            if (serviceInfo != null) {
                registerService();
            } else {
                unregisterService();
            }
        } finally {
            registrar.startLock.release();
        }
    }
}
