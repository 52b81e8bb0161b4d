/*
 * Callback with no arguments, used to signal a video playback failure.
 */
package com.gartalin.airshow;

public interface ErrorListener {
    void onError();
}
