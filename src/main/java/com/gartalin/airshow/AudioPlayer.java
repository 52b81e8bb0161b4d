/*
 * Wraps a MediaPlayer in a small state machine. mCurrentState holds the actual state (-1 error, 0
 * idle, 1 preparing, 3 started, 4 paused), and targetState holds what callers last asked for.
 * setDataSource releases any previous player, builds a new one wired to internal handler objects
 * and starts asynchronous preparation. The handlers receive MediaPlayer callbacks and pass them on
 * to listeners set through the setOn...Listener methods. Calls made before the player is ready
 * record targetState or pendingSeek instead of touching the player.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {

    MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnCompletionListener completionHandler;
    int bufferPercent;
    MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingHandler;
    MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnErrorListener errorHandler;
    private MediaPlayer.OnInfoListener infoListener;
    MediaPlayer.OnPreparedListener preparedListener;
    /**
     * A seek position saved by seekTo while the player was not ready; 0 means none is pending.
     */
    int pendingSeek;
    MediaPlayer mediaPlayer;
    MediaPlayer.OnPreparedListener mPreparedListener;
    int mCurrentState;
    int targetState;
    private int mDuration;
    private String mPath;
    private Context mContext;

    public AudioPlayer(Context context) {
        mCurrentState = 0;
        targetState = 0;
        mediaPlayer = null;
        mPreparedListener = new PlayerPreparedListener(this);
        completionHandler = new PlayerCompletionListener(this);
        errorHandler = new PlayerErrorListener(this);
        bufferingHandler = new BufferingListener(this);
        mContext = context;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Unlike release, this also clears targetState, so no earlier start or pause request survives.
     */
    public void stopPlayback() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mCurrentState = 0;
            targetState = 0;
        }
    }

    public void setDataSource(String s) {
        mPath = s;
        if(mPath == null) {
            Log.e("AudioPlayer", "source path cannot be null", new Exception());
            return;
        }
        // ask the stock music player to pause
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
        // Passing false keeps targetState, so a start or pause requested earlier survives the
        // switch to a new source.
        release(false);
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mPreparedListener);
            // Resetting to -1 forces getDuration to ask the new player instead of returning the
            // old track's length.
            mDuration = -1;
            mediaPlayer.setOnCompletionListener(completionHandler);
            mediaPlayer.setOnErrorListener(errorHandler);
            // The info listener is captured now; a later setOnInfoListener call affects only the
            // next setDataSource.
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingHandler);
            bufferPercent = 0;
            mediaPlayer.setDataSource(mPath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            // State 1 (preparing) keeps isInValidState false until the prepared callback changes
            // the state.
            mCurrentState = 1;

        } catch(IOException e) {
            Log.w("AudioPlayer", (new StringBuilder("Unable to open content: ")).append(mPath).toString(), ((Throwable) (e)));
            mCurrentState = -1;
            targetState = -1;
            // Reports the failure through the same handler as playback errors, with what 1 and
            // extra 0; mediaPlayer may still be non-null here.
            errorHandler.onError(mediaPlayer, 1, 0);
        } catch(IllegalArgumentException illegalargumentexception) {
            Log.w("AudioPlayer", (new StringBuilder("Unable to open content: ")).append(mPath).toString(), ((Throwable) (illegalargumentexception)));
            mCurrentState = -1;
            targetState = -1;
            errorHandler.onError(mediaPlayer, 1, 0);
        }
        return;
    }

    private void release(boolean clearTargetState)
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mCurrentState = 0;
            if(clearTargetState)
                targetState = 0;
        }
    }

    /**
     * targetState is set even when the player is not ready, recording the request without starting
     * anything.
     */
    public void start()
    {
        if(isInValidState())
        {
            mediaPlayer.start();
            mCurrentState = 3;
        }
        targetState = 3;
    }

    /**
     * Pausing happens only while actually playing, but targetState becomes 4 either way.
     */
    public void pause()
    {
        if(isInValidState() && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            mCurrentState = 4;
        }
        targetState = 4;
    }

    /**
     * A positive duration is cached; a value of 0 or less is queried again on the next call, and a
     * player that is not ready yields -1.
     */
    public int getDuration()
    {
        if(isInValidState())
        {
            if(mDuration > 0)
            {
                return mDuration;
            } else
            {
                mDuration = mediaPlayer.getDuration();
                return mDuration;
            }
        } else
        {
            mDuration = -1;
            return mDuration;
        }
    }

    public int getCurrentPosition()
    {
        if(isInValidState())
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Example: seekTo(5000) while preparing stores pendingSeek = 5000; once ready, the same call
     * seeks immediately and clears pendingSeek to 0.
     */
    public void seekTo(int i)
    {
        if(isInValidState())
        {
            mediaPlayer.seekTo(i);
            pendingSeek = 0;
        } else
        {
            pendingSeek = i;
        }
    }

    public boolean isPlaying()
    {
        return isInValidState() && mediaPlayer.isPlaying();
    }

    // true once the player is prepared and not in error, idle or preparing state
    private boolean isInValidState()
    {
        // Any state other than -1, 0 or 1 counts as ready, including 3 and 4.
        return mediaPlayer != null && mCurrentState != -1 && mCurrentState != 0 && mCurrentState != 1;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onpreparedlistener) {
        preparedListener = onpreparedlistener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener oncompletionlistener) {
        completionListener = oncompletionlistener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener oninfolistener) {
        infoListener = oninfolistener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onerrorlistener) {
        errorListener = onerrorlistener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onbufferingupdatelistener) {
        bufferingListener = onbufferingupdatelistener;
    }
}
