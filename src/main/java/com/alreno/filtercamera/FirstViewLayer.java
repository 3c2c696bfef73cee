/*
 * Overlay view over the camera preview that draws status text, the focus square and the grid or
 * frame for the current filter mode, and turns touches into camera and filter actions. In the
 * QUATRO (2x2) and MANY (3x3) grid modes, a single tap highlights a cell and a double tap picks
 * that cell's filter on the next frame-done callback and switches to SINGLE mode. In other modes,
 * a one-finger swipe hands the drag and its fling velocity to the shared flingAnimator, a pinch
 * changes camera zoom, and a plain tap sets the focus area and draws a square there. initGestures
 * must run before touches arrive in grid mode, because gestureDetector is only created there.
 */
package com.alreno.filtercamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.Utils.Vector2D;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.core.FilterGrid;
import com.alreno.filtercamera.core.FilterGrid2;
import com.alreno.filtercamera.scroll.FilterStripScroller;
import com.alreno.filtercamera.scroll.SwipeDetector;

public class FirstViewLayer extends View implements View.OnTouchListener {
    /**
     * Written by setFpsText and read in onDraw, both under fpsLock.
     */
    public static String fpsText;

    public static FilterStripScroller flingAnimator = new FilterStripScroller();

    private boolean showSelection = false;
    private Rect selectionRect;
    /**
     * Static, so the double-tap hint toast is shown once per class lifetime, not once per view.
     */
    private static boolean hintShown = false;

    private ScaleGestureDetector scaleDetector = null;
    private GestureDetector gestureDetector = null;
    private VelocityTracker velocityTracker = null;

    /**
     * Zoom and pinch span captured in onScaleBegin; onScale measures change against them, not
     * against the previous event.
     */
    private int startZoom;
    private float startSpan;

    private float maxZoom;

    static Object fpsLock = new Object();

    /**
     * Reset on every ACTION_DOWN in grid mode and set by onDoubleTap, so the ACTION_UP of a double
     * tap skips the single-tap cell highlight.
     */
    private boolean doubleTapped;

    Paint singleFramePaint = new Paint();
    private Paint selectionPaint = new Paint();
    private Paint fpsPaint;

    private SwipeDetector swipeDetector;

    public FirstViewLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectionPaint.setColor(-287844393);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(2);

        // Drawn as an 8-pixel outline around the whole view in SINGLE mode.
        singleFramePaint.setColor(MainActivity.instance.getResources().getColor(R.color.frame_quatro_filters_mode));
        singleFramePaint.setStyle(Paint.Style.STROKE);
        singleFramePaint.setStrokeWidth(8);
        singleFramePaint.setAntiAlias(true);

        fpsPaint = new Paint();
        fpsPaint.setColor(MainActivity.instance.getResources().getColor(R.color.color_accent));
        fpsPaint.setTextSize(60);

        showSelection = false;

        swipeDetector = new SwipeDetector(getContext());

