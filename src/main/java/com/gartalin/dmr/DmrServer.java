/*
 * Singleton bridge between the native media renderer and BaseServer's players. startDmr starts a
 * new DmrThread for each request and asks every older one to stop, while runPermit lets only one
 * thread run its loop at a time, so a new thread blocks until the previous one has left native
 * code. The threads poll native state and call back into reportMedia, updateDuration and the
 * BaseServer play, seek, pause and volume methods. onMediaState carries player state the other
 * way, and each handled case ends with SetActFinish to complete the native action.
 */
package com.gartalin.dmr;

import android.os.SystemClock;
import android.util.Log;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.TrackInfo;
import com.gartalin.smartstream.nativedmrlib;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public final class DmrServer extends BaseServer {
    private static DmrServer instance;
    nativedmrlib dmr = new nativedmrlib();
    // Used to make sure only one dmrThread is running
    Semaphore runPermit = new Semaphore(1);
    /**
     * Incremented once per startDmr, so the third start gets 3; the number ends up in the thread's
     * log tag.
     */
    int generation;
    ArrayList<DmrThread> threads = new ArrayList<DmrThread>(4);
    private long lastReportTime;

    private DmrServer() {
        // Singleton
        super(0);
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static DmrServer getInstance() {
        if (instance == null) {
            instance = new DmrServer();
        }
        return instance;
    }

    public nativedmrlib getDmr() {
        return dmr;
    }

    public void startDmr(String name, String uuid) {
        int gen;
        synchronized (this) {
            gen = ++generation;
            notifyAll();
        }
        DmrThread thread = new DmrThread(this, name, uuid, gen);
        // Make sure only one DMR instance is active
        synchronized (threads) {
            for (DmrThread thr : threads) {
                thr.requestStop();
            }
            threads.add(thread);
        }
        thread.start();
        Log.d("DMRServer", "startDMR " + this);
    }

    public void stopDmr() {
        synchronized (threads) {
            for (DmrThread thr : threads) {
                thr.requestStop();
            }
        }
        super.clearListeners();
        Log.d("DMRServer", "stopDMR " + this);
    }

    void removeThread(DmrThread thr) {
        synchronized (threads) {
            threads.remove(thr);
        }
    }

    @Override
    public void onMediaState(int type, int state) {
        // Each state maps to a fixed native notification; unknown states are ignored.
        switch (state) {
        case 1:
            dmr.SetUPnPNotify(7, 0);
            dmr.SetActFinish();
            break;

        case 3:
            dmr.SetUPnPNotify(0, 0);
            dmr.SetActFinish();
            break;
        case 4:
            // With state 4 the players pass the duration in place of the type.
            dmr.CurMediaDuration(type);
            dmr.SetActFinish();
            break;
        case 5:
            dmr.ReSetActState(4);
            dmr.SetUPnPNotify(0, 0);
            dmr.SetActFinish();
            break;
        case 6:
            dmr.SetUPnPNotify(2, 0);
            dmr.SetActFinish();
            break;
        default:
            break;
        }
    }

    public void stopMedia(int mediaType) {
        dmr.ReSetActState(4);
        dmr.SetActFinish();
    }

    /** Let last started dmrThread happen */
    public void wakeLastThread() {
        DmrThread thr;
        synchronized (threads) {
            int size = threads.size();
            thr = (size > 0) ? threads.get(size - 1) : null;
        }
        if (thr != null) {
            synchronized (thr) {
                if (thr.advertiseCount == 0) {
                    thr.advertiseCount = 10;
                    thr.notifyAll();
                }
            }
        }
    }

    final void sleepMs(int ms) {
        // An interrupt is swallowed, so the sleep may end early.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
        }
    }

    int reportMedia(int currentState) {
        int newState;
        int mediaType = dmr.DmrCurrentMediaType();
        // Media type 4 is reported to the native side as a stop and the state becomes 4; any other
        // type builds a TrackInfo from native fields, starts playback and keeps the state.
        if (mediaType == 4) {
            dmr.ReSetActState(4);
            dmr.SetUPnPNotify(0, 0);
            dmr.SetActFinish();
            newState = 4;
        } else {
            TrackInfo tmpInfo = new TrackInfo();
            tmpInfo.title = dmr.GetMediaTitle();
            tmpInfo.path = dmr.DmrCurrentMediaPath();
            tmpInfo.info = dmr.DmrCurrentMediaInfo();
            tmpInfo.artist = dmr.GetMediaCreator();
            tmpInfo.album = dmr.GetMediaAlbum();
            super.play(dmr.DmrCurrentMediaType(), tmpInfo);
            newState = currentState;
        }
        return newState;
    }

    /**
     * Reports the playback progress to the client, at most every 500 ms.
     * 
     * @return true if client has been notified; false otherwise.
     */
    final boolean updateDuration() {
        boolean result = false;
        int playState = dmr.DmrCurrentState();
        int mediaType = dmr.DmrCurrentMediaType();
        // Progress is sent only in states 3 or 11 with media types 1 to 3.
        if ((playState == 3 || playState == 11) && (mediaType == 1 || mediaType == 2 || mediaType == 3)) {
            // Reduce the rate of sending out duration change.
            if ((SystemClock.uptimeMillis() - lastReportTime) >= 500) {
                int[] report = new int[3];
                // report[1] is divided by 1000 before sending, so 65400 becomes 65.
                getPlayingInfo(mediaType, report);
                int duration = report[1];
                dmr.SetUPnPNotify(1, duration / 1000);
                lastReportTime = SystemClock.uptimeMillis();
                result = true;
            }
        } else {
            // Resetting to 0 outside playback makes the first report after playback resumes go out
            // at once, as long as uptime is at least 500 ms.
            lastReportTime = 0;
        }
        return result;
    }

    public void refresh() {
        // Force re-init of each DmrThread.
        synchronized (threads) {
            for (DmrThread thr : threads) {
                thr.exitDmr();
                thr.initDmr();
            }
        }
    }
}
