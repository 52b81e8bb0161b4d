/*
 * Receives remote playback and app requests as EventAdapter callbacks and applies them to the
 * AirShowActivity's views, player control and audio manager. onPlay decides which view and player
 * control handle a track and which server object gets status reports. Pause and seek act on
 * whatever playerControl onPlay left set, and onStopPlayback may resume it instead of stopping.
 * Query callbacks fill caller-supplied PlayerStatus objects or int arrays. Media types route as
 * follows: 0 to photos, 1 and 2 to audio, 3 to video, 4 to the apk view and 6 to documents.
 */
package com.gartalin.airshow;

import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import com.gartalin.airshare.EventAdapter;
import com.gartalin.airshare.MatrixInfo;
import com.gartalin.airshare.PlayerStatus;
import com.gartalin.airshare.TrackInfo;

final class ServiceCallback extends EventAdapter {
    ServiceCallback(AirShowActivity ctx) {
        activity = ctx;
    }

    @Override
    public boolean onGetServerState(PlayerStatus playerStatus) {
        boolean ret = true;

        // Only for view types 2 and 3 with a player control does it fill duration, position, media
        // type, volume, state and path. The version code is always set, and the method returns
        // true.
        if (activity.playState.viewType == 3
                || activity.playState.viewType == 2) {
            if (activity.playerControl != null) {
                playerStatus.duration = activity.playerControl.getDuration();
                playerStatus.playPosition = activity.playerControl.getCurrentPosition();
                playerStatus.mediaType = activity.playState.mediaType;
                // Reports the raw stream index, or -1 when muted, unlike the percentage in
                // onGetVolume.
                int volume = activity.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                playerStatus.volume = activity.mAudioManager.isStreamMute(
                        AudioManager.STREAM_MUSIC) ? -1 : volume;
                playerStatus.playStatus = activity.playerControl.getCurrentState();
                playerStatus.playFile = activity.playerControl.getPath();
            }
        }
        playerStatus.apkVersion = AirShowActivity.getAirShareVersionCode();
        return ret;
    }

    @Override
    public boolean onOpenApp(String className, String packageName) {
        AirShowService.controller.launchApp(className, packageName);
        return true;
    }

    @Override
    public boolean onGetAppInfos() {
        AirShowService.controller.loadAll();
        return true;
    }

    @Override
    public void onServerState(int source, int state) {
        // Source 0 is ignored; from other sources, state 9 dismisses the tips with false and state
        // 11 with true.
        if (source != 0) {
            if (state == 9) {
                AirShowService.dismissTips(false);
            } else if (state == 11) {
                AirShowService.dismissTips(true);
            }
        }
    }

    @Override
    public void onPlay(int source, int type, final TrackInfo trackInfo) {
        final int targetViewId;

        // Removes any pending switchViewTask before the new state is applied.
        activity.mHandler.removeCallbacks(activity.switchViewTask);

        final MediaDescriptor state = new MediaDescriptor();

        state.mediaType = type;
        state.source = source;

        // When playIfSameTrack returns true, only the view type changes: audio types 1 and 2 go to
        // view 3, all other types to view 2. No track is reloaded.
        if (activity.playerControl != null && activity.playerControl.playIfSameTrack(trackInfo)) {
            int fromViewType = activity.playState.viewType;
            if (type == 1 || type == 2) {
                targetViewId = 3;
            } else {
                targetViewId = 2;
            }

            state.viewType = targetViewId;

            activity.playState.copyFrom(state);

            activity.onViewTypeChanged(fromViewType, targetViewId);
        } else {
            // Otherwise the full state is applied, then status is routed by source: 0 to
            // mediaBridge, 1 to clientManager. Any other source goes to serverManager, which also
            // becomes the apk and document callback.
            activity.applyMediaState(state, true);

            if (source == 0) {
                activity.videoView.statusListener = AirShowService.mediaBridge;
                activity.audioView.reporter = AirShowService.mediaBridge;
            } else if (source == 1) {
                activity.videoView.statusListener = AirShowService.clientManager;
                activity.audioView.reporter = AirShowService.clientManager;
            } else {
                activity.videoView.statusListener = AirShowService.serverManager;
                activity.audioView.reporter = AirShowService.serverManager;
                activity.apkView.setCallback(AirShowService.serverManager);
                activity.documentView.setCallback(AirShowService.serverManager);
            }

            // Video and audio install their view as playerControl and load the track. Photo, apk
            // and document clear playerControl, so later seek and pause calls do nothing. Other
            // types keep the previous control.
            if (type == 3) {
                activity.playerControl = activity.videoView;
                activity.playerControl.loadTrack(trackInfo);
            } else if (type == 0) {
                activity.playerControl = null;
                activity.photoView.queueDecode(source, trackInfo);
            } else if (type == 4) {
                activity.playerControl = null;
                activity.apkView.onSessionChanged(trackInfo);
            } else if (type == 6) {
                activity.playerControl = null;
                activity.documentView.onSessionChanged(trackInfo);
            } else if (type == 1 || type == 2) {
                activity.playerControl = activity.audioView;
                activity.playerControl.loadTrack(trackInfo);
            }
        }
    }

