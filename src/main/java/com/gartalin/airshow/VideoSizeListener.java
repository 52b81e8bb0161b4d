/*
 * Receives video size changes with a mode value, and a readiness signal.
 */
package com.gartalin.airshow;

public abstract interface VideoSizeListener
{
    public abstract void onReady();

    public abstract void setVideoSize(int width, int height, int mode);
}
