/*
 * Decodes a photo into a bitmap, scaled down to fit the screen, and posts the result to a handler.
 * The photo comes either from a URL in path or from an in-memory stream. Each source is decoded
 * twice: first a bounds-only pass to read the image size, from which a power-of-two sample size is
 * computed, and then the real decode. A successful decode sends message 101 carrying the bitmap.
 * The URL route also sends message 100 after its decode attempt.
 */
package com.gartalin.airshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

class PhotoDecodeTask
  implements  com.gartalin.lib.Matchable, com.gartalin.lib.Task
{
  public String path;
  public Handler mHandler;
  public ByteArrayInputStream stream;
  
  public PhotoDecodeTask(ByteArrayInputStream stream, String path, Handler handler)
  {
    this.stream = stream;
    this.path = path;
    mHandler = handler;

  }

  @Override
  public boolean matches(com.gartalin.lib.Matchable other)
  {
    boolean bool = false;
    if ((other instanceof PhotoDecodeTask))
    {
      PhotoDecodeTask tmptask = (PhotoDecodeTask)other;
      boolean pathEqual = (path != null && tmptask.path != null && path.equals(tmptask.path));
      bool = pathEqual;
    }
    return bool;
  }

  @Override
  public void cancel()
  {
  }

  @Override
  public void execute()
  {
      Bitmap mbitmap = null;
      try {
          BitmapFactory.Options mOptions = new BitmapFactory.Options();
          // The first pass only fills outWidth and outHeight; it returns no bitmap.
          mOptions.inJustDecodeBounds = true;
          mOptions.inDither = true;
          mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
          if (stream == null) {
              URL url = new URL(path);
              // The URL is opened twice because the bounds pass consumes the stream.
              InputStream is = url.openStream();
              Bitmap tmpbitmap = BitmapFactory.decodeStream(is, null, mOptions);
              computeSampleSize(mOptions);
              is.close();

              mOptions.inJustDecodeBounds = false;
              is = url.openStream();
              tmpbitmap = BitmapFactory.decodeStream(is, null, mOptions);
              is.close();
              mbitmap = tmpbitmap;
              // Sent after the URL decode attempt whether or not it produced a bitmap.
              mHandler.sendEmptyMessage(100);
              if (mbitmap == null) {
                  Log.i("ASPhotoView", "Can not decode photo data for:" + path);
              }

          }else if (stream != null) {
              // reset returns the byte stream to its start before each pass, and again afterwards,
              // so the data can be decoded again later.
              stream.reset();
              Bitmap tmpbitmap = BitmapFactory.decodeStream(stream, null, mOptions);
              stream.reset();
              computeSampleSize(mOptions);
              mOptions.inJustDecodeBounds = false;
              tmpbitmap = BitmapFactory.decodeStream(stream, null, mOptions);
              stream.reset();
              mbitmap = tmpbitmap;
              if (mbitmap == null) {
                  Log.i("ASPhotoView", "Can not decode photo data ");
              }
          } else {
              Log.i("ASPhotoView", "Can not find photo inputStream ");
          }
      } catch (Exception e) {
          Log.e("ASPhotoView", " Exception error:" + e.toString());
      }

      if (mbitmap != null) {
          Message msg = new Message();
          msg.what = 101;
          msg.obj = mbitmap;
          mHandler.sendMessage(msg);
      }
  }
  
  /**
   * Divides the larger image side by the matching screen side, then snaps to 2, 4 or 8. For
   * example, a 4000x3000 image on a 1920x1080 screen gives 4000/1920 = 2, which stays 2. An
   * 8000x6000 image gives 4 and a 20000-wide image gives 10, which is capped at 8.
   */
  private static void computeSampleSize(BitmapFactory.Options mOptions)
  {
      if ((mOptions.outWidth > ASPhotoView.screenWidth) || (mOptions.outHeight > ASPhotoView.screenHeight))
      {
        if (mOptions.outHeight >= mOptions.outWidth)
          mOptions.inSampleSize = (mOptions.outHeight / ASPhotoView.screenHeight);
        else
          mOptions.inSampleSize = (mOptions.outWidth / ASPhotoView.screenWidth);
        // A quotient of 3 becomes 2, 5 to 7 become 4, and values above 8 become 8; 1, 2, 4 and 8
        // are kept.
        if ((mOptions.inSampleSize > 2) && (mOptions.inSampleSize < 4))
          mOptions.inSampleSize = 2;
        else if ((mOptions.inSampleSize > 4) && (mOptions.inSampleSize < 8))
          mOptions.inSampleSize = 4;
        else if (mOptions.inSampleSize > 8)
          mOptions.inSampleSize = 8;
      }
      else
      {
        mOptions.inSampleSize = 1;
      }
  }
}
