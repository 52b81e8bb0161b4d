/*
 * Runs a session's write loop on its own thread and ends the session when the loop returns or
 * fails.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;

class WriteThread extends Thread {
    final ShareSession session;

    WriteThread(ShareSession session) {
        super();
        this.session = session;
    }

    @Override
    public void run() {
        try {
            session.writeLoop();
        } catch (IOException ex) {
            // After stop() closes the socket a failed write is expected, so it is logged only
            // while the session was still running.
            if (!session.mStopped)
                Log.w("AShareServImpl", "Out run error:", ex);
        } catch (Exception ex) {
            Log.w("AShareServImpl", "Out run error:", ex);
        }
        // Runs on every exit path. Whichever of the two threads reaches end() first closes the
        // session.
        session.end();
        Log.d("AShareServImpl", "OutThread exited:" + session);
    }
}
