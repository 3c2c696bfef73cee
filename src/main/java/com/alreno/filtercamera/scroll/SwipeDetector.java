package com.alreno.filtercamera.scroll;

import android.content.Context;
import android.view.MotionEvent;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.Utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognises a mostly horizontal swipe that begins near the left or right edge. On success it
 * starts the strip drag and sets swiped.
 */
public class SwipeDetector {
    private final float minSwipeRatio = 1.7f;
    private final int maxSamples = 10;
    private final int minSwipeLength = 20;
    Context context;
    /**
     * Set to true in checkSwipe; cleared only by the constructor.
     */
    public static volatile boolean swiped;
    List<Vector2D> samples = new ArrayList<>();

    public SwipeDetector(Context _context) {
        this.context = _context;
        swiped = false;
    }

    private void checkSwipe() {
        Vector2D begin = samples.get(0);

        // Only starts in the outer 20% on either side count. For example, at width 1000 the start
        // must be x ≤ 200 or x ≥ 800.
        if (begin.x > 0.2f * MainActivity.surfaceWidth && begin.x < 0.8f * MainActivity.surfaceWidth) return;
        Vector2D end = samples.get(samples.size() - 1);

        Vector2D diff = end.subtract(begin);
        // Requires |dx/dy| > 1.7, a length over 20 px and exactly 10 samples.
        if (Math.abs(diff.x / diff.y) > minSwipeRatio && diff.length() > minSwipeLength && samples.size() == maxSamples) {
            FilterStripScroller.init(end);
            swiped = true;
        }
    }

    private void addSample(float x, float y) {
        // Once full, the list keeps the last 10 samples, so checkSwipe's size == 10 test passes on
        // every later sample of a gesture.
        if (samples.size() >= maxSamples) {
            samples.remove(0);
        }

        samples.add(new Vector2D(x, y));
    }

    /**
     * Call this method from onTouchEvent method of view to find out whether it was swipe or not
     */
    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:    // finger pressed down: start a new sample sequence
                samples.clear();
                addSample(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE: {
                addSample(ev.getX(), ev.getY());
                checkSwipe();
                break;
            }
            default:
                break;
        }
    }
}