        setOnTouchListener(this);
    }

    /**
     * Builds a square of side width/7 centred on the touch, then shifts it back inside the view
     * with a 5-pixel margin. For example, width 700 gives side 100; a touch at x = 20 gives left
     * -30, so delta is 35 and the square spans 5..105.
     */
    private Rect makeTouchRect(float x, float y) {
        float touchWidth = getWidth() / 7f;
        float touchHeight = touchWidth;

        Rect tRect = new Rect((int) (x - 0.5f * touchWidth), (int) (y - 0.5f * touchHeight), (int) (x + 0.5f * touchWidth), (int) (y + 0.5f * touchHeight));

        if (tRect.left < 0) {
            int delta = Math.abs(tRect.left) + 5;
            tRect.set(tRect.left + delta, tRect.top, tRect.right + delta, tRect.bottom);
        }
        if (tRect.right > getWidth()) {
            int delta = Math.abs(tRect.right) - getWidth() + 5;
            tRect.set(tRect.left - delta, tRect.top, tRect.right - delta, tRect.bottom);
        }
        if (tRect.top < 0) {
            int delta = Math.abs(tRect.top) + 5;
            tRect.set(tRect.left, tRect.top + delta, tRect.right, tRect.bottom + delta);
        }
        if (tRect.bottom > getHeight()) {
            int delta = Math.abs(tRect.bottom) - getHeight() + 5;
            tRect.set(tRect.left, tRect.top - delta, tRect.right, tRect.bottom - delta);
        }

        return tRect;
    }

    /**
     * Keeps at most four characters, so 24.56789 is shown as 24.5.
     */
    public static void setFpsText(float f) {
        synchronized (fpsLock) {
            fpsText = String.valueOf(f);
            if (fpsText.length() > 4)
                fpsText = fpsText.substring(0, 4);
        }
    }

    private void selectGridFilter(MotionEvent motionEvent) {
        // Row comes from y and column from x, dividing by half the size in QUATRO and a third in
        // MANY; for example, height 1200 and y = 900 gives QUATRO row 1.
        if (FilterCore.filterMode == FilterCore.FilterMode.QUATRO)
            FilterGrid2.selectCell((int) (motionEvent.getY() / (0.5f * getHeight())), (int) (motionEvent.getX() / (0.5f * getWidth())));
        if (FilterCore.filterMode == FilterCore.FilterMode.MANY)
            FilterGrid.selectCell((int) (motionEvent.getY() / ((float) getHeight() / 3)), (int) (motionEvent.getX() / ((float) getWidth() / 3)));
    }

    /**
     * Maps view coordinates to the camera's -1000..1000 focus space, with the view centre at 0,0.
     * For example, a 1000x2000 view gives wScale 2 and hScale 1. A touch at (500, 1000) maps to
     * (0, 0), and the drawn square becomes about 285 units wide and 142 high.
     */
    private Rect makeFocusRect(float x, float y) {
        float focusWidth = getWidth() / 7f;
        float focusHeight = focusWidth;

        float wScale = 2000 / (float) getWidth();
        float hScale = 2000 / (float) getHeight();

        Vector2D center = new Vector2D(getWidth() * 0.5f, getHeight() * 0.5f);

        focusWidth *= wScale;
        focusHeight *= hScale;

        x = wScale * (x - center.x);
        y = hScale * (y - center.y);

        int left = (int) (x - 0.5f * focusWidth);
        int top = (int) (y - 0.5f * focusHeight);
        Rect fRect = new Rect(left, top, (int) focusWidth + left, (int) focusHeight + top);

        // Each edge beyond ±1000 moves the whole rectangle inward to 5 units inside the limit; for
        // example, left -1100 gives delta 105 and left -995.
        if (fRect.left < -1000) {
            int delta = Math.abs(fRect.left) - 1000 + 5;
            fRect.set(fRect.left + delta, fRect.top, fRect.right + delta, fRect.bottom);
        }
        if (fRect.right > 1000) {
            int delta = Math.abs(fRect.right) - 1000 + 5;
            fRect.set(fRect.left - delta, fRect.top, fRect.right - delta, fRect.bottom);
        }
        if (fRect.top < -1000) {
            int delta = Math.abs(fRect.top) - 1000 + 5;
            fRect.set(fRect.left, fRect.top + delta, fRect.right, fRect.bottom + delta);
        }
        if (fRect.bottom > 1000) {
            int delta = Math.abs(fRect.bottom) - 1000 + 5;
            fRect.set(fRect.left, fRect.top - delta, fRect.right, fRect.bottom - delta);
        }

        return fRect;
    }

    private void initGestureDetector() {
        // onDown returns true so the detector keeps getting the gesture and can recognise the
        // second tap.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doubleTapped = true;
                handleDoubleTap(e);
                return true;
            }
        });
    }

    /**
     * handles grid selection on double tap
     */
    private void handleDoubleTap(MotionEvent e) {
        if (FilterCore.filterMode == FilterCore.FilterMode.QUATRO)
            handleQuatroTap(e);
        else if (FilterCore.filterMode == FilterCore.FilterMode.MANY)
            handleManyTap(e);
    }

    /**
     * handling tap-select in the 3x3 grid
     */
    private void handleManyTap(MotionEvent e) {
        // The coordinates are kept in fields because the selection waits for the controller's next
        // frame-done callback, which reads them then; a later double tap before that overwrites
        // them.
        touchX = e.getX();
        touchY = e.getY();
        MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
            @Override
            public void onFrameDone() {
                // For example, width 900 and x = 650 give 650 / 300, which is column 2.
                int col = (int) (touchX / ((float) getWidth() / 3));
                int row = (int) (touchY / ((float) getHeight() / 3));
                MainActivity.cameraController.selectFilter(FilterGrid.getFilter(row, col));
                FilterCore.filterMode = FilterCore.FilterMode.SINGLE;
            }
        });
    }

    /**
     * handling tap-select for quatro frames {2x2}
     */
    private void handleQuatroTap(MotionEvent e) {
        touchX = e.getX();
        touchY = e.getY();

        MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
            @Override
            public void onFrameDone() {
                // For example, width 1000 and x = 600 give 600 / 500, which is column 1.
                int col = (int) (touchX / (0.5f * getWidth()));
                int row = (int) (touchY / (0.5f * getHeight()));
                if (MainActivity.frontCamera) {
                    MainActivity.cameraController.selectFilter(FilterGrid2.getFilter(row, col));
                } else {
                    MainActivity.cameraController.selectFilter(FilterGrid2.getFilter(row, col));
                }
                FilterCore.filterMode = FilterCore.FilterMode.SINGLE;
            }
        });
    }

    public void initGestures() {
        // at first, initializing double tap grid filter
        initGestureDetector();

        // initializing pinch to zoom; on a camera without zoom a pinch tells so
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

            // Cached at the start of each pinch, so the onScale check and the toast follow the
            // current camera parameters.
            boolean zoomSupported;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoomSupported) {

                    // The span change is measured against half the view width and scaled to
                    // maxZoom. For example, maxZoom 60, width 1000 and a span grown by 250 give
                    // delta 30; from startZoom 10 that is zoom 40, then clamped to 0..maxZoom.
                    float delta = maxZoom * (detector.getCurrentSpan() - startSpan) / (0.5f * getWidth());
                    float zoom = startZoom + delta;
                    if(zoom < 0)
                        zoom = 0;
                    if (zoom > maxZoom) zoom = maxZoom;

                    // A rejected zoom is only logged; the pinch carries on.
                    try {
                        MainActivity.cameraParameters.setZoom((int) zoom);
                        MainActivity.camera.setParameters(MainActivity.cameraParameters);
                    } catch (Exception e) {
                        Log.e("TEST", "set zoom pars failed");
                    }

                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                zoomSupported = MainActivity.cameraParameters.isZoomSupported();
                // Clearing the pending tap keeps the finger lift after a pinch from being taken as
                // a focus tap.
                tapPending = false;
                if (zoomSupported) {
                    maxZoom = MainActivity.cameraParameters.getMaxZoom();
                    startSpan = detector.getCurrentSpan();
                    startZoom = MainActivity.cameraParameters.getZoom();
                } else
                    ToastHelper.showToastOnMainThread(getContext(), MainActivity.instance.getResources().getString(R.string.zoom_not_supported), Toast.LENGTH_LONG);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    /**
     * Set on ACTION_DOWN outside grid modes and cleared by pinches and strip drags; ACTION_UP
     * treats the gesture as a focus tap only while it is still set.
     */
    boolean tapPending = false;
    float touchX;
    float touchY;

    public void setSelection(boolean show, Rect selectionRect) {
        showSelection = show;
        this.selectionRect = selectionRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (AppSettings.showFps) {
            synchronized (fpsLock) {
                canvas.drawText("FPS : " + fpsText, 10, 70, fpsPaint);
            }
        }

        //recording info
        if(VideoRecorder.recording) {
            // Elapsed seconds cut to four characters, so 12345 ms becomes 12.345 and is shown as
            // 12.3 s.
            String time = String.valueOf((System.currentTimeMillis() - VideoRecorder.recordStartTime)/1000.f);
            if (time.length() > 4)
                time = time.substring(0, 4);
            time += " s";
            if (AppSettings.showFps)
                canvas.drawText("VIDEO : " + time, 10, 140, fpsPaint);
            else
                canvas.drawText("VIDEO : " + time, 10, 70, fpsPaint);
        }

        // setSelection sets the flag and the rectangle together, which is how selectionRect is
        // non-null whenever the flag is on.
        if (showSelection) {
            canvas.drawRect(selectionRect.left, selectionRect.top, selectionRect.right, selectionRect.bottom, selectionPaint);
        }

        if (FilterCore.filterMode == FilterCore.FilterMode.QUATRO) {
            FilterGrid2.drawGrid(canvas, getWidth(), getHeight());
        } else if (FilterCore.filterMode == FilterCore.FilterMode.MANY) {
            FilterGrid.drawGrid(canvas, getWidth(), getHeight());
        } else if (FilterCore.filterMode == FilterCore.FilterMode.SINGLE) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), singleFramePaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the strip animation runs, every touch is declined with a toast, so no gesture
        // starts mid-animation.
        if (FilterStripScroller.scrolling) {
            ToastHelper.showToastOnMainThread(getContext(),MainActivity.instance.getResources().getString(R.string.wait_finish_animation), Toast.LENGTH_SHORT);
            return false;
        }

        boolean gridMode = (FilterCore.filterMode == FilterCore.FilterMode.QUATRO || FilterCore.filterMode == FilterCore.FilterMode.MANY);
        if (gridMode) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                doubleTapped = false;
            }
            gestureDetector.onTouchEvent(event);
        }
        if (!gridMode) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // One tracker is obtained lazily, then cleared at each new gesture and reused.
                if (velocityTracker == null)
                    velocityTracker = VelocityTracker.obtain();
                else
                    velocityTracker.clear();

                velocityTracker.addMovement(event);
            }
        }

        if (!gridMode) {
            // Until SwipeDetector.swiped becomes true, single-pointer events go to the swipe
            // detector and all events to the pinch detector; without initGestures the touch is
            // declined here.
            if (!SwipeDetector.swiped) {
                if (event.getPointerCount() == 1)
                    swipeDetector.onTouchEvent(event);

                if (scaleDetector == null)
                    return false;

                scaleDetector.onTouchEvent(event);
            } else {
                // Once swiped, each move drags the strip and is fed to the tracker for the fling
                // velocity at release.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    tapPending = false;
                    flingAnimator.onDrag(event);
                    velocityTracker.addMovement(event);
                    return true;
                }
            }
        }

        boolean processed = false;

        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener, in
        // the grid modes too, where the taps on a cell end with their ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tapPending = !gridMode;
            processed = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gridMode && !doubleTapped) {
                selectGridFilter(event);
                if (!hintShown) {
                    hintShown = true;
                    ToastHelper.showToastOnMainThread(getContext(),MainActivity.instance.getResources().getString(R.string.double_tap_to_select_filter), Toast.LENGTH_LONG);
                }

            }
            else if (SwipeDetector.swiped) {
                SwipeDetector.swiped = false;
                // Units of 1000 give the x velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                flingAnimator.fling(velocityTracker.getXVelocity(), FilterCore.outputAllocation.getType().getY() - 1);
            } else if (tapPending && !SwipeDetector.swiped) {
                event.getX();
                event.getY();
                // The focus rectangle goes to the camera in its -1000..1000 space, while the touch
                // rectangle, in view pixels, is what gets drawn; invalidate triggers the redraw.
                CameraUtils.setFocusArea(makeFocusRect(event.getX(), event.getY()));
                setSelection(true, makeTouchRect(event.getX(), event.getY()));
                invalidate();
            }

            processed = true;
        }
        return processed;
    }

    /**
     * The new colour shows on the focus square at the next onDraw.
     */
    public void setColorFocusRect(int color) {
        this.selectionPaint.setColor(color);
    }
}
