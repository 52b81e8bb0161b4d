/*
 * Toggles the video controls and system bars together on each click.
 */
package com.gartalin.airshow;

import android.view.View;

class VideoClickListener implements View.OnClickListener {
    final ASVideoView owner;

    VideoClickListener(ASVideoView view) {
        this.owner = view;
    }

    @Override
    public void onClick(View v) {
        boolean flag;
        if (this.owner.controlsVisible) {
            flag = false;
        } else {
            flag = true;
        }
        // Both calls get the same flag, so controls and system bars always switch together.
        this.owner.setControlsVisible(flag);
        this.owner.setSystemBarsVisible(flag);
    }
}
