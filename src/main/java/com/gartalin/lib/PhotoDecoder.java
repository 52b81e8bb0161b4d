package com.gartalin.lib;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A worker thread with a queue of requests; it runs each request's execute() in turn and waits
 * while the queue is empty.
 */
public class PhotoDecoder extends Thread {
    private final LinkedList queue = new LinkedList();
    private int dispatchMode;
    private boolean quit;

    public PhotoDecoder(String name) {
        super(name);
    }

    /**
     * Mode 1 runs the requests in the order they came; any other mode runs the newest first.
     */
    public void setDispatchMode(int mode) {
        synchronized (queue) {
            dispatchMode = mode;
        }
    }

    public void addRequest(Task request) {
        synchronized (queue) {
            queue.add(request);
            queue.notifyAll();
        }
    }

    public boolean contains(Task request) {
        synchronized (queue) {
            for (Iterator it = queue.iterator(); it.hasNext();) {
                Object queued = it.next();
                if (queued instanceof Matchable && request instanceof Matchable
                        && ((Matchable) queued).matches((Matchable) request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops every request that waits, cancelling each.
     */
    public void cancelReqsList() {
        synchronized (queue) {
            for (Iterator it = queue.iterator(); it.hasNext();) {
                ((Task) it.next()).cancel();
            }
            queue.clear();
        }
    }

    public void exit() {
        synchronized (queue) {
            quit = true;
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Task request;
            synchronized (queue) {
                while (!quit && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (quit) {
                    return;
                }
                request = (Task) (dispatchMode == 1 ? queue.removeFirst() : queue.removeLast());
            }
            try {
                request.execute();
            } catch (RuntimeException e) {
                Log.w(getName(), "Request failed", e);
            }
        }
    }
}
