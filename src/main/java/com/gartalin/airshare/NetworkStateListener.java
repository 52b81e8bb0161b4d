/*
 * Callback receiving the recomputed connected flag from NetworkDetector.
 */
package com.gartalin.airshare;

public interface NetworkStateListener {
    void onStateChanged(boolean connected);
}
