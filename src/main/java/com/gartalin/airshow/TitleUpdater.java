/*
 * Posted as a Runnable, it sets the audio view's top-bar title from a track and does nothing when
 * the track is null.
 */
package com.gartalin.airshow;

import com.gartalin.airshare.TrackInfo;

class TitleUpdater implements Runnable {
    final ASAudioView view;
    final TrackInfo info;

    TitleUpdater(ASAudioView av, TrackInfo ti) {
        view = av;
        info = ti;
    }

    @Override
    public void run() {
        if (info != null) {
            view.topBar.setTitle(info.title, false);
        }
    }
}
