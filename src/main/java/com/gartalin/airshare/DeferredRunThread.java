/*
 * Thread that binds the server's port and enters its accept loop only if binding succeeds.
 */
package com.gartalin.airshare;

class DeferredRunThread extends Thread {

    final ShareServer task;

    DeferredRunThread(ShareServer task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.bindPort()) {
            task.acceptLoop();
        }
    }
}
