package com.gartalin.airshare;

/**
 * Listener with empty default callbacks. Callbacks returning a boolean return true to stop
 * the event from being passed to further listeners.
 */
public class EventAdapter {

    public void onServerState(int source, int state) {
    }

    public void onPlay(int source, int type, TrackInfo ti) {
    }

    public void onStopPlayback(int source, int type) {
    }

    public void onTransferProgress(int source, int type, int percent, boolean open) {
    }

    public void onSeek(int source, int type, int position) {
    }

    public void onPause(int source, int type, boolean pause) {
    }

    public void onSetVolume(int source, int volume) {
    }

    /**
     * Returning false passes the request on to the next listener.
     */
    public boolean onOpenApp(String className, String packageName) {
        return false;
    }

    public void onScaleMode(String mode) {
    }

    public void onMatrixUpdate(MatrixInfo matrixInfo) {
    }

    /**
     * The first listener to return true stops the others from being asked.
     */
    public boolean onGetAppInfos() {
        return false;
    }

    public void onOpenFile(int type) {
    }

    public void onOpenWebPage(String url) {
    }

    /**
     * The notifier classes call these while holding the listener list lock and stop at the first
     * true.
     */
    public boolean onGetVolume(int[] volume) {
        return false;
    }

    public boolean onGetPlayingInfo(int source, int type, int[] info) {
        return false;
    }

    /**
     * Returning true keeps later listeners from seeing this status.
     */
    public boolean onGetServerState(PlayerStatus status) {
        return false;
    }
}
