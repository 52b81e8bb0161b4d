/*
 * Runs a single-client TCP server on port 8850 for AirShareServer and reports back to it as
 * listener events: state codes, transfer progress and play requests. start launches a
 * DeferredRunThread built with this server. acceptLoop lets each new socket replace the current
 * ShareSession, and outgoing events and app data go only to that current client. client is guarded
 * by this object's monitor. fileCache has its own monitor and keeps up to three in-memory streams
 * keyed by path, evicting the oldest first.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Start server socket. Accept client connection.
 */
final class ShareServer {

    /**
     * Created unbound; it stays null if creation fails, in which case bindPort returns false and
     * acceptLoop exits at once.
     */
    private ServerSocket serverSocket;
    private Thread serverThread;

    File dataDir;
    /**
     * Read, replaced and cleared only inside synchronized(this).
     */
    ShareSession client;

    AirShareServer owner;

    /**
     * CacheEntry items ordered oldest first.
     */
    final LinkedList fileCache = new LinkedList();

    ShareServer(AirShareServer owner, File dataDir) {
        this.owner = owner;
        this.dataDir = dataDir;
        try {
            serverSocket = new ServerSocket();
        } catch (IOException e) {
            Log.w("AShareServImpl",
                    "Init ServerSocket Error :" + e.toString());
        }
    }

    void start() {

        // Only the first call starts a thread; later calls do nothing.
        if (serverThread == null) {
            serverThread = new DeferredRunThread(this);
            serverThread.start();
        }
    }

    void stop() {
        try {
            // Closing the socket makes a blocked accept throw, and acceptLoop then sees isClosed
            // and leaves.
            serverSocket.close();
        } catch (Exception e) {
        }

        onClientExit(null);
    }

    void onClientExit(ShareSession session) {
        synchronized (this) {
            try {
                // With a session, the client is cleared only if that session is still current, so
                // a replaced session reporting its exit late leaves the newer client alone. With
                // null, the connected client is stopped. Both paths notify state 9.
                if (session != null) {
                    if (client == session) {
                        owner.notifyServerState(9);
                        client = null;
                    }
                } else if (client != null) {
                    Log.d("AShareServImpl", "Ask last client exit:" + client);
                    client.stop();
                    owner.notifyServerState(9);
                    client = null;
                }
            } catch (Exception e) {
            }
        }
    }

    void sendMessage(String type, String cmd) {
        sendCommand(type, cmd, null);
    }

    void sendData(String action, String appName, String activityName, String packageName,
            byte[] icon) {
        synchronized (this) {
            if (client != null) {
                client.sendApp(action, appName, activityName, packageName, icon);
            }
        }
    }

    void sendCommand(String type, String cmd, String params) {
        synchronized (this) {
            if (client != null) {
                client.sendEvent(type, cmd, params);
            }
        }
    }

    void onFileDownloaded(String fileName, String type, File f) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.path = f.getAbsolutePath();

        Log.d("AShareServImpl", "File downloaded:" + f.getAbsolutePath());

        // Only "APK" and "DOCUMENT" cause a play request, with types 4 and 6; other types are only
        // logged.
        if (type.equals("APK")) {
            owner.play(4, trackInfo);
        } else if (type.equals("DOCUMENT")) {
            owner.play(6, trackInfo);
        }
    }

    boolean openPath(int type, String path) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.path = path;
        // Always reports true; the path is handed on without being checked.
        owner.play(type, trackInfo);
        return true;
    }

    boolean showCachedFile(String path) {
        ByteArrayInputStream bis = null;
        synchronized (fileCache) {
            // The lookup runs under the cache lock, while play is called after the lock is
            // released.
            for (Iterator it = fileCache.iterator(); it.hasNext();) {
                CacheEntry ce = (CacheEntry) it.next();
                if (ce.key.equals(path)) {
                    bis = ce.stream;
                    break;
                }
            }
        }

        if (bis == null) {
            Log.i("AShareServImpl", "No cache for file:" + path);
            return false;
        }

        Log.d("AShareServImpl", "Show file:" + path);

        TrackInfo trackInfo = new TrackInfo();
        trackInfo.data = bis;
        // The cached stream object itself is passed to listeners as type 0.
        owner.play(0, trackInfo);
        return true;
    }

    void cacheFile(String path, ByteArrayInputStream bis, boolean nodisplay) {
        CacheEntry ce = new CacheEntry();
        ce.key = path;
        ce.stream = bis;

        synchronized (fileCache) {
            // Removing an entry with the same path first means re-caching moves it to the tail
            // instead of storing it twice.
            for (Iterator it = fileCache.iterator(); it.hasNext();) {
                CacheEntry e = (CacheEntry) it.next();
                if (e.key.equals(path)) {
                    it.remove();
                    break;
                }
            }

            // Example: with A, B, C cached, adding D evicts A and leaves B, C, D; adding B again
            // then gives C, D, B.
            if (fileCache.size() >= 3) {
                Log.d("AShareServImpl", "Server cache overflow:" + path);
                for (Iterator it = fileCache.iterator(); it.hasNext();) {
                    CacheEntry e = (CacheEntry) it.next();
                    Log.d("AShareServImpl", "    ***" + e.key);
                }
                fileCache.removeFirst();
            }

            fileCache.add(ce);
        }

        if (!nodisplay) {
            showCachedFile(path);
        }
    }

    public void reportProgress(int type, int percent, boolean open) {

        owner.notifyTransferProgress(type, percent, open);
    }

    /**
     * Bind port 8850
     */
    boolean bindPort() {
        synchronized (this) {
            if (serverSocket != null) {
                try {
                    // setReuseAddress must be set before bind; it lets a restarted server bind the
                    // port while old connections are still closing.
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(8850));
                    return true;
                } catch (SocketException e) {
                    Log.w("AShareServImpl", "Socket bind error:"
                            + e.toString());
                } catch (IOException e) {
                    Log.w("AShareServImpl", "Socket bind error:"
                            + e.toString());
                }
            }
        }

        return false;
    }

    void acceptLoop() {
        // An accept error on a socket that is still open is logged and the loop accepts again.
        while (serverSocket != null) {

            try {
                Socket s = serverSocket.accept();
                // Replacement happens under the monitor: the old client is stopped with state 10,
                // and the new session starts with state 11. sendCommand therefore never sees a
                // half-replaced client.
                synchronized (this) {
                    if (client != null) {
                        Log.d("AShareServImpl", "Ask last client exit:"
                                + client);
                        client.stop();
                        owner.notifyServerState(10);
                        client = null;
                    }

                    client = (ShareSession) new ShareSession(this, s);
                    ((ShareSession) client).start();

                    owner.notifyServerState(11);
                    Log.d("AShareServImpl", "threadLoop new Client:" + client);
                }
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    break;
                }
                Log.w("AShareServImpl", "Socket accept error:" + e.toString());
            }
        }
    }
}
