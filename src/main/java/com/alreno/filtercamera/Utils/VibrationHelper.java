/*
 * Vibrates the device for the given milliseconds through the system vibrator service. Exceptions
 * are printed and swallowed, so callers never see them.
 */
package com.alreno.filtercamera.Utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {
    public static void vibrate(Context context, int milliseconds){
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(milliseconds);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
