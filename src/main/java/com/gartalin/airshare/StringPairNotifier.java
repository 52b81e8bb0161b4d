package com.gartalin.airshare;

import java.util.Iterator;

/**
 * Offers the activity's class and package names to each listener until one accepts it, then sets done[0] and
 * notifies.
 */
class StringPairNotifier implements Runnable {

    final String className;
    final String packageName;

    final boolean[] done;

    final BaseServer owner;

    StringPairNotifier(BaseServer base, String className, String packageName, boolean[] done) {
        this.owner = base;
        this.className = className;
        this.packageName = packageName;
        this.done = done;
    }

    @Override
    public void run() {
        synchronized (owner.listeners) {
            Iterator itr = owner.listeners.iterator();
            while (itr.hasNext()) {
                EventAdapter ea = (EventAdapter) itr.next();
                if (ea.onOpenApp(className, packageName)) {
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
