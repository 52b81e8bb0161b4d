package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Keeps the topbar's ringer icon and volume rating in step with changes made elsewhere.
 */
final class VolumeReceiver extends BroadcastReceiver {
    final MediaTopbar topbar;

    VolumeReceiver(MediaTopbar topbar) {
        this.topbar = topbar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
            boolean silent = topbar.mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
            topbar.ringerIcon.setImageResource(silent ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        } else {
            // The volume change that setVolumeFromRating asked for has arrived.
            MediaTopbar.ignoreRatingChange = false;
            topbar.updateRating();
        }
    }
}
