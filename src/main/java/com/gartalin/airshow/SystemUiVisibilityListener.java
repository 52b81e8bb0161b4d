package com.gartalin.airshow;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
    final ASVideoView owner;

    SystemUiVisibilityListener(ASVideoView paramASVideoView) {
        this.owner = paramASVideoView;
    }

    @Override
    public void onSystemUiVisibilityChange(int paramInt) {
        // A value of 0 means the system bars became visible again, so the controls are shown to
        // match them.
        if (paramInt == 0)
            this.owner.setControlsVisible(true);
    }
}
