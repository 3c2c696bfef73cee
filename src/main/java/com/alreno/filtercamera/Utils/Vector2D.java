/*
 * A mutable pair of float coordinates with copying, subtraction and a size measure.
 */
package com.alreno.filtercamera.Utils;

public class Vector2D {
    public float x;
    public float y;
    public Vector2D(){}
    public Vector2D(float x, float y){
        this.x = x;
        this.y = y;
    }
    public Vector2D(Vector2D p){
        this.x = p.x;
        this.y = p.y;
    }
    /**
     * Returns the sum of absolute components, not the Euclidean length: (3, -4) gives 7.
     */
    public float length(){
        return Math.abs(x)+Math.abs(y);
    }
    /**
     * Returns a new vector and leaves both operands unchanged.
     */
    public Vector2D subtract(Vector2D a){
        return new Vector2D(x-a.x,y-a.y);
    }
    public void set(float a, float b){
        x=a;y=b;
    }
}
