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

    public abstract void seek(int i);

    public abstract void loadTrack(TrackInfo trackinfo);

    public abstract boolean playIfSameTrack(TrackInfo trackinfo);

}
