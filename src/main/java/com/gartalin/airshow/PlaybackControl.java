/*
 * Defines the operations a player exposes to callers: queries for position, duration, state and
 * path, and commands to play, pause, seek and load a track.
 */
package com.gartalin.airshow;

import com.gartalin.airshare.TrackInfo;

public interface PlaybackControl {

    public abstract int getCurrentPosition();

    public abstract int getCurrentState();

    public abstract int getDuration();

    public abstract String getPath();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void play();

    public abstract void seek(int position);

    public abstract void loadTrack(TrackInfo track);

    public abstract boolean playIfSameTrack(TrackInfo track);

}
