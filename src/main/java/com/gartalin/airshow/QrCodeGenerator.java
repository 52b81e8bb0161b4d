/*
 * Renders a string as a black-and-white QR code bitmap using ZXing. encode picks a character set
 * hint, asks MultiFormatWriter for a bit matrix, then copies each module into an ARGB pixel array.
 * encodeDefault uses a 150 by 150 size. Null content, IllegalArgumentException and WriterException
 * all return null; the two exceptions are logged.
 */
package com.gartalin.airshow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {
    private static final String MODULE_NAME = "QRBitmapGenarator";
    private static final int DEFAULT_SIZE = 150;

    public static Bitmap encode(String content, int width, int height) {
    	if (content == null)
    		return null;
        Bitmap bitmap = null;

        // Without a hint the writer uses its default charset; the hint is added only when some
        // character is above 0xFF.
        String charset = chooseCharset(content);
        Map<EncodeHintType, Object> encodeHints = null;
        if (charset != null) {
            encodeHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            encodeHints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
        com.google.zxing.common.BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height,
                    encodeHints);
        } catch (IllegalArgumentException iae) {
            Log.w(MODULE_NAME, "createQREncodeBitmap", iae);
            return bitmap;

        } catch (WriterException e) {
            Log.w(MODULE_NAME, "createQREncodeBitmap", e);
            return bitmap;
        }
        // The matrix size can differ from the requested width and height, so the bitmap takes the
        // matrix dimensions.
        int bitWidth = bitMatrix.getWidth();
        int bitHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitWidth * bitHeight];
        for (int y = 0; y < bitHeight; y++) {
            // Row-major layout: pixel (x, y) sits at y*width + x, which matches setPixels with
            // stride bitWidth.
            int offset = y * bitWidth;
            for (int x = 0; x < bitWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitWidth, 0, 0, bitWidth, bitHeight);
        return bitmap;
    }

    public static Bitmap encodeDefault(String content) {
        return encode(content, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /**
     * Returns "UTF-8" as soon as any char is above 0xFF, and null otherwise; e.g. "abc" gives
     * null.
     */
    private static String chooseCharset(CharSequence content) {
        String charset = null;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return charset;
    }
}
