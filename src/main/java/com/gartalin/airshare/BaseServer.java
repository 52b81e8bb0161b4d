/*
 * Base class for servers that forward remote requests to registered EventAdapter listeners through
 * a Handler created when the object is constructed. Notification methods wrap their arguments in a
 * new ListenerVisitor and pass it, with the handler, to the listener list's dispatch. Query
 * methods post a notifier together with a one-element boolean array, then block the caller for up
 * to 2000 ms on that array and return whatever flag it holds when the wait ends. The subclass id
 * is carried into most callbacks.
 */
package com.gartalin.airshare;

import android.os.Handler;
import android.util.Log;

public abstract class BaseServer {
    protected com.gartalin.lib.ListenerList listeners = new com.gartalin.lib.ListenerList();
    /**
     * Set once by the subclass constructor; the dispatch classes read it as the first callback
     * argument.
     */
    protected int id;
    /**
     * new Handler() binds to the Looper of the constructing thread, so objects must be built on a
     * thread that has one.
     */
    private Handler mHandler = new Handler();

    public abstract void onMediaState(int type, int state);

    protected BaseServer(int id) {
        this.id = id;
    }

    public void addListener(EventAdapter event) {
        listeners.add(event);
    }

    public void removeListener(EventAdapter event) {
        listeners.remove(event);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void notifyServerState(int state) {
        // Each call builds a fresh visitor that holds its arguments, so a queued event is not
        // altered by later calls.
        listeners.dispatch(mHandler, new IdIntDispatch(this, state));
    }

    public void play(int type, TrackInfo info) {
        listeners.dispatch(mHandler, new ObjectDispatch(this, type, info));
    }

    public void stopPlayback(int type) {
        listeners.dispatch(mHandler, new IntDispatch(this, type));
    }

    public void setScaleMode(String mode) {
        listeners.dispatch(mHandler, new StringDispatch(this, mode));
    }

    public void notifyTransferProgress(int type, int percent, boolean open) {
        listeners.dispatch(mHandler, new PlaybackDispatch(this, type, percent, open));
    }

    public void updateMatrix(MatrixInfo info) {
        listeners.dispatch(mHandler, new InfoDispatch(this, info));
    }

    public void seek(int type, int position) {
        listeners.dispatch(mHandler, new TwoIntDispatch(this, type, position));
    }

    public void pause(int type, boolean pause) {
        listeners.dispatch(mHandler, new BoolDispatch(this, type, pause));
    }

    public void setVolume(int volume) {
        listeners.dispatch(mHandler, new IntEventDispatch(this, volume));
    }

    public boolean openApp(String className, String packageName) {
        // The array serves as both the result slot and the monitor that the posted notifier
        // receives.
        final boolean[] retBool = { false };
        mHandler.post(new StringPairNotifier(this, className, packageName, retBool));

        synchronized (retBool) {
            // Checking the flag inside the monitor skips the wait when the posted task has already
            // set it. If the caller runs on the handler's own thread, the posted task cannot run
            // while that thread waits, so the result is false after 2 s.
            if (!retBool[0]) {
                try {
                    // An interrupt ends the wait early, and the method returns whatever the flag
                    // holds at that point.
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not onOpenApp ...");
        }
        return retBool[0];
    }

    public boolean getAppInfos() {
        final boolean[] retBool = { false };
        mHandler.post(new BooleanNotifier(this, retBool));

        synchronized (retBool) {
            if (!retBool[0]) {
                try {
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not getAppInfos ...");
        }
        return retBool[0];
    }

    public void openFile(int type) {
        listeners.dispatch(mHandler, new IntNotifier(this, type));
    }

    public void openWebPage(String url) {
        listeners.dispatch(mHandler, new StringNotifier(this, url));
    }

    public boolean getVolume(int[] outVolData) {
        final boolean[] retBool = { false };
        mHandler.post(new ArrayNotifier(this, outVolData, retBool));
        synchronized (retBool) {
            if (!retBool[0]) {
                try {
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not getVolume info ...");
            // On timeout every slot is zeroed, so a two-element array comes back as {0, 0} rather
            // than holding partial data.
            for (int i = 0; i < outVolData.length; i++) {
                outVolData[i] = 0;
            }
        }
        return retBool[0];
    }

    public boolean getPlayingInfo(int type, int[] outPlayInfo) {
        final boolean[] retBool = { false };
        mHandler.post(new IndexedArrayNotifier(this, type, outPlayInfo,
                retBool));

        synchronized (retBool) {
            if (!retBool[0]) {
                try {
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not get play info ...");
            // As in getVolume, a timeout zeroes every slot; type is handed to the notifier with
            // the array.
            for (int i = 0; i < outPlayInfo.length; i++) {
                outPlayInfo[i] = 0;
            }
        }
        return retBool[0];
    }

    public boolean getServerState(PlayerStatus status) {
        final boolean[] retBool = { false };
        mHandler.post(new TaskNotifier(this, status, retBool));

        synchronized (retBool) {
            if (!retBool[0]) {
                try {
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        // Unlike the array queries, a timeout leaves status exactly as the caller passed it.
        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not get server state...");
        }
        return retBool[0];
    }
}
