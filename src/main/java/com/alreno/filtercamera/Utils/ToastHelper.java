/*
 * Keeps a single static current toast so that each new message cancels the one before it and only
 * the latest stays visible. showToast and showToastOnMainThread place the toast just above
 * MainActivity.seekBar when it exists; showToastAt uses the given gravity on the given activity's
 * UI thread.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alreno.filtercamera.MainActivity;

public class ToastHelper extends Toast {
    private static Toast currentToast = null;
    public static void cancelToast(){
        if (currentToast != null) {
            currentToast.cancel();
        }
    }
    public static void showToastAt(final Activity activity, final String message, final int duration, final int gravity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(activity, message, duration);
                currentToast.setGravity(gravity, 0, 0);
                currentToast.show();
                Log.e("TEST", "show new toast");
            }
        });
    }
    /**
     * Runs on the calling thread, unlike the other show methods, so it has to be called from a
     * thread that can create a Toast, such as the UI thread.
     */
    public static void showToast(Context context, int textId, int duration){
        cancelToast();
        currentToast = Toast.makeText(context, textId, duration);
        try {
            if(MainActivity.seekBar!=null) {
                int location[] = new int[2];
                MainActivity.seekBar.getLocationOnScreen(location);
                // The offset is measured from the bottom of the screen: with screenHeight 1920 and
                // the seek bar's top at 1600 the toast sits 370 px up, 50 px above the bar.
                currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, MainActivity.screenHeight - location[1] + 50);
            }
        } catch (Exception e){
            Log.e("TEST", "Error in show showNewToast (AlrenoToast)");
        }
        currentToast.show();
    }
    public static void showToastOnMainThread(final Context context, final CharSequence text, final int duration){
        // Posts to MainActivity.instance, so that static must be set before this is called from a
        // background thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelToast();
                currentToast = Toast.makeText(context, text, duration);
                try {
                    if(MainActivity.seekBar!=null) {
                        int location[] = new int[2];
                        MainActivity.seekBar.getLocationOnScreen(location);
                        currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, MainActivity.screenHeight - location[1] + 50);
                    }
                } catch (Exception e){
                    Log.e("TEST", "Error in show showNewToast (AlrenoToast)");
                }
                currentToast.show();
            }
        });
    }

    protected ToastHelper() {
        super(null);
    }
}
