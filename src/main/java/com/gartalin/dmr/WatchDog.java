/*
 * Guards a blocking call: it is started before the call and told finished after, waits up to 3 s
 * on its lock, and kills the whole process if finished was not called in time.
 */
package com.gartalin.dmr;

import android.os.SystemClock;
import android.util.Log;

final class WatchDog extends Thread {
    private Object mLock = new Object();
    private volatile boolean mFinished;
    private String reason = "";

    @Override
    public void run() {
        long start = SystemClock.uptimeMillis();
        synchronized (mLock) {
            // Testing mFinished under the lock covers finished() being called before run reaches
            // the wait, whose notify would otherwise be lost.
            if (!mFinished) {
                try {
                    mLock.wait(3000);
                } catch (Exception e) {
                    Log.w("WatchDog", "wait Error:" + e.toString());
                }
            }
        }
        if (!mFinished) {
            long now = SystemClock.uptimeMillis();
            Log.w("WatchDog", reason + " timeout " + (now - start)
                    + ", kill this process: " + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            Log.d("WatchDog", "Exit as normal.");
        }
    }

    public void finished() {
        synchronized (mLock) {
            mFinished = true;
            mLock.notify();
        }
    }

    public void setReason(String why) {
        synchronized (mLock) {
            reason = why;
        }
    }
}
