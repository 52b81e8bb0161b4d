/*
 * Runnable that lets listeners in turn fill in a PlayerStatus until one returns true, then sets
 * done[0] and notifies a waiter.
 */
package com.gartalin.airshare;

import java.util.Iterator;

class TaskNotifier implements Runnable {

    /**
     * Shared with the caller, so listener changes to it are visible once done[0] is true.
     */
    final PlayerStatus status;
    final boolean[] done;

    final BaseServer owner;

    TaskNotifier(BaseServer base, PlayerStatus status, boolean[] flag) {
        owner = base;
        this.status = status;
        done = flag;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onGetServerState(status)) {
                    break;
                }
            }
        }
        synchronized (done) {
            done[0] = true;
            done.notify();
        }
    }
}
