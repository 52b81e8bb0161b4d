/*
 * Handles media player errors by marking the player's current and target state as -1. The error
 * goes to the player's own error listener, and the completion listener runs when no error listener
 * exists or it declines the error.
 */
package com.gartalin.airshow;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerErrorListener implements MediaPlayer.OnErrorListener
{
    final AudioPlayer owner;

    PlayerErrorListener(AudioPlayer player)
    {
        this.owner = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.d("AudioPlayer", "Error: " + what + "," + extra);
        this.owner.mCurrentState = -1;
        this.owner.targetState = -1;
        // The completion listener runs only if the error listener is absent or returns false.
        if ((this.owner.errorListener == null) || (!this.owner.errorListener.onError(this.owner.mediaPlayer, what, extra)))
            if (this.owner.completionListener != null)
                this.owner.completionListener.onCompletion(this.owner.mediaPlayer);
        // Returning true tells MediaPlayer the error was handled, so it does not call its own
        // completion callback as well.
        return true;
    }
}
