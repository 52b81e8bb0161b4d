/*
 * Runnable that queries listeners for playing info, then signals a waiter through the shared
 * one-element flag array.
 */
package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Like ArrayNotifier, but each listener receives owner.id as source and the media type.
 */
class IndexedArrayNotifier implements Runnable {

    /**
     * Media type passed to each listener; the constructor takes it as offset.
     */
    final int type;
    /**
     * Passed by reference to every listener, so values a listener writes are visible to any caller
     * holding the same array.
     */
    final int[] values;

    final boolean[] done;

    final BaseServer owner;

    IndexedArrayNotifier(BaseServer base, int offset, int[] vals, boolean[] flag) {
        owner = base;
        type = offset;
        values = vals;
        done = flag;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onGetPlayingInfo(owner.id, type, values)) {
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
