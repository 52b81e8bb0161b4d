/*
 * Stand-in for the device's native DLNA media renderer (a JNI library that only the device had).
 * It renders nothing and speaks no UPnP: it holds the renderer state that a control point leaves
 * (the public fields, which a test sets in the control point's place), returns it from the getters
 * that DmrServer and DmrThread poll, and keeps what the app reports back.
 */
package com.gartalin.smartstream;

import java.util.ArrayList;
import java.util.List;

public class nativedmrlib {
    // Left by the control point.
    public volatile int state;
    public volatile int mediaType;
    public volatile String mediaPath;
    public volatile String title;
    public volatile String creator;
    public volatile String album;
    public volatile String info;
    public volatile int seekPosition;
    public volatile int volume;

    // Kept from the app.
    public volatile String uuid;
    public volatile String friendlyName;
    public volatile boolean running;
    public volatile int advertisements;
    public volatile int finishedActions;
    public volatile int duration;
    /** Each SetUPnPNotify call as {type, value}, oldest first. */
    public final List<int[]> notifications = new ArrayList<int[]>();

    public void SetDMRUUID(String uuid) {
        this.uuid = uuid;
    }

    public void SetFriendlyName(String name) {
        friendlyName = name;
    }

    public void DisableStrictMode() {
    }

    public void wmtdmrInit() {
        running = true;
    }

    public void wmtdmrExit() {
        running = false;
    }

    public void SendUPNPAdvertisement() {
        advertisements++;
    }

    public int DmrCurrentState() {
        return state;
    }

    public int DmrCurrentMediaType() {
        return mediaType;
    }

    public String DmrCurrentMediaPath() {
        return mediaPath;
    }

    public String DmrCurrentMediaInfo() {
        return info;
    }

    public String GetMediaTitle() {
        return title;
    }

    public String GetMediaCreator() {
        return creator;
    }

    public String GetMediaAlbum() {
        return album;
    }

    public int GetSeekPosition() {
        return seekPosition;
    }

    public int GetVolume() {
        return volume;
    }

    public void ReSetActState(int state) {
        this.state = state;
    }

    public void SetActFinish() {
        finishedActions++;
    }

    public void SetUPnPNotify(int type, int value) {
        synchronized (notifications) {
            notifications.add(new int[] { type, value });
        }
    }

    public void CurMediaDuration(int duration) {
        this.duration = duration;
    }
}
