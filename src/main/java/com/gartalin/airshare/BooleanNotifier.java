/*
 * Runnable that asks listeners in turn to supply app infos, then wakes a thread waiting on the
 * shared flag array.
 */
package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Asks each listener onGetAppInfos until one returns true, then sets done[0] and notifies.
 */
class BooleanNotifier implements Runnable {

    final boolean[] done;

    final BaseServer owner;

    BooleanNotifier(BaseServer base, boolean[] flag) {
        owner = base;
        done = flag;
    }

    @Override
    public void run() {
        // Iteration runs under the listeners' monitor, and the first listener returning true ends
        // it.
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onGetAppInfos()) {
                    break;
                }
            }
        }
        // done[0] is set before notify, so a waiter that checks the flag will not miss a notify
        // sent before it began waiting.
        synchronized (done) {
            done[0] = true;
            done.notify();
        }
    }
}
