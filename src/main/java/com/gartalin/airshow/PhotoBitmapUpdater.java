/*
 * Shows a newly decoded bitmap by alternating between the photo view's front and back image slots,
 * after fitting it into the shared base matrix. It runs as a Runnable that reads and updates
 * activeSlot on the ASPhotoView. Each run that places a bitmap switches the flipper to the slot
 * that was not showing.
 */
package com.gartalin.airshow;

import android.graphics.Bitmap;

class PhotoBitmapUpdater implements Runnable {
    final ASPhotoView photoView;
    final Bitmap bitmap;

    PhotoBitmapUpdater(ASPhotoView view, Bitmap bmp) {
        photoView = view;
        bitmap = bmp;
    }

    @Override
    public void run() {
        // A null bitmap leaves the view unchanged.
        if (bitmap != null) {
            ASPhotoView.fitBitmap(photoView, bitmap, photoView.baseMatrix);
            // From no slot or the back slot the image goes to the front; from the front it goes to
            // the back. Any other activeSlot value gets only the matrix fit above.
            if (photoView.activeSlot == ASPhotoView.SLOT_NONE
                    || photoView.activeSlot == ASPhotoView.SLOT_BACK) {
                photoView.activeSlot = ASPhotoView.SLOT_FRONT;
                photoView.frontImage.setImageBitmap(bitmap);
                photoView.flipper.setDisplayedChild(ASPhotoView.SLOT_FRONT);
                photoView.frontImage.setImageMatrix(photoView.baseMatrix);
            } else if (photoView.activeSlot == ASPhotoView.SLOT_FRONT) {
                photoView.activeSlot = ASPhotoView.SLOT_BACK;
                photoView.backImage.setImageBitmap(bitmap);
                photoView.flipper.setDisplayedChild(ASPhotoView.SLOT_BACK);
                photoView.backImage.setImageMatrix(photoView.baseMatrix);
            }
        }
    }
}
