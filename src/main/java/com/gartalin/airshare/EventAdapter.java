package com.gartalin.airshare;

/**
 * Listener with empty default callbacks. Callbacks returning a boolean return true to stop
 * the event from being passed to further listeners.
 */
public class EventAdapter {

    public void onProgress(int position, int duration) {
    }

    public void onTrackChanged(int duration, int trackIndex, TrackInfo ti) {
    }

    public void onBufferChanged(int asec, int loaded) {
    }

    public void onStateUpdated(int duration, int position, int shuffled, boolean state) {
    }

    public void onSeek(int position, int duration, int seekTo) {
    }

    public void onRepeatChanged(int partial, int repeatMode, boolean shuffled) {
    }

    public void onVolumeChanged(int volume, int actualVolume) {
    }

    /**
     * Returning false passes the credentials on to the next listener.
     */
    public boolean onCredentials(String name, String password) {
        return false;
    }

    public void onError(String error) {
    }

    public void onDeviceUpdate(MatrixInfo matrixInfo) {
    }

    /**
     * The first listener to return true stops the others from being asked.
     */
    public boolean shouldAbort() {
        return false;
    }

    public void onIndexChanged(int value) {
    }

    public void onNameChanged(String value) {
    }

    /**
     * The notifier classes call these while holding the listener list lock and stop at the first
     * true.
     */
    public boolean onItemsFilter(int[] changed) {
        return false;
    }

    public boolean onIndexedItems(int start, int count, int[] changed) {
        return false;
    }

    /**
     * Returning true keeps later listeners from seeing this status.
     */
    public boolean onFilter(PlayerStatus ps) {
        return false;
    }
}
