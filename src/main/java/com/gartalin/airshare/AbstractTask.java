/*
 * Runs a unit of work on its own thread, gated by the shared scheduler: a task that is cancelled
 * or refused by acquire skips execute, and release is called on every path.
 */
package com.gartalin.airshare;

public abstract class AbstractTask extends Thread {

    protected int id;
    protected boolean cancelled;

    TaskScheduler manager;

    public String TAG = "";

    public final int getTaskId() {
        return id;
    }

    @Override
    public void run() {
        if (cancelled || !manager.acquire(this)) {
            manager.release(this);
            return;
        }
        try {
            execute();
        } finally {
            manager.release(this);
        }
    }

    protected abstract void cancel();

    protected abstract void execute();

    protected abstract void onQueued();
}
