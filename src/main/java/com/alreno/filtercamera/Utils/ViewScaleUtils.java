package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.view.View;

public class ViewScaleUtils {
    /**
     * Draws the view enlarged by factor about its centre; its layout size stays as it is.
     */
    public static void scale(float factor, Activity activity, View view){
        view.setScaleX(factor);
        view.setScaleY(factor);
    }
}
