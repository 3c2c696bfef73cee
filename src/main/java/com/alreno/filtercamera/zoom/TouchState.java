/*
 * Holds one finger's touch state for Zoomer, which keeps two of these and addresses each by
 * pointerIndex. It records the start, last and current positions, a down and an up time, and a set
 * of gesture flags.
 */
package com.alreno.filtercamera.zoom;

public class TouchState {
    public Vector2
        startPos = new Vector2(),
        lastPos = new Vector2(),
        currentPos = new Vector2(),
        delta = new Vector2();

    public int
        tapCount,
        moveCount;

    public int pointerIndex;

    public long
        downTime = 0,
        upTime = 0;

    public boolean
            active,
            dragging,
            ready = true,
            enabled = true,
            scrolling = false,
            flinging = false,
            pinchStarted = false,
            locked = false,
            released = false;

    /**
     * Restores the starting values, with ready and enabled set back to true. Delta and
     * pointerIndex are left as they are, so callers set pointerIndex again when they reuse the
     * slot.
     */
    public void reset() {
        startPos.set(0,0);
        lastPos.set(0,0);
        currentPos.set(0,0);
        tapCount = 0;
        moveCount = 0;
        downTime = 0;
        upTime = 0;
        active = false;
        dragging = false;
        ready = true;
        enabled = true;
        scrolling = false;
        flinging = false;
        pinchStarted = false;
        locked = false;
        released = false;
    }
}
