/*
 * Handles an image decode failure by reapplying the activity's current play state with false and
 * showing a toast.
 */
package com.gartalin.airshow;

class ActivityErrorCallback implements ErrorCallback {
    final AirShowActivity activity;

    ActivityErrorCallback(AirShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError() {
        // Reuses the activity's own playState, so only the boolean argument changes.
        activity.applyMediaState(activity.playState, false);
        AirShowActivity.showToast(this.activity, this.activity
                .getString(R.string.err_image_decode));
    }
}
