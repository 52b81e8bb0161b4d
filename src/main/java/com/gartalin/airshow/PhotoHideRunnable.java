/*
 * Runnable that hides the photo view's controls when run, so a hide can be posted or delayed.
 */
package com.gartalin.airshow;

class PhotoHideRunnable implements Runnable {

    PhotoHideRunnable(ASPhotoView view) {
        photoView = view;
    }

    @Override
    public void run() {
        photoView.setControlsVisible(false);
    }

    final ASPhotoView photoView;
}
