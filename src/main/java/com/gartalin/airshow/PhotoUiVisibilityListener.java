/*
 * Shows the photo view's controls again when the system UI visibility becomes VISIBLE; all other
 * visibility values are ignored.
 */
package com.gartalin.airshow;

import android.view.View;

class PhotoUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    PhotoUiVisibilityListener(ASPhotoView view) {
        photoView = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            photoView.setControlsVisible(true);
        }
    }

    final ASPhotoView photoView;
}
