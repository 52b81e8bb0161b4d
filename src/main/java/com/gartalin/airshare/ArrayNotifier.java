package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Offers values to each listener in order until one returns true, then signals whoever waits on
 * done.
 */
class ArrayNotifier implements Runnable {

    final int[] values;
    final boolean[] done;

    final BaseServer owner;

    ArrayNotifier(BaseServer owner, int[] vals, boolean[] flag) {
        this.owner = owner;
        values = vals;
        done = flag;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onItemsFilter(values)) {
                    break;
                }
            }
        }
        // done is set after the loop in every case, including when a listener consumes the event.
        synchronized (done) {
            done[0] = true;
            done.notify();
        }
    }
}
