package com.gartalin.airshow;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

    BufferingListener(AudioPlayer audioplayer) {
        audioPlayer = audioplayer;
    }

    public void onBufferingUpdate(MediaPlayer mediaplayer, int i) {
        audioPlayer.bufferPercent = i;
        if(audioPlayer.bufferingListener != null)
            audioPlayer.bufferingListener.onBufferingUpdate(mediaplayer, i);
    }

    final AudioPlayer audioPlayer;
}
