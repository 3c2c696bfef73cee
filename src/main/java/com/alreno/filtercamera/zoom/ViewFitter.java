/*
 * Works out where an image sits when it is letterboxed into a view with its aspect ratio kept.
 * fitToView decides whether the width or the height limits the image, centres the drawn area, and
 * records it in baseRect and in contentRect, which is inset by 4 pixels. clampRect then pushes a
 * rectangle back inside the image size stored by fitToView, so fitToView must run first.
 */
package com.alreno.filtercamera.zoom;

import android.graphics.RectF;

public class ViewFitter {

    public RectF
            contentRect = new RectF(),
            baseRect = new RectF();

    public int
            drawWidth,
            drawHeight;

    public float
            imageAspect,
            viewAspect;

    public Transform
            transform = new Transform();

    int
            imageWidth,
            imageHeight;

    int
            viewWidth,
            viewHeight;

    boolean widthLimited;
    Vector2
            offset = new Vector2();

    public void fitToView(int _viewWidth,
                          int _viewHeight,
                          int _imageWidth,
                          int _imageHeight) {
        viewWidth = _viewWidth;
        viewHeight = _viewHeight;
        imageWidth = _imageWidth;
        imageHeight = _imageHeight;

        imageAspect = (float) imageWidth / (float) imageHeight;
        viewAspect = (float) viewWidth / (float) viewHeight;
        // Example: a 4000x3000 image (aspect 1.33) in a 1080x1920 view (0.5625) is width-limited,
        // so drawHeight = 1080 / 1.333 = 810 and origin y = (1920 - 810) / 2 = 555. The integer
        // division drops half a pixel when the spare space is odd.
        widthLimited = imageAspect >= viewAspect;

        if (widthLimited) {
            drawHeight = (int) ((float) viewWidth * (1.0f / imageAspect));
            transform.origin.set(0f, (viewHeight - drawHeight) / 2);
            transform.axisX.set(1f, 0f);
            transform.axisY.set(0f, 1f);
            transform.apply();
            drawWidth = viewWidth;
        } else {
            drawWidth = (int) ((float) viewHeight * imageAspect);
            transform.origin.set((viewWidth - drawWidth) / 2, 0f);
            transform.axisX.set(1f, 0f);
            transform.axisY.set(0f, 1f);
            transform.apply();
            drawHeight = viewHeight;
        }

        contentRect.set(transform.origin.x, transform.origin.y,
                transform.origin.x + drawWidth, transform.origin.y + drawHeight);
        // baseRect keeps the full drawn area; only contentRect is shrunk by 4 on each side.
        baseRect.set(contentRect);
        contentRect.left += 4;
        contentRect.right -= 4;
        contentRect.top += 4;
        contentRect.bottom -= 4;
    }

    /**
     * Shifts visibleRect without resizing it so that it lies within 0..imageWidth and
     * 0..imageHeight, and zeroes the matching component of direction whenever an edge is hit. The
     * left and top edges are checked before the right and bottom ones, so a rect wider than the
     * image ends with right at imageWidth and left negative.
     */
    public void clampRect(RectF visibleRect, Vector2 direction) {
        if (visibleRect.left < 0) {
            visibleRect.right -= visibleRect.left;
            visibleRect.left = 0;
            direction.x = 0;
        }
        if (visibleRect.top < 0) {
            visibleRect.bottom -= visibleRect.top;
            visibleRect.top = 0;
            direction.y = 0;
        }
        if (visibleRect.bottom > imageHeight) {
            visibleRect.top += imageHeight - visibleRect.bottom;
            visibleRect.bottom = imageHeight;
            direction.y = 0;
        }
        if (visibleRect.right > imageWidth) {
            visibleRect.left += imageWidth - visibleRect.right;
            visibleRect.right = imageWidth;
            direction.x = 0;
        }
    }
}
