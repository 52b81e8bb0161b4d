/*
 * Owns one native renderer session: run waits for the server's runPermit, inits the native
 * renderer, polls its state until requestStop, then exits native code under a WatchDog. Each poll
 * sends an advertisement while advertiseCount is positive and compares the native state with the
 * last reported one; on a change it forwards the state to the server's play, seek, stop, pause or
 * volume calls and completes the native action. Afterwards the thread keeps the permit 2 s longer,
 * then releases it and removes itself from the server's list.
 */
package com.gartalin.dmr;

import android.util.Log;

final class DmrThread extends Thread {
    final DmrServer server;
    private String uuid;
    private String mName;
    private String TAG;
    private int lastState = -1;
    private volatile boolean stopped;
    /**
     * Countdown of advertisements still to send, one per poll; it is guarded by this thread's
     * monitor and refilled by wakeLastThread.
     */
    int advertiseCount;

    public DmrThread(final DmrServer ds, String name, String uuid, int gen) {
        server = ds;
        this.mName = name;
        this.uuid = uuid;
        // The constructor also writes gen back into the server's generation.
        ds.generation = gen;
        TAG = "DMRThread_" + gen;
        advertiseCount = 10;
    }

    private boolean pollState() {
        boolean retry = false;
        synchronized (this) {
            if (advertiseCount > 0) {
                retry = true;
                advertiseCount--;
            }
        }
        if (retry) {
            server.dmr.SendUPNPAdvertisement();
        }

        int state = 0;
        int mediaType = 0;
        int newState = 0;

        state = server.dmr.DmrCurrentState();
        mediaType = server.dmr.DmrCurrentMediaType();

        // With no change, progress is reported, then the thread waits up to 100 ms or until
        // wakeLastThread wakes it.
        if (lastState == state) {
            // No state change, report playback progress if needed
            server.updateDuration();
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException ie) {
                }
            }
        } else {
            switch (state) {
            // Seek is a one-off command: the position is multiplied by 1000, e.g. 12 becomes
            // 12000, and the native state is reset to the previous one so the next poll sees no
            // change.
            case 6:
                int seekPos = server.dmr.GetSeekPosition();
                server.seek(mediaType, (seekPos * 1000));
                server.dmr.ReSetActState(lastState);
                server.dmr.SetActFinish();
                newState = lastState; // state doesn't changed
                break;
            case 3:
            case 11:
                newState = server.reportMedia(state);
                break;
            case 4:
                server.stopPlayback(mediaType);
                server.dmr.SetActFinish();
                newState = state;
                break;
            case 5:
                server.pause(mediaType, true);
                server.dmr.SetActFinish();
                newState = state;
                break;
            // Volume commands likewise restore the previous state; state 7 passes -1 and state 8
            // passes the native volume.
            case 7:
                newState = lastState;
                server.setVolume(-1);
                server.dmr.ReSetActState(newState);
                server.dmr.SetActFinish();
                break;
            case 8:
                newState = lastState;
                int volume = server.dmr.GetVolume();
                server.setVolume(volume);
                server.dmr.ReSetActState(newState);
                server.dmr.SetActFinish();
                break;
            case 0:
            case 1:
            case 2:
            case 10:
                newState = state;
                break;
            default:
                Log.d(TAG, "Unknown state: " + state);
                newState = state;
                break;
            }
            Log.d(TAG, "currentState = " + state + ", report " + newState);
            lastState = newState;
            server.notifyServerState(newState);
        }
        // Every path returns true, so runLoop ends only through requestStop.
        return true;
    }

    void requestStop() {
        stopped = true;
    }

    boolean initDmr() {
        server.dmr.SetDMRUUID(uuid);
        server.dmr.SetFriendlyName(mName);
        server.dmr.DisableStrictMode();
        server.dmr.wmtdmrInit();
        server.wakeLastThread();
        Log.d(TAG, "dmr inited");
        return true;
    }

    void exitDmr() {
        // Kills the process if the native exit hangs
        WatchDog watchDog = new WatchDog();
        watchDog.start();
        watchDog.setReason("stop dmr");
        server.dmr.wmtdmrExit();
        watchDog.setReason("");
        watchDog.finished();
        Log.d(TAG, "dmr stopped");
    }

    void runLoop() {
        initDmr();
        while (!stopped) {
            if (!pollState()) {
                break;
            }
        }
        exitDmr();
    }

    @Override
    public void run() {
        boolean needDelay = true;
        try {
            server.runPermit.acquire();
            // A thread stopped while it waited for the permit exits without touching native code
            // and without the 2 s delay.
            if (!stopped) {
                runLoop();
            } else {
                needDelay = false;
                Log.d(TAG, "Exit immediately as ask stopped");
            }
        } catch (Exception e) {
            Log.w(TAG, "Got error", e);
        } finally {
            // The delay also runs after an exception, so the next thread's init starts at least 2
            // s after this thread leaves.
            if (needDelay) {
                server.sleepMs(2000);
            }
            server.runPermit.release();
            server.removeThread(this);
        }
    }
}
