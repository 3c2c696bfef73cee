/*
 * Draws the current image fitted into the view, and touch zooming is handed to Zoomer.
 * sourceBitmap holds the full-size image and scaledBitmap the display copy. Both are static, so
 * the activity writes them and calls scaleBitmap, while this view only reads them. The bitmap's
 * placement is computed lazily in onDraw and computed again after a size change.
 */
package com.alreno.filtercamera.ForShareActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.filtercamera.Utils.BitmapSizeUtils;
import com.alreno.filtercamera.zoom.ViewFitter;
import com.alreno.filtercamera.zoom.Zoomer;

public class ShareView extends View implements View.OnTouchListener {

    private ViewFitter bounds = new ViewFitter();
    private Zoomer zoomer = new Zoomer();
    public boolean laidOut = false;
    public static Bitmap sourceBitmap /*full-size*/, scaledBitmap /*downscaled*/;

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Guards laidOut between onSizeChanged and onDraw.
     */
    Object lock = new Object();

    public static void clearBitmaps() {
        scaledBitmap = null;
        sourceBitmap = null;
    }
    /**
     * An image within both limits is used as is, as the same object. Otherwise one factor is
     * applied to both sides. With limits 2048×2048 and a 4000×3000 source, min(2048/4100,
     * 2048/3100) ≈ 0.4995 gives 1998×1498. If scaling runs out of memory,
     * BitmapSizeUtils.getDownscaleFactor chooses the factor instead.
     */
    public static void scaleBitmap() {
        try {
            boolean widthSuitable = BitmapSizeUtils.maxWidth >= sourceBitmap.getWidth(), heightSuitable = BitmapSizeUtils.maxHeight >= sourceBitmap.getHeight();
            if(widthSuitable && heightSuitable)
                scaledBitmap = sourceBitmap;
            else {
                float scaleFactor = Math.min(BitmapSizeUtils.maxWidth / ((float)sourceBitmap.getWidth() + 100f), BitmapSizeUtils.maxHeight / ((float)sourceBitmap.getHeight() + 100f));
                int newWidth = (int) (sourceBitmap.getWidth() * scaleFactor), newHeight = (int) (sourceBitmap.getHeight() * scaleFactor);
                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, false);
            }
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            float scaleFactor = BitmapSizeUtils.getDownscaleFactor(sourceBitmap);
            int newWidth = (int) (sourceBitmap.getWidth() * scaleFactor), newHeight = (int) (sourceBitmap.getHeight() * scaleFactor);
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, false);
        }
    }

    /**
     * Fits the scaled bitmap into the view and sets the zoomer up with those bounds; the zoom-end
     * callback does nothing.
     */
    void layoutBitmap() {
        bounds.fitToView(getWidth(), getHeight(), scaledBitmap.getWidth(), scaledBitmap.getHeight());
        zoomer.init(this, scaledBitmap.getWidth(), scaledBitmap.getHeight(), bounds);
        zoomer.setOnZoomEndListener(new Zoomer.OnZoomEndListener() {
            @Override
            public void onZoomEnd() {

            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bounds != null && zoomer != null && scaledBitmap != null)
        {
            synchronized (lock)
            {
                if(!laidOut)
                {
                    layoutBitmap();
                    laidOut = true;
                }
            }
            // While zooming, the zoomer draws the full-size bitmap when useTargetRect is set and
            // the scaled one otherwise.
            if (zoomer.zooming)
                zoomer.draw(zoomer.useTargetRect ? sourceBitmap : scaledBitmap, canvas, bounds.baseRect, bounds.contentRect);
            else
                canvas.drawBitmap(scaledBitmap, null, bounds.contentRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forces the placement to be computed again on the next draw.
        synchronized (lock)
        {
            laidOut = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return zoomer != null && zoomer.onTouchEvent(event, bounds);
    }
}
