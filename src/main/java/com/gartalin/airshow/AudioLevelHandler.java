/*
 * Animates an audio play-state drawable and keeps the info text and seek bar current, on a message
 * 200 loop that repeats every 200 ms while progress updating is on.
 */
package com.gartalin.airshow;

import android.os.Handler;
import android.os.Message;

class AudioLevelHandler extends Handler {
    final ASAudioView owner;

    AudioLevelHandler(ASAudioView view) {
        this.owner = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Other message codes are ignored.
        case 200:
            int level = owner.playStateDrawable.getLevel();
            // cycle the drawable level through 0..4
            if (level == 4)
                level = 0;
            else
                level++;
            owner.playStateDrawable.setLevel(level);
            owner.updateInfoText();
            if (owner.progressUpdating) {
                Handler handler = owner.mHandler;
                // Removing queued 200 messages first keeps only one tick pending, so repeated
                // triggers do not speed up the animation.
                handler.removeMessages(200);
                handler.sendEmptyMessageDelayed(200, 200L);
            }
            owner.seekBar.updateProgress();
            return;
        }
    }
}
