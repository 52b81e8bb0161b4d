/*
 * Handles a video playback failure by reapplying the activity's current play state with false and
 * showing a toast.
 */
package com.gartalin.airshow;

class ActivityErrorListener implements ErrorListener {
    final AirShowActivity activity;

    ActivityErrorListener(AirShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError() {
        // The state passed in is the activity's current one, so only the boolean argument changes.
        activity.applyMediaState(this.activity.playState, false);
        AirShowActivity.showToast(this.activity, this.activity
                .getString(R.string.err_video_play));
    }
}
