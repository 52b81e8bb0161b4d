/*
 * Reports playback position and total duration for progress display.
 */
package com.gartalin.airshow;

public abstract interface MediaProgress {
    public abstract int getCurrentPosition();

    public abstract int getDuration();
}
