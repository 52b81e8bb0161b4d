package com.gartalin.airshow;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.gartalin.airshare.EventAdapter;
import com.gartalin.airshare.PlayerStatus;
import com.gartalin.airshare.TrackInfo;

final class AirShowEventAdapter extends EventAdapter {

    /**
     * Fills the status with the audio view's state and the app version
     * 
     * @param status
     *            status to fill
     * @return true if it's handled
     */
    @Override
    public boolean onGetServerState(PlayerStatus status) {
        if (AirShowService.audioView != null) {
            status.duration = AirShowService.audioView.getDuration();
            status.playPosition = AirShowService.audioView.getCurrentPosition();
            status.mediaType = 1;
            int volume = -1;
            if (AirShowService.audioManager != null) {
                boolean muted = AirShowService.audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                volume = AirShowService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (muted) {
                    volume = -1;
                }
            }
            status.volume = volume;
            status.playStatus = AirShowService.audioView.getCurrentState();
            status.playFile = AirShowService.audioView.getPath();
        }
        status.apkVersion = AirShowActivity.getAirShareVersionCode();
        return true;
    }

    /**
     * Called when we got the state of a server; states 9 and 11
     * dismiss the tips
     * 
     * @param deviceId
     *            device ID of sender
     * @param state
     *            server state
     */
    @Override
    public void onServerState(int deviceId, int state) {
        PendingCommand cmd = new PendingCommand();
        cmd.type = 1;
        cmd.deviceId = deviceId;
        cmd.state = state;
        if (state == 9) {
            AirShowService.dismissTips(false);
        } else if (state == 11) {
            AirShowService.dismissTips(true);
        }
    }

    /**
     * Called when we got any message which will change media file
     * 
     * @param deviceId
     *            device ID of sender
     * @param mediaType
     *            media type of the file; music is played by the audio view
     * @param media
     *            the media file to play
     */
    @Override
    public void onPlay(int deviceId, int mediaType, TrackInfo media) {
        if (AirShowService.audioView != null && mediaType == 1) {
            AirShowService.audioView.loadTrack(media);
        } else {
            PendingCommand cmd = new PendingCommand();
            cmd.type = 2;
            cmd.deviceId = deviceId;
            cmd.mediaType = mediaType;
            cmd.track = media;

            AirShowService.pendingCommands.add(cmd);
            AirShowService.launchActivity();
        }
    }

    /**
     * Called when we got <code>seek</code> command from clients
     * 
     * @param deviceId
     *            device ID of sender
     * @param type
     *            media type to seek
     * @param position
     *            the new position to seek
     */
    @Override
    public void onSeek(int deviceId, int type, int position) {
        if (AirShowService.audioView != null) {
            AirShowService.audioView.seek(position);
        }
    }

    /**
     * Pauses the music when deviceId is 0, otherwise pauses or plays it
     * 
     * @param deviceId
     *            device ID of sender
     * @param type
     *            media type
     * @param pause
     *            true to pause, false to play
     */
    @Override
    public void onPause(int deviceId, int type, boolean pause) {
        if (deviceId == 0) {
            if (AirShowService.audioView != null) {
                AirShowService.audioView.pause();
            }
        } else {
            if (AirShowService.audioView != null) {
                if (pause) {
                    AirShowService.audioView.pause();
                } else {
                    AirShowService.audioView.play();
                }
            }
        }
    }

    /**
     * Stops the music when the media type is 1
     * 
     * @param deviceId
     *            device ID of sender
     * @param type
     *            media type to stop
     */
    @Override
    public void onStopPlayback(int deviceId, int type) {
        if (AirShowService.audioView != null && type == 1) {
            AirShowService.audioView.stop(true);
        }
    }

    /**
     * Fills the items from the audio view
     * 
     * @param deviceId
     *            device ID of sender
     * @param type
     *            media type
     * @param data
     *            [0]: media duration, [1]: current play position, [2]: 1 if
     *            it's playing, else 0
     * @return true if any item has been updated
     */
    @Override
    public boolean onGetPlayingInfo(int deviceId, int type, int[] data) {
        boolean rt = false;
        if (AirShowService.audioView != null) {
            data[0] = AirShowService.audioView.getDuration();
            data[1] = AirShowService.audioView.getCurrentPosition();
            data[2] = AirShowService.audioView.isPlaying() ? 1 : 0;
            rt = true;
        }
        return rt;
    }

    /**
     * Sets the music volume
     * 
     * @param deviceId
     *            device ID of sender
     * @param volume
     *            volume in percent; a negative value toggles mute
     */
    @Override
    public void onSetVolume(int deviceId, int volume) {
        if (AirShowService.audioManager != null) {
            if (volume < 0) {
                boolean muted = AirShowService.audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                AirShowService.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, !muted);
            } else {
                AirShowService.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                if (volume > 100) {
                    volume = 100;
                }
                int maxLocalVolume = AirShowService.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int localVolume = (maxLocalVolume * volume) / 100;
                AirShowService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, localVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            }
        }
    }

    /**
     * Reports the music volume
     * 
     * @param data
     *            index 0 receives the volume in percent, or -1 when muted
     * @return true if it's handled
     */
    @Override
    public boolean onGetVolume(int[] data) {
        boolean handled = false;
        if (AirShowService.audioManager != null) {
            if (AirShowService.audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                data[0] = -1;
                handled = true;
            } else {
                int max = AirShowService.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int level = AirShowService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                data[0] = level * 100 / max;
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Queues a transfer progress command and launches the activity
     * 
     * @param deviceId
     *            device ID of sender
     * @param type
     *            media type of the file being received
     * @param percent
     *            percentage received so far
     * @param open
     *            whether the file is shown once received
     */
    @Override
    public void onTransferProgress(int deviceId, int type, int percent, boolean open) {
        PendingCommand cmd = new PendingCommand();
        cmd.type = 7;
        cmd.deviceId = deviceId;
        cmd.mediaType = type;
        cmd.percent = percent;
        cmd.open = open;
        AirShowService.pendingCommands.add(cmd);
        AirShowService.launchActivity();
    }

    @Override
    public boolean onOpenApp(String className, String packageName) {
        AirShowService.controller.launchApp(className, packageName);
        return true;
    }

    @Override
    public void onOpenWebPage(String url) {
        if (AirShowService.instance != null && !AirShowService.activityLaunched) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // As the activity opens it: only in an app that takes links from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                AirShowService.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("AirShowEventAdapter", "No app opens " + url);
            }
        }
    }

    /**
     * Forwards to the controller and reports it as handled
     */
    @Override
    public boolean onGetAppInfos() {
        AirShowService.controller.loadAll();
        return true;
    }

    AirShowEventAdapter() {
        super();
    }
}