    @Override
    public void onSeek(int source, int type, int position) {
        if (activity.playerControl != null) {
            activity.playerControl.seek(position);
        }
    }

    @Override
    public void onPause(int source, int type, boolean pause) {
        // From source 0 every request pauses, whatever the flag says. Other sources pause or play
        // by the flag, and a pause records the time that onStopPlayback checks.
        if (source == 0) {
            if (activity.playerControl != null) {
                activity.playerControl.pause();
            }
        } else {
            if (activity.playerControl != null) {
                if (pause) {
                    activity.playerControl.pause();
                    activity.lastResumeTime = SystemClock.uptimeMillis();
                } else {
                    activity.playerControl.play();
                }
            }
        }
    }

    @Override
    public void onStopPlayback(int source, int mediaType) {
        if (AirShowPrefs.ready) {
            if (source == 1) {
                // Shortly after a pause, a stop request resumes playback instead.
                if (activity.playerControl != null) {
                    // Example: a pause at uptime 10000 ms and a stop at 11200 gives 1200 < 1500,
                    // so playback resumes and the stop is dropped; later stops fall through.
                    if ((SystemClock.uptimeMillis() - activity.lastResumeTime) < 1500) {
                        Log.d("AirShowActivity", "Ignore video stop request, auto resume.");
                        activity.playerControl.play();
                        return;
                    } else {
                        Log.d("AirShowActivity", "Ignore video stop request, no resume.");
                    }
                }
            }
        }

        // The stop is applied as a state carrying only the type and source, with false, unlike the
        // true passed from onPlay.
        final MediaDescriptor state = new MediaDescriptor();

        state.mediaType = mediaType;
        state.source = source;
        activity.applyMediaState(state, false);
    }

    @Override
    public void onScaleMode(String mode) {
        final int currentView = activity.playState.viewType;

        if (currentView == 2 && mode != null) {
            // "BestFit" maps to mode 0 and any other non-null string to 1; the mode is applied
            // only while view type 2 is showing.
            final int scaleMode = mode.equals("BestFit") ? 0 : 1;
            activity.videoView.setScaleMode(scaleMode);
        }
    }

    @Override
    public void onOpenFile(int type) {
        if (type == 4) {
            activity.apkView.startLaunchActivity();
        } else if (type == 6) {
            activity.documentView.startLaunchActivity();
        }
    }

    @Override
    public void onOpenWebPage(String url) {
        activity.documentView.openUri(url);
    }

    @Override
    public boolean onGetPlayingInfo(int source, int type, int[] items) {
        boolean ret = false;

        // Only for types 3 and 1 with a control does it write duration, position and 1 or 0 for
        // playing into items[0..2] and return true. Otherwise items is left untouched and false is
        // returned.
        if (type == 3 || type == 1) {
            if (activity.playerControl != null) {
                ret = true;
                items[0] = activity.playerControl.getDuration();
                items[1] = activity.playerControl.getCurrentPosition();
                items[2] = activity.playerControl.isPlaying() ? 1 : 0;
            }
        }

        return ret;
    }

    @Override
    public boolean onGetVolume(int[] items) {
        if (activity.mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            items[0] = -1;
        } else {
            int max = activity.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Percentage of max, or -1 when muted; e.g. volume 9 of max 15 gives 100*9/15 = 60.
            items[0] = 100 * activity.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    max;
        }
        return true;
    }

    @Override
    public void onSetVolume(int source, int percent) {
        // A negative percent toggles mute instead of setting a level.
        if (percent < 0) {
            boolean muted = activity.mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            activity.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, !muted);
        } else {
            activity.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

            // Values above 100 clamp to 100. With max 15, 50 percent gives 750/100 = 7, because
            // integer division drops the half.
            percent = percent > 100 ? 100 : percent;

            int max = activity.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            int vol = max * percent / 100;

            activity.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
                    AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onTransferProgress(int source, int type, int progress, boolean open) {
        final MediaDescriptor state = new MediaDescriptor();

        state.mediaType = type;
        state.source = source;

        // A progress event for a different media type first switches the activity to that type.
        if (type != activity.playState.mediaType) {
            activity.applyMediaState(state, true);
        }

        if (type == 0) {
            activity.photoView.showProgress(progress, open);
        } else if (type == 4) {
            activity.apkView.setProgress(progress, open);
        } else if (type == 6) {
            activity.documentView.setProgress(progress, open);
        }
    }

    @Override
    public void onMatrixUpdate(MatrixInfo info) {
        Log.i("AirShowActivity", "========onPhotoMatrixUpdate = "
                + info + " current view = " + activity.playState.viewType);
        // Matrix updates are applied only while view type 1, the photo view, is showing.
        if (activity.playState.viewType == 1) {
            activity.photoView.applyTransform(info);
        }
    }

    final AirShowActivity activity;
}
