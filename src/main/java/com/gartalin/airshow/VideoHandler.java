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
        long l;
        switch (msg.what) {
            default:
                return;
            // 100 hides the controls. 101 leaves the switch and runs the progress update below.
            case 100:
                this.owner.setControlsVisible(false);
                return;
            case 101:
        }

        l = this.owner.seekbar.updateProgress();
        // Reschedules only while the controls are visible, landing on the next whole second.
        // Example: if l is 2300, the next tick comes in 700.
        if (this.owner.controlsVisible)
            sendMessageDelayed(obtainMessage(101), 1000L - l % 1000L);
    }
}
