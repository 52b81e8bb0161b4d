/*
 * On prepare, marks the player state 2, notifies the player's listener, applies any pending seek,
 * and starts playback if the target state is 3.
 */
package com.gartalin.airshow;

import android.media.MediaPlayer;

class PlayerPreparedListener implements MediaPlayer.OnPreparedListener
{
    final AudioPlayer owner;

    PlayerPreparedListener(AudioPlayer player)
    {
        this.owner = player;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        this.owner.mCurrentState = 2;
        if (this.owner.preparedListener != null)
        {
            this.owner.preparedListener.onPrepared(this.owner.mediaPlayer);
        }
        int seekPosition = this.owner.pendingSeek;
        // A pending seek of 0 is skipped, as starting at 0 needs no seek.
        if (seekPosition != 0)
        {
            this.owner.seekTo(seekPosition);
        }
        // Playback starts only if start was requested before preparation finished.
        if (this.owner.targetState == 3)
            this.owner.start();
    }
}
