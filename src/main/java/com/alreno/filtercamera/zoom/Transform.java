/*
 * Maps a point into the frame spanned by axisX and axisY by taking its dot product with each axis,
 * with no translation. Apply stores the mapped origin in the private result.
 */
package com.alreno.filtercamera.zoom;

public class Transform {
    public Vector2 origin = new Vector2();
    
    public Vector2 axisX = new Vector2();
    
    public Vector2 axisY = new Vector2();

    private Vector2 result = new Vector2();
    
    public Vector2 transformPoint(Vector2 point) {
        return new Vector2(axisX.dot(point), axisY.dot(point));
    }

    public void apply() {
        result.copy(transformPoint(origin));
    }
}
