/*
 * When playback ends, sets the AudioPlayer's current and target state to 5. It then forwards the
 * event, with the player's own MediaPlayer, to the completion listener if one is set.
 */
package com.gartalin.airshow;

import android.media.MediaPlayer;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    PlayerCompletionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        player.mCurrentState = 5;
        player.targetState = 5;
        if (player.completionListener != null) {
            player.completionListener.onCompletion(player.mediaPlayer);
        }
    }

    final AudioPlayer player;
}
