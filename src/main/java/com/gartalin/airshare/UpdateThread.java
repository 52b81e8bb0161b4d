/*
 * Thread whose sole job is running the owner's receiveLoop.
 */
package com.gartalin.airshare;

class UpdateThread extends Thread {

    final ServiceBase owner;

    UpdateThread(ServiceBase base) {
        super();
        this.owner = base;
    }

    @Override
    public void run() {
        owner.receiveLoop();
    }
}
