/*
 * Runs on its Handler's looper and turns two message codes into calls on a photo view: 100 ends
 * the loading state and 101 shows the Bitmap carried in obj.
 */
package com.gartalin.airshow;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class PhotoHandler extends Handler {
    final ASPhotoView photoView;

    PhotoHandler(ASPhotoView v) {
        photoView = v;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 100:
            photoView.setLoadingState(false);
            break;
        case 101:
            Bitmap bmp = (Bitmap) msg.obj;
            photoView.showBitmap(bmp);
            break;
        }
        super.handleMessage(msg);
    }
}
