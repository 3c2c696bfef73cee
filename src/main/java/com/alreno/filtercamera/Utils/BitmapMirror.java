/*
 * Rotates a bitmap a quarter turn by building a rotation Matrix and letting Bitmap.createBitmap
 * draw the whole source through it into a new, smoothed bitmap.
 */
package com.alreno.filtercamera.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapMirror {
    /**
     * A new bitmap turned by 90 degrees, clockwise for true. A W x H ARGB_8888 bitmap gives an
     * H x W ARGB_8888 one.
     */
    public static Bitmap rotate(Bitmap bitmap, boolean clockwise){
        Matrix matrix = new Matrix();
        matrix.postRotate(clockwise ? 90 : -90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
