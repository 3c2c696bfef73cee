/*
 * Mutable 2D float vector used for touch positions and offsets. The in-place operations change
 * this vector and return nothing, while subtract, dot and distance build a new result and leave
 * both operands unchanged.
 */
package com.alreno.filtercamera.zoom;

public class Vector2 {
    public float
            x,
            y;

    public Vector2() {

    }

    public Vector2(float _x, float _y) {
        x = _x;
        y = _y;
    }

    private float square(float x) { return x * x; }
    public void scale(float scaleX, float scaleY) {
        x *= scaleX;
        y *= scaleY;
    }

    public Vector2 subtract(Vector2 other) {
        return new Vector2(x - other.x, y - other.y);
    }

    public void set(float _x, float _y) {
        x = _x;
        y = _y;
    }

    public float dot(Vector2 other) {
        return x * other.x + y * other.y;
    }

    public void copy(Vector2 other) {
        x = other.x;
        y = other.y;
    }

    /**
     * A zero denominator yields infinity or NaN under float rules instead of throwing.
     */
    public void divide(float denominator) {
        x /= denominator;
        y /= denominator;
    }

    public void addXY(float localX, float localY) {
        x += localX;
        y += localY;
    }

    public void add(Vector2 other) {
        x += other.x;
        y += other.y;
    }

    /**
     * Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    public float distance(Vector2 other) {
        return (float) Math.sqrt(square(x - other.x) + square(y - other.y));
    }
}
