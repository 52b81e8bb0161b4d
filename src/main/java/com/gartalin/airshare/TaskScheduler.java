/*
 * Lets only the newest AbstractTask in a series do its work, one task at a time. execute cancels
 * the running task, numbers the new one from instanceCounter, queues it and starts it. A task
 * calls acquire to wait while another task runs; acquire succeeds only for an uncancelled task
 * holding the latest number. The task calls release when done. mLock guards running, queue and the
 * counter, and each change notifies waiters so blocked acquire calls check again.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public final class TaskScheduler {

    private AbstractTask running;

    private Object mLock = new Object();
    private LinkedList queue = new LinkedList();

    private int instanceCounter;

    public void execute(AbstractTask task) {
        synchronized (mLock) {
            if (running != null) {
                running.cancelled = true;
                running.cancel();
            }

            // Example: three quick executes give ids 1, 2 and 3; only id 3 passes shouldRun, so
            // acquire returns false for 1 and 2.
            task.id = ++instanceCounter;
            task.manager = this;

            queue.add(task);
            task.onQueued();

            Log.d(task.TAG, "size = " + queue.size());
            mLock.notifyAll();
        }

        task.start();
    }

    public void stop() {
        synchronized (mLock) {
            // Tasks are marked cancelled but stay in the queue; each leaves only through release.
            for (Iterator it = queue.iterator(); it.hasNext();) {
                AbstractTask t = (AbstractTask) it.next();
                t.cancelled = true;
                t.cancel();

                mLock.notifyAll();
            }
        }
    }

    public AbstractTask getRunning() {
        synchronized (mLock) {
            return running;
        }
    }

    /**
     * Must be called while holding mLock.
     */
    boolean shouldRun(AbstractTask task) {
        // False for a cancelled task or for one whose id is no longer the newest.
        boolean shouldRunning = false;
        if (task.cancelled) {
            Log.d(task.TAG, "already stopped!");
        } else if (task.id != instanceCounter) {
            Log.d(task.TAG, "Exit immediately to let instance#"
                    + instanceCounter + " to go.");
        } else {
            Log.d(task.TAG, "shouldRunningLocked return true");
            shouldRunning = true;
        }
        return shouldRunning;
    }

    boolean acquire(AbstractTask task) {
        synchronized (mLock) {
            // The check repeats after every wake-up, so a task superseded while waiting returns
            // false instead of waiting on. An interrupt is logged and the loop continues.
            while (running != null) {
                // Do not wait previous thread to finish. Just return
                // immediately.
                if (!shouldRun(task)) {
                    return false;
                }

                Log.d(task.TAG, "Wait previous " + running.TAG + " to exit...");
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Log.d(task.TAG, "Wait previous instance exit:"
                            + e.toString());
                }
            }

            if (shouldRun(task)) {
                running = task;
                return true;
            } else {
                return false;
            }
        }
    }

    void release(AbstractTask task) {
        synchronized (mLock) {
            if (running != null) {
                // running is cleared only when the ids match, so releasing a task that never
                // acquired leaves the current holder in place; the task is always removed from the
                // queue.
                if (task.id == running.id) {
                    FileUtils.check(task == running);
                    running = null;
                }
            }

            FileUtils.check(queue.remove(task));
            Log.d(task.TAG, "Exited completely!");
            Log.d(task.TAG, "size = " + queue.size());
            mLock.notifyAll();
        }
    }
}
