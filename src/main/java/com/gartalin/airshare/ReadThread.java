/*
 * Runs a session's request-reading loop on its own thread and ends the session when the loop
 * returns or fails.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;

class ReadThread extends Thread {
    final ShareSession session;

    ReadThread(ShareSession session) {
        super();
        this.session = session;
    }

    @Override
    public void run() {
        try {
            session.readLoop();
        } catch (IOException ex) {
            // An IO error after stop() is expected, because stop closes the socket under the
            // blocked read, so it is logged only if the session was still running.
            if (!session.mStopped)
                Log.w("AShareServImpl", "In run IO error:", ex);
        } catch (Exception ex) {
            Log.w("AShareServImpl", "In run error:", ex);
        }
        // Runs on every exit path. The first thread to reach end() closes the session.
        session.end();
        Log.d("AShareServImpl", "InThread exited:" + session);
    }
}
