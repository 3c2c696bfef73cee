/*
 * Keeps visibleRect, a source rectangle that starts at 0..viewWidth by 0..viewHeight, and draw
 * crops the bitmap to it and scales the result into dstRect. onTouchEvent tracks up to two fingers
 * in touchStates. One finger pans once the view is zoomed. Two fingers scale about pinchCenter
 * through applyPinch and applyZoomScale, and the fitter's clampRect then pulls the rect back in
 * bounds. A double tap starts a worker thread that moves visibleRect toward a point zoom, or back
 * to the full view, in 150 one-millisecond steps, posting redraws through a Handler; the workers
 * and the touch path both lock on visibleRect. init must run before any touches or drawing.
 */
package com.alreno.filtercamera.zoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;

import java.util.concurrent.TimeUnit;

public class Zoomer {


    /**
     * These paints are static and shared by every Zoomer, so the most recent init call sets the
     * color for all instances.
     */
    private static Paint borderPaint = new Paint();
    private static Paint textPaint = new Paint();

    static {
        borderPaint.setStrokeWidth(10f);
        borderPaint.setAlpha(200);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The text is centre-aligned. textOffsetX puts the label's centre 80 px right of dstRect's
     * left edge, and textOffsetY puts its baseline 58 px below the top.
     */
    private static int textSize = 60;
    private static int textOffsetX = textSize + 20;
    private static int textOffsetY = textSize-2;
    static {
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(200);
    }

    private View view;
    ViewFitter fitter;
    /**
     * Magnification for a point zoom; the worker in zoomToPoint divides the rect's extents by it.
     */
    private float zoomFactor;
    public GestureDetector gestureDetector;
    public int
            viewWidth,
            viewHeight,
            instanceId;

    /**
     * Slot 0 takes the first finger on ACTION_DOWN, and ACTION_POINTER_DOWN fills the first
     * inactive slot; any further fingers are ignored.
     */
    TouchState[] touchStates = new TouchState[2];

    private Rect viewRect = new Rect();

    /**
     * Animation workers and the touch handlers change this rect while holding its monitor, and
     * draw reads it under the same lock.
     */
    public volatile RectF visibleRect = new RectF();

    private Vector2 focusPoint = new Vector2();

    /**
     * When useTargetRect is set, draw takes its source from this rect once instead of from
     * visibleRect, then clears the flag.
     */
    public volatile RectF targetRect = new RectF();

    private OnZoomEndListener listener = null;

    private Vector2 zoomCenter = new Vector2();

    /**
     * Handler() binds to the Looper of the thread that builds the Zoomer. Animation threads send
     * message 0 here so that view is invalidated on that thread, which therefore needs a Looper,
     * such as the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    view.invalidate();
                    break;
            }
        }
    };

    Rect srcRect = new Rect();
    Vector2 currentTouch = new Vector2();
    /**
     * The point pinch distances are measured from: set on down, averaged on pointer down, and
     * rebuilt after each move.
     */
    Vector2 pinchCenter = new Vector2();

    private boolean pinching = false;

    /**
     * True while the view shows a zoomed part of the image; it gates single-finger panning and
     * makes a double tap reset the zoom.
     */
    public boolean zooming;

    /**
     * True while an animation thread runs; during that time ACTION_UP invalidates the view instead
     * of notifying the listener.
     */
    public volatile boolean animating;

    public volatile boolean useTargetRect;


    /**
     * The view and fitter are still unset after construction; init supplies them.
     */
    public Zoomer() {
        for (int i = 0; i < touchStates.length; i++) {
            touchStates[i] = new TouchState();
            touchStates[i].reset();
        }
        zooming = false;
        animating = false;
        useTargetRect = false;
    }

    /**
     * Animates visibleRect out to the full 0..viewWidth by 0..viewHeight on a new thread. Each
     * edge's distance to its target is split into 150 equal steps, one per millisecond; for
     * example, left 200 gives stepLeft 200 / 150 ≈ 1.33. It ends with reset(), which sets the
     * exact bounds and clears both flags, then notifies the listener on the worker thread.
     */
    public void resetZoom() {
        animating = true;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = 150L;

                float
                        stepLeft = visibleRect.left / (float) duration,
                        stepRight = (viewWidth - visibleRect.right) / (float) duration,
                        stepTop = visibleRect.top / (float) duration,
                        stepBottom = (viewHeight - visibleRect.bottom) / (float) duration;

                for (long i = 0; i < duration; i++) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (visibleRect) {
                        visibleRect.left -= stepLeft;
                        visibleRect.right += stepRight;
                        visibleRect.top -= stepTop;
                        visibleRect.bottom += stepBottom;
                    }

                    handler.sendEmptyMessage(0);
                }

                reset();

                if (listener != null)
                    listener.onZoomEnd();
            }
        })).start();
    }

    /**
     * Turns a pinch ratio into a new zoom level by adding scale - 1 to the current zoom (viewWidth
     * / visible width) rather than multiplying. It then resizes visibleRect about its own centre,
     * with the height following imageAspect. Example: viewWidth 1000, visible width 500 (zoom 2)
     * and scale 1.1 give zoom 2.1 and width ≈ 476.2, so each side moves in by ≈ 11.9. Its only
     * caller holds the visibleRect lock.
     */
    public void applyZoomScale(float scale) {
        float
            newZoom = (float) viewWidth / visibleRect.width() + (scale - 1.0f),
            newWidth = (float) viewWidth / newZoom,
            newHeight = (1.0f / fitter.imageAspect * newWidth);

        float
            dw = visibleRect.width() - newWidth,
            dh = visibleRect.height() - newHeight;

        if (newZoom > 1f) {

            // Zooming in is applied only while the rect is wider than viewWidth / 10 (integer
            // division), so growth stops near 10x; the last step may pass that point.
            if (visibleRect.width() > viewWidth / 10) {
                visibleRect.left += dw / 2.0f;
                visibleRect.right -= dw / 2.0f;
                visibleRect.top += dh / 2.0f;
                visibleRect.bottom -= dh / 2.0f;
                zooming = true;
            }
        } else {
            visibleRect.left += dw / 2.0f;
            visibleRect.right -= dw / 2.0f;
            visibleRect.top += dh / 2.0f;
            visibleRect.bottom -= dh / 2.0f;

            // An edge counts as inside only when it lies strictly within the view. A rect that
            // passes no snap test keeps its grown size, even past one edge, and clampRect later
            // shifts it back.
            boolean
                    outOfBoundsLeft = true,
                    outOfBoundsRight = true,
                    outOfBoundsTop = true,
                    outOfBoundsBottom = true,
                    anyInside = false;

            if (visibleRect.left > 0) {
                outOfBoundsLeft = false;
                anyInside = true;
            }

            if (visibleRect.right < viewWidth) {
                outOfBoundsRight = false;
                anyInside = true;
            }

            if (visibleRect.top > 0) {
                outOfBoundsTop = false;
                anyInside = true;
            }

            if (visibleRect.bottom < viewHeight) {
                outOfBoundsBottom = false;
                anyInside = true;
            }

            // fully zoomed out along one axis: snap back to the whole image
            if (!anyInside || outOfBoundsTop && outOfBoundsBottom || outOfBoundsLeft && outOfBoundsRight) {
                zooming = false;
                visibleRect.left = 0;
                visibleRect.right =  viewWidth;
                visibleRect.top = 0;
                visibleRect.bottom =  viewHeight;
            }
        }
    }

    /**
     * Centres a new rect on the tapped point. halfWidth and halfHeight are half-extents, so with vw
     * 1000 and zoom 10 the rect becomes 200 wide, a 5x magnification.
     */
    public void zoomToPoint(float x, float y, int drawWidth, int drawHeight, Vector2 origin, int zoom) {
        animating = true;
        focusPoint.set(x, y);

        zoomFactor = zoom;

        float
                dx = x - origin.x,
                dy = y - origin.y;

        // Maps the tap from screen pixels into visibleRect's space by scaling its offset from the
        // drawn area's origin. Example: a tap at x 540 with origin x 0, drawWidth 1080 and
        // viewWidth 4000 gives zoomCenter x 2000.
        zoomCenter.set((viewWidth * dx) / drawWidth, (viewHeight * dy) / drawHeight);

        zooming = true;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = 150L;

                float
                    vw = visibleRect.width(),
                    vh = visibleRect.height();

                float
                    halfWidth = vw / zoomFactor,
                    halfHeight = vh / zoomFactor;

                // Moves the centre inward so the target rect stays within the view bounds; the
                // lower-bound checks run second and take effect if the rect is larger than the
                // view.
                if (zoomCenter.x + halfWidth > viewWidth) {
                    zoomCenter.x = viewWidth - halfWidth;
                }

                if (zoomCenter.x - halfWidth < 0) {
                    zoomCenter.x = halfWidth;
                }

                if (zoomCenter.y + halfHeight > viewHeight) {
                    zoomCenter.y = viewHeight - halfHeight;
                }

                if (zoomCenter.y - halfHeight < 0) {
                    zoomCenter.y = halfHeight;
                }

                // The step sizes are measured from the full-view bounds 0, viewWidth and
                // viewHeight, not from the current rect; for example, a target left of 1900 gives
                // stepLeft ≈ 12.67.
                float
                        stepLeft = (zoomCenter.x - halfWidth) / (float) duration,
                        stepRight = (viewWidth - (zoomCenter.x + halfWidth)) / (float) duration,
                        stepTop = (zoomCenter.y - halfHeight) / (float) duration,
                        stepBottom = (viewHeight - (zoomCenter.y + halfHeight)) / (float) duration;

                for (long i = 0; i < duration; i++) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (visibleRect) {
                        visibleRect.left += stepLeft;
                        visibleRect.right -= stepRight;
                        visibleRect.top += stepTop;
                        visibleRect.bottom -= stepBottom;
                    }

                    handler.sendEmptyMessage(0);
                }

                // The accumulated float steps are replaced by the exact target, truncated to whole
                // pixels, so the animation always ends on it.
                synchronized (visibleRect) {
                    visibleRect.left = (int) (zoomCenter.x - halfWidth);
                    visibleRect.right = (int) (zoomCenter.x + halfWidth);
                    visibleRect.top = (int) (zoomCenter.y - halfHeight);
                    visibleRect.bottom =  (int) (zoomCenter.y + halfHeight);
                }

                animating = false;

                if (listener != null)
                    listener.onZoomEnd();
            }
        })).start();

    }

    /**
     * Draws the border around zoomerRect, then the cropped bitmap into dstRect, then a zoom label.
     * Source edges are truncated to integer pixels.
     */
    public void draw(Bitmap image, Canvas canvas, RectF zoomerRect, RectF dstRect) {
        canvas.drawRect(zoomerRect, borderPaint);

        if (useTargetRect) {
            useTargetRect = false;
            srcRect.set(
                (int)targetRect.left,
                (int)targetRect.top,
                (int)targetRect.right,
                (int)targetRect.bottom
            );
        } else {
            // Read under the lock that the animation workers hold for each step.
            synchronized (visibleRect) {
                srcRect.set(
                    (int)visibleRect.left,
                    (int)visibleRect.top,
                    (int)visibleRect.right,
                    (int)visibleRect.bottom
                );
            }
        }

        canvas.drawBitmap(image, srcRect, dstRect, null);

        // The label is the bitmap width over the visible width; for example, 4000 / 800 gives
        // "x5.0". It is cut to at most five characters, so "x2.3456" shows as "x2.34".
        String
            text = "x" + String.valueOf((float)image.getWidth() / visibleRect.width());
        canvas.drawText(text.substring(0, Math.min(5, text.length())),
            dstRect.left + textOffsetX, dstRect.top + textOffsetY, textPaint);
    }

    /**
     * Binds the view, fitter and sizes, creates the GestureDetector that onTouchEvent forwards to,
     * and resets visibleRect to the full view at zoom 1. It reads colors through
     * MainActivity.instance, which must already exist.
     */
    public void init(View _view, int _viewWidth, int _viewHeight, ViewFitter _fitter) {
        borderPaint.setColor(MainActivity.instance.getResources().getColor(R.color.blue_line_color));
        textPaint.setColor(MainActivity.instance.getResources().getColor(R.color.blue_line_color));

        fitter = _fitter;
        zooming = false;
        animating = false;

        view = _view;
        viewWidth = _viewWidth;
        viewHeight = _viewHeight;

        gestureDetector = new GestureDetector(view.getContext(), new GestureListener());

        viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());

        visibleRect.set(0, 0, viewWidth, viewHeight);
        zoomFactor = 1;

        Log.e("TEST", "(Zoomer init with id = " + String.valueOf(instanceId) + ") image ratio = " + String.valueOf((float) viewWidth / (float) viewHeight));
    }

    /**
     * The scale is this finger's distance from pinchCenter now over its distance at startPos; for
     * example, 110 / 100 gives 1.1. startPos then moves to the current point so the next move
     * compares against this one, and lastPos gets the movement, which clampRect zeroes per axis on
     * an edge hit. A startPos equal to pinchCenter makes originalDist 0, so the scale becomes
     * infinite or NaN.
     */
    public void applyPinch(TouchState touch, Vector2 pinchCenter, Vector2 currentPos) {
        float
            originalDist = touch.startPos.distance(pinchCenter),
            currentDist = currentPos.distance(pinchCenter);

        float
            scale = currentDist / originalDist;

        applyZoomScale(scale);

        touch.lastPos.copy(currentPos.subtract(touch.startPos));
        touch.startPos.copy(currentPos);
    }

    /**
     * Moves the rect opposite to the finger so the content follows the drag. Callers scale the
     * translation into visibleRect units first and hold its lock.
     */
    public void pan(Vector2 translation) {
        // Fractional offsets are kept, so a slow drag still pans.
        visibleRect.offset(-translation.x, -translation.y);
    }

    public void setOnZoomEndListener(OnZoomEndListener l) {
        this.listener = l;
    }

    /**
     * Runs after an animation or a touch sequence ends; when called from resetZoom or zoomToPoint,
     * it runs on their worker thread.
     */
    public interface OnZoomEndListener {
        void onZoomEnd();
    }

    /**
     * Every event goes to the GestureDetector first, for double taps, and then the masked action
     * updates touchStates. Slot indices are the event's pointer indices, adjusted by hand when
     * pointer 0 comes or goes. The fitter argument, not the field, is used for clamping. It
     * returns false only for actions not listed, such as ACTION_CANCEL.
     */
    public boolean onTouchEvent(MotionEvent event, ViewFitter fitter) {
        boolean
                consumed = false;

        int
                numPointers = event.getPointerCount(),
                maskedAction = event.getActionMasked(),
                pointerIndex = event.getActionIndex();

        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        switch (maskedAction) {
            // First finger: slot 0 takes it, and pinchCenter starts at its position.
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                touchStates[0].pointerIndex = pointerIndex;
                touchStates[0].active = true;
                touchStates[0].upTime = System.currentTimeMillis();
                pinchCenter.set(event.getX(pointerIndex), event.getY(pointerIndex));
                touchStates[0].startPos.set(event.getX(pointerIndex), event.getY(pointerIndex));
                consumed = true;
                break;
            // Last finger lifted: both slots are cleared. While an animation runs, its thread
            // notifies the listener when it finishes, so only a redraw is requested here.
            case MotionEvent.ACTION_UP:
                if (touchStates[0].active) touchStates[0].reset();
                if (touchStates[1].active) touchStates[1].reset();

                if (pinching) pinching = false;

                if (!animating) {
                    if (listener != null) {
                        listener.onZoomEnd();
                    }
                }
                else {
                    view.invalidate();
                }

                consumed = true;
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < touchStates.length; i++) {
                    if (touchStates[i].active && touchStates[i].ready) {
                        // Two or more pointers: pinch-zoom from this finger's motion about
                        // pinchCenter.
                        if (numPointers > 1) {
                            currentTouch.set(
                                event.getX(touchStates[i].pointerIndex),
                                event.getY(touchStates[i].pointerIndex)
                            );

                            // Under the lock that the animation workers hold for each step.
                            synchronized (visibleRect) {
                                applyPinch(touchStates[i], pinchCenter, currentTouch);
                                fitter.clampRect(visibleRect, touchStates[i].lastPos);
                            }
                            view.invalidate();

                        } else {
                            currentTouch.set(
                                    event.getX(touchStates[i].pointerIndex),
                                    event.getY(touchStates[i].pointerIndex)
                            );

                            // One pointer: the drag since startPos is scaled from screen pixels
                            // into visibleRect units by visible size over drawn size. For example,
                            // a 100 px drag with visible width 2000 and drawWidth 1000 pans by
                            // 200.
                            touchStates[i].lastPos.copy(
                                    currentTouch.subtract(touchStates[i].startPos)
                            );

                            if (zooming) {
                                touchStates[i].lastPos.scale(
                                        visibleRect.width() / fitter.drawWidth,
                                        visibleRect.height() / fitter.drawHeight
                                );
                                synchronized (visibleRect) {
                                    pan(touchStates[i].lastPos);
                                    fitter.clampRect(visibleRect, touchStates[i].lastPos);
                                }
                                // startPos advances only after a pan, so while the view is not
                                // zoomed, lastPos keeps measuring from the touch-down point.
                                touchStates[i].startPos.copy(currentTouch);
                                view.invalidate();
                            }
                        }
                    }
                }
                // Rebuilt from the active start positions: their mean, or the single finger's own.
                pinchCenter.set(0f,0f);
                int readyCount = 0;
                for (int i = 0; i < touchStates.length; i++) {
                    if (touchStates[i].active && touchStates[i].ready) {
                        pinchCenter.add(touchStates[i].startPos);
                        readyCount++;
                    }
                }
                // With no ready slot the divisor is 1, and pinchCenter stays at (0,0).
                pinchCenter.divide(Math.max(readyCount, 1));
                consumed = true;
                break;

            // A new finger takes the first free slot. When it lands at index 0, the existing
            // pointers shift up, so slot 1 is moved to index 1 before the free slot is filled.
            case MotionEvent.ACTION_POINTER_DOWN:
                for (int i = 0; i < touchStates.length; i++) {
                    if (!touchStates[i].active) {
                        if (pointerIndex == 0) {
                            touchStates[1].pointerIndex = 1;
                        }

                        touchStates[i].pointerIndex = pointerIndex;
                        touchStates[i].active = true;
                        touchStates[i].upTime = System.currentTimeMillis();
                        touchStates[i].startPos.set(event.getX(pointerIndex), event.getY(pointerIndex));
                        i = touchStates.length;
                    }
                }
                pinching = true;
                // pinchCenter becomes the midpoint of its previous value and the new finger; for
                // example, (100,100) and (300,500) give (200,300).
                pinchCenter.addXY(event.getX(pointerIndex), event.getY(pointerIndex));
                pinchCenter.divide(2f);
                consumed = true;
                break;

            // Clears the slot holding the lifted index. If index 0 leaves, the remaining pointer
            // shifts down, so slot 1 is set to index 0.
            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < touchStates.length; i++) {
                    if (touchStates[i].pointerIndex == pointerIndex) {
                        touchStates[i].reset();

                        if (pointerIndex == 0) {
                            touchStates[1].pointerIndex = 0;
                        }

                        i = touchStates.length;
                    }
                }

                view.invalidate();

                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Snaps visibleRect to the full view under its lock and clears zooming and animating;
     * resetZoom calls this from its worker thread when its animation ends.
     */
    public void reset() {
        synchronized (visibleRect) {
            visibleRect.left = 0;
            visibleRect.right = viewWidth;
            visibleRect.top = 0;
            visibleRect.bottom = viewHeight;
        }
        zooming = false;
        animating = false;
    }



    /**
     * Listener for the GestureDetector created in init; the double tap is the only gesture it acts
     * on.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles between resetting the zoom and a factor-10 zoom around the tap.
            // While an animation runs, it is ignored.
            if (animating) {
                return true;
            } else if (zooming) {
                resetZoom();
            } else {
                zoomToPoint(
                        e.getX(),
                        e.getY(),
                        fitter.drawWidth,
                        fitter.drawHeight,
                        fitter.transform.origin,
                        10
                );
            }
            return true;
        }
    }
}
