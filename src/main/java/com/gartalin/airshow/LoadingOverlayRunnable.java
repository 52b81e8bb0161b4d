/*
 * Shows or hides the photo view's loading overlay as a Runnable, so the change can be posted to
 * run later; the flag captured at construction picks the branch.
 */
package com.gartalin.airshow;

import android.view.View;
import android.widget.TextView;

class LoadingOverlayRunnable implements Runnable {
    final ASPhotoView photoView;
    final boolean show;

    LoadingOverlayRunnable(ASPhotoView view, boolean show) {
        photoView = view;
        this.show = show;
    }

    @Override
    public void run() {
        // Showing resets the overlay label to the loading string each time before making it
        // visible.
        if (show) {
            ((TextView) photoView.overlayView.findViewById(R.id.apm_overray_text))
                    .setText(R.string.txt_loading);
            photoView.overlayView.setVisibility(View.VISIBLE);
        } else {
            photoView.overlayView.setVisibility(View.GONE);
        }
    }
}
