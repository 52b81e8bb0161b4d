package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Offers the volume array to each listener in order until one returns true, then signals whoever waits on
 * done.
 */
class ArrayNotifier implements Runnable {

    final int[] volume;
    final boolean[] done;

    final BaseServer owner;

    ArrayNotifier(BaseServer owner, int[] vals, boolean[] flag) {
        this.owner = owner;
        volume = vals;
        done = flag;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onGetVolume(volume)) {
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
