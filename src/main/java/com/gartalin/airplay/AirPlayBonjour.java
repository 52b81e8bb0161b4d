/*
 * Advertises an AirPlay service over mDNS and runs the server that answers it, through one shared
 * instance. start first tears down any earlier advertisement and server, then stores the name and
 * device id. It registers through JmDNS on older Android and through NSD otherwise, then hands a
 * new AirPlayServer to the worker. refresh repeats the registration with the stored name, while
 * sendStatus and stopMedia reach whatever server the worker is running. Every change to the
 * registrars happens under mLock.
 */
package com.gartalin.airplay;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.ServiceAdvertiser;
import com.gartalin.airshare.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public final class AirPlayBonjour extends BaseServer {

    private static AirPlayBonjour instance = null;
    /**
     * Guards both registrars across start, stop and refresh.
     */
    private Object mLock = new Object();

    /*
     * for ZC service register
     */
    private ServiceAdvertiser jmdnsRegistrar;
    private NsdRegister nsdRegistrar;

    private Context mContext;

    /**
     * Kept by start for refresh; null until start has run.
     */
    String serviceName;
    String deviceId;

    /**
     * Runs the AirPlayServer; getRunning hands it to sendStatus and stopMedia.
     */
    TaskScheduler worker = new TaskScheduler();

    private AirPlayBonjour() {
        super(1);
    }

    public static AirPlayBonjour getInstance() {
        if (instance == null) {
            instance = new AirPlayBonjour();
        }
        return instance;
    }

    private boolean isLegacyAndroid() {
        // True for API level 15 and below, which take the JmDNS path instead of NSD.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void start(String serviceName, String deviceID) {

        // Stopping first makes a repeated start replace the old advertisement and server rather
        // than run beside them.
        stop();

        this.serviceName = serviceName;
        deviceId = deviceID;

        synchronized (mLock) {
            if (isLegacyAndroid()) {
                if (jmdnsRegistrar == null) {
                    jmdnsRegistrar = new ServiceAdvertiser("AirPlay");
                }
                jmdnsRegistrar.register(jmdnsServiceInfo(serviceName));
            } else {
                if (nsdRegistrar == null) {
                    nsdRegistrar = new NsdRegister(mContext, "AirPlay");
                }
                nsdRegistrar.register(nsdServiceInfo(serviceName));
            }
        }

        AirPlayServer server = new AirPlayServer(this);
        worker.execute(server);
    }

    public void stop() {
        synchronized (mLock) {
            if (jmdnsRegistrar != null) {
                // Each existing registrar gets null; the registrar objects themselves stay for
                // reuse by the next start or refresh.
                jmdnsRegistrar.register(null);
            }
            if (nsdRegistrar != null) {
                nsdRegistrar.register(null);
            }
            // Wakes any thread waiting on mLock.
            mLock.notifyAll();
        }

        worker.stop();
    }

    /**
     * Re-registers with the stored name and leaves the running server alone.
     */
    public void refresh() {
        synchronized (mLock) {
            if (isLegacyAndroid()) {
                if (jmdnsRegistrar == null) {
                    jmdnsRegistrar = new ServiceAdvertiser("AirPlay");
                }

                jmdnsRegistrar.register(jmdnsServiceInfo(serviceName));
            } else {
                if (nsdRegistrar == null) {
                    nsdRegistrar = new NsdRegister(mContext, "AirPlay");
                }

                nsdRegistrar.register(nsdServiceInfo(serviceName));
            }
        }
    }

    public void destroy() {
        super.clearListeners();
        stop();
    }

    @Override
    public void onMediaState(int mediaType, int mediaStatus) {
        String category = null;
        // Types 0, 1 and 3 map to photo, music and video, and statuses 1, 2 and 5 map to playing,
        // paused and stopped; anything else sends nothing, so type 3 with status 2 sends
        // video/paused.
        switch (mediaType) {
        case 0:
            category = "photo";
            break;
        case 1:
            category = "music";
            break;
        case 3:
            category = "video";
            break;
        }

        if (category != null) {
            switch (mediaStatus) {
            case 1:
                sendStatus(category, "playing");
                break;
            case 2:
                sendStatus(category, "paused");
                break;
            case 5:
                sendStatus(category, "stopped");
                break;
            }
        }
    }

    /**
     * Sends a media state event through the running server
     * 
     * @param category
     *            category of the event
     * @param state
     *            current state of the media
     */
    public void sendStatus(String category, String state) {

        // Null means no server is running, and the event is dropped.
        AirPlayServer server = (AirPlayServer) worker.getRunning();
        if (server != null) {
            server.sendEvent(category, state);
        }
    }

    /**
     * Decide which client to stop by current media type
     * @param mediatype
     */
    public void stopMedia(int mediatype) {
        String category = null;
        // Only photo and video sessions are stopped; type 1 and any other type return at once.
        switch (mediatype) {
        case 0:
            category = "photo";
            break;
        case 3:
            category = "video";
            break;
        default:
            return;
        }

        AirPlayServer server = (AirPlayServer) worker.getRunning();
        if (server != null) {
            server.stopSession(category);
        }
    }

    final ServiceInfo jmdnsServiceInfo(String name) {
        Map<String, String> attribs = new HashMap<String, String>(4);

        attribs.put("deviceid", deviceId);
        // 10515 prints as 0x2913; both builders advertise the same four attributes.
        attribs.put("features", "0x" + Integer.toHexString(10515));
        attribs.put("model", "TVDongle1,0");
        attribs.put("srcvers", "120.2");

        // JmDNS takes the type with its local domain, port 7000, and zero weight and priority.
        ServiceInfo serviceInfo = ServiceInfo.create("_airplay._tcp.local.", name, 7000, 0, 0, attribs);
        return serviceInfo;
    }

    final NsdServiceInfo nsdServiceInfo(String name) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setAttribute("deviceid", deviceId);
        serviceInfo.setAttribute("features", "0x" + Integer.toHexString(10515));
        serviceInfo.setAttribute("model", "TVDongle1,0");
        serviceInfo.setAttribute("srcvers", "120.2");

        serviceInfo.setServiceName(name);
        // NSD takes the type without the local domain.
        serviceInfo.setServiceType("_airplay._tcp.");
        serviceInfo.setPort(7000);

        return serviceInfo;
    }
}
