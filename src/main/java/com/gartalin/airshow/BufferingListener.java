/*
 * Records each buffering percentage in the AudioPlayer, then forwards the update to the listener
 * set through setOnBufferingUpdateListener, if one is set.
 */
package com.gartalin.airshow;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

    BufferingListener(AudioPlayer player) {
        audioPlayer = player;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        audioPlayer.bufferPercent = percent;
        if(audioPlayer.bufferingListener != null)
            audioPlayer.bufferingListener.onBufferingUpdate(mp, percent);
    }

    final AudioPlayer audioPlayer;
}
