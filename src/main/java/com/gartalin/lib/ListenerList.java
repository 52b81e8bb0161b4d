package com.gartalin.lib;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The listeners of a server. Callers that iterate hold the list's own lock.
 */
public class ListenerList {
    private final ArrayList listeners = new ArrayList();

    public synchronized void add(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(Object listener) {
        listeners.remove(listener);
    }

    public synchronized void clear() {
        listeners.clear();
    }

    public Iterator iterator() {
        return listeners.iterator();
    }

    /**
     * Posts one run to the handler that visits every listener in order.
     */
    public void dispatch(Handler handler, final ListenerVisitor visitor) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ListenerList.this) {
                    for (Object listener : listeners.toArray()) {
                        visitor.visit(listener);
                    }
                }
            }
        });
    }
}
