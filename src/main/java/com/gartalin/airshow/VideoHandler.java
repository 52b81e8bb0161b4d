package com.gartalin.airshow;

import android.os.Handler;
import android.os.Message;

class VideoHandler extends Handler {
    final ASVideoView owner;

    VideoHandler(ASVideoView paramASVideoView) {
        this.owner = paramASVideoView;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        long l;
        switch (paramMessage.what) {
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
