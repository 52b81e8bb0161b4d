/*
 * Keeps one process-wide object that advertises this device through a TypedMessage and runs a
 * ShareServer for the connected client. The advertiser's body is a text record holding Id, Port,
 * Name and State. start builds the advertiser once, marks it Online and starts a server on the
 * app-private temp directory. shutdown stops the server, republishes Offline and clears listeners.
 * Methods that change server, advertiser or txtRecord hold mLock, so each State edit is published
 * together with its setBody call.
 */
package com.gartalin.airshare;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public final class AirShareServer extends BaseServer {

    private static AirShareServer instance;

    /**
     * Created along with the advertiser and republished through advertiser.setBody after every
     * State change.
     */
    private HashMap txtRecord;
    private ShareServer server;

    private File dataDir;

    private TypedMessage advertiser;

    private final Object mLock = new Object();

    private AirShareServer() {
        // BaseServer stores 2 as the id and passes it as the first argument of most listener
        // callbacks.
        super(2);
    }

    public static final AirShareServer getInstance() {
        if (instance == null) {
            instance = new AirShareServer();
        }

        return instance;
    }

    public void start(String name, String uuid, Context context) {
        // Resolved only once, so later calls keep the directory obtained from the first context.
        if (dataDir == null) {
            dataDir = context.getDir("temp", Context.MODE_PRIVATE);
        }

        synchronized (mLock) {
            // Id, Port and Name are set only on the first start, so name and uuid passed to later
            // calls are not used.
            if (advertiser == null) {
                advertiser = new TypedMessage("com.gartalin.airshare");
                txtRecord = new HashMap();
                txtRecord.put("Id", uuid);
                txtRecord.put("Port", "8850");
                txtRecord.put("Name", name);
                advertiser.start();
            }

            txtRecord.put("State", "Online");
            advertiser.setBody(txtRecord);

            // shutdown nulls server, so a start after it creates and starts a fresh ShareServer.
            if (server == null) {
                server = new ShareServer(this, this.dataDir);
                server.start();
            }
        }
    }

    public void shutdown() {
        synchronized (mLock) {
            if (server != null) {
                server.stop();
                server = null;
            }

            // The advertiser stays alive after shutdown, so a later start only flips State back to
            // Online.
            if (advertiser != null) {
                txtRecord.put("State", "Offline");
                advertiser.setBody(txtRecord);
            }
        }

        super.clearListeners();
    }

    public void setOnline(boolean online, boolean changed) {
        synchronized (mLock) {
            // When changed is true, the advertiser is restarted before the new State is published.
            if (changed && advertiser != null) {
                advertiser.restart();
            }
            if (advertiser != null) {
                if (online) {
                    txtRecord.put("State", "Online");
                    advertiser.setBody(txtRecord);
                } else {
                    txtRecord.put("State", "Offline");
                    advertiser.setBody(txtRecord);
                }
            }
        }
    }

    public void stopMedia(int mediaType) {
        synchronized (mLock) {
            if (server != null) {
                // Passing null makes ShareServer end whichever client is currently connected.
                server.onClientExit(null);
            }
        }
    }

    @Override
    public void onMediaState(int type, int state) {
        String typeStr = "Other";
        // Codes with no case, for example 2 or 5, keep the value "Other".
        switch (type) {
        case 0:
            typeStr = "Photo";
            break;
        case 1:
            typeStr = "Music";
            break;
        case 3:
            typeStr = "Video";
            break;
        case 4:
            typeStr = "APK";
            break;
        case 6:
            typeStr = "DOCUMENT";
            break;
        }

        synchronized (mLock) {
            if (server != null) {
                // Example: type 3 with state 2 sends ("Video", "PlayPause"); states 0, 4 and any
                // other code without a case send nothing.
                switch (state) {
                case 1:
                    server.sendMessage(typeStr, "PlayPlaying");
                    break;
                case 2:
                    server.sendMessage(typeStr, "PlayPause");
                    break;
                case 3:
                    server.sendMessage(typeStr, "PlayStop");
                    break;
                case 5:
                    server.sendMessage(typeStr, "PlayCompletion");
                    break;
                case 6:
                    server.sendMessage(typeStr, "PlayError");
                    break;
                case 7:
                    server.sendMessage(typeStr, "FileRecvedCanOpen");
                    break;
                case 8:
                    server.sendMessage(typeStr, "FileRecvedCanNotOpen");
                    break;
                default:
                    break;
                }
            }
        }
    }

    public void sendAppEvent(String action, String appName, String activityName,
            String packageName, byte[] icon) {
        // Copying server to a local makes the null check and the call use the same reference, even
        // if shutdown clears the field in between.
        ShareServer current = server;
        if (current != null) {
            current.sendData(action, appName, activityName, packageName, icon);
        }
    }
}
