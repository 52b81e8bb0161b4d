package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Offers the name and password pair to each listener until one accepts it, then sets done[0] and
 * notifies.
 */
class StringPairNotifier implements Runnable {

    final String key;
    final String value;

    final boolean[] done;

    final BaseServer owner;

    StringPairNotifier(BaseServer base, String key, String value, boolean[] done) {
        this.owner = base;
        this.key = key;
        this.value = value;
        this.done = done;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onCredentials(key, value)) {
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
