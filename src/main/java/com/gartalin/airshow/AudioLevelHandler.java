package com.gartalin.airshow;

import android.os.Handler;
import android.os.Message;

class AudioLevelHandler extends Handler {
    final ASAudioView owner;

    AudioLevelHandler(ASAudioView paramASAudioView) {
        this.owner = paramASAudioView;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
        // While progressUpdating is true, message 200 steps the play-state drawable one level
        // every 200 ms: 0, 1, 2, 3, 4, 0.
        case 200:
            int i = owner.playStateDrawable.getLevel();
            // cycle the drawable level through 0..4
            if (i == 4)
                i = 0;
            else
                i++;
            owner.playStateDrawable.setLevel(i);
            owner.updateInfoText();
            if (owner.progressUpdating) {
                Handler localHandler = owner.mHandler;
                // Pending 200 messages are removed first, so at most one tick is ever queued.
                localHandler.removeMessages(200);
                localHandler.sendEmptyMessageDelayed(200, 200L);
            }
            owner.seekBar.updateProgress();
            return;
        }
    }
}
