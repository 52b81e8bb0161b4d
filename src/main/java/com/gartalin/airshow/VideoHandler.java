package com.gartalin.airshow;

import android.os.Handler;
import android.os.Message;

class VideoHandler extends Handler {
    final ASVideoView owner;

    VideoHandler(ASVideoView view) {
        this.owner = view;
    }

    @Override
    public void handleMessage(Message msg) {
        long position;
        switch (msg.what) {
            default:
                return;
            // MSG_UPDATE_PROGRESS leaves the switch and runs the progress update below.
            case ASVideoView.MSG_HIDE_CONTROLS:
                this.owner.setControlsVisible(false);
                return;
            case ASVideoView.MSG_UPDATE_PROGRESS:
        }

        position = this.owner.seekbar.updateProgress();
        // Reschedules only while the controls are visible, landing on the next whole second.
        // Example: if position is 2300, the next tick comes in 700.
        if (this.owner.controlsVisible)
            sendMessageDelayed(obtainMessage(ASVideoView.MSG_UPDATE_PROGRESS), 1000L - position % 1000L);
    }
}
