/*
 * Passes user changes of a rating bar to the top bar's volume setter and then notifies the top
 * bar's listener.
 */
package com.gartalin.airshow;

import android.widget.RatingBar;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    final MediaTopbar topbar;

    RatingChangeListener(MediaTopbar topbar) {
        this.topbar = topbar;
    }

    @Override
    public void onRatingChanged(RatingBar ratingbar, float level,
            boolean fromUser) {
        // Changes made by code are ignored, so setting the rating programmatically does not change
        // the volume.
        if (fromUser) {
            topbar.setVolumeFromRating(ratingbar, level, false);
            if (topbar.listener != null)
                topbar.listener.onReady();
        }
    }
}
