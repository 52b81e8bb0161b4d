/*
 * Registers one service at a time on a background ServiceRegisterThread. register cancels and
 * drops any running worker, then starts a new one with the given ServiceInfo. isCurrentWorker
 * reports whether a worker is still the current one; both methods are synchronized on this object.
 */
package com.gartalin.airshare;

import java.util.concurrent.Semaphore;

import javax.jmdns.ServiceInfo;

public final class ServiceAdvertiser {
    String mName;
    ServiceInfo serviceInfo;

    private ServiceRegisterThread worker;

    Semaphore startLock = new Semaphore(1);
    javax.jmdns.JmDNS jmdnsRegistry;

    public ServiceAdvertiser(String name) {
        this.mName = name;
    }

    public synchronized void register(ServiceInfo info) {

        if (worker != null) {
            worker.cancel();
            worker = null;
        }

        worker = new ServiceRegisterThread(this);
        worker.serviceInfo = info;
        worker.start();
    }

    synchronized boolean isCurrentWorker(ServiceRegisterThread worker) {
        return this.worker == worker;
    }
}
