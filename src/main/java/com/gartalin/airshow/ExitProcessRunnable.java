/*
 * Ends the app by killing the current process through its own process id.
 */
package com.gartalin.airshow;

class ExitProcessRunnable implements Runnable {
    final AirShowActivity activity;

    ExitProcessRunnable(AirShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Kills the process outright, so no lifecycle callbacks run afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
