/*
 * Enlarges a view by a scale factor while keeping its drawn width equal to the screen's width.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewScaleUtils {
    /**
     * Draws the view enlarged by factor about its centre. Its layout is narrowed by side margins,
     * so that the enlarged view spans the screen's width and both its ends stay on screen.
     */
    public static void scale(float factor, Activity activity, View view){
        // Example: on a 1080-pixel screen with factor 1.5 the margin is 1080 x (1 - 2/3) / 2 =
        // 180, so a view that fills the width is laid out 720 wide and drawn 1080 wide. The view's
        // layout params must be MarginLayoutParams.
        int margin = (int) (activity.getResources().getDisplayMetrics().widthPixels * (1 - 1 / factor) / 2);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = params.rightMargin = margin;
        view.setLayoutParams(params);
        view.setScaleX(factor);
        view.setScaleY(factor);
    }
}
