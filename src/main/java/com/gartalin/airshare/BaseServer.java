package com.gartalin.airshare;

import android.os.Handler;
import android.util.Log;

public abstract class BaseServer {
    protected com.gartalin.lib.ListenerList listeners = new com.gartalin.lib.ListenerList();
    protected int id;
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

    public void notifyIntA(int x) {
        listeners.dispatch(mHandler, new IdIntDispatch(this, x));
    }

    public void notifyObject(int event, TrackInfo info) {
        listeners.dispatch(mHandler, new ObjectDispatch(this, event, info));
    }

    public void notifyIntB(int progress) {
        listeners.dispatch(mHandler, new IntDispatch(this, progress));
    }

    public void notifyString(String msg) {
        listeners.dispatch(mHandler, new StringDispatch(this, msg));
    }

    public void notifyIntsBool(int sid, int progress, boolean error) {
        listeners.dispatch(mHandler, new PlaybackDispatch(this, sid, progress, error));
    }

    public void notifyInfo(MatrixInfo miDev) {
        listeners.dispatch(mHandler, new InfoDispatch(this, miDev));
    }

    public void notifyTwoInts(int x, int y) {
        listeners.dispatch(mHandler, new TwoIntDispatch(this, x, y));
    }

    public void notifyBool(int x, boolean y) {
        listeners.dispatch(mHandler, new BoolDispatch(this, x, y));
    }

    public void notifyIntC(int event) {
        listeners.dispatch(mHandler, new IntEventDispatch(this, event));
    }

    public boolean openApp(String pkgName, String clsName) {
        final boolean[] retBool = { false };
        mHandler.post(new StringPairNotifier(this, pkgName, clsName, retBool));

        synchronized (retBool) {
            if (!retBool[0]) {
                try {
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

    public void notifyIntD(int state) {
        listeners.dispatch(mHandler, new IntNotifier(this, state));
    }

    public void notifyStringB(String info) {
        listeners.dispatch(mHandler, new StringNotifier(this, info));
    }

    public boolean fillVolume(int[] outVolData) {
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
            for (int i = 0; i < outVolData.length; i++) {
                outVolData[i] = 0;
            }
        }
        return retBool[0];
    }

    public boolean fillPlayInfo(int mediaType, int[] outPlayInfo) {
        final boolean[] retBool = { false };
        mHandler.post(new IndexedArrayNotifier(this, mediaType, outPlayInfo,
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
            for (int i = 0; i < outPlayInfo.length; i++) {
                outPlayInfo[i] = 0;
            }
        }
        return retBool[0];
    }

    public boolean fillServerState(PlayerStatus state) {
        final boolean[] retBool = { false };
        mHandler.post(new TaskNotifier(this, state, retBool));

        synchronized (retBool) {
            if (!retBool[0]) {
                try {
                    retBool.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (!retBool[0]) {
            Log.d("AirShowBaseServer", "Can not get server state...");
        }
        return retBool[0];
    }
}
