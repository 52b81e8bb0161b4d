/*
 * Shows the video controls when the system UI becomes visible again.
 */
package com.gartalin.airshow;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
    final ASVideoView owner;

    SystemUiVisibilityListener(ASVideoView view) {
        this.owner = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // 0 means no hiding flags are set; other values leave the controls as they are.
        if (visibility == 0)
            this.owner.setControlsVisible(true);
    }
}
